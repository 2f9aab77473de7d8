/*
 * Drives a dialog that acts on one or more selected settlement records. The opener passes them
 * through the custom parameters "orders" (ids), "formId" (the settlement form key), "show" and
 * "type", and the user must enter a reason. On open, the dialog pre-links an existing all-order
 * record whose order number matches the selected settlements, sets field visibility from "show",
 * and filters the order lookup by the first settlement's order-number prefix. Pressing OK rewrites
 * status flags and amounts across the settlements, their detail records, the source orders and the
 * all-order records (or creates the last two). It may also mark the parent checking bills, saves
 * everything in one new transaction and returns a message to the parent.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * 结算单生成订单界面
 */
public class ErSettlementDialogPlugin extends AbstractFormPlugin {
    

    /**
     * Keyed by settlement form key, with the matching order form key as value. click uses the
     * value to pick the order DAO, to build the id sequence name "t_" + value, and as orderformid
     * on newly created all-order records. A formId outside these five keys makes get return null.
     */
    private static final Map<String, String>   orderAndSettleMapping      = new HashMap<>();    //订单结算单单据标识关系映射

    /**
     *  订单标识与结算单标识映射初始化
     */
    static {
        orderAndSettleMapping.put("er_planecheckingbill", "er_planebill");
        orderAndSettleMapping.put("er_hotelcheckingbill", "er_hotelbill");
        orderAndSettleMapping.put("er_vehiclecheckingbill", "er_vehiclebill");
        orderAndSettleMapping.put("er_traincheckingbill", "er_trainbill");
        orderAndSettleMapping.put("er_mealcheckingbill", "er_mealbill");

    }

    /**
     * Registers both dialog buttons and a hook on the all-order lookup. The hook reads the show
     * parameters at selection time, so it sees whatever the opener passed. When "orders" is
     * missing or empty, it adds no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");

        BasedataEdit allOrderBase = this.getControl("allorderbase");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        allOrderBase.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                JSONArray orderIds = formShowParameter.getCustomParam("orders");
                if (orderIds != null && orderIds.size() > 0) {
                    Long orderId = orderIds.getLong(0);
                    String formId = formShowParameter.getCustomParam("formId");

                    // Only the first selected settlement is consulted. Its order number up to the
                    // first hyphen becomes the prefix.
                    IErDao settlementOrdersDao = ErDaoFactory.getInstance(formId);
                    DynamicObject settlementOrder = settlementOrdersDao.queryOne("id, ordernum", new QFilter("id", "=", orderId));
                    String orderNum = settlementOrder.getString("ordernum");
                    // Example: "ABC123-2" becomes "ABC123", so the lookup lists only orders whose
                    // number starts with "ABC123" and whose isreconciliation is false. A number
                    // with no hyphen is used whole.
                    orderNum = orderNum.split("-")[0];

                    ListShowParameter f7ShowParameter = (ListShowParameter) event.getFormShowParameter();
                    ListFilterParameter listFilterParameter = new ListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    qFilters.add(new QFilter("ordernum", "like", orderNum + "%").and(new QFilter("isreconciliation", "=", false)));
                    f7ShowParameter.setListFilterParameter(listFilterParameter);

                }
            }
        });
    }

    /**
     * Pre-fills the link to an existing all-order record. It maps the selected settlement ids to
     * their order numbers, then finds all-order records carrying any of those numbers. Nothing
     * happens unless both "orders" and "formId" were passed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (null != customParams.get("orders") && null != customParams.get("formId")) {
            JSONArray  settleOrdersArray   = (JSONArray) customParams.get("orders");
            List<Long> settleOrders = JSONArray.parseArray(settleOrdersArray.toJSONString(), Long.class);  //结算主表id
            String     formId              = (String) customParams.get("formId");                         //当前单据标识

            IErDao settlementOrdersDao = ErDaoFactory.getInstance(formId);
            DataSet rows = settlementOrdersDao.queryDataSet("kd.fi.er.formplugin.trip.checking.ErSettlementDialogPlugin.afterBindData",
                    "ordernum", new QFilter[]{new QFilter("id", "in", settleOrders)});
            if (null != rows) {
                Iterator<Row> iterator = rows.iterator();
                // A set, so several settlements sharing one order number produce a single value in
                // the lookup filter.
                Set<String> ordernums = new HashSet<>(8);
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    String ordernum = next.getString("ordernum");
                    ordernums.add(ordernum);
                }
                IErDao alldao = ErDaoFactory.getInstance("er_allorderbill");
                DataSet orders = alldao.queryDataSet("kd.fi.er.formplugin.trip.checking.ErSettlementDialogPlugin.afterBindData",
                        "id,ordernum,orderformid,isreconciliation", new QFilter[]{new QFilter("ordernum", "in", ordernums)});
                if (null != orders) {
                    iterator = orders.iterator();
                    // The set is rebuilt only to test whether any all-order row came back. After
                    // the loop, id holds the id of the last row read, so with several matches the
                    // linked record depends on row order.
                    ordernums = new HashSet<>(8);
                    Long id = 0l;
                    while (iterator.hasNext()) {
                        Row next = iterator.next();
                        String ordernum = next.getString("ordernum");
                        id = next.getLong("id");
                        ordernums.add(ordernum);
                    }
                    if (!ordernums.isEmpty()) {
                        // With a match, the relation checkbox is forced on and locked, so the user
                        // cannot switch to creating new orders in click.
                        getModel().setValue("isrelated", true);
                        getModel().setValue("allorderbase_id", id);
                        getModel().setValue("allorderbase", id);
                        view.setEnable(false, "isrelated");
                        Boolean show = (Boolean) customParams.get("show");
                        // When "show" is false, the linked lookup stays filled but is hidden.
                        if (!show) {
                            view.setVisible(Boolean.FALSE, "allorderbase");
                        }
                    }
                }

            }
        }
    }

    /**
     * A null "show" stops here with an error and leaves applycompany, expcompany and isrelated at
     * their default visibility. Otherwise "show" is stored in the model field of the same name,
     * which the type "4" path in click reads back, and it decides whether those three fields are
     * visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean show = (Boolean) customParams.get("show");
        if (show == null) {
            view.showErrorNotification(ResManager.loadKDString("参数错误", "ErSettlementDialogPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }

        this.getModel().setValue("show", show);
        view.setVisible(show, "applycompany","expcompany","isrelated");
    }

    /**
     * Handles both buttons. Cancel, and OK after a successful save, fall through to close the
     * dialog at the end. The early returns for a missing reason, a missing "show" or a missing
     * linked order leave the dialog open so the user can correct the input. An exception while
     * saving propagates and also skips closing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control  button     = (Control) evt.getSource();
        String buttonName = button.getKey();
        IFormView view        = this.getView();
        if ("btnok".equals(buttonName)) {
            IDataModel model      = this.getModel();
            String    reason     = (String) model.getValue("reason");
            if (StringUtils.isEmpty(reason)) {
                view.showErrorNotification(ResManager.loadKDString("请输入原因", "ErSettlementDialogPlugin_1", "fi-er-formplugin", new Object[0]));
                return;
            }

            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams       = formShowParameter.getCustomParams();
            Boolean           show               = (Boolean) customParams.get("show");
            if (show == null) {
                view.showErrorNotification(ResManager.loadKDString("参数错误", "ErSettlementDialogPlugin_0", "fi-er-formplugin", new Object[0]));
                return;
            }

            // The ids are read as Long. The detail queries below compare checkingid with these ids
            // as strings, so each query converts them to text first.
            JSONArray  settleOrdersArray   = (JSONArray) customParams.get("orders");
            List<Long> settleOrders        = JSONArray.parseArray(settleOrdersArray.toJSONString(), Long.class);
            String     formId              = (String) customParams.get("formId");

            IErDao settlementOrdersDao    = ErDaoFactory.getInstance(formId);
            IErDao allSettlementOrdersDao = ErDaoFactory.getInstance("er_allcheckingbill");
            // The order DAO comes from the static mapping, so formId must be one of its five
            // settlement form keys.
            IErDao oriOrdersDao           = ErDaoFactory.getInstance(orderAndSettleMapping.get(formId));
            IErDao allOrderDao            = ErDaoFactory.getInstance("er_allorderbill");


            // Only the type "3" branch fills this set. In the type "4" paths it is still empty
            // when the balance check below runs.
            Set<String> checkingbillNums = new HashSet<>();

            DynamicObject[] settlementOrders = null;
            DynamicObject[] allSettlementOrders = null;
            DynamicObject[] oriOrders = null;
            DynamicObject[] allOrders = null;


            // Type "3" reverses a settlement: status "3", details marked not reconciled, and the
            // linked orders' verify, confirm, reimburse, approve and reconcile flags all cleared.
            // Type "4" settles with status "1" and order type "C" in one of three ways, chosen by
            // the stored "show" value and the isrelated checkbox. Any other type leaves the four
            // arrays null, so only the checking-bill step can still save anything.
            String type = (String)customParams.get("type");
            if("3".equals(type)){
                settlementOrders = settlementOrdersDao.query("id, totalamount, allorderbase, balanceremark, isbalance, ordertype, isreconciliation, checkingbillnum",
                        new QFilter("id", "in", settleOrders));

                // Maps all-order id to settlement total. In this branch only its keys are used, to
                // find the linked all-order records. A settlement with no linked all-order adds no
                // key and so reaches no order.
                Map<Long, BigDecimal> amountMapping = new HashMap<>();
                Stream.of(settlementOrders).forEach(settlement -> {
                    DynamicObject orderDyn = settlement.getDynamicObject("allorderbase");
                    if (orderDyn != null) {
                        amountMapping.put(orderDyn.getLong("id"), settlement.getBigDecimal("totalamount"));
                    }
                    checkingbillNums.add(settlement.getString("checkingbillnum"));

                });

                //结算单对应的所有结算明细
                allSettlementOrders = allSettlementOrdersDao.query(new QFilter("checkingid", "in", settleOrders.stream().map(String::valueOf).collect(Collectors.toSet())));

                //结算明细金额对应的订单id
                Set<Long> orderIds = amountMapping.keySet();

                allOrders = allOrderDao.query("id, totalamount, orderid, isverified, isconfirm, isreimburse, isapprove, isreconciliation",
                        new QFilter("id", "in", orderIds));

                Set<Long> oriOrderIds = new HashSet<>();
                // Each all-order record's orderid points at its source order in the form-specific
                // order table, which is queried next.
                Stream.of(allOrders).forEach(oriOrder -> oriOrderIds.add(oriOrder.getLong("orderid")));

                oriOrders = oriOrdersDao.query("id, totalamount, isverified, isconfirm, isreimburse, isapprove, isreconciliation", new QFilter("id", "in", oriOrderIds));

                // 当前结算单需要改变的字段、状态 更新
                Stream.of(settlementOrders).forEach(settlement -> {
                    settlement.set("isbalance","3");
                    settlement.set("isreconciliation", true);
                    settlement.set("balanceremark",reason);
                });

                // The settlement itself gets isreconciliation true above, but its details are set
                // to false here.
                Stream.of(allSettlementOrders).forEach(allSettle -> {
                    allSettle.set("isreconciliation", false);
                    allSettle.set("isbalance","3");

                });

                Stream.of(oriOrders).forEach(order -> {
                    order.set("isverified", false);
                    order.set("isconfirm", false);
                    order.set("isreimburse", false);
                    order.set("isapprove", false);
                    order.set("isreconciliation", false);
                });

                Stream.of(allOrders).forEach(allOrder1 -> {
                    allOrder1.set("isverified", false);
                    allOrder1.set("isconfirm", false);
                    allOrder1.set("isreimburse", false);
                    allOrder1.set("isapprove", false);
                    allOrder1.set("isreconciliation", false);
                });



            }else if("4".equals(type)){
                // Without "show", the settlements already carry their all-order link, and their
                // totals are pushed down to the linked orders.
                if (!(Boolean) model.getValue("show")) {
                    settlementOrders = settlementOrdersDao.query("id, totalamount, allorderbase, balanceremark,isbalance,ordertype,isreconciliation",
                            new QFilter("id", "in", settleOrders));


                    // If two selected settlements link to the same all-order record, the later one
                    // in the query result overwrites the earlier amount.
                    Map<Long, BigDecimal> amountMapping = new HashMap<>();
                    Stream.of(settlementOrders).forEach(settlement -> {
                        DynamicObject orderDyn = settlement.getDynamicObject("allorderbase");
                        if (orderDyn != null) {
                            amountMapping.put(orderDyn.getLong("id"), settlement.getBigDecimal("totalamount"));
                        }
                    });

                    //结算单对应的所有结算明细
                    allSettlementOrders = allSettlementOrdersDao.query(new QFilter("checkingid", "in", settleOrders.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet())));


                    //结算明细金额对应的订单id
                    Set<Long> orderIds = amountMapping.keySet();
                    allOrders = allOrderDao.query("id, totalamount, orderid,isreconciliation",
                            new QFilter("id", "in", orderIds));


                    Set<Long> oriOrderIds = new HashSet<>();
                    Stream.of(allOrders).forEach(oriOrder -> oriOrderIds.add(oriOrder.getLong("orderid")));

                    oriOrders = oriOrdersDao.query("id, totalamount,isreconciliation", new QFilter("id", "in", oriOrderIds));

                    Stream.of(settlementOrders).forEach(settlement -> {
                        settlement.set("balanceremark", reason);
                        settlement.set("isbalance","1");
                        settlement.set("ordertype","C");
                        settlement.set("isreconciliation", true);
                    });
                    Stream.of(allSettlementOrders).forEach(allSettlement -> {
                        allSettlement.set("isbalance","1");//结算状态
                        allSettlement.set("isreconciliation", true);
                    });


                    // Re-keys the amounts by source-order id so each source order gets the same
                    // total as its all-order record. Example: a settlement totalling 120 linked to
                    // all-order 7, whose orderid is 55, sets both all-order 7 and source order 55
                    // to 120.
                    Map<Long, BigDecimal> amountAllOrderMapping = new HashMap<>();
                    Stream.of(allOrders).forEach(allOrder1 -> {
                        BigDecimal amount = amountMapping.get(allOrder1.getLong("id"));
                        allOrder1.set("totalamount", amount);
                        allOrder1.set("isreconciliation", true);

                        amountAllOrderMapping.put(allOrder1.getLong("orderid"), amount);
                    });

                    Stream.of(oriOrders).forEach(order -> {
                        order.set("totalamount", amountAllOrderMapping.get(order.getLong("id")));
                        order.set("isreconciliation", true);

                    });

                }else{
                    // With "show" on, the isrelated checkbox decides between linking to a chosen
                    // order and creating new ones. The company fields are used only when creating.
                    DynamicObject applyCompany = (DynamicObject) model.getValue("applycompany");
                    DynamicObject expCompany = (DynamicObject) model.getValue("expcompany");
                    DynamicObject allOrderBase = (DynamicObject) model.getValue("allorderbase");
                    boolean isRelated = (Boolean) model.getValue("isrelated");

                    if(isRelated){
                        // Linking needs a chosen order. Without one, an error is shown and the
                        // dialog stays open.
                        if (allOrderBase == null) {
                            view.showErrorNotification(ResManager.loadKDString("请选择需要关联的订单。", "ErSettlementDialogPlugin_2", "fi-er-formplugin", new Object[0]));
                            return;
                        }

                        settlementOrders = settlementOrdersDao.query("id, totalamount, allorderbase, balanceremark,isbalance,ordertype",
                                new QFilter("id", "in", settleOrders));


                        // Every settlement is first pointed at the same chosen order, so this map
                        // ends with a single key holding the total of the last settlement
                        // iterated. Example: totals 100 then 80 set the order total to 80, not
                        // 180.
                        Map<Long, BigDecimal> amountMapping = new HashMap<>();
                        Stream.of(settlementOrders).forEach(settlement -> {
                            // The link is set before it is read back below, so orderDyn is always
                            // the chosen order here.
                            settlement.set("allorderbase", allOrderBase);

                            DynamicObject orderDyn = settlement.getDynamicObject("allorderbase");
                            if (orderDyn != null) {
                                amountMapping.put(orderDyn.getLong("id"), settlement.getBigDecimal("totalamount"));
                            }
                        });

                        //结算单对应的所有结算明细
                        allSettlementOrders = allSettlementOrdersDao.query(new QFilter("checkingid", "in", settleOrders.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet())));


                        //结算明细金额对应的订单id
                        Set<Long> orderIds = amountMapping.keySet();
                        allOrders = allOrderDao.query("id, totalamount, orderid",
                                new QFilter("id", "in", orderIds));


                        Set<Long> oriOrderIds = new HashSet<>();
                        Stream.of(allOrders).forEach(oriOrder -> oriOrderIds.add(oriOrder.getLong("orderid")));

                        oriOrders = oriOrdersDao.query("id, totalamount",
                                new QFilter("id", "in", oriOrderIds));

                        // Unlike the other settling paths, this one does not touch
                        // isreconciliation on any record.
                        Stream.of(settlementOrders).forEach(settlement -> {
                            settlement.set("balanceremark", reason);
                            settlement.set("isbalance","1");
                            settlement.set("ordertype","C");

                        });
                        Stream.of(allSettlementOrders).forEach(allSettlement -> {
                                allSettlement.set("isbalance","1");

                        });


                        Map<Long, BigDecimal> amountAllOrderMapping = new HashMap<>();
                        Stream.of(allOrders).forEach(allOrder1 -> {
                            BigDecimal amount = amountMapping.get(allOrder1.getLong("id"));
                            allOrder1.set("totalamount", amount);

                            amountAllOrderMapping.put(allOrder1.getLong("orderid"), amount);
                        });

                        Stream.of(oriOrders).forEach(order -> {
                            order.set("totalamount", amountAllOrderMapping.get(order.getLong("id")));

                        });

                    }else{
                        // 先查出选中的，用作更新
                        settlementOrders = settlementOrdersDao.query(new QFilter("id", "in", settleOrders));
                        // 对应的结算明细
                        allSettlementOrders = allSettlementOrdersDao.query(new QFilter("checkingid", "in", settleOrders.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet())));

                        // Details are keyed by checkingid text so each settlement finds its own by
                        // its primary key as a string. Collectors.toMap throws
                        // IllegalStateException if two details share a checkingid.
                        Map<String, DynamicObject> allSettlementOrdersMapping = Stream.of(allSettlementOrders).collect(Collectors.toMap(v -> v.getString("checkingid"), v -> v));

                        // One new id per selected settlement for the source orders, from the
                        // sequence named "t_" plus the mapped order form key.
                        long[] ids = DBServiceHelper.genLongIds("t_" + orderAndSettleMapping.get(formId), settlementOrders.length);

                        // The new all-order records take their ids from the t_er_allcheckingbill
                        // sequence.
                        long[] allCheckingIds = DBServiceHelper.genLongIds("t_er_allcheckingbill", settlementOrders.length);

                        // Both arrays match the settlement count, so index i pairs each settlement
                        // with its new source order and all-order record.
                        oriOrders = new DynamicObject[settlementOrders.length];
                        allOrders = new DynamicObject[settlementOrders.length];

                        for (int i = 0; i < settlementOrders.length; i++) {
                            DynamicObject settleOrder = settlementOrders[i];
                            // 更新结算单信息
                            settleOrder.set("settlemain", expCompany);
                            settleOrder.set("company", applyCompany);
                            settleOrder.set("balanceremark", reason);
                            settleOrder.set("isbalance","1");
                            settleOrder.set("ordertype","C");
                            settleOrder.set("isreconciliation", true);


                            // 同步到结算明细
                            setValueByDynamic(settleOrder, allSettlementOrdersMapping.get(settleOrder.getPkValue() + ""));

                            // 生成原始订单
                            DynamicObject orderDyn = oriOrdersDao.getEmptyDynamicObject();
                            // Copies every same-named settlement property except id into the new
                            // source order. The sets that follow then override the companies and
                            // status flags.
                            setValueByDynamic(settleOrder, orderDyn);

                            orderDyn.set("expcommitcomnum", expCompany);
                            orderDyn.set("company", applyCompany);

                            // isverified and needbilling are guarded by containsProperty, so order
                            // forms without these fields skip them.
                            if(orderDyn.containsProperty("isverified")){
                                orderDyn.set("isverified", true);
                            }
                            orderDyn.set("isconfirm", false);
                            orderDyn.set("isreimburse", false);
                            orderDyn.set("isapprove", false);
                            orderDyn.set("isreconciliation", true);
                            if(orderDyn.containsProperty("needbilling")){
                                orderDyn.set("needbilling", true);
                            }
                            // The same id becomes the all-order record's orderid below, which
                            // links the pair.
                            orderDyn.set("id", ids[i]);
                            oriOrders[i] = orderDyn;

                            // 生成全部订单
                            DynamicObject allOrder = allOrderDao.getEmptyDynamicObject();
                            allOrder.set("orderformid", orderAndSettleMapping.get(formId));
                            allOrder.set("orderid", ids[i]);
                            allOrder.set("id", allCheckingIds[i]);
                            // The copy runs after orderformid and orderid are set, so same-named
                            // properties on the source order would overwrite them. id is never
                            // copied, so allCheckingIds[i] stays.
                            setValueByDynamic(orderDyn, allOrder);

                            allOrders[i] = allOrder;

                            // 关联结算单与全部订单
                            settleOrder.set("allorderbase", allCheckingIds[i]);
                        }
                    }
                }
            }

            // 提单对账单对账状态更新
            // the chosen settlements are no longer unbalanced, though not saved yet
            boolean isBalance = !settlementOrdersDao.isExist(new QFilter("checkingbillnum", "in", checkingbillNums).and(new QFilter("isbalance", "=", "2"))
                    .and(new QFilter("id", "not in", settleOrders)));

            // The checking bills get result 1 only when no settlement outside the selection, in
            // any of the collected bills, still has status "2". The flag covers all collected
            // bills together: if bill A is done but bill B still has such a settlement, neither is
            // marked. Example: for a bill holding s1, s2 and s3, selecting s1 and s2 while s3 is
            // "2" leaves the bill unchanged.
            DynamicObject[] checkingbills = null;
            if (isBalance) {
                IErDao checkingbillDao = ErDaoFactory.getInstance("er_checkingbill");
                checkingbills = checkingbillDao.query(new QFilter("billnum", "in", checkingbillNums));

                Stream.of(checkingbills).forEach(checkingbill -> {
                    checkingbill.set("result", 1);
                });
            }

            // 保存单据
            try (TXHandle handle = TX.requiresNew()) {
                // Saves run in a fresh transaction in this order: settlements, details, source
                // orders, all-order records, checking bills. A failure in any save marks the whole
                // transaction for rollback, so earlier saves in it do not persist, and the
                // exception is rethrown.
                try {
                    // Arrays left null by the chosen branch are skipped, so each path saves only
                    // what it loaded or built.
                    if (settlementOrders != null) {
                        SaveServiceHelper.save(settlementOrders);
                    }

                    if (allSettlementOrders != null) {
                        SaveServiceHelper.save(allSettlementOrders);
                    }

                    if (oriOrders != null) {
                        SaveServiceHelper.save(oriOrders);
                    }

                    if (allOrders != null) {
                        SaveServiceHelper.save(allOrders);
                    }

                    if (checkingbills != null) {
                        SaveServiceHelper.save(checkingbills);
                    }
                } catch (Exception exception) {
                    handle.markRollback();
                    throw exception;
                }
            } catch (Exception  e) {
                throw e;
            }

            // The success message is built from the dialog's caption and handed to the parent form
            // before the dialog closes.
            view.returnDataToParent(String.format(ResManager.loadKDString("%s成功。", "ErSettlementDialogPlugin_3", "fi-er-formplugin", new Object[0]), this.getView().getFormShowParameter().getCaption()));
        }


        // Reached for Cancel and after a successful OK. Early returns and exceptions skip it.
        view.close();
    }


    /**
     * 设置动态实体值
     * @param orderDyn  源
     * @param allOrder  目标
     */
    private void setValueByDynamic(DynamicObject orderDyn, DynamicObject allOrder) {
        DataEntityPropertyCollection orderProperties    = orderDyn.getDataEntityType().getProperties();
        DataEntityPropertyCollection allOrderProperties = allOrder.getDynamicObjectType().getProperties();
        for (IDataEntityProperty orderProperty : orderProperties) {
            String orderPropName = orderProperty.getName();
            if ("id".equals(orderPropName)) continue;
            if (allOrderProperties.get(orderPropName) != null) {
                allOrder.set(orderPropName, orderDyn.get(orderPropName));
            }
        }
    }
}
