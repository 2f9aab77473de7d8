/*
 * Shows the details of orders picked on a parent page in mobile card entries. The parent passes
 * comma-joined order numbers and order form ids, matched by position. One orderentry row is
 * created per number, and each of the five local order types is loaded through its DAO, with
 * initOrder filling type-specific fields and hiding panels. Pressing save writes the row's
 * overdesc back to the parent's row at the passed index and closes the view.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 选择订单后，在移动端展示订单详情
 */
public class ErReimburseDetailMobPlugin extends AbstractMobFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // click handles this key.
        this.addClickListeners("btn_save"); // 保存按钮
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> mapCustomParam = showParameter.getCustomParams();

        // Example: "N1,N2" with "er_hotelbill,er_planebill" produces two rows: row 0 is the hotel
        // order N1, row 1 is the plane order N2.
        String ordernumArr = (String)mapCustomParam.get("ordernum");
        String orderFormIdArr = (String)mapCustomParam.get("orderformid");
        if (null == ordernumArr || null == orderFormIdArr) {
            // With either list missing, no rows are created.
            return;
        }
        String[] ordernums = ordernumArr.split(",");
        String[] orderFormIds = orderFormIdArr.split(",");

        IDataModel model = this.getModel();

        // All rows are created before any order is read, so rows not reached after an early return
        // stay empty.
        model.batchCreateNewEntryRow("orderentry", ordernums.length);

        for (int i = 0; i < ordernums.length; i++) {
            String ordernum = ordernums[i];
            String orderFormId = orderFormIds[i];

            // 币别，可能为Long或Integer类型
            Object currencyIdObj = mapCustomParam.get("currencyId");
            // 超标描述
            String overDesc = mapCustomParam.get("overdesc") == null ? "" : (String)mapCustomParam.get("overdesc");
            // 订单号、订单类型或币别为空时直接返回
            if (StringUtils.isEmpty(ordernum) || StringUtils.isEmpty(orderFormId) || currencyIdObj == null) {
                // return stops the whole loop, so later orders are not filled either.
                return;
            }
            Long currencyId = null;
            if (currencyIdObj instanceof Long) {
                currencyId = (Long)currencyIdObj;
            } else if (currencyIdObj instanceof Integer) {
                currencyId = ((Integer)currencyIdObj).longValue();
            } else {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString(
                        "父页面传递过来的币种(currencyId)数据类型为: %s, 目前没有考虑到此种情况，请联系管理员处理",
                        "ErReimburseDetailMobPlugin_0", "fi-er-formplugin", new Object[0]),
                        currencyIdObj.getClass().getName()));
                return;
            }

            // Only these five local order types are loaded. Any other type shows a notification,
            // and the loop goes on to the next row.
            if (orderFormId != null && Arrays
                .asList("er_hotelbill", "er_planebill", "er_vehiclebill", "er_trainbill", "er_mealbill")
                .contains(orderFormId)) {
                // 本地订单
                IErDao orderDao = ErDaoFactory.getInstance(orderFormId);
                DynamicObject order = orderDao.queryOne(new QFilter("ordernum", "=", ordernum));
                // A missing order leaves its row unfilled but does not stop the loop.
                if (order == null) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "订单类型：%1$s，订单号：%2$s。未查询到该订单。", "ErReimburseDetailMobPlugin_2", "fi-er-formplugin",
                        new Object[0]), orderFormId, ordernum));
                } else {
                    // 如果页面传递过来超标描述，那么还是要给页面进行添加赋值
                    if (StringUtils.isNotBlank(overDesc)) {
                        // This must be set before initOrder, which reads it back as the parent's
                        // text and only then decides whether to overwrite it.
                        model.setValue("overdesc", overDesc, i);
                    }
                    // 设置外币币别
                    model.setValue("currency", currencyId, i);
                    initOrder(model, order, orderFormId, i, mapCustomParam);
                    // 获取对应订单是否超标的字段
                    if (mapCustomParam.get("isControl") != null) {
                        findVehicleStandardOverExpenseItem(model, i, mapCustomParam);
                    }
                }
            } else {
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "您当前选定的订单类型为%s，目前系统只支持机票订单、酒店订单、用车订单、火车订单。",
                    "ErReimburseDetailMobPlugin_10", "fi-er-formplugin", new Object[0]), orderFormId));
            }
        }
    }

    /**
     * @param model 数据模型
     * @param orderInfo 订单信息
     * @param orderformid 订单所在单据
     * @param index 当前行
     * @param mapCustomParam 传送过来的参数信息
     */
    private void initOrder(IDataModel model, DynamicObject orderInfo, String orderformid, int index,
        Map<String, Object> mapCustomParam) {
        // The order form id is written even when orderInfo is null. All other fields need an
        // order.
        model.setValue("orderformid", orderformid, index);
        if (orderInfo != null) {
            Object totalamount = orderInfo.get("totalamount");
            String orderNum = orderInfo.getString("orderNum");
            String orderstatus = orderInfo.getString("orderstatus");
            if (StringUtils.isNotEmpty(orderstatus)) {
                // Example: form er_hotelbill and status 2 give "er_hotelbill_2". An empty status
                // is kept as is.
                orderstatus = orderformid + "_" + orderstatus;
            }
            // 父页面传递过来的超标描述

            String overDescFromParentPage = (String)model.getValue("overdesc", index);

            if ("er_planebill".equalsIgnoreCase(orderformid)) {
                model.setValue("title", ResManager.loadKDString("机票", "ErReimburseDetailMobPlugin_4",
                    "fi-er-formplugin", new Object[0]), index);
                Date takeofftime = orderInfo.getDate("takeofftime");
                Date landingtime = orderInfo.getDate("landingtime");
                String fromcityname = orderInfo.getString("fromcityname");
                String tocityname = orderInfo.getString("tocityname");
                String airlinename = orderInfo.getString("airlinename");
                String flightno = orderInfo.getString("flightno");
                model.setValue("takeofftime", takeofftime, index);
                model.setValue("landingtime", landingtime, index);
                model.setValue("fromcityname", fromcityname, index);
                model.setValue("tocityname", tocityname, index);
                model.setValue("airlinename", airlinename, index);
                model.setValue("flightno", flightno, index);
                // overDescFromParentPage 如果当前的超标描述为空，并且此单据为描述控制时，那么直接赋值
                if (StringUtils.isBlank(overDescFromParentPage)
                    && ControlMethodEnum.DESC_CONTROL.getValue().equalsIgnoreCase("" + mapCustomParam.get("vehicleConType"))) {
                    model.setValue("overdesc", orderInfo.get("overdesc"), index);
                }
            }

            if ("er_hotelbill".equalsIgnoreCase(orderformid)) {
                model.setValue("title", ResManager.loadKDString("酒店", "ErReimburseDetailMobPlugin_5",
                    "fi-er-formplugin", new Object[0]), index);
                String hotelname = orderInfo.getString("hotelname");
                Object roomcount = orderInfo.get("roomcount");
                Date checkindate = orderInfo.getDate("checkindate");
                Date checkoutdate = orderInfo.getDate("checkoutdate");
                String hoteladdress = orderInfo.getString("hoteladdress");

                model.setValue("startdate", checkindate, index);
                model.setValue("enddate", checkoutdate, index);
                model.setValue("hotelname", hotelname, index);
                model.setValue("hoteladdress", hoteladdress, index);
                // 需要根据入住日期，离店日期计算夜数
                Long nightcount = CommonServiceHelper.calcHotelNightDays(checkindate, checkoutdate);
                model.setValue("nightcount", String.format(
                    ResManager.loadKDString("%s晚   /", "ErReimburseDetailMobPlugin_6", "fi-er-formplugin", new Object[0]),
                    nightcount), index);
                // 间数也要国际化，所以进行字符串拼接
                model.setValue("roomcount", String.format(
                    ResManager.loadKDString("%s间", "ErReimburseDetailMobPlugin_7", "fi-er-formplugin", new Object[0]),
                    roomcount), index);

                // Hotels use tripstandcontype in place of vehicleConType.
                if (StringUtils.isBlank(overDescFromParentPage)
                    && ControlMethodEnum.DESC_CONTROL.getValue().equalsIgnoreCase("" + mapCustomParam.get("tripstandcontype"))) {
                    model.setValue("overdesc", orderInfo.get("overdesc"), index);
                }
            }

            if ("er_vehiclebill".equalsIgnoreCase(orderformid)) {
                model.setValue("title", ResManager.loadKDString("用车", "ErReimburseDetailMobPlugin_8",
                    "fi-er-formplugin", new Object[0]), index);
                model.setValue("departaddress", orderInfo.get("departaddress"), index);
                model.setValue("arriveaddress", orderInfo.get("arriveaddress"), index);
                model.setValue("usetime", orderInfo.get("usetime"), index);
                // usetime is copied into both usetime and usetimel, as mealtime is for meals
                // below.
                model.setValue("usetimel", orderInfo.get("usetime"), index);
                model.setValue("cityname", orderInfo.get("cityname"), index);
            }

            if ("er_trainbill".equalsIgnoreCase(orderformid)) {
                model.setValue("title", ResManager.loadKDString("火车", "ErReimburseDetailMobPlugin_9",
                    "fi-er-formplugin", new Object[0]), index);
                // Train orders reuse the plane row's city and time fields, renaming departaddress
                // and departtime.
                model.setValue("fromcityname", orderInfo.get("departaddress"), index);
                model.setValue("tocityname", orderInfo.get("arriveaddress"), index);
                model.setValue("takeofftime", orderInfo.getDate("departtime"), index);
                model.setValue("landingtime", orderInfo.getDate("arrivetime"), index);
                model.setValue("vendorname", orderInfo.get("vendorname"), index);
                model.setValue("trainseat", orderInfo.get("trainseat"), index);
            }

            if ("er_mealbill".equalsIgnoreCase(orderformid)) {

                // 用餐订单隐藏其他订单类型的卡片面板
                int orderentryCount = this.getModel().getEntryRowCount("orderentry");
                CardEntry cardEntry = getView().getControl("orderentry");
                if (cardEntry != null) {
                    for (int i = 0; i < orderentryCount; i++) {
                        cardEntry.setChildVisible(false, i, "cardentryflexpanelap", "carcardentry", "traincardentry",
                            "cardentryflexpanelap7");
                    }

                }
                model.setValue("title", ResManager.loadKDString("用餐", "ErReimburseDetailMobPlugin_11",
                    "fi-er-formplugin", new Object[0]), index);

                model.setValue("mealcityname", orderInfo.get("mealcityname"), index);
                model.setValue("shopaddress", orderInfo.get("shopaddress"), index);
                model.setValue("mealtime", orderInfo.getDate("mealtime"), index);
                model.setValue("mealtimel", orderInfo.getDate("mealtime"), index);
                model.setValue("mealtotalamount", totalamount, index);
            }

            // These three fields are set for every order type after the type-specific ones.
            model.setValue("totalamount", totalamount, index);
            model.setValue("orderNum", orderNum, index);
            model.setValue("orderstatus", orderstatus, index);

        }
    }

    private void findVehicleStandardOverExpenseItem(IDataModel model, int index, Map<String, Object> mapCustomParam) {
        // 获取对应订单是否超标的字段
        Boolean isControl = (Boolean)mapCustomParam.get("isControl");
        // checkCabinIsOver stays false unless isControl is true. Example: isControl false gives
        // false, false. isControl true gives true plus the passed flag.
        Boolean checkCabinIsOver = false;
        if (isControl) {
            checkCabinIsOver = (Boolean)mapCustomParam.get("checkCabinIsOver");
        }
        model.setValue("iscontrol", isControl, index);
        model.setValue("checkcabinisover", checkCabinIsOver, index);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        // The parent view's model receives the overdesc on save.
        IDataModel pModel = this.getView().getParentView().getModel();

        if (StringUtils.equals(key, "btn_save")) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> mapCustomParam = showParameter.getCustomParams();
            if (null == mapCustomParam.get("index")) {
                // Without an index parameter, nothing is written and the view stays open.
                return;
            }
            int index = (Integer)mapCustomParam.get("index");
            // 将超标描述回写到父页面对应行
            String overdesc = (String)model.getValue("overdesc");
            if (overdesc != null) {
                // A null overdesc leaves the parent row unchanged. The view closes either way.
                pModel.setValue("overdesc", overdesc, index);
            }
            this.getView().close();
        }
    }

}
