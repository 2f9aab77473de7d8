/*
 * Dialog plugin that fetches a month's travel-supplier statements ("checking bills") for the
 * chosen supplier, accounting period and product type, then hands the outcome back to the parent
 * form as an isSuccess/detail map. beforeClick must run before click: it validates the form and
 * takes a lock in the distributed session-less cache, keyed by server, period month and (for some
 * suppliers) org or settlement entity. click then releases that lock in its finally block. click
 * picks a path per supplier: a generic ITripService sync, a direct TripCommonUtil.invoke call, or
 * a DiDi-specific loop over TripType values. That loop can create or update er_checkingbill
 * records through createCheckingBill, newAddData and updateAlreadyExistCheckingBills.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class GetCheckingBillPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(GetCheckingBillPlugin.class);
    /**
     * Separator between the server, month and entity parts of a lock key; beforeClick and click
     * must build identical keys with it, or the lock taken before the click would never be
     * removed.
     */
    private static final String SPLIT_STR = "$";

    @Override
    public void initialize() {
        // Registering btnok for both click and item-click events is what makes beforeClick and
        // click fire for the OK button.
        super.initialize();
        this.addClickListeners("btnok");
        this.addItemClickListeners("btnok");
    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached only if the server value is DiDi at registration time; a
        // server value changed later does not add or remove it.
        OrgEdit orgEdit = getControl("org");
        String server = (String) this.getModel().getValue("server");
        if (orgEdit != null
                && Supplier.DIDI.getValue().equals(server)) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // Config budget_center_id defaults to 1 when unset; the org picker is adjusted
                    // only when it equals 3.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if(3 == paramValue){
                        // Sets the orgFuncId custom parameter to "10" on the picker and keeps
                        // every existing list filter except those whose properties include
                        // fisadministrative, so orgs are not restricted by that flag.
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                        List<QFilter> nqFilters = new ArrayList<>();
                        // A null or empty filter list is left untouched instead of being replaced
                        // with an empty list.
                        if (null != qFilters && !qFilters.isEmpty()) {
                            for (QFilter qFilter : qFilters) {
                                String[] ps = qFilter.getProperties();
                                if (!Arrays.asList(ps).contains("fisadministrative")) {
                                    nqFilters.add(qFilter);
                                }
                            }
                            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setQFilters(nqFilters);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Settlement entity precedence: value already on the model, then the settlemain custom
        // parameter passed by the opener, then the current request's org id as the last fallback.
        if (model.getValue("settlemain") == null) {
            Map<String, Object> mapCustomParam = this.getView().getFormShowParameter().getCustomParams();
            if (mapCustomParam != null && mapCustomParam.size() > 0 && mapCustomParam.get("settlemain") != null) {
                model.setValue("settlemain", mapCustomParam.get("settlemain"));
            }
        }
        if (model.getValue("settlemain") == null) {
            model.setValue("settlemain", RequestContext.get().getOrgId());
        }


        // A blank app id falls back to "em"; the app number scopes the org permission filter
        // applied to the settlemain picker for er_checkingbill.
        String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
        BasedataEdit control = this.getControl("settlemain");
        List<QFilter> qFilters = control.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        // Adds permission-based org filters on the id field into the list the settlemain control
        // returned.
        ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, "id", appNum, "er_checkingbill", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btnok is handled; any other key leaves the method without touching params, the view
        // or the cache lock.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            // params is the request sent to the supplier call or trip service; returnMap is what
            // the parent form receives, with isSuccess and, on failure, detail.
            final String splitStr = SPLIT_STR;
            Map<String, Object> params = new HashMap<>(16);
            IDataModel model = this.getModel();
            Map<String, Object> returnMap = new HashMap<>(16);
            String server = (String) model.getValue("server");
            Date perioddate = (Date) model.getValue("perioddate");
            String producttype = (String) model.getValue("producttype");

            try {
                params.put("server", server);
                params.put("perioddate", perioddate);
                params.put("productType", producttype);
                // orgData is set only when an org is chosen; the DiDi path later uses its primary
                // key to drop orders belonging to other budget ids.
                DynamicObject orgData = null;
                if (null != model.getDataEntity(true).getDynamicObject("org")) {
                    params.put("org", model.getDataEntity(true).getDynamicObject("org").getPkValue());
                    orgData = (DynamicObject) model.getValue("org");
                }
                // By default the settlement entity is sent by its number; the ChaiLvYiHao branch
                // may replace this with the primary key.
                DynamicObject settlemain = (DynamicObject) model.getValue("settlemain");
                if (settlemain != null) {
                    params.put("settlemain", settlemain.getString("number"));
                }

                String serviceName = "";
                // For ChaiLvYiHao, product type "0" is sent as a null productType, and the
                // settlement entity goes as its primary key unless config ttrip_issyncorg_num is
                // true, in which case the number set above stays.
                if (Supplier.CHAILVYIHAO.getValue().equals(server)) {
                    if ("0".equals(producttype)) {
                        params.put("productType", null);
                    }
                    boolean syncorgNum = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
                    if (settlemain != null && !syncorgNum) {
                        params.put("settlemain", String.valueOf(settlemain.getPkValue()));
                    }
                    serviceName = "TTripService";
                } else if (Supplier.DIDI.getValue().equals(server)) {
                    serviceName = "DiDiTripService";
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(perioddate);
                    cal.set(Calendar.DATE, 1);
                    Date beginDate = cal.getTime();
                    params.put("beginDate", beginDate);
                    int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DATE, days);
                    Date endDate = cal.getTime();
                    params.put("endDate", endDate);

                    // needCreateCheckingBill "0" is sent with every DiDi call made from here,
                    // including the later generic sync for product types "0" and "6".
                    params.put("needCreateCheckingBill", "0");
                    JSONArray resultArray = null;
                    String errormsg = "";

                    // billIdSet collects each bill id that was sent to a per-type invoke;
                    // createCheckingBill later builds records only for these ids.
                    Set<String> billIdSet = Sets.newHashSetWithExpectedSize(16);
                    Long pk = null;
                    if (orgData != null) {
                        pk = ErCommonUtils.getPk(orgData);
                    }
                    // The label lets the fetch-validation failures leave the whole TripType loop
                    // at once. errormsg carries the reason to the check after the loop.
                    tripLoop:
                    for (TripType value : TripType.values()) {
                        // Product type "6" skips the per-type work entirely and goes straight to
                        // the generic sync below.
                        if ("6".equals(producttype)) {
                            break;
                        }
                        String formid = value.getChecking();
                        // checkTripType returns true for trip types that do not belong to the
                        // chosen product type, so those types are skipped.
                        if (checkTripType(producttype, value, formid)) {
                            continue;
                        }

                        // For type "0" the operationtype is not set before the statement fetch.
                        // The fetch runs only on the first type kept, so with "0" it is sent
                        // without one.
                        if (!"0".equals(producttype)) {
                            params.put("operationtype", value.getOperationtype());
                        }

                        // The supplier statement list for er_checkingbill is fetched once and
                        // reused for every later trip type in the loop.
                        if (null == resultArray) {
                            try {
                                Object list = TripCommonUtil.invoke(server, "er_checkingbill", null,
                                    null, params);
                                // Any result that is not a List ends the loop with the generic
                                // error message instead of reaching the cast below.
                                if (null == list || !(list instanceof List)) {
                                    logger.info("商旅集成,方案返回数据异常1:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin");
                                    break tripLoop;
                                }

                                List<Map<String, Object>> resultList = (List<Map<String, Object>>) list;
                                // An empty list makes get(0) throw. A success value that is not a
                                // Boolean makes the cast throw. Both are caught below and reported
                                // as failure with the exception message.
                                Map<String, Object> firstResult = resultList.get(0);
                                if (null == firstResult || !(boolean) firstResult.getOrDefault("success", false)) {
                                    logger.info("商旅集成,方案返回数据异常2:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin");
                                    break tripLoop;
                                }

                                Map<String, Object> resultMap = firstResult;
                                Object success = resultMap.get("success");
                                Object dataObj = resultMap.get("data");
                                // Also requires a data payload; without it the loop stops with the
                                // same generic error.
                                if (null == success || !(success instanceof Boolean) || null == dataObj) {
                                    logger.info("商旅集成,方案返回数据异常3:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin");
                                    break tripLoop;
                                }
                                // Round-trips data through JSON text so each element becomes a
                                // fastjson JSONObject, which the cast in the inner loop relies on.
                                resultArray = JSON.parseArray(JSON.toJSONString(dataObj));
                            } catch (Exception ex) {
                                returnMap.put("isSuccess", false);
                                returnMap.put("detail", ex.getMessage());
                                this.getView().returnDataToParent(returnMap);
                                this.getView().close();
                                return;
                            }
                        }

                        // ids is recreated for each trip type, so the same bill id can be invoked
                        // once per kept type but only once within a type.
                        Set<String> ids = new HashSet<>(8);
                        // operationtype is overwritten for the current type before the per-bill
                        // invokes, whatever product type was chosen.
                        params.put("operationtype", value.getOperationtype());
                        for (Object jsonItem : resultArray) {
                            JSONObject jsonData = (JSONObject) jsonItem;
                            JSONObject data = jsonData.getJSONObject("data");
                            // A result element without data.list stops scanning the remaining
                            // elements for this type, not just the current one.
                            if (null == data || null == data.getJSONArray("list")) {
                                logger.info("list 为空");
                                break;
                            }

                            JSONArray orderArray = data.getJSONArray("list");
                            for (Object orderItem : orderArray) {
                                JSONObject jsonData1 = (JSONObject) orderItem;
                                String pid = jsonData1.getString("pid");
                                // Orders with pid "0" are skipped.
                                if ("0".equals(pid)) {
                                    continue;
                                }

                                // With an org chosen, orders whose out_budget_id differs from the
                                // org's primary key are skipped; orders without an out_budget_id
                                // are still kept.
                                if (pk != null) {
                                    Long outPk = jsonData1.getLong("out_budget_id");
                                    if (outPk != null && !outPk.equals(pk)) {
                                        continue;
                                    }
                                }

                                // Orders without a bill_id are skipped. The bill id is then
                                // stringified so numeric and text ids dedupe the same way.
                                if (null == jsonData1.get("bill_id")) {
                                    continue;
                                }

                                String bill_id = String.valueOf(jsonData1.get("bill_id"));
                                if (ids.contains(bill_id)) {
                                    continue;
                                }

                                ids.add(bill_id);
                                params.put("bill_id", bill_id);
                                // happenddate is always the first day of the period month computed
                                // above.
                                params.put("happenddate", beginDate);

                                // Each new bill id triggers one invoke against the trip type's
                                // checking form id. A failure aborts the whole request with that
                                // exception's message.
                                try {
                                    TripCommonUtil.invoke(server, formid, null,
                                        null, params);
                                } catch (Exception ex) {
                                    returnMap.put("isSuccess", false);
                                    returnMap.put("detail", ex.getMessage());
                                    this.getView().returnDataToParent(returnMap);
                                    this.getView().close();
                                    return;
                                } finally {
                                    // The id is recorded in finally, so a failed invoke also adds
                                    // it. That path returns before any bills are created.
                                    billIdSet.add(bill_id);
                                }
                            }
                        }
                        returnMap.put("isSuccess", true);
                    }
                    // A fetch-validation failure is reported here, after the loop, as isSuccess
                    // false with the localized message.
                    if (StringUtils.isNotEmpty(errormsg)) {
                        returnMap.put("isSuccess", false);
                        returnMap.put("detail", errormsg);
                        this.getView().returnDataToParent(returnMap);
                        this.getView().close();
                        return;
                    }
                    // Only product types "0" and "6" go on to the generic service sync. Every
                    // other type creates the checking bills of the bill ids it fetched and returns now.
                    if (!StringUtils.equalsAny(producttype, "0", "6")) {
                        // Passes the cached statement array, the month bounds and the invoked bill
                        // ids. createCheckingBill logs its own errors, so a failure there still
                        // returns the success map built by the loop.
                        Map<String, Object> createCheckingBillParamMap = new HashMap<>(8);
                        createCheckingBillParamMap.put("resultJson", resultArray);
                        createCheckingBillParamMap.put("beginDate", beginDate);
                        createCheckingBillParamMap.put("endDate", endDate);
                        createCheckingBillParamMap.put("billIdSet", billIdSet);
                        createCheckingBill(createCheckingBillParamMap);
                        this.getView().returnDataToParent(returnMap);
                        this.getView().close();
                        return;
                    }
                    // Re-puts the original perioddate before handing params to the generic DiDi
                    // service sync in the final else branch.
                    params.put("perioddate", perioddate);
                }

                // This chain runs after the supplier setup above. GAODE and QICHENG call
                // TripCommonUtil directly; the remaining suppliers need a serviceName set earlier.
                if (Supplier.GAODE.getValue().equals(server)) {
                    final String yyMMdd = "yyyyMMdd";
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(perioddate);
                    cal.set(Calendar.DATE, 1);
                    // GAODE takes the month bounds as yyyyMMdd strings, not Date objects, and
                    // syncs into er_vehiclecheckingbill.
                    SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);
                    params.put("beginDate", sdf.format(cal.getTime()));
                    int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DATE, days);
                    params.put("endDate", sdf.format(cal.getTime()));
                    try {
                        TripCommonUtil.invoke(
                            Supplier.GAODE.getValue(), "er_vehiclecheckingbill",
                            null, null, params);
                    } catch (Exception e) {
                        returnMap.put("isSuccess", false);
                        returnMap.put("detail", e.getMessage());
                        this.getView().returnDataToParent(returnMap);
                        this.getView().close();
                        return;
                    }
                    // Success is returned only when the invoke did not throw.
                    returnMap.put("isSuccess", true);
                    this.getView().returnDataToParent(returnMap);
                } else if (Supplier.QICHENG.getValue().equals(server)) {
                    final String yyMMdd = "yyyy-MM-dd";
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(perioddate);
                    cal.set(Calendar.DATE, 1);
                    SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);
                    // 业务类型 机票-国内:DOMAIR 机票-国际:INTAIR 酒店-国内:HOTEL 酒店-国际:INTHTL 火车:TRAIN
                    String businessType = "";
                    // Product types outside "1" to "5" leave businessType empty, and it is still
                    // sent.
                    switch (producttype) {
                        case "1":
                            businessType = "DOMAIR";
                            break;
                        case "2":
                            businessType = "INTAIR";
                            break;
                        case "3":
                            businessType = "HOTEL";
                            break;
                        case "4":
                            businessType = "INTHTL";
                            break;
                        case "5":
                            businessType = "TRAIN";
                            break;
                        default:
                            break;
                    }

                    params.put("beginDate", sdf.format(cal.getTime()));
                    // Nested keys are written with dotted names such as data.businessType.
                    params.put("data.businessType", businessType);
                    // 要判断settlemain是否为空，如果为空就不需要调用了
                    if (settlemain != null) {
                        // QICHENG sends the settlement entity's primary key as
                        // data.settleMainCode.
                        params.put("data.settleMainCode", String.valueOf(settlemain.getPkValue()));

                        try {
                            TripCommonUtil.invoke(
                                    Supplier.QICHENG.getValue(), "er_checkingbill",
                                    null, null, params);
                        } catch (Exception e) {
                            returnMap.put("isSuccess", false);
                            returnMap.put("detail", e.getMessage());
                            this.getView().returnDataToParent(returnMap);
                            this.getView().close();
                            return;
                        }
                    }
                    // Reached with success true both after a completed invoke and when no
                    // settlement entity was chosen and nothing was called.
                    returnMap.put("isSuccess", true);
                    this.getView().returnDataToParent(returnMap);
                } else {
                    // Only ChaiLvYiHao and DiDi set serviceName; any other supplier, or a factory
                    // returning null, raises KDBizException. The catch below turns that into
                    // isSuccess false.
                    if (StringUtils.isNotEmpty(serviceName)) {
                        ITripService tripService = TripServiceFactory.getTripService(serviceName);
                        if (tripService == null) {
                            throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin"));
                        } else {
                            tripService.synSettlementsFromTrip(params);
                            returnMap.put("isSuccess", true);
                            this.getView().returnDataToParent(returnMap);
                        }
                    } else
                        throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin"));
                }
            } catch (Exception e) {
                // Any exception thrown in this try is logged and returned to the parent as
                // isSuccess false with its message.
                logger.info("获取月结账单失败:" + e.getMessage(), e);
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                this.getView().returnDataToParent(returnMap);
            } finally {
                // Rebuilds the lock key from beforeClick: server$yyyy-MM, plus $<pk> when an org
                // (DiDi) or settlement entity (ChaiLvYiHao) exists on the model.
                DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                String dateStr = format.format(perioddate);

                // 月结账单，滴滴根据组织获取锁，差旅一号根据承担公司获取锁。
                String prop = "";
                // The supplier is compared here by enum name(), while the branches above use
                // getValue().
                if (server.equals(Supplier.DIDI.name())) {
                    prop = "org";
                } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
                    prop = "settlemain";
                }
                // The primary key is read only when the data entity declares that property,
                // matching how beforeClick decided between the two key forms.
                Long settlemain = null;
                if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                    settlemain = ErCommonUtils.getPk(model.getValue(prop));
                }
                String redisKey = "";
                // With no entity pk, the month-wide key server$yyyy-MM is removed.
                if (settlemain == null) {
                    redisKey = server + splitStr + dateStr;
                    distributeSessionlessCache.remove(redisKey);
                } else {
                    // 产品类型为"0"时持有的是整个账期的锁 month_all，释放该锁
                    if ("0".equals(producttype)) {
                        distributeSessionlessCache.remove("month_all");
                    } else {
                        // For other product types the entity-scoped key server$yyyy-MM$pk is built
                        // and removed on the next line.
                        redisKey = server + splitStr + dateStr + splitStr + settlemain;
                    }
                    distributeSessionlessCache.remove(redisKey);
                }
            }
            // Normal exit closes the dialog here; the early-return paths close it themselves,
            // since a return inside try skips this line while finally still runs.
            this.getView().close();
        }
    }

    /**
     * Returns true when a trip type should be skipped for the chosen product type. The first group
     * filters by checking form: "1"/"2" keep plane, "3"/"4" keep hotel, "5" keeps train, "0" keeps
     * all but vehicle, "6"/"8" keep nothing. The second group drops one operationtype per product
     * type.
     */
    private boolean checkTripType(String producttype, TripType value, String formid) {
        if ("6".equals(producttype) ||
                "8".equals(producttype) ||
                ("0".equals(producttype) && formid.equals("er_vehiclecheckingbill"))) {
            return true;
        } else if (("2".equals(producttype) || "1".equals(producttype)) && !formid.equals("er_planecheckingbill")) {
            return true;
        } else if (("3".equals(producttype) || "4".equals(producttype)) && !formid.equals("er_hotelcheckingbill")) {
            return true;
        } else if ("5".equals(producttype) && !formid.equals("er_traincheckingbill")) {
            return true;
        }

        // Example: product type "1" keeps plane trip types except those with operationtype "4",
        // while "2" keeps plane types except operationtype "2".
        if ("2".equals(producttype) && "2".equals(value.getOperationtype())) {
            return true;
        } else if ("1".equals(producttype) && "4".equals(value.getOperationtype())) {
            return true;
        } else if ("3".equals(producttype) && "5".equals(value.getOperationtype())) {
            return true;
        } else if ("4".equals(producttype) && "1".equals(value.getOperationtype())) {
            return true;
        }
        return false;
    }

    /**
     * Compared with checkTripType, this variant has no operationtype check. Product type "2"
     * returns true for every trip type, and "1" returns true for non-plane checking forms.
     */
    private boolean checkType(String producttype, TripType value) {
        String formid = value.getChecking();
        if ("6".equals(producttype) || "8".equals(producttype) ||
                ("0".equals(producttype) && formid.equals("er_vehiclecheckingbill"))) {
            return true;
        } else if ("2".equals(producttype) || ("1".equals(producttype) && !formid.equals("er_planecheckingbill"))) {
            return true;
        } else if (("3".equals(producttype) || "4".equals(producttype)) && !formid.equals("er_hotelcheckingbill")) {
            return true;
        } else if ("5".equals(producttype) && !formid.equals("er_traincheckingbill")) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Validation and lock acquisition run only for btnok; cancelling the event here stops
        // click from running.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if (!StringUtils.equals("btnok", key)) {
            return;
        }

        IDataModel model = this.getModel();
        String server = (String) model.getValue("server");
        // 检查该服务商是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
        // A disabled supplier cancels the click with a notice before any lock is taken.
        if (!isEnble) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("服务商已被禁用。", "GetCheckingBillPlugin_2", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        String productType = (String) model.getValue("producttype");
        // 滴滴不可以获取餐业务数据
        if (Supplier.DIDI.getValue().equals(server) && productType.equals("8")) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("滴滴暂不支持用餐业务。", "GetCheckingBillPlugin_5", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }
        // 齐程好行不支持产品类型 6 和 8
        if (Supplier.QICHENG.getValue().equals(server)
                && (productType.equals("8") || productType.equals("6"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("暂不支持当前产品类型。", "GetCheckingBillPlugin_6", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        // Lock scoping: DiDi locks per org and ChaiLvYiHao per settlement entity. Other suppliers,
        // or a form without that property, lock the whole server and month.
        final String splitStr = SPLIT_STR;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // 月结账单，滴滴根据组织获取锁，差旅一号根据承担公司获取锁。
        String prop = "";
        if (server.equals(Supplier.DIDI.name())) {
            prop = "org";
        } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
            prop = "settlemain";
        }
        // The class-level monitor serialises the get-then-put below within one JVM; the shared
        // cache entry is what keeps other nodes and users out.
        synchronized (GetCheckingBillPlugin.class) {
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            Object perioddate = model.getValue("perioddate");
            // A missing period cancels the click with a prompt before any cache entry is written.
            if (perioddate == null) {
                evt.setCancel(Boolean.TRUE);
                this.getView().showTipNotification(ResManager.loadKDString("请选择账期。", "GetCheckingBillPlugin_7", "fi-er-formplugin"));
                return;
            }
            Date periodDate = (Date) perioddate;
            String dateStr = format.format(periodDate);
            Long settleMain = null;
            if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                settleMain = ErCommonUtils.getPk(model.getValue(prop));
            }
            String redisKey = "";
            // Month-wide key, e.g. server$yyyy-MM. An existing entry holds the name of the user
            // fetching, shown in the notice; otherwise this user's name is stored with timeout
            // argument 1800.
            if (settleMain == null) {
                redisKey = server + splitStr + dateStr;
                final String redisValue = distributeSessionlessCache.get(redisKey);
                if (StringUtils.isNotEmpty(redisValue)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("用户[%s]正在获取相同账期所有费用承担公司月结账单,请稍后获取。", "GetCheckingBillPlugin_4", "fi-er-formplugin"),
                                    redisValue));
                    evt.setCancel(true);
                } else {
                    distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 1800);
                }
            } else {
                // Entity-scoped key server$yyyy-MM$pk; a non-empty value means another user is
                // fetching the same month and entity.
                redisKey = server + splitStr + dateStr + splitStr + settleMain;
                String redisValue = distributeSessionlessCache.get(redisKey);
                if (org.apache.commons.lang.StringUtils.isEmpty(redisValue)) {
                    // 产品类型为"0"时使用整个账期的锁 month_all，判断该锁是否已被持有
                    if("0".equals(productType)) {
                        // With type "0" only month_all is written here, not redisKey; click's
                        // finally removes month_all in the same case.
                        String month_all = distributeSessionlessCache.get("month_all");
                        if(org.apache.commons.lang.StringUtils.isNotEmpty(month_all)){
                            // 其他用户正在获取，请稍后再获取
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin"), month_all));
                            evt.setCancel(true);
                        }else {
                            distributeSessionlessCache.put("month_all", RequestContext.get().getUserName(), 1800);
                        }
                    }else {
                        // Other product types lock only this entity and month.
                        distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 1800);
                    }
                } else {
                    // The notice names the holder read from the cache, then the click is
                    // cancelled.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin"), redisValue));
                    evt.setCancel(true);
                }
            }
            // Logs the key, which is empty when the product type "0" branch used month_all.
            logger.info("月结账单缓存锁：{}", redisKey);
        }
    }

    /**
     * Builds a map from bill number to amount and settlement entity for every invoked DiDi bill,
     * then updates records that already exist and creates the rest. Any exception is logged and
     * swallowed, so callers never see a failure from here.
     */
    private void createCheckingBill(Map<String, Object> createCheckingBillParamMap) {
        try {
            logger.info("日志打印,留痕");
            // resultJson is the statement array cached in click, and billIdSet holds the ids that
            // were sent to per-type invokes there.
            JSONArray resultJson = (JSONArray) createCheckingBillParamMap.get("resultJson");
            Date beginDate = (Date) createCheckingBillParamMap.get("beginDate");
            Date endDate = (Date) createCheckingBillParamMap.get("endDate");
            Set<String> billIdSet = (Set<String>) createCheckingBillParamMap.get("billIdSet");
            int size = resultJson.size();
            Map<String, Map<String, String>> checkingBillNeedParamMap = Maps.newHashMapWithExpectedSize(16);
            // Walks each result's data.list. The first result with an empty or missing list stops
            // the scan of all later results.
            for (int i = 0; i < size; i++) {
                JSONObject jsonData = resultJson.getJSONObject(i);
                JSONObject data = jsonData.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                if (list == null || list.size() == 0) {
                    break;
                }
                int listSize = list.size();
                for (int index = 0; index < listSize; index++) {
                    JSONObject innerDataJson = list.getJSONObject(index);
                    String bill_id = innerDataJson.getString("bill_id");
                    // Only ids that click invoked produce records; other orders in the statement
                    // are ignored.
                    if (billIdSet.contains(bill_id)) {
                        String out_budget_id = innerDataJson.getString("out_budget_id");
                        JSONArray sub_bill_summary = innerDataJson.getJSONArray("sub_bill_summary");
                        // Each sub_bill_summary entry produces one record key. An order without
                        // sub_bill_summary throws here and ends the method through the catch
                        // below.
                        int subBillSummarySize = sub_bill_summary.size();
                        for (int subIndex = 0; subIndex < subBillSummarySize; subIndex++) {
                            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
                            paramMap.put("settleMain", out_budget_id);
                            JSONObject jsonObject = sub_bill_summary.getJSONObject(subIndex);
                            String business_type = jsonObject.getString("business_type");
                            // amountMoney is read from the outer result object jsonData, not from
                            // the order or its summary entry.
                            String amountMoney = jsonData.getString("amountMoney");
                            paramMap.put("amountMoney", amountMoney);
                            TripType tripType = TripType.getTripType(business_type);
                            String operationType = tripType.getOperationtype();
                            paramMap.put("", operationType);
                            // Record number is bill id, a dash and the operation type of the
                            // summary's business_type. For example, bill "B1" with a type mapping
                            // to operationtype "2" gives "B1-2"; a repeated key keeps the last
                            // entry.
                            String checkingBillNum = bill_id + "-" + operationType;
                            checkingBillNeedParamMap.put(checkingBillNum, paramMap);
                        }
                    }
                }
            }


            // Copied so removing existing numbers does not change the key set of
            // checkingBillNeedParamMap, which the update and insert steps still read.
            Set<String> billNumSet = new HashSet<>(checkingBillNeedParamMap.keySet());


            // Loads only the fields the update touches, for every er_checkingbill whose billnum is
            // one of the built numbers.
            DynamicObject[] billnums = BusinessDataServiceHelper.load(
                    "er_checkingbill",
                    "billnum,settlemain,settlementamount,billstatusname",
                    new QFilter[]{new QFilter("billnum", "in", billNumSet)});

            // The same user id and timestamp are stamped on both updated and new records.
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();

            // Existing numbers are removed from the insert set first, and those records are
            // updated in place.
            if (billnums != null && billnums.length > 0) {
                // 已存在的月结账单编号
                Set<String> alreadyExistBillNumSet = Arrays.stream(billnums)
                        .filter(dynamicObject -> StringUtils.isNotBlank(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum"))
                        .collect(Collectors.toSet());
                //判断剩下的应该新增的
                billNumSet.removeAll(alreadyExistBillNumSet);

                //更新已存在的
                updateAlreadyExistCheckingBills(checkingBillNeedParamMap, billnums, userId, now);

            }

            // When every number already exists, no new records are created.
            if (CollectionUtils.isEmpty(billNumSet)) {
                return;
            }

            newAddData(beginDate, endDate, checkingBillNeedParamMap, billNumSet, userId, now);
        } catch (Exception ex) {
            logger.error("月结账单生成error", ex);
        }
    }


    /**
     * 新增数据库中尚不存在的月结账单
     *
     * @param beginDate                开始日期
     * @param endDate                  结束日期
     * @param checkingBillNeedParamMap 这个是所有需要导入的参数map
     * @param billNumSet               这个是最终要新增的的billnum
     * @param userId                   用户id
     * @param now                      当前日期
     */
    private void newAddData(Date beginDate, Date endDate, Map<String, Map<String, String>> checkingBillNeedParamMap, Set<String> billNumSet, Long userId, Date now) {
        logger.info("月结账单完全新增");
        // Each new record gets er_checkingbill entity metadata so its fields can be set and saved.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");

        List<DynamicObject> newAddData = Lists.newArrayListWithCapacity(16);
        // Every number left in billNumSet is a key of checkingBillNeedParamMap, so both lookups
        // below find an entry.
        for (String billNum : billNumSet) {
            DynamicObject check = new DynamicObject(type);
            String amountMoney = checkingBillNeedParamMap.get(billNum).get("amountMoney");
            String settleMain = checkingBillNeedParamMap.get(billNum).get("settleMain");
            check.set("creator", userId);
            check.set("createtime", now);
            check.set("modifier", userId);
            check.set("modifytime", now);
            // New records start with billstatusname "1"; billno and billnum both carry the
            // bill-operation number.
            check.set("billstatusname", "1");
            check.set("billno", billNum);
            check.set("billnum", billNum);
            // A missing or empty amount saves as zero. Non-numeric text makes the BigDecimal
            // constructor throw, which createCheckingBill logs and swallows.
            check.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
            // The settlement entity is parsed from out_budget_id as a Long into both settlemain
            // and settlemain_id; a blank value stores 0.
            if (StringUtils.isNotBlank(settleMain)) {
                check.set("settlemain", Long.parseLong(settleMain));
                check.set("settlemain_id", Long.parseLong(settleMain));
            } else {
                check.set("settlemain", 0L);
                check.set("settlemain_id", 0L);
            }
            // Period bounds come from the first day of beginDate's month and the last day of
            // endDate's month, round-tripped through yyyy-MM-dd strings.
            check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay(beginDate), "yyyy-MM-dd"));
            check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay(endDate), "yyyy-MM-dd"));
            newAddData.add(check);
        }
        // Saves all new records in one call and skips the save when the list is empty.
        if (CollectionUtils.isNotEmpty(newAddData)) {
            SaveServiceHelper.save(newAddData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新数据库中已存在的月结账单
     *
     * @param checkingBillNeedParamMap 这个是所有需要导入的参数map
     * @param billnums                 这个数据库已经有了的数据
     * @param userId                   用户ID
     * @param now                      当前日期
     */
    private void updateAlreadyExistCheckingBills(Map<String, Map<String, String>> checkingBillNeedParamMap, DynamicObject[] billnums, Long userId, Date now) {
        logger.info("月结账单已存在更新");
        // When config confirmed_data_modified is false, records with billstatusname "2" or "3"
        // (logged as audited or confirmed) are left unchanged.
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        for (int i = 0; i < billnums.length; i++) {
            DynamicObject checkingBill = billnums[i];
            // Skipped records are only logged but stay in the array, so the single save at the end
            // receives them too.
            if (!confirmed_data_modified
                    && ("2".equalsIgnoreCase(checkingBill.getString("billstatusname")) || "3".equalsIgnoreCase(checkingBill.getString("billstatusname")))) {
                logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:{}", checkingBill.getString("billnum"));
            } else {
                String billnum = checkingBill.getString("billnum");
                // Looks up by the stored billnum; the query filtered on these keys, so each loaded
                // record has an entry.
                String amountMoney = checkingBillNeedParamMap.get(billnum).get("amountMoney");
                String settleMain = checkingBillNeedParamMap.get(billnum).get("settleMain");
                checkingBill.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
                checkingBill.set("modifytime", now);
                checkingBill.set("modifier", userId);
                // Same settlement rule as for new records: the parsed id goes into both fields,
                // and an empty value stores 0.
                if (StringUtils.isNotEmpty(settleMain)) {
                    checkingBill.set("settlemain", Long.parseLong(settleMain));
                    checkingBill.set("settlemain_id", Long.parseLong(settleMain));
                } else {
                    checkingBill.set("settlemain", 0L);
                    checkingBill.set("settlemain_id", 0L);
                }
            }
        }
        // One save for the whole loaded array, including records skipped above.
        SaveServiceHelper.save(billnums);
    }
}
