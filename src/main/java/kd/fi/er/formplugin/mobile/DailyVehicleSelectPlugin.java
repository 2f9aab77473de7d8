/*
 * Lets a mobile user pick one of their vehicle-use application bills and open a trip page for it.
 * The static getData queries the current user's bills of one vehicle type. Which bill statuses it
 * allows depends on an expense parameter and a whitelist check. It turns each bill into a map and
 * drops bills whose dates fall outside a window set in the vehicle settings. showData reads such
 * maps from the "bills" custom parameter before binding and fills one card-entry row per map.
 * Clicking a row passes that bill's id to entryRowClick, which opens the trip page.
 */
package kd.fi.er.formplugin.mobile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 选择用车申请单
 */
public class DailyVehicleSelectPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

    /**
     * Logger shared by the instance methods and the static query helpers.
     */
    private static Log logger = LogFactory.getLog(DailyVehicleSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the card entry is what routes row clicks to entryRowClick.
        CardEntry entry = (CardEntry) this.getControl("entryentity");
        entry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Filling the rows before binding means the view binds to the rows already created.
        showData();
    }

    private void showData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> bills = (List<Map<String, Object>>) parameter.getCustomParams().get("bills");
        // A null or empty list returns early without clearing the entry, so any existing rows are
        // left as they are.
        if (bills == null) {
            logger.info("bills is null");
            return;
        }
        if (bills.isEmpty()) {
            logger.info("bills is empty");
            return;
        }
        IDataModel model = this.getModel();
        // Old rows are removed first so that the n new rows occupy indexes 0 to n-1, matching the
        // loop index i.
        model.deleteEntryData("entryentity");
        int n = bills.size();
        model.batchCreateNewEntryRow("entryentity", n);
        for (int i = 0; i < n; i++) {
            model.setValue("billid", bills.get(i).get("id"), i);
            model.setValue("billNo", bills.get(i).get("billNo"), i);
            model.setValue("title", bills.get(i).get("title"), i);
            model.setValue("info", bills.get(i).get("info"), i);
            // A bill map may have no infol key; getData only adds it when the start date is
            // set.
            Object infol = bills.get(i).get("infol");
            model.setValue("infol", infol == null ? null : TripCommonUtil.convertToDate(infol.toString()), i);
            model.setValue("from", bills.get(i).get("from"), i);
            model.setValue("to", bills.get(i).get("to"), i);
            // getData writes lower-case keys (fromdate, todate and so on); camel-case keys are
            // used when present, otherwise the lower-case ones.
            model.setValue("fromDate", bills.get(i).getOrDefault("fromDate", bills.get(i).get("fromdate")), i);
            model.setValue("fromDatel", bills.get(i).getOrDefault("fromDatel", bills.get(i).get("fromdatel")), i);
            model.setValue("toDate", bills.get(i).getOrDefault("toDate", bills.get(i).get("todate")), i);
            model.setValue("toDatel", bills.get(i).getOrDefault("toDatel", bills.get(i).get("todatel")), i);
        }
    }

    /**
     * Returns one map per matching bill for the given vehicle type; number selects the vehicle
     * setting whose server equals it. An empty list is returned when no bill matches.
     */
    public static List<Map<String, Object>> getData(String vehicletype, String number) {
        QFilter qFilter = getFilter(vehicletype);
        DynamicObjectCollection queryDatas = QueryServiceHelper
                .query("er_dailyvehiclebill",
                        "id,description,billno,startdate,enddate,createtime,from,to,vehiclecity.id,vehiclecity.name",
                        new QFilter[]{qFilter});
        logger.info("DailyVehicleSelectPlugin getFilter query value is:" + qFilter);
        // When there are no bills, the vehicle setting is never loaded.
        if (queryDatas == null || queryDatas.size() == 0) {
            return new ArrayList<>(2);
        }
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("vehicletype", "=", vehicletype);
        QFilter qC = new QFilter("server", "=", number);
        // The setting must be enabled and match both the vehicle type and the server number; its
        // datenum gives the date window in days. If no setting matches, dynamicObject is null and
        // no bill is filtered out.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_trip_vehicle_setting", "number,name,vehicletype,datenum", new QFilter[]{qA, qB, qC});
        // 格式化查询结果
        List<Map<String, Object>> ret = new ArrayList<>(queryDatas.size());
        DateFormat df;
        int len = queryDatas.size();
        for (int i = 0; i < len; i++) {
            // Start-date keys (info, infol, fromdate, fromdatel) are present only when the start
            // date is set. End-date keys (todate, todatel) are present only when the end date is
            // set.
            Map<String, Object> m = new HashMap<>(9);
            DynamicObject queryData = queryDatas.get(i);
            m.put("id", queryData.get("id"));
            m.put("billNo", queryData.get("billno"));
            m.put("title", queryData.get("description"));
            Date startdate = queryData.getDate("startdate");
            logger.info("DailyVehicleSelectPlugin queryid:" + queryData.get("id") + "--querybillno:"
                    + queryData.get("billno") + "startDate value is:" + startdate + "startDate value is togetString:"
                    + queryData.get("startdate"));
            // The short month-day pattern is used for info and fromdate; the end date below uses
            // the full year-month-day pattern.
            df = new SimpleDateFormat("MM-dd");
            if (startdate != null) {
                String format = df.format(startdate);
                m.put("info", format);
                m.put("infol", startdate);
                m.put("fromdate", format);
                m.put("fromdatel", startdate);
            }
            m.put("from", queryData.getString("from"));
            m.put("to", queryData.getString("to"));
            m.put("vehiclecity_id", queryData.getLong("vehiclecity.id"));
            df = new SimpleDateFormat("yyyy-MM-dd");
            Date enddate = queryData.getDate("enddate");
            if (enddate != null) {
                m.put("todate", df.format(enddate));
                m.put("todatel", enddate);
            }
            // Missing dates are left out of the list; with neither date the window check is
            // skipped.
            List<Date> dates = new ArrayList<>();
            if (startdate != null) {
                dates.add(startdate);
            }
            if (enddate != null) {
                dates.add(enddate);
            }
            // With datenum 3, the window runs from 3 days before the earliest bill date to 3 days
            // after the latest. A bill is kept only if the current time lies inside that window. A
            // null or zero datenum keeps every bill.
            if (!dates.isEmpty() && null != dynamicObject && null != dynamicObject.get("datenum") && 0 != dynamicObject.getInt("datenum")) {
                Integer datenum = dynamicObject.getInt("datenum");
                Date date = new Date();
                // Collections.min and max work on one or two dates, so a bill with only one date
                // uses that date for both ends of the window.
                Date sdate = TripCommonUtil.addDayByDate(Collections.min(dates), -datenum);
                Date edate = TripCommonUtil.addDayByDate(Collections.max(dates), datenum);
                if (sdate.after(date) || edate.before(date)) {
                    logger.info("商旅集成，选择用车申请单，时间不在在选择范围内：{} {} ,dates:{}", sdate, edate, dates);
                    // continue skips ret.add, so a bill outside the window never reaches the
                    // result.
                    continue;
                }
            }
            ret.add(m);
        }
        return ret;
    }

    /**
     * Always limits results to bills whose applier or creator is the current user. When
     * syncvehiclebilltotrip is null or "0", whitelisted users get statuses E, B and C, and others
     * only E. When it is "1", everyone gets E, B and C. Any other value adds no status condition.
     */
    private static QFilter getFilter(String vehicletype) {
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        // The whitelist result matters only when the parameter is null or "0".
        Boolean isWhite = CommonServiceHelper.noApprovaWhiteList(userId, "1");
        Object paramValue = ErCommonUtils.getEMParameter(requestContext.getOrgId(), "syncvehiclebilltotrip");
        Object[] paramObj = {userId, userId};
        QFilter qFilter = QFilter.of("(applier=? or creator=?)", paramObj);
        if (Objects.isNull(paramValue) || "0".equals(paramValue.toString())) {
            if (isWhite.booleanValue()) {
                qFilter = returnQfilter(qFilter);
            } else {
                qFilter = qFilter.and("billstatus", "=", "E");
            }
        } else if ("1".equals(paramValue.toString())) {
            qFilter = returnQfilter(qFilter);
        }
        qFilter.and("vehicletype", "=", vehicletype);
        return qFilter;
    }

    /**
     * Adds a billstatus "in" condition for E, B and C and returns the filter built by and.
     */
    private static QFilter returnQfilter(QFilter qFilter) {
        List<String> billStatusList = new ArrayList<>();
        billStatusList.add("E");
        billStatusList.add("B");
        billStatusList.add("C");
        qFilter = qFilter.and("billstatus", "in", billStatusList);
        return qFilter;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry entry = (CardEntry) evt.getSource();
        // The model is taken from the clicked card entry, which belongs to this form's model.
        IDataModel model = entry.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The caller's "key" custom parameter is passed on unchanged to the trip page.
        String key = (String) parameter.getCustomParams().get("key");
        // The billid cell is cast to String and parsed, so a value that is not numeric text throws
        // here.
        Long billId =  Long.valueOf((String)model.getValue("billid"));
        // Business-section details for the bill form the base map, and the page-opening keys are
        // added on top of it.
        Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfoByDaily(billId);
        paraMap.put("key", key);
        paraMap.put("isPC", Boolean.FALSE);
        paraMap.put("formId", "er_externalsystem");
        paraMap.put("formName",
                ResManager.loadKDString("用车", "DailyVehicleSelectPlugin_0", "fi-er-formplugin"));
        paraMap.put("formType", "5");
        TripCommonUtil.openTripPage(this.getView(), paraMap);
    }
}
