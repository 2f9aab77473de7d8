/*
 * Lists the current user's selectable travel request bills in a mobile picker and opens the
 * trip-booking page for the tapped bill. The static getData methods build the rows.
 * getFilter(serverNum) narrows bills by status, loan flag, applier and supplier-specific rules,
 * and the DAO query returns them newest start date first. Each bill is then screened and flattened
 * into a map. showData expects the "bills" custom parameter to hold maps with the same keys
 * getData produces and copies them into the entryentity card rows before binding. entryRowClick
 * turns the chosen row's billid into parameters for the external-system page.
 */
package kd.fi.er.formplugin.mobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.factory.ErTripReqBillDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class TripReqSelectPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

    private static Log logger = LogFactory.getLog(TripReqSelectPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Row taps on the entryentity card entry are routed to entryRowClick; without this
        // registration selecting a bill does nothing.
        CardEntry entry = getControl("entryentity");
        entry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {

        // Rows are filled before binding so the card entry shows the passed bills on first
        // display.
        showData();
    }

    private void showData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The list arrives through the form's custom parameters; a missing or empty list returns
        // before deleteEntryData, so any existing rows stay as they are.
        List<Map<String, Object>> bills = (List<Map<String, Object>>) parameter.getCustomParams().get("bills");
        if (bills == null) {
            logger.info("bills is null");
            return;
        }
        if (bills.isEmpty()) {
            logger.info("bills is empty");
            return;
        }
        IDataModel model = this.getModel();
        // Existing rows are cleared first so that row index idx lines up with the list index after
        // the batch creation below.
        model.deleteEntryData("entryentity");

        int size = bills.size();
        model.batchCreateNewEntryRow("entryentity", size);
        for (int idx = 0; idx < size; idx++) {
            model.setValue("billid", bills.get(idx).get("id"), idx);
            model.setValue("billNo", bills.get(idx).get("billNo"), idx);
            model.setValue("title", bills.get(idx).get("title"), idx);
            model.setValue("info", bills.get(idx).get("info"), idx);
            // infol is optional: getData(String, boolean) sets it only when the start date exists
            // and getData() never sets it, so null is written through instead of being converted
            // from its string form.
            Object infol = bills.get(idx).get("infol");
            model.setValue("infol", infol == null ? null : TripCommonUtil.convertToDate(infol.toString()), idx);

            model.setValue("fromCity", bills.get(idx).get("fromCity"), idx);
            model.setValue("toCity", bills.get(idx).get("toCity"), idx);
            model.setValue("fromDate", bills.get(idx).get("fromDate"), idx);
            model.setValue("fromDatel", bills.get(idx).get("fromDatel"), idx);

            model.setValue("toDate", bills.get(idx).get("toDate"), idx);
            model.setValue("toDatel", bills.get(idx).get("toDatel"), idx);
        }

    }

    /**
     * Shorthand for the non-car case, so the datenum date-window check is skipped.
     */
    public static List<Map<String, Object>> getData(String number) {
        return getData(number, false);
    }

    /**
     * Builds selection rows with an empty supplier number, which matches no Supplier name and so
     * falls into the applier-only branch of getFilter (plus project-owner/traveler ids when that
     * option is on). Unlike getData(String, boolean), it puts no infol key and does no car
     * date-window check.
     */
    public static List<Map<String, Object>> getData() {
        QFilter qFilter = getFilter("");
        DynamicObject[] queryDatas = ErTripReqBillDaoFactory.getInstance().query(qFilter, "rstartdate desc");

        logger.info("TripReqSelectPlugin getFilter query value is:" + qFilter.toString());
        if (queryDatas == null || queryDatas.length == 0) {
            // An empty result is returned as a new mutable list, never null.
            return new ArrayList<>(2);
        }
        List<Map<String, Object>> ret = new ArrayList<>(queryDatas.length);

        int i = 0, len = queryDatas.length;

        while (i < len) {
            Map<String, Object> m = new HashMap<>(8);
            DynamicObject queryData = queryDatas[i];

            Long applierIdId = queryData.getDynamicObject("applier").getLong("id");
            Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(applierIdId, "1");

            // 申请人在白名单内，或单据状态不为B时才可选
            if (!(isNoApprovabook || !"B".equals(queryData.getString("billstatus")))) {
                // Reached only when the applier is not whitelisted and billstatus is B; for
                // example a B bill of a whitelisted applier is kept, and an E bill is always kept.
                i++;
                continue;
            }
            m.put("id", queryData.get("id"));
            m.put("billNo", queryData.get("billNo"));
            m.put("title", queryData.get("description"));


            Date rstartdate = queryData.getDate("rstartdate");
            logger.info("TripReqSelectPlugin queryid:" + queryData.get("id") + "--querybillno:" + queryData.get("billNo") + "startDate value is:" + rstartdate + "startDate value is togetString:" + queryData.get("rstartdate"));
            // info and fromDate share the MM-dd text, e.g. the 2nd of March becomes "03-02", while
            // fromDatel keeps the full Date.
            DateFormat df = new SimpleDateFormat("MM-dd");
            if (rstartdate != null) {
                String format = df.format(rstartdate);
                m.put("info", format);
                m.put("fromDate", format);
                m.put("fromDatel", rstartdate);
            }

            m.put("fromCity", queryData.getString("rfrom"));
            m.put("toCity", queryData.getString("rfirstto"));
            df = new SimpleDateFormat("yyyy-MM-dd");
            Date rfirstenddate = queryData.getDate("rfirstenddate");
            // When the header end date is empty, the first itinerary row's end date is used and
            // written back onto the loaded bill object.
            if (rfirstenddate == null) {
                DynamicObjectCollection tripentrys = queryData.getDynamicObjectCollection("tripentry");
                if (tripentrys != null && !tripentrys.isEmpty()) {
                    DynamicObject tripentry = tripentrys.get(0);
                    rfirstenddate = tripentry.getDate("enddate");
                    queryData.set("rfirstenddate", rfirstenddate);

                }
            }
            if (null != rfirstenddate) {
                // toDate is yyyy-MM-dd, unlike the MM-dd fromDate, because df was replaced above.
                m.put("toDate", df.format(rfirstenddate));
                m.put("toDatel", rfirstenddate);
            }
            ret.add(m);
            i++;
        }
        return ret;
    }

    /**
     * Base filter under every query: billstatus B or E and isloan false; getFilter(String) ANDs
     * the user and supplier conditions onto it.
     */
    private static QFilter getFilter() {
        Object[] paramObj1 = {"B", "E"};
        QFilter qFilter = QFilter.of("(billstatus=? or billstatus=?)", paramObj1);
        qFilter = qFilter.and("isloan", "=", false);
        return qFilter;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry entry = (CardEntry) evt.getSource();
        IDataModel model = entry.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String key = (String) parameter.getCustomParams().get("key");

        // The billid stored by showData is read back and parsed with Long.valueOf, so it must hold
        // a numeric string.
        Long billId = Long.valueOf((String) model.getValue("billid"));

        // The bill's section info becomes the page parameters; key is passed on from this form's
        // own custom parameters, and the fixed entries name er_externalsystem as the target and
        // mark the request as non-PC.
        Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfo(billId);
        paraMap.put("key", key);
        paraMap.put("isPC", false);
        paraMap.put("formId", "er_externalsystem");
        paraMap.put("formName", ResManager.loadKDString("商旅", "TripReqSelectPlugin_0", "fi-er-formplugin", new Object[0]));
        paraMap.put("formType", "5");
        TripCommonUtil.openTripPage(getView(), paraMap);
    }

    /**
     * Builds the selection rows for the given supplier number; with isCar true, bills are also
     * dropped when today falls outside their itinerary dates widened by the supplier's
     * travel-vehicle datenum.
     */
    public static List<Map<String, Object>> getData(String number, boolean isCar) {
        QFilter qFilter = getFilter(number);
        DynamicObject[] queryDatas = ErTripReqBillDaoFactory.getInstance().query(qFilter, "rstartdate desc");

        logger.info("TripReqSelectPlugin getFilter query value is:" + qFilter.toString());
        if (queryDatas == null || queryDatas.length == 0) {
            return new ArrayList<>(2);
        }
        List<Map<String, Object>> ret = new ArrayList<>(queryDatas.length);

        int i = 0, len = queryDatas.length;

        //获取用车天数的时间范围
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("vehicletype", "=", CarTypeEnum.TRAVEL.getCode());
        QFilter qC = new QFilter("server", "=", number);
        // Loaded once per call, for the enabled travel-type vehicle setting of this supplier, and
        // reused for every bill; when none exists or datenum is empty, the car window check is
        // skipped.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_trip_vehicle_setting", "number,name,vehicletype,datenum", new QFilter[]{qA, qB, qC});

        while (i < len) {
            Map<String, Object> m = new HashMap<>(8);
            DynamicObject queryData = queryDatas[i];

            DynamicObject applier = queryData.getDynamicObject("applier");
            // Bills without an applier cannot be checked against the whitelist and are left out.
            if (applier == null) {
                i++;
                continue;
            }

            Long applierId = applier.getLong("id");
            Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(applierId, "1");

            // 申请人在白名单内，或单据状态不为B时才可选
            if (!(isNoApprovabook || !"B".equals(queryData.getString("billstatus")))) {
                i++;
                continue;
            }

            m.put("id", queryData.get("id"));
            m.put("billNo", queryData.get("billNo"));
            m.put("title", queryData.get("description"));

            Date rstartdate = queryData.getDate("rstartdate");
            logger.info("TripReqSelectPlugin queryid:" + queryData.get("id") + "--querybillno:" + queryData.get("billNo") + "startDate value is:" + rstartdate + "startDate value is togetString:" + queryData.get("rstartdate"));
            DateFormat df = new SimpleDateFormat("MM-dd");
            if (rstartdate != null) {
                String format = df.format(rstartdate);
                m.put("info", format);
                m.put("infol", rstartdate);
                m.put("fromDate", format);
                m.put("fromDatel", rstartdate);
            }

            m.put("fromCity", queryData.getString("rfrom"));
            m.put("toCity", queryData.getString("rfirstto"));
            df = new SimpleDateFormat("yyyy-MM-dd");
            Date rfirstenddate = queryData.getDate("rfirstenddate");

            //获取所有的行程日期
            DynamicObjectCollection tripentrys = queryData.getDynamicObjectCollection("tripentry");
            List<Date> dates = new ArrayList<>(tripentrys.size() * 2);
            if (!tripentrys.isEmpty()) {
                //所有行程的开始和结束日期
                dates = tripentrys.stream().map(entry -> entry.getDate("startdate")).collect(Collectors.toList());
                dates.addAll(tripentrys.stream().map(entry -> entry.getDate("enddate")).collect(Collectors.toList()));

                if (rfirstenddate == null) {
                    DynamicObject tripentry = tripentrys.get(0);
                    rfirstenddate = tripentry.getDate("enddate");
                    queryData.set("rfirstenddate", rfirstenddate);
                }
            }

            //用车时：当前日期须在出差日期前后的可用车天数范围内才能被选择
            if (isCar) {
                //单位是天，为0时说明只是出差日期当天有效
                if (null != dynamicObject && null != dynamicObject.get("datenum")) {
                    // The window runs from the earliest itinerary date minus datenum to the latest
                    // plus datenum: with datenum 2 and dates on the 10th to the 12th, today must
                    // fall between the 8th and the 14th inclusive.
                    int datenum = dynamicObject.getInt("datenum");
                    //当前日期
                    Date date = new Date();

                    //差旅申请日期范围
                    List<Date> validDates = dates.stream().filter(d -> d != null).collect(Collectors.toList());
                    // A bill with no dated itinerary rows cannot be placed in a window, so it is
                    // excluded whenever a datenum applies.
                    if (validDates.isEmpty()) {
                        logger.info("商旅集成，选择出差申请单，无行程日期，dates:{}", dates);
                        i++;
                        continue;
                    }
                    //取最小日期 ， 最小的日期- datenum
                    Date sdate = TripCommonUtil.addDayByDate(Collections.min(validDates), -datenum);
                    //最大日期+datenum
                    Date edate = TripCommonUtil.addDayByDate(Collections.max(validDates), datenum);

                    try {
                        // Round-tripping through yyyy-MM-dd drops the time of day so the
                        // comparison is by calendar day; if parsing fails, values not yet
                        // reassigned keep their time of day.
                        date = df.parse(df.format(date));
                        sdate = df.parse(df.format(sdate));
                        edate = df.parse(df.format(edate));
                    } catch (ParseException e) {
                        logger.info("解析时间错误" + e.getMessage());
                    }


                    //判断是否在范围内，不在范围内，则跳到下一个
                    if (sdate.getTime() > date.getTime() || edate.getTime() < date.getTime()) {
                        logger.info("商旅集成，选择出差申请单，时间不在在选择范围内：{} {},dates:{}", sdate, edate, dates);
                        i++;
                        continue;
                    }
                }
                logger.info("商旅集成，选择出差申请单，时间在选择范围内：dates:{}", dates);
            }


            if (null != rfirstenddate) {
                m.put("toDate", df.format(rfirstenddate));
                m.put("toDatel", rfirstenddate);
            }
            ret.add(m);
            i++;
        }
        return ret;
    }

    /**
     * Adds the user scope to the base filter. With the Reservation_ personnel_range option on, the
     * ids of bills where the user is project owner or fellow traveler are ORed in as an id list;
     * if there are none, queryStr stays empty and the plain form is used.
     */
    private static QFilter getFilter(String serverNum) {
        QFilter qFilter = getFilter();
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.parseLong(requestContext.getUserId());
        //开启时，当前用户为项目负责人或同行人的申请单也可查看
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        String queryStr = "";
        if (paramValue) {
            //项目负责人
            DynamicObjectCollection reqBillIds = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{new QFilter("projectower.fbasedataid", "=", userId)});
            //同行人
            DynamicObjectCollection reqBillIdArr = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{new QFilter("multitravelers.fbasedataid", "=", userId)});
            // A set merges the two queries, so a bill where the user is both owner and traveler is
            // listed once.
            Set<Long> billIds = new HashSet<>(reqBillIds.size() + reqBillIdArr.size());

            for (DynamicObject reqBillId : reqBillIds) {
                billIds.add((Long) reqBillId.get("id"));
            }
            for (DynamicObject reqBillId : reqBillIdArr) {
                billIds.add((Long) reqBillId.get("id"));
            }
            if (CollectionUtils.isNotEmpty(billIds)) {
                queryStr = "id in (" + StringUtils.join(billIds, ",") + ")";
            }
        }
        // Supplier rules: XIECHENG allows creator as well as applier only when
        // ctrip_reqbill_DocumentMaker is on, CHAILVYIHAO always allows applier or creator, and any
        // other number allows the applier only.
        if (Supplier.XIECHENG.name().equals(serverNum)) {
            boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");
            if (isdoc) {
                Object[] paramObj = {"er_tripreqbill", userId, userId};
                if (StringUtils.isEmpty(queryStr)) {
                    qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or creator=?)", paramObj));
                } else {
                    qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or creator=? or " + queryStr + ")", paramObj));
                }
            } else {
                Object[] paramObj = {"er_tripreqbill", userId};
                if (StringUtils.isEmpty(queryStr)) {
                    qFilter = qFilter.and(QFilter.of("formid=? and (applier=? )", paramObj));
                } else {
                    qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or " + queryStr + ")", paramObj));
                }
            }

        } else if (Supplier.CHAILVYIHAO.name().equals(serverNum)) {
            //允许查看申请人或者录单员为自己的差旅申请单
            Object[] paramObj = {"er_tripreqbill", userId, userId};
            if (StringUtils.isEmpty(queryStr)) {
                qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or creator=?)", paramObj));
            } else {
                qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or creator=? or " + queryStr + ")", paramObj));
            }

        } else {
            Object[] paramObj = {"er_tripreqbill", userId};
            if (StringUtils.isEmpty(queryStr)) {
                qFilter = qFilter.and(QFilter.of("formid=? and (applier=? )", paramObj));
            } else {
                qFilter = qFilter.and(QFilter.of("formid=? and (applier=? or " + queryStr + ")", paramObj));
            }
        }
        return qFilter;
    }


}
