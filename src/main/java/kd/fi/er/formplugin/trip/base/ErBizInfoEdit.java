/*
 * Edit-form plugin for a trip-service supplier record. It masks the stored app secret, checks
 * entry rows before save and before rows are enabled or disabled, and runs supplier-specific
 * toolbar actions such as syncing users per organization, refreshing car regulations and opening
 * an authorized login URL. The record's "number" field picks the branch in most handlers; some
 * compare it to a Supplier's getValue() and others to its name(). The real secret sits in the page
 * cache under "appsecurity" from afterLoadData until beforeDoOperation writes it back on save.
 * Changing "syncapplybilltype" away from 3 asks for confirmation first, and then confirmCallBack
 * and dealAllOrgApplyType rebuild the apply-bill-type entry and its checkbox column.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripAuthLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCarRegulationInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripGetCompanyIdInvoke;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 出差业务服务商表单插件
 *
 */
public class ErBizInfoEdit extends AbstractBasePlugIn {

    /**
     * 按钮 查看车辆策略
     */
    private static final String BTN_VIEWCARREGULATION = "viewcarregulation";
    /**
     * 按钮 更新车辆策略
     */
    private static final String REFRESHCARREGULATION = "refreshcarregulation";
    /**
     * Placeholder shown in the appsecurity field instead of the stored secret. afterLoadData
     * writes it, and both beforeDoOperation and the syncuserbydept branch compare the field to it
     * to tell that the user did not type a new secret, so all three depend on this exact value.
     */
    private String appsecurityMask = "••••••";
    private static final Log logger = LogFactory.getLog(ErBizInfoEdit.class);

    /**
     * 需要在申请单同步方式分录进行申请单类型单据限制的服务商
     */
    private static final List<String> needSyncApplyTypeServers;

    static {
        // Capacity is sized to the whole Supplier enum. The list holds the getValue() strings of
        // eight suppliers, and bar_save matches the record's number against them.
        List<String> tmpList = Lists.newArrayListWithCapacity(Supplier.values().length);
        tmpList.add(Supplier.TONGCHENG.getValue());
        tmpList.add(Supplier.XIECHENG.getValue());
        tmpList.add(Supplier.ALI.getValue());
        tmpList.add(Supplier.CHAILVYIHAO.getValue());
        tmpList.add(Supplier.GAODE.getValue());
        tmpList.add(Supplier.DIDI.getValue());
        tmpList.add(Supplier.QICHENG.getValue());
        tmpList.add(Supplier.MEIYA.getValue());
        // The list is static and shared by every form instance, so it is wrapped read-only after
        // being filled.
        needSyncApplyTypeServers = Collections.unmodifiableList(tmpList);
    }

    @Override
    public void registerListener(EventObject e) {
        // The supplier number is read once here, at listener registration, so the DiDi F7 hook
        // below is attached or skipped for the life of this form instance.
        super.registerListener(e);
        // 增加toolbar按钮点击事件
        this.addItemClickListeners(BTN_VIEWCARREGULATION, REFRESHCARREGULATION,"advcontoolbarap", "bar_save", "viewbusi");

        IDataModel model = this.getModel();
        // The true argument asks the model for the entity together with its entry rows.
        DynamicObject dataEntity = model.getDataEntity(true);

        BasedataEdit orgEdit = this.getControl("org");

        String number = dataEntity.getString("number");

        // The hook is added only when the form has an org control and the number equals
        // Supplier.DIDI.getValue().
        if (orgEdit != null && Supplier.DIDI.getValue().equals(number)) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // Read each time the F7 list opens rather than at registration, so the current
                    // budget_center_id config applies. It falls back to 1 when the config is
                    // unset, which adds no custom filter.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    // 预算中心参数为3时，按组织职能10过滤可选组织
                    if (3 == paramValue) {
                        evt.getFormShowParameter().setCustomParam("orgFuncId", String.valueOf(10));
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dobj = this.getModel().getDataEntity();
        // Sets daily to 1 only when a new record has no value yet, and does so before the base
        // handler runs, so a value set earlier is not overwritten.
        if (dobj.get("daily") == null) {
            dobj.set("daily", 1);
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Tenant and account IDs are written from the request context on every bind. The dirty
        // flag is then cleared so that these writes alone do not mark the form as changed.
        model.setValue("tenantid", RequestContext.get().getTenantId());
        model.setValue("accountid", RequestContext.get().getAccountId());
        model.setDataChanged(false);
        this.setSyncReqbillSettleOrgComboList();

        model.getValue("number");
        // 申请单同步方式为1或为空时，隐藏高级设置页签
        Object applyBillType = model.getValue("syncapplybilltype");
        // The tab is hidden for "1" or an empty string. A null value leaves visibility as the form
        // metadata sets it, and so does any other value.
        if ((applyBillType != null && "1".equals(applyBillType.toString()))
            || (applyBillType != null && StringUtils.isEmpty(applyBillType.toString()))) {
            this.getView().setVisible(false, "advconap1");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Cancelling this event stops the click before itemClick handles it. That is how the sync
        // preconditions below and the bar_save checks block their actions.
        if ("syncuserbydept".equals(evt.getItemKey())) {
            EntryGrid entryEntity = getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            // With no rows selected there is nothing to sync, so the click is stopped with a tip.
            if (selectRows.length == 0) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ErBizInfoEdit_6", "fi-er-formplugin"));
            } else if (!this.getModel().getDataEntity().getBoolean("enable")) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前服务商已禁用，请启用后再进行人员同步。", "ErBizInfoEdit_13", "fi-er-formplugin"));
            } else {
                // Sync is refused while the form has unsaved edits. The itemClick sync branch
                // reloads the form data through loadData once it is done.
                if (getModel().getDataChanged()) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先保存单据。", "ErBizInfoEdit_12", "fi-er-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entryentity");
                // disableAll stays true only if no selected row has entrystatus "1". The first
                // selected row with an empty org cancels at once, whatever the other rows hold.
                // For example, selected rows with statuses "0" and "1" and both orgs set let the
                // click through.
                Boolean disableAll = true;
                for (int i : selectRows) {
                    DynamicObject dynamicObject = entryCollection.get(i);
                    if ("1".equals(dynamicObject.getString("entrystatus"))) {
                        disableAll = false;
                    }
                    Object org = dynamicObject.get("org");
                    if (org == null) {
                        getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
                if (disableAll) {
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("所选数据行已禁用，不能同步人员。", "ErBizInfoEdit_10", "fi-er-formplugin"));
                }
            }
        } else if ("bar_save".equals(evt.getItemKey())) {

            IDataModel model = this.getModel();
            String number = model.getDataEntity().getString("number");

            // reservedfield3 holds the private key. If it decrypts with the Meituan secret key, it
            // is taken as already encrypted and left alone. Otherwise it is encrypted in place
            // before saving. If encryption also throws, the error is logged and the value is saved
            // as entered.
            if (Supplier.MEITUAN.name().equals(number)) {
                String privateKeyStr = getModel().getValue("reservedfield3").toString();
                try {
                    EncryptUtil.aesDecrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                } catch (Exception exception) {
                    try {
                        String afterEncryptStr =
                            EncryptUtil.aesEncrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                        getModel().setValue("reservedfield3", afterEncryptStr);
                    } catch (Exception e) {
                        logger.error("Line 108", e);
                    }
                }
            }

            // 校验申请单同步方式（审批流）分录，申请单组织不重复选择同一个单据（校验同一个申请单组织分录合并时是否有相同的单据）
            if (needSyncApplyTypeServers.contains(number)) {
                Object applyBillType = model.getValue("syncapplybilltype");
                // Only a null mode or mode "3" goes on to the checks below. Any other mode returns
                // here and lets the save proceed.
                if (applyBillType != null && !"3".equals(applyBillType.toString())) {
                    return;
                }
                DynamicObjectCollection applyBillTypeEntry =
                    model.getDataEntity(true).getDynamicObjectCollection("applybilltypeentity");
                // In the checked mode at least one entry row is required, so an empty entry
                // cancels the save.
                if (applyBillTypeEntry.isEmpty()) {
                    evt.setCancel(Boolean.TRUE);
                    this.getView().showErrorNotification(ResManager.loadKDString("“申请单同步方式”分录为空，请修改后再保存。", "ErBizInfoEdit_01",
                        "fi-er-formplugin"));
                    return;
                }
                // Rows with no orgs or no bill types are skipped. Each org collects the bill-type
                // IDs of every row that lists it. For example, row A with org 100 and types [x, y]
                // plus row B with org 100 and type [y] give 100 → [x, y, y].
                Map<Long, List<String>> orgAndBillTypeMap = Maps.newHashMapWithExpectedSize(16);
                for (DynamicObject dynamicObject : applyBillTypeEntry) {
                    DynamicObjectCollection orgCollection =
                        dynamicObject.getDynamicObjectCollection("applybillorg");
                    if (orgCollection.isEmpty()) {
                        continue;
                    }
                    DynamicObjectCollection billTypeCollection =
                        dynamicObject.getDynamicObjectCollection("applybilltype");
                    if (billTypeCollection.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject org : orgCollection) {
                        long orgId = org.getLong("fbasedataid_id");
                        // A fresh list is built for each org. This matters because the list stored
                        // in the map is later extended with addAll, so two orgs must never share
                        // one list.
                        List<String> billTypeList = billTypeCollection.stream()
                            .filter(billType -> billType != null && billType.get("fbasedataid") != null && billType.get("fbasedataid_id") != null)
                            .map(billType -> billType.get("fbasedataid_id").toString())
                            .collect(Collectors.toList());
                        if (orgAndBillTypeMap.containsKey(orgId)) {
                            List<String> formIds = orgAndBillTypeMap.get(orgId);
                            formIds.addAll(billTypeList);
                        } else {
                            orgAndBillTypeMap.put(orgId, billTypeList);
                        }
                    }
                }
                // When no row has both orgs and bill types there is nothing to compare, and the
                // save goes ahead.
                if (orgAndBillTypeMap.isEmpty()) {
                    return;
                }
                Set<Map.Entry<Long, List<String>>> entries = orgAndBillTypeMap.entrySet();
                boolean finalResult = Boolean.TRUE;
                for (Map.Entry<Long, List<String>> entry : entries) {
                    List<String> billTypeList = entry.getValue();
                    int size = billTypeList.size();
                    // A list with duplicates has fewer distinct items than its size. For example,
                    // [x, y, y] has size 3 but only 2 distinct values, so the save is cancelled.
                    // The loop stops at the first org that fails.
                    long count = billTypeList.stream().distinct().count();
                    if (size != count) {
                        finalResult = Boolean.FALSE;
                        break;
                    }
                }
                if (!finalResult) {
                    evt.setCancel(Boolean.TRUE);
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "“申请单同步方式”分录中，存在相同“组织”选择了相同的“同步申请单类型”，请修改后再保存。", "ErBizInfoEdit_00",
                        "fi-er-formplugin"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Read once for all branches. Some branches compare it to Supplier.name() and others to
        // getValue().
        String supplierNumber = this.getModel().getDataEntity().getString("number");
        switch (key) {
            // 打开企业账户设置
            case "bar_accountsetting":
                // The query has no filter. The form opens on the first record returned, or as a
                // new empty record when the table is empty.
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("er_corpaccountsetting", "id", null);
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_corpaccountsetting");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (dynamicObjects.size() > 0) {
                    billShowParameter.setPkId(dynamicObjects.get(0).get("id"));
                }
                this.getView().showForm(billShowParameter);
                break;
            case BTN_VIEWCARREGULATION:
                Map<String, Object> paramMap = new HashMap(2);
                paramMap.put("formId", "er_trip_carregulation");
                paramMap.put("showType", ShowType.MainNewTabPage);
                // 数据过滤
                ListFilterParameter listFilter = new ListFilterParameter();
                // The car regulation list shows only rows whose server number equals this
                // supplier's number.
                listFilter.setFilter(new QFilter("server.number", "=", supplierNumber));
                paramMap.put("listFilterParameter", listFilter);
                ShowPageUtils.showWebList(paramMap, this);
                break;
            case REFRESHCARREGULATION:
                // Only Supplier.DIDI and Supplier.GAODE trigger a refresh call. The success tip
                // below is shown for any supplier, whether or not a call was made.
                if (Supplier.DIDI.name().equals(supplierNumber)) {
                    DiDiTripCarRegulationInvoke invoke = new DiDiTripCarRegulationInvoke();
                    invoke.execute();
                } else if (Supplier.GAODE.name().equals(supplierNumber)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("porttype", "pull");
                    // The Gaode refresh goes through the generic invoke with porttype "pull" and
                    // no mapping number.
                    TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_trip_carregulation", null, null, params);
                }
                getView().showSuccessNotification(ResManager.loadKDString("更新完成。", "ErBizInfoEdit_0", "fi-er-formplugin"));
                break;
            case "authorization":
                DiDiTripAuthLoginInvoke diDiTripAuthLoginInvoke = new DiDiTripAuthLoginInvoke();
                String url = diDiTripAuthLoginInvoke.login();
                // A blank URL, or one that contains the text "null", counts as a failed login, and
                // no page is opened.
                if (StringUtils.isBlank(url) || url.contains("null")) {
                    getView().showTipNotification(ResManager
                        .loadKDString("企业授权单点登录失败，请检查服务商配置。", "ErBizInfoEdit_7", "fi-er-formplugin"));
                } else {
                    getView().openUrl(url);
                }
                break;
            case "getcompanyid":
                DiDiTripGetCompanyIdInvoke diDiTripGetCompanyIdInvoke = new DiDiTripGetCompanyIdInvoke();
                Map<String, Object> params = new HashMap<>();
                // The invoke receives the form's own model under the key "model".
                params.put("model", this.getModel());
                diDiTripGetCompanyIdInvoke.setParams(params);
                diDiTripGetCompanyIdInvoke.execute();
                getView().showSuccessNotification(ResManager.loadKDString("获取完成！", "ErBizInfoEdit_8", "fi-er-formplugin"));
                break;
            case "syncuserbydept":
                // 密钥字段为掩码时，还原为数据库中保存的值
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                DynamicObject oldVal =
                    QueryServiceHelper.queryOne(this.getView().getEntityId(), "appsecurity",
                        new QFilter[] {new QFilter("id", "=", dynamicObject.getPkValue())});
                // The stored secret is read from the database by primary key. If the field still
                // shows the mask, that stored value is put back on the entity, so the sync runs
                // with the real secret and not the placeholder.
                if (oldVal != null && this.appsecurityMask.equals(dynamicObject.getString("appsecurity"))) {
                    dynamicObject.set("appsecurity", oldVal.getString("appsecurity"));
                }

                String serviceName = null;
                // These five suppliers are matched case-insensitively and each maps to a service
                // name. They are synced with one service call covering all selected rows, while
                // the branch further down makes one call per row.
                if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(supplierNumber)) {
                    // 差旅一号同步指定组织人员功能
                    serviceName = "TTripService";
                } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(supplierNumber)) {
                    // 众行同步指定组织人员功能
                    serviceName = "ETripService";

                } else if (Supplier.DIDI.name().equalsIgnoreCase(supplierNumber)) {
                    // 滴滴同步指定组织人员功能
                    serviceName = "DiDiTripService";
                } else if (Supplier.MEITUAN.name().equalsIgnoreCase(supplierNumber)) {
                    // 美团同步指定组织人员功能
                    serviceName = "MeiTuanTripService";
                } else if (Supplier.XIECHENG.name().equalsIgnoreCase(supplierNumber)) {
                    // 携程同步指定组织人员功能
                    serviceName = "CTripService";
                }
                if (serviceName != null) {

                    EntryGrid entryEntity = getControl("entryentity");
                    int[] selectRows = entryEntity.getSelectRows();
                    DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entryentity");
                    // Each selected row whose entrystatus is not "0" adds a one-entry map from org
                    // pk to its lastsyncstamp. For example, an enabled row with org 1 and stamp d1
                    // plus a disabled row give [{1: d1}]. An empty org on an eligible row stops
                    // everything before the service call, and the form is not reloaded.
                    List<Map<Long, Date>> orgMapList = new ArrayList<>(1);
                    for (int i : selectRows) {
                        Map<Long, Date> orgMap = new HashMap<>(2);
                        DynamicObject entry = entryCollection.get(i);
                        if (entry != null && !"0".equals(entry.getString("entrystatus"))) {
                            Object org = entry.get("org");
                            if (org == null) {
                                getView()
                                    .showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin"));
                                return;
                            }
                            orgMap.put(ErCommonUtils.getPk(org),
                                entryCollection.get(i).getDate("lastsyncstamp"));
                            orgMapList.add(orgMap);
                        }
                    }
                    Map<String, List<Map<Long, Date>>> param = new HashMap<>(4);
                    param.put("orgList", orgMapList);
                    // The whole org list goes to the chosen service's user invoke under the key
                    // "orgList".
                    ITripService etripService = TripServiceFactory.getTripService(serviceName);
                    etripService.getUserInvoke().execute(param);
                    // Reloading brings in what the sync wrote, such as updated last-sync stamps.
                    // Because of this, beforeItemClick refuses to sync while there are unsaved
                    // edits.
                    IFormController formController = this.getView().getService(IFormController.class);
                    formController.loadData();

                    getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin"));

                } else if (Supplier.GAODE.name().equalsIgnoreCase(supplierNumber)
                    || Supplier.TONGCHENG.name().equals(supplierNumber) || Supplier.ALI.name().equals(supplierNumber)
                    || Supplier.QICHENG.name().equals(supplierNumber) || Supplier.MEIYA.name().equals((supplierNumber))) {
                    // This path covers Supplier.GAODE, TONGCHENG, ALI, QICHENG and MEIYA. Each
                    // eligible selected row gets its own call. A row with an empty org only shows
                    // a tip, and the loop moves on to the next row, unlike the branch above.
                    EntryGrid entryEntity = getControl("entryentity");
                    int[] selectRows = entryEntity.getSelectRows();
                    DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entryentity");
                    // One Calendar is shared by all rows. setTime resets it for each row, so the
                    // one-day shift does not build up across rows.
                    Calendar cal = Calendar.getInstance();
                    for (int i : selectRows) {
                        Map<String, Object> invokeParams = new HashMap<>(2);
                        DynamicObject entry = entryCollection.get(i);
                        if (entry != null && !"0".equals(entry.getString("entrystatus"))) {
                            Object org = entry.get("org");
                            if (org == null) {
                                getView()
                                    .showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin"));

                            } else if (entryCollection.get(i) != null) {
                                Date lastsyncstamp = entryCollection.get(i)
                                    .getDate("lastsyncstamp");
                                // The range starts one day before the row's last sync time, so
                                // changes made near that time are picked up again. Example: a
                                // stamp of 10:00 on the 5th becomes 10:00 on the 4th. A row with
                                // no stamp sends no start time.
                                if (lastsyncstamp != null) {
                                    cal.setTime(lastsyncstamp);
                                    cal.add(Calendar.DATE, -1); // 最后同步时间减一天
                                    invokeParams.put("modifytime", cal.getTime());
                                }
                                // The org pk is passed under "entryentity.dpt.id". A row without a
                                // stamp sends only this key.
                                invokeParams.put("entryentity.dpt.id", ErCommonUtils.getPk(org));
                                if (Supplier.GAODE.name().equals(supplierNumber)) {
                                    // Supplier.GAODE syncs through the field-mapping invoke with
                                    // its own mapping number. The other four call
                                    // TripCommonUtil.invoke on bos_user, each with its supplier's
                                    // by-org mapping code.
                                    GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", invokeParams);
                                } else if (Supplier.TONGCHENG.name().equals(supplierNumber)) {
                                    TripCommonUtil.invoke(supplierNumber, "bos_user", null,
                                        TripMappingNumber.DTG_SYNC_USER_BY_ORG.getCode(), invokeParams);
                                } else if (Supplier.ALI.name().equals(supplierNumber)) {
                                    TripCommonUtil.invoke(supplierNumber, "bos_user", null,
                                        TripMappingNumber.ALI_SYNC_USER_BY_ORG.getCode(), invokeParams);
                                } else if (Supplier.QICHENG.name().equals(supplierNumber)) {
                                    TripCommonUtil.invoke(supplierNumber, "bos_user", null,
                                        TripMappingNumber.Q_SYNC_USER_BY_ORG.getCode(), invokeParams);
                                } else if (Supplier.MEIYA.name().equals((supplierNumber))) {
                                    TripCommonUtil.invoke(supplierNumber, "bos_user", null,
                                        TripMappingNumber.M_SYNC_USER_BY_ORG.getCode(), invokeParams);
                                }
                            }
                        }
                    }
                    // The form reloads once, after every row has been processed, including rows
                    // that were skipped for an empty org.
                    IFormController formController = this.getView().getService(IFormController.class);
                    formController.loadData();

                    getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin"));
                }
                break;
            case "meituan_encodeprivatekey":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_meituan_privatekey");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The callback action id is the same as the form id. closedCallBack checks for
                // this id to pick up the returned private key.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_meituan_privatekey"));
                this.getView().showForm(formShowParameter);
                break;
            case "viewbusi":
                // Opens the er_busicardinfo list in a new main tab, with no filter.
                Map<String, Object> map = new HashMap(2);
                map.put("formId", "er_busicardinfo");
                map.put("showType", ShowType.MainNewTabPage);
                ShowPageUtils.showWebList(map, this);
                break;
        }

    }

    /**
     * 设置同步申请单结算组织下拉
     */
    private void setSyncReqbillSettleOrgComboList() {
        String supplierNumber = this.getModel().getDataEntity().getString("number");
        // Only the ZHONGXING supplier, matched by getValue(), gets these three items, "0", "1" and
        // "2". For other suppliers the combo keeps the items from its metadata.
        if (Supplier.ZHONGXING.getValue().equals(supplierNumber)) {
            ComboEdit synReqbillSetlleCombo = getControl("syncreqbillsettleorg");
            List<ComboItem> synReqbillSetlleItems = new ArrayList<>(3);
            ComboItem comboItem0 = new ComboItem(
                new LocaleString(ResManager.loadKDString("费用承担公司", "ErBizInfoEdit_1", "fi-er-formplugin")), "0");
            ComboItem comboItem1 = new ComboItem(
                new LocaleString(ResManager.loadKDString("申请人公司", "ErBizInfoEdit_2", "fi-er-formplugin")), "1");
            ComboItem comboItem2 =
                new ComboItem(new LocaleString(ResManager.loadKDString("无", "ErBizInfoEdit_3", "fi-er-formplugin")), "2");
            synReqbillSetlleItems.add(comboItem0);
            synReqbillSetlleItems.add(comboItem1);
            synReqbillSetlleItems.add(comboItem2);
            synReqbillSetlleCombo.setComboItems(synReqbillSetlleItems);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        Object appsecurity = this.getModel().getValue("appsecurity");
        // A non-empty secret moves into the page cache, and the field then shows the mask.
        // Clearing the dirty flag keeps the masking from counting as a user edit. A null or empty
        // secret is left as it is, and nothing is cached.
        if (appsecurity != null && !appsecurity.toString().isEmpty()) {
            this.getPageCache().put("appsecurity", appsecurity.toString());
            this.getModel().setValue("appsecurity", this.appsecurityMask);
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only form operations are checked; any other source passes through untouched.
        if (args.getSource() instanceof FormOperate) {
            FormOperate source = (FormOperate)args.getSource();
            // On save, a field that still shows the mask gets the cached secret back, so the
            // placeholder is never stored. A secret the user typed is saved as typed.
            if (source.getOperateKey().equals("save")
                && this.appsecurityMask.equals(getModel().getValue("appsecurity"))) {
                getModel().setValue("appsecurity", this.getPageCache().get("appsecurity"));
            } else if ("rowusable".equals(source.getOperateKey()) || "rowdisable".equals(source.getOperateKey())) {
                // Enabling or disabling rows needs an org on every selected row. Each row with an
                // empty org gets its own tip with a 1-based row number, so index 2 shows as row 3.
                // The loop keeps going after cancelling, so every such row is reported.
                EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
                if (entryGrid == null) {
                    return;
                }
                DynamicObjectCollection entryentity =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                int[] selectedRows = entryGrid.getSelectRows();
                for (int row : selectedRows) {
                    DynamicObject entry = entryentity.get(row);
                    Object org = entry.get("org");
                    if (org == null) {
                        String message =
                            String.format(ResManager.loadKDString("第%1$s行组织为空，请先选择同步组织。", "ErBizInfoEdit_11",
                                "fi-er-formplugin"), row + 1);
                        getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                }
            }
        }
    }


    /**
     * 添加分录行事件
     *
     * @param e 添加分录事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // Every row in entryentity is checked, not only the one just added. Any row without
        // lastsyncstamp takes the header's lastsyncpeopletamp, if the header has one.
        if (StringUtils.equals(name, "entryentity")) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    // 最后同步时间为空，则默认使用最后同步人员时间
                    if (null == dynamicObject.getDate("lastsyncstamp")
                        && null != this.getModel().getValue("lastsyncpeopletamp")) {
                        model.setValue("lastsyncstamp", this.getModel().getValue("lastsyncpeopletamp"),
                            i);
                    }
                }
            }
        } else if (StringUtils.equals(name, "applybilltypeentity")) {
            // 当前新增行
            int currentIndex = model.getEntryEntity("applybilltypeentity").size();
            DynamicObjectCollection applyBillType = new DynamicObjectCollection();
            List<String> applyBill = Lists.newArrayListWithCapacity(2);
            applyBill.add("er_dailyvehiclebill");
            applyBill.add("er_tripreqbill");
            // The two bill entities are loaded by id from the cache. They are added in list order,
            // with the daily vehicle bill first, and written to the last row, at index size minus
            // one. For example, with three rows after the add, row 2 gets these defaults.
            Map<Object, DynamicObject> objetcMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject",
                new QFilter[] {new QFilter("id", "in", applyBill)});
            if (!objetcMap.isEmpty()) {
                for (String s : applyBill) {
                    applyBillType.add(objetcMap.get(s));
                }
                model.setValue("applybilltype", applyBillType, (currentIndex - 1));
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // A row can be deleted only if its lastsyncstamp is empty, or if that stamp, formatted as
        // yyyy-MM-dd HH:mm:ss, equals the header lastsyncpeopletamp value. A stamp equal to the
        // header value is the default that afterAddRow copies in.
        if ("entryentity".equals(e.getEntryProp().getName())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String msg =
                ResManager.loadKDString("组织人员已进行过同步，不能删除。", "ErBizInfoEdit_4", "fi-er-formplugin");
            int[] chooses = e.getRowIndexs();
            List<String> orgNames = new ArrayList<>(chooses.length);
            for (int c : chooses) {
                // 判断是否进行过同步
                Object val = this.getModel().getValue("lastsyncstamp", c);
                if (val != null && !Objects.equals(this.getModel().getValue("lastsyncpeopletamp"),
                    sdf.format(val))) {
                    // One blocked row cancels the whole delete, including the rows that could have
                    // been removed. The loop keeps going so that every blocked org name is
                    // gathered for the tip.
                    e.setCancel(true);
                    DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("org", c);
                    if (dynamicObject != null) {
                        orgNames.add(dynamicObject.getString("name"));
                    }
                }
            }
            if (e.isCancel()) {
                // The org-name list is printed in its list form, such as "[A, B]", ahead of the
                // message.
                this.getView().showTipNotification(orgNames + msg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            String actionId = closedCallBackEvent.getActionId();
            // The returned private key is written as entered. bar_save then encrypts it if it does
            // not already decrypt with the Meituan secret key.
            if (StringUtils.equals(actionId, "er_meituan_privatekey")) {
                Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
                if (returnData != null && returnData.containsKey("privateKey")) {
                    Object privatekey = returnData.get("privateKey");
                    String privateKeyStr = privatekey.toString();
                    getModel().setValue("reservedfield3", privateKeyStr);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the return data is logged, and the field is left
            // unchanged.
            logger.error("Line 302", e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IDataModel model = getModel();
        // On Yes, the entry is rebuilt for the new mode. The tab is hidden when the mode is "1",
        // and the checkbox column follows the mode. Nothing here makes the tab visible again.
        if ("changeApplyType".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String newValue = messageBoxClosedEvent.getCustomVaule();
            // 更新分录数据
            dealAllOrgApplyType(newValue, model);
            getView().updateView("applybilltypeentity");
            if ("1".equals(newValue)) {
                this.getView().setVisible(false, "advconap1");
            }

            Map<String, Object> map = this.setShowSelChexkbox(newValue);
            // 更新分录样式数据
            getView().updateControlMetadata("applybilltypeentity", map);
        } else if ("changeApplyType".equals(callBackId)
            && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // On Cancel, the mode goes back to "3" between beginInit and endInit, so the reset
            // does not raise propertyChanged again and reopen the confirm box. The dirty flag is
            // then cleared.
            model.beginInit();
            model.setValue("syncapplybilltype", "3");
            model.endInit();
            model.setDataChanged(false);
        }
        // Runs for any callback id, so the mode field is redrawn after either answer.
        getView().updateView("syncapplybilltype");
    }

    /**
     * 属性值改变事件
     *
     * @param e 属性值改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 字段名
        String name = e.getProperty().getName();
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // 获取改动数据行
        ChangeData changeSet = e.getChangeSet()[0];
        // 字段值
        Object newValue = changeSet.getNewValue();
        // A null new value returns early, which also skips the authroziedcontent_tag handling
        // below.
        if (newValue == null) {
            return;
        }
        try {
            // A null or non-numeric old value makes parseInt throw. The catch below logs it, and
            // the rest of this branch is skipped.
            if (StringUtils.equals(name, "syncapplybilltype")) {
                // 旧值
                Object oldValue = changeSet.getOldValue();
                // 申请单同步方式:审批流
                if (3 == Integer.parseInt(oldValue.toString())) {
                    // 确认框
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeApplyType", this);
                    // Leaving mode 3 only shows the confirm box, with the new value passed as its
                    // custom value. Nothing changes until confirmCallBack gets the answer. Any
                    // other change of mode is applied at once, without asking.
                    this.getView().showConfirm(
                        ResManager.loadKDString("申请单同步方式切换为“不控制”或“全组织申请单同步”后，将清空【申请单同步方式】分录数据，请确认是否继续。", "ErBizInfoEdit_001", "fi-er-formplugin"), "",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, newValue.toString());
                    return;
                } else {
                    // 同步方式为1时隐藏高级设置页签，否则显示
                    if (!"1".equals(newValue.toString())) {
                        this.getView().setVisible(true, "advconap1");
                    } else {
                        this.getView().setVisible(false, "advconap1");
                    }
                    // 是否显示组织申请单同步选择框
                    Map<String, Object> map;
                    map = this.setShowSelChexkbox(newValue);

                    // 更新分录样式数据
                    getView().updateControlMetadata("applybilltypeentity", map);

                    IDataModel model = getModel();
                    // dealAllOrgApplyType has already cleared and refilled the entry. If it could
                    // not add a row, it returns true, and the entry view is not redrawn.
                    if (dealAllOrgApplyType(newValue, model)) {
                        return;
                    }
                    getView().updateView("applybilltypeentity");
                }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed. The tag check below still runs afterwards.
            logger.error("服务商设置 错误", ex);
        }
        // 参数标签
        if (StringUtils.equals(name, "authroziedcontent_tag") && !newValue.toString().trim().isEmpty()) {
            getModel().setValue("authroziedcontent",
                ResManager.loadKDString("已录入参数。", "ErBizInfoEdit_02", "fi-er-formplugin"));
        }
    }

    /**
     * 根据申请单同步方式设置分录选择框是否显示
     *
     * @param newValue 申请单同步方式
     * @return 分录样式数据
     */
    private Map<String, Object> setShowSelChexkbox(Object newValue) {
        // 是否显示组织申请单同步选择框
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        // The test uses object equality, so only a value equal to the String "2" hides the
        // selection checkbox. Mode "2" gives false; every other mode gives true.
        if ("2".equals(newValue)) {
            map.put("selchexkbox", false);
        } else {
            map.put("selchexkbox", true);
        }
        return map;
    }

    /**
     * 处理申请单同步方式-单据类型
     *
     * @param newValue 申请单同步方式(全组织申请单同步)
     * @param model 数据模型
     * @return 新增分录行失败时返回true
     */
    private boolean dealAllOrgApplyType(Object newValue, IDataModel model) {
        // 清空分录
        DynamicObjectCollection entry =
            model.getDataEntity(true).getDynamicObjectCollection("applybilltypeentity");
        // Rows are cleared on the entity itself, whatever the mode, so modes other than 2 end with
        // an empty entry.
        entry.clear();
        // 2:全组织申请单同步
        if (2 == Integer.parseInt(newValue.toString())) {
            // The entry was just cleared, so the new row is at index 0. That is why the setValue
            // calls below write to row 0.
            DynamicObject dynamicObject = entry.addNew();
            if (dynamicObject == null) {
                return true;
            }
            // 设置组织为根组织
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // If the root org is not found in the cache, the org column of the new row stays
            // empty.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_adminorg",
                new QFilter[] {new QFilter("id", "=", rootOrgId)});
            DynamicObjectCollection orgCollection = new DynamicObjectCollection();
            if (!orgMap.isEmpty()) {
                orgCollection.add(orgMap.get(rootOrgId));
                model.setValue("applybillorg", orgCollection, 0);
            }
            // 默认选中所有申请类单据
            DynamicObjectCollection applyBillType = new DynamicObjectCollection();
            List<String> applyBill = Lists.newArrayListWithCapacity(2);
            applyBill.add("er_dailyvehiclebill");
            applyBill.add("er_tripreqbill");
            // Both apply-bill entities are selected in list order, the same defaults afterAddRow
            // gives a new row.
            Map<Object, DynamicObject> objetcMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject",
                new QFilter[] {new QFilter("id", "in", applyBill)});
            if (!objetcMap.isEmpty()) {
                for (String s : applyBill) {
                    applyBillType.add(objetcMap.get(s));
                }
                model.setValue("applybilltype", applyBillType, 0);
            }
            // 设置选中产品
            dynamicObject.set("bookproducts",
                String.join(",", Arrays.asList("1", "2", "3", "4", "5", "6")));
        }
        // false means the entry was handled. For mode 2 it holds one row; for any other mode it is
        // empty.
        return false;
    }

}
