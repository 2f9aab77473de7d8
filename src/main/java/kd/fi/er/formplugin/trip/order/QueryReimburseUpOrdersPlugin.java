/*
 * Fills an entry grid with travel orders (plane, train, hotel, vehicle, meal) and hands the rows
 * the user picks back to the calling form. Custom parameters from the caller choose the path: in
 * "view" mode, orders are loaded by the request bill numbers passed in "billnos". Otherwise,
 * not-yet-reimbursed orders are queried for the applier, travellers and company and then filtered.
 * searchOrder runs once when the data is created and again on every mobile search text change;
 * each time it clears and refills the grid through setEntryValue. The same code serves a mobile
 * card form, keyed by entity id "er_travel_up_mobileorder", and a grid form that receives more
 * columns.
 */
package kd.fi.er.formplugin.trip.order;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class QueryReimburseUpOrdersPlugin extends AbstractFormPlugin implements MobileSearchTextChangeListener {

    @Override
    public void initialize() {
        super.initialize();
        // The search control exists only on some layouts, so the listener is registered only when
        // the control is found; without it, searchOrder runs just once, from afterCreateNewData.
        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        if (mobileSearch != null) {
            mobileSearch.addMobileSearchTextChangeListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click(EventObject); in view mode bar_close is hidden but
        // bar_confirm remains.
        addClickListeners("bar_confirm", "bar_close");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // This view-mode check matches the one in searchOrder, so a read-only opening both loads
        // orders by bill number and turns off the row checkboxes by setting selchexkbox to false
        // in the entryentity metadata.
        if (nonNull(customParam.get("opttype")) && "view".equals(customParam.get("opttype").toString())) {
            //查看模式下隐藏关闭按钮并取消分录勾选框
            this.getView().setVisible(false, "bar_close");
            Map<String, Object> map = new HashMap<>();
            map.put("selchexkbox", false);
            this.getView().updateControlMetadata("entryentity", map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first load passes a null search text.
        this.searchOrder(null);
    }

    /**
     * <p>查询订单并填充分录
     * <p>
     */
    private void searchOrder(String value) {

        // Existing rows are removed first so each search replaces the grid instead of appending to
        // it; any early return below therefore leaves the grid empty.
        int size = this.getModel().getEntryEntity("entryentity").size();
        if (size > 0) {
            this.getModel().deleteEntryData("entryentity");
        }
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        List<DynamicObject> orderList = new ArrayList<>();
        //行程单附件查看界面为了通过行程单获取到订单不通过service
        if (nonNull(customParam.get("opttype")) && "view".equals(customParam.get("opttype").toString())) {
            // Round-tripping through JSON turns whatever collection the caller put under "billnos"
            // into a JSONArray (ViewOrderBillList passes a Set); a null or empty array stops the
            // load.
            JSONArray billNos = JSONArray.parseArray(JSONObject.toJSONString(customParam.get("billnos")));
            if (isNull(billNos) || billNos.isEmpty()) {
                return;
            }
            //根据行程单获取跟行程单关联的订单
            this.listViewOrder(orderList, billNos);
        } else {
            // On this path existOrderNums and reqbillIds are both turned into arrays for the query
            // below, so the caller is expected to pass them.
            JSONArray existOrderNums = (JSONArray) customParam.get("existOrderNums");
            Long applier = ErCommonUtils.getPk(customParam.get("applier"));
            Long creator = ErCommonUtils.getPk(customParam.get("creator"));//行程单创建人id
            // tripUsers stays null when the caller passes none.
            Object[] tripUsers = null;
            if (customParam.get("tripUsers") != null) {
                tripUsers = ((JSONArray) customParam.get("tripUsers")).toArray();
            }
            JSONArray reqbillIds = (JSONArray) customParam.get("reqbillIds");
            // 仅允许选择出差单
            if ("1".equals(customParam.get("onlychoosetriporder"))) {
                // When only orders tied to trip requests may be chosen and no request ids were
                // passed, nothing is listed.
                if (reqbillIds == null || reqbillIds.size() == 0) {
                    return;
                }
            }

            Long companyId = ErCommonUtils.getPk(customParam.get("companyId"));
            // A missing company id is sent to the query as 0.
            companyId = companyId == null ? 0L : companyId;
            // The search text is used only here; on the view-mode path it has no effect.
            orderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums.toArray(), reqbillIds.toArray(), companyId, value, creator);
            // 排除不可用的订单
            orderList.removeIf(m -> !TripNotReimbursedOrderUtil.checkAvailableOrder(m));

            Set<String> ordernums = orderList.stream().map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
            // Only reimbursement bills whose billstatus differs from "H" count as claiming an
            // order; orders that appear only on bills with status "H" stay selectable.
            QFilter reimburFilter = new QFilter("tripentry.entryentity.ordernum", "in", ordernums).and(new QFilter("billstatus", "!=", "H"));
            DynamicObjectCollection reimburseObjects = QueryServiceHelper.query("er_tripreimbursebill", "id,tripentry.entryentity.ordernum", new QFilter[]{reimburFilter});
            Set<String> ordernumSet = reimburseObjects.stream().map(dynamicObject -> dynamicObject.getString("tripentry.entryentity.ordernum")).collect(Collectors.toSet());
            // For example, queried orders A, B and C, where B appears on such a bill, leave A and
            // C in the list.
            orderList.removeIf(m -> ordernumSet.contains(m.getString("ordernum")));
        }

        // With no orders left, the grid stays empty.
        if (orderList.size() == 0) {
            return;
        }
        // Sorts newest order date first by comparing e2 to e1; a missing date is treated as
        // 1900-01-01 00:00:00, so undated orders sink below dated ones.
        orderList.sort((e1, e2) -> ObjectUtils.defaultIfNull(e2.getDate("orderdate"), TripCommonUtil.convertToDate("1900-01-01 00:00:00")).compareTo(ObjectUtils.defaultIfNull(e1.getDate("orderdate"), TripCommonUtil.convertToDate("1900-01-01 00:00:00"))));
        this.setEntryValue(orderList);
    }

    private void setEntryValue(List<DynamicObject> orderList) {
        // Rows are created up front so that row i matches orderList index i in every setValue call
        // below.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", orderList.size());
        IDataModel model = this.getModel();

        // On the mobile form, the travelname combo is rebuilt from the distinct traveller names in
        // the result. Names are read from bookedname for meals, travelername for plane and hotel
        // orders, and passegername for the rest; a name shared by two orders appears once.
        if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
            Set<String> set = orderList.stream().map(m -> {
                if ("er_mealbill".equals(m.getDataEntityType().getName())) {
                    return m.getString("bookedname");
                } else if ("er_planebill".equals(m.getDataEntityType().getName()) || "er_hotelbill".equals(m.getDataEntityType().getName())) {
                    return m.getString("travelername");
                }
                return m.getString("passegername");
            }).collect(Collectors.toSet());

            List<ComboItem> list = new ArrayList<>(set.size());
            for (String s : set) {
                ComboItem comboItem = new ComboItem();
                // Each name serves as both the stored value and the caption.
                comboItem.setValue(s);
                comboItem.setCaption(new LocaleString(s));
                comboItem.setItemVisible(true);
                list.add(comboItem);
            }

            ComboEdit comboEdit = this.getControl("travelname");
            comboEdit.setComboItems(list);
        }

        // Each order's type-specific fields are mapped onto common columns (from, to, begin and
        // end time, traveller, price); fields a type lacks stay null.
        for (int i = 0; i < orderList.size(); i++) {
            DynamicObject dynamicObject = orderList.get(i);
            String type = dynamicObject.getDataEntityType().getName();
            Object from = null;
            Object to = null;
            Object beginTime = null;
            Object endTime = null;
            Object travelName = null;
            Object status = null;
            Object ticketprice = null;
            String orderStatus = null;
            BigDecimal refundamount = null;
            BigDecimal assuranceamount = null;
            BigDecimal airportprice = null;
            BigDecimal fuelprice = null;
            BigDecimal endorsementamount = null;
            // cardEntry is fetched only for the mobile form; on the grid form it stays null, so
            // every visibility call below is skipped.
            CardEntry cardEntry = null;

            if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                cardEntry = this.getView().getControl("entryentity");
            }

            switch (type) {
                case "er_planebill":
                    from = dynamicObject.getString("fromcityname");
                    to = dynamicObject.getString("tocityname");
                    beginTime = dynamicObject.getDate("takeofftime");
                    endTime = dynamicObject.getDate("landingtime");
                    travelName = dynamicObject.getString("travelername");
                    ticketprice = dynamicObject.get("ticketprice");
                    status = dynamicObject.get("ticketstatus");
                    refundamount = dynamicObject.getBigDecimal("refundamount");
                    assuranceamount = dynamicObject.getBigDecimal("assuranceamount");
                    airportprice = dynamicObject.getBigDecimal("airportprice");
                    fuelprice = dynamicObject.getBigDecimal("fuelprice");
                    endorsementamount = dynamicObject.getBigDecimal("endorsementamount");
                    // Non-meal cards hide the meal panel for their row.
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId()) && cardEntry != null) {
                        //行程单附件用餐界面隐藏
                        cardEntry.setChildVisible(Boolean.FALSE, i, "mealcardentry");
                    }
                    break;
                case "er_hotelbill":
                    to = dynamicObject.getString("cityname");
                    beginTime = dynamicObject.getDate("checkindate");
                    endTime = dynamicObject.getDate("checkoutdate");
                    travelName = dynamicObject.getString("travelername");
                    // For hotels, the room amount fills the price column and the unbook fee fills
                    // the refund amount.
                    ticketprice = dynamicObject.get("roomamount");
                    refundamount = dynamicObject.getBigDecimal("unbookfee");
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId()) && cardEntry != null) {
                        //行程单附件用餐界面隐藏
                        cardEntry.setChildVisible(Boolean.FALSE, i, "mealcardentry");
                    }
                    break;
                case "er_trainbill":
                    from = dynamicObject.getString("departcity");
                    to = dynamicObject.getString("arrivecity");
                    beginTime = dynamicObject.getDate("departtime");
                    endTime = dynamicObject.getDate("arrivetime");
                    travelName = dynamicObject.getString("passegername");
                    ticketprice = dynamicObject.get("ticketprice");
                    refundamount = dynamicObject.getBigDecimal("refundamount");
                    // The train order's dealamount goes into the assurance amount column.
                    assuranceamount = dynamicObject.getBigDecimal("dealamount");
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId()) && cardEntry != null) {
                        //行程单附件用餐界面隐藏
                        cardEntry.setChildVisible(Boolean.FALSE, i, "mealcardentry");
                    }
                    break;
                case "er_vehiclebill":
                    from = dynamicObject.getString("departaddress");
                    to = dynamicObject.getString("arriveaddress");
                    beginTime = dynamicObject.getDate("usetime");
                    travelName = dynamicObject.getString("passegername");
                    ticketprice = dynamicObject.get("dealamount");
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId()) && cardEntry != null) {
                        //行程单附件用餐界面隐藏
                        cardEntry.setChildVisible(Boolean.FALSE, i, "mealcardentry");
                    }
                    break;
                case "er_mealbill":
                    to = dynamicObject.getString("mealcityname");
                    travelName = dynamicObject.getString("bookedname");
                    // The meal price excludes the service fee: a totalamount of 120 with a
                    // servicefee of 20 gives 100.
                    ticketprice = dynamicObject.getBigDecimal("totalamount").subtract(dynamicObject.getBigDecimal("servicefee"));
                    endTime = dynamicObject.getDate("mealtime");
                    if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                        // Meal city and time also go to their own fields, in addition to "to" and
                        // "endtime" below.
                        model.setValue("mealcityname", to, i);
                        model.setValue("mealtime", endTime, i);
                        if (cardEntry != null) {
                            //用餐订单隐藏非用餐信息
                            cardEntry.setChildVisible(Boolean.FALSE, i, "cardentryflexpanelap13", "cardentryflexpanelap21", "traincardentry", "cardentryflexpanelap7");
                        }
                    }
                    break;
                // An unrecognised type leaves every mapped value null, so its row gets only the
                // common fields.
                default:
                    break;
            }

            if (StringUtils.isNotEmpty(dynamicObject.getString("orderstatus"))) {
                // Prefixing the status with the entity name makes the same raw status from
                // different order types distinct; for example, a train order with status "2"
                // becomes "er_trainbill_2".
                orderStatus = type + "_" + dynamicObject.getString("orderstatus");
            }

            // The mobile form receives a reduced set of columns; ticket price, status and the
            // extra amounts are written only on the grid form.
            if ("er_travel_up_mobileorder".equals(this.getView().getEntityId())) {
                model.setValue("from", from, i);
                model.setValue("to", to, i);
                model.setValue("begintime", beginTime, i);
                model.setValue("endtime", endTime, i);
                model.setValue("travelname", travelName, i);
                // On the mobile form, totalamount is written as a string.
                model.setValue("totalamount", dynamicObject.getString("totalamount"), i);
                model.setValue("orderdate", dynamicObject.getDate("orderdate"), i);
                model.setValue("type", type, i);
                model.setValue("orderstatus", orderStatus, i);
                model.setValue("id", dynamicObject.getPkValue(), i);
            } else {
                // These fields are copied under the same name from the order to the row.
                List<String> names = Arrays.asList("server", "expcommitdepnum", "expcommitcomnum", "ordertype", "ordernum", "parentordernum", "operationtype", "oabillnum",
                        "orderdate", "sourcebookedid", "producttype", "totalamount", "servicefee", "bookeddept", "company", "currency");

                for (String s : names) {
                    // A total equal to the value ConvertUtil.getOrderAmountInit() returns is shown
                    // blank instead of as that value.
                    if (s.equals("totalamount") && dynamicObject.getBigDecimal(s).compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                        model.setValue(s, "", i);
                    } else {
                        model.setValue(s, dynamicObject.get(s), i);
                    }
                }
                // The booker number is read from the sourcebookedid reference and is blank when
                // the order has none.
                model.setValue("booknum", dynamicObject.getDynamicObject("sourcebookedid") == null ? "" : dynamicObject.getDynamicObject("sourcebookedid").getString("number"), i);//预订人编号
                // Unlike the mobile branch, the id here is obtained through ErCommonUtils.getPk.
                model.setValue("id", ErCommonUtils.getPk(dynamicObject), i);
                model.setValue("from", from, i);
                model.setValue("to", to, i);
                model.setValue("begintime", beginTime, i);
                model.setValue("endtime", endTime, i);
                model.setValue("travelname", travelName, i);
                model.setValue("ticketprice", ticketprice, i);
                model.setValue("status", status, i);
                model.setValue("type", type, i);
                model.setValue("orderstatus", orderStatus, i);
                // Each extra amount is written only when the order type supplied it; other types
                // leave the row's value untouched.
                if (nonNull(refundamount)) {
                    model.setValue("refundamount", refundamount, i);
                }
                if (nonNull(assuranceamount)) {
                    model.setValue("assuranceamount", assuranceamount, i);
                }
                if (nonNull(airportprice)) {
                    model.setValue("airportprice", airportprice, i);
                }
                if (nonNull(fuelprice)) {
                    model.setValue("fuelprice", fuelprice, i);
                }
                if (nonNull(endorsementamount)) {
                    model.setValue("endorsementamount", endorsementamount, i);
                }
            }
        }
    }

    /**
     * <p>根据行程单获取跟行程单关联的订单
     * <p>
     */
    private void listViewOrder(List<DynamicObject> orderList, JSONArray billNos) {
        //飞机票
        QFilter orderFilter = new QFilter("oabillnum", "in", billNos.toArray());
        // The same oabillnum filter is run against each of the five order entities. Keys are
        // queried first, and the full objects are then loaded with their entity type, giving
        // setEntryValue all the fields it reads.
        List<Object> planeBillIds = QueryServiceHelper.queryPrimaryKeys("er_planebill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
        DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);
        //火车票
        List<Object> trainBillIds = QueryServiceHelper.queryPrimaryKeys("er_trainbill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
        DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(), trainType);
        //酒店
        List<Object> hotelBillIds = QueryServiceHelper.queryPrimaryKeys("er_hotelbill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
        DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);
        //用车
        List<Object> carBillIds = QueryServiceHelper.queryPrimaryKeys("er_vehiclebill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
        DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);
        //用餐
        List<Object> mealBillIds = QueryServiceHelper.queryPrimaryKeys("er_mealbill", new QFilter[]{orderFilter}, null, -1);
        DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
        DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(), mealType);

        // Orders are appended by type (plane, train, hotel, vehicle, meal), and searchOrder
        // re-sorts them by date afterwards. No availability or reimbursement filter applies on
        // this path.
        orderList.addAll(Arrays.stream(planeBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(trainBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(hotelBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(carBills).collect(Collectors.toList()));
        orderList.addAll(Arrays.stream(mealBills).collect(Collectors.toList()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        // Selected rows are read for any clicked control, before the key is checked.
        int[] rows = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();

        switch (key) {
            case "bar_confirm":
                // Each selected index picks the matching entity from the grid data, and the list
                // goes back to the parent under "entryentity"; with nothing selected, the form
                // just closes without returning data.
                if (rows.length > 0) {
                    List<DynamicObject> list = new ArrayList<>(rows.length);
                    DynamicObject[] dynamicObjects = ((EntryGrid) this.getView().getControl("entryentity")).getEntryData().getDataEntitys();

                    // If the grid holds no data, the parent still receives an empty list.
                    if (dynamicObjects != null && dynamicObjects.length > 0) {
                        for (int i : rows) {
                            list.add(dynamicObjects[i]);
                        }
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("entryentity", list);
                    this.getView().returnDataToParent(map);
                }
                this.getView().close();
                break;
            case "bar_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Each change of the mobile search text reruns the whole query with the new text and
        // replaces the grid rows.
        this.searchOrder(mobileSearchTextChangeEvent.getText());
    }
}
