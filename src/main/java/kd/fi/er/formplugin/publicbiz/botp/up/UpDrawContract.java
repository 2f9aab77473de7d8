/*
 * Restricts and validates the contract pick list that is opened from a public reimbursement, cost
 * estimate or prepayment bill, reading everything it needs from that parent view. Before the list
 * loads, the columns shown depend on the parent bill type, and setFilter builds one QFilter from
 * the parent's payer or counterparty, framework-contract flag, currencies, contracts already
 * linked and a data-scope filter. When the OK button is clicked, beforeClick may cancel the
 * selection because of bills still in progress, or clear or trim the parent's contract rows so the
 * new selection replaces them. With no parent view, each handler except the double-click one
 * returns without doing anything.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

/***
 *  选择合同列表插件（合同期限 过滤）
 */
public class UpDrawContract extends AbstractListPlugin  {
    /**
     * Used only to log the final list filter built in setFilter.
     */
    private static final Log log = LogFactory.getLog(UpDrawContract.class);

    /**
     * Shows or hides amount columns by parent bill type: reimbursement shows balance columns and
     * hides can-loan columns, prepayment does the reverse, and cost estimate hides balanceamount,
     * billcanloanamount and notpayamount. Other parent types leave the columns as they are.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView == null){
            return;
        }
        String entityId = pView.getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            view.setVisible(true, new String[]{"oribalanceamount", "balanceamount"});
            view.setVisible(false, new String[]{"oricanloanamount", "billcanloanamount"});
        } else if (ErEntityTypeUtils.isCostEstimateBill(entityId)) {
            view.setVisible(false, new String[]{ "balanceamount", "billcanloanamount", "notpayamount"});
        } else if(ErEntityTypeUtils.isPrePayBill(entityId)) {
            view.setVisible(false, new String[]{"oribalanceamount", "balanceamount"});
            view.setVisible(true, new String[]{"oricanloanamount", "billcanloanamount"});
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null){
            return;
        }
        IDataModel pModel = parentView.getModel();
        DynamicObject applier = (DynamicObject) pModel.getValue("applier");
        // This setting is unboxed by the next check, so a null from config would throw; expired
        // contracts are excluded only when it returns false.
        Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
        String formId = parentView.getEntityId();
        // A 1 = 1 seed gives the later and() calls a base even when no other condition applies.
        QFilter filter = new QFilter("1", "=", 1);
        if (!contractdeadlinecontrol) {
            // Formats the current time and parses it back with yyyy-MM-dd to get today's date with
            // no time part, so a contract whose enddate is today still passes the >= test.
            Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
            filter.and("enddate", ">=", now);
        }

        if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            // Stays 0 when the parent has no payer, so the party condition is then built with 0
            // instead of being skipped.
            Long partb = 0L;

            Boolean frameworkcontract = (Boolean)pModel.getValue("frameworkcontract");

            DynamicObject billpayer = (DynamicObject)pModel.getValue("billpayerid");
            if (billpayer != null) {
                partb = (Long)billpayer.getPkValue();
            }
            filter.and("contractpartyentry.contractparty", "=", partb);
            String entrysourceId = "";
            String finalId = "";
            // 非框架协议模式下，按合同明细控制
            if (!frameworkcontract) {
                filter.and("balanceamount", ">", BigDecimal.ZERO); // 合同的明细余额>0

                QFilter qFilter = this.getOnWayLoanBillFilter(); // 排除在途合同单据引用的来源分录
                if (qFilter != null){
                    filter.and(qFilter);
                }
                entrysourceId = "contractsrcentryid";
                finalId = "expenseentryentity.id";
            }else{
                entrysourceId = "contractsid";
                finalId = "id";
            }
            String detailtype = (String)pModel.getValue("detailtype"); // 登单类型
            DynamicObjectCollection expenseentryentity = pModel.getEntryEntity("expenseentryentity");
            Set<Long> expcurrency = new HashSet();

            // 非框架协议合同，限制为费用明细的币别
            if (!frameworkcontract && "biztype_project".equals(detailtype) && expenseentryentity.size()>0) {

                expcurrency = expenseentryentity.stream().map(
                        p -> (Long)((DynamicObject)p.get("entrycurrency")).getPkValue()
                ).collect(Collectors.toSet());

                if (expcurrency.size() > 0){
                    filter.and("contractcurrency.id", "in", expcurrency);
                }
            }

            String finalEntrysourceId = entrysourceId;
            Long[] entrySourceIds = null;
            // The parent's contractentry ids are collected without duplicates and placed under not
            // in, so contracts or entries already linked to the parent drop out of the list.
            DynamicObjectCollection expCollection =
                    pModel.getDataEntity(true).getDynamicObjectCollection("contractentry");
            if(expCollection != null) {
                entrySourceIds = expCollection.stream()
                        .map(row -> row.getLong(finalEntrysourceId))
                        .distinct().toArray(Long[]::new);
            }

            filter.and(finalId, "not in", entrySourceIds);

        }else if (ErEntityTypeUtils.isCostEstimateBill(formId)) {
            // The counterparty comes from the first selected expense row's entrywlunit, not from a
            // header payer; with no row selected or no unit set, partb stays 0 and no party
            // condition is added.
            Long partb = 0L; // 登单 债务单位对应
            Boolean frameworkcontract = (Boolean)pModel.getValue("frameworkcontract");

            DynamicObject billpayer = null;

            // 获取’费用明细’页签
            EntryGrid expenseEntryGrid = (EntryGrid)parentView.getControl("expenseentryentity");
            DynamicObjectCollection expenseEntity =
                    pModel.getEntryEntity("expenseentryentity");
            // 获取选中的行
            int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
            // 获取选中的第一行
            if (selectedExpenseEntryRowsArr != null
                    && selectedExpenseEntryRowsArr.length > 0
                    && expenseEntity != null && expenseEntity.size()> 0){
                DynamicObject selectedExpense = expenseEntity.get(selectedExpenseEntryRowsArr[0]);
                if (selectedExpense != null){
                    billpayer = selectedExpense.getDynamicObject("entrywlunit");
                }
            }

            if (billpayer != null) {
                partb = (Long)billpayer.getPkValue();
            }
            if(partb != 0){
                // A contract matches when either partb or partanew equals the counterparty.
                filter.and(new QFilter("partb", "=", partb).or("partanew","=", partb));
            }

            String entrysourceId = "";
            String finalId = "";
            // 框架协议模式下，按合同排除已关联的数据
            if (frameworkcontract) {
                entrysourceId = "contractsid";
                finalId = "id";
            }

            String finalEntrysourceId = entrysourceId;
            Long[] entrySourceIds = null;
            DynamicObjectCollection expCollection =
                    pModel.getEntryEntity("contractentry");
            if(frameworkcontract && expCollection != null) {
                entrySourceIds = expCollection.stream()
                        .map(row -> row.getLong(finalEntrysourceId))
                        .distinct().toArray(Long[]::new);
            }

            if (frameworkcontract) {
                filter.and(finalId, "not in", entrySourceIds);
            }

        }else if (ErEntityTypeUtils.isPrePayBill(formId)) {
            // Same flow as the reimbursement branch, except that no positive-balance condition and
            // no currency limit are applied.
            Long partb = 0L;

            Boolean frameworkcontract = (Boolean)pModel.getValue("frameworkcontract");

            DynamicObject billpayer = (DynamicObject)pModel.getValue("billpayerid");
            if (billpayer != null) {
                partb = (Long)billpayer.getPkValue();
            }
            filter.and("contractpartyentry.contractparty", "=", partb);
            String entrysourceId = "";
            String finalId = "";
            // 非框架协议模式下，按合同明细控制
            if (!frameworkcontract) {

                QFilter qFilter = this.getOnWayLoanBillFilter(); // 排除在途合同单据引用的来源分录
                if (qFilter != null){
                    filter.and(qFilter);
                }
                entrysourceId = "contractsrcentryid";
                finalId = "expenseentryentity.id";
            }else{
                entrysourceId = "contractsid";
                finalId = "id";
            }

            String finalEntrysourceId = entrysourceId;
            Long[] entrySourceIds = null;
            DynamicObjectCollection expCollection =
                    pModel.getEntryEntity("contractentry");
            if(expCollection != null) {
                entrySourceIds = expCollection.stream()
                        .map(row -> row.getLong(finalEntrysourceId))
                        .distinct().toArray(Long[]::new);
            }

            filter.and(finalId, "not in", entrySourceIds);

        }

        // 数据范围过滤
        QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(
                ErCommonUtils.getPk(applier),
                ErCommonUtils.getPk(pModel.getValue("company")),
                ErCommonUtils.getPk(pModel.getValue("costcompany")),
                "costcompany");
        // The data-scope filter from the applier, company and costcompany keys is added only when
        // the helper returns one.
        Optional.ofNullable(qFilter).ifPresent(filter::and);

        log.info("-----filter-----{}", filter.toString());
        // The special data-permission filter is set to null, then the combined custom filter is
        // added, so the list is limited by the filter built above.
        e.setSpecialDataPermQFilter(null);
        // 初始化过滤
        e.addCustomQFilter(filter);


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btnok so that beforeClick receives the OK click and can cancel it.
        this.addClickListeners("btnok");
    }


    /****
     *  获取在途合同行的来源分录Id 作为主单据过滤条件
     * @return 排除来源分录的过滤条件，无在途数据时为 null
     */
    private QFilter getOnWayLoanBillFilter() {

        // Only the status and the expense entry ids and source links are loaded, which is all the
        // in-progress check reads.
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                "expenseentryentity.id",
                "expenseentryentity.wbsrcentryid",
                "expenseentryentity.wbsrcbillid"
        );
        // Loads every contract bill that has at least one expense entry with a wbsrcentryid
        // greater than 0.
        DynamicObject[] conBills = BusinessDataServiceHelper.load(
                "er_contractbill",
                selectedProperties,
                new QFilter[] {
                        new QFilter("expenseentryentity.wbsrcentryid",">", 0)
                } );

        String OnWayCondition = "A,B,C,D"; // 在途单据状态
        // Keeps bills whose billstatus string occurs in the status list, then takes each expense
        // entry's wbsrcentryid from those bills, without duplicates.
        List<Long> collect =  Arrays.stream(conBills)
                .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> {
                    return onWayBill.getDynamicObjectCollection("expenseentryentity").stream().map(OnWayBillEntry -> {
                        return OnWayBillEntry.getLong("wbsrcentryid");
                    });
                })
                .distinct()
                .collect(Collectors.toList());

        // Null rather than an empty not-in filter, so callers add a condition only when at least
        // one source entry was found.
        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id","not in", collect);
        }
        return  filter;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // For reimbursement and prepayment parents, checks are run in order and the first hit
        // cancels the click with a tip: prepayment expense entries, then prepayment contract
        // entries, then, for a prepayment parent only, reimbursement expense and contract entries.
        if (key.equals("btnok")){
            IFormView pView = this.getView().getParentView();
            if (pView != null &&(
                    ErEntityTypeUtils.isPublicReimburseBill(pView.getEntityId()) ||
                    ErEntityTypeUtils.isPrePayBill(pView.getEntityId())
                    )
            ) {
                BillList list = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();

                // Primary keys of the selected rows, passed to each in-progress check as the
                // contract ids to look for.
                Long[] billsId = listSelectedRowCollection.stream()
                        .map(b -> (Long)b.getPrimaryKeyValue())
                        .toArray(Long[]::new);

                // 校验合同是否存在在途的预付或报销单据
                if(!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {

                    EntityInfo prepayInfo = new EntityInfo.Builder()
                            .entityName("er_prepaybill")
                            .entryName("expenseentryentity")
                            .sourceName("wbsrcbillid")
                            .build();
                    // The status list used for these checks differs from the one in
                    // getOnWayLoanBillFilter.
                    String OnWayCondition = "B,C,E,F";
                    if (ContractUtil.getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("合同正在预付的款项，不能进行关联。",
                                        "PrePayBillEdit_1",
                                        "fi-er-formplugin", new Object[0])
                        );
                        evt.setCancel(true);
                        return;
                    }

                    prepayInfo = new EntityInfo.Builder()
                            .entityName("er_prepaybill")
                            .entryName("contractentry")
                            .sourceName("contractsid")
                            .build();
                    if (ContractUtil.getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("合同正在预付的款项，不能进行关联。",
                                        "PrePayBillEdit_1",
                                        "fi-er-formplugin", new Object[0])
                        );
                        evt.setCancel(true);
                        return;
                    }
                    if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId())) {
                        prepayInfo = new EntityInfo.Builder()
                                .entityName("er_publicreimbursebill")
                                .entryName("expenseentryentity")
                                .sourceName("wbsrcbillid")
                                .build();
                        if (ContractUtil.getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("合同正在报销的款项，不能进行关联。", "PrePayBillEdit_2",
                                            "fi-er-formplugin", new Object[0])
                            );
                            evt.setCancel(true);
                            return;
                        }
                        prepayInfo = new EntityInfo.Builder()
                                .entityName("er_publicreimbursebill")
                                .entryName("contractentry")
                                .sourceName("contractsid")
                                .build();
                        if (ContractUtil.getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("合同正在报销的款项，不能进行关联。", "PrePayBillEdit_2",
                                            "fi-er-formplugin", new Object[0])
                            );
                            evt.setCancel(true);
                            return;
                        }
                    }
                }

                // The selected contract ids are merged with the contract ids already on the parent
                // to decide whether the parent's rows can be kept.
                Set<Long> billnocollect = listSelectedRowCollection.stream().map(b ->  (Long)b.getPrimaryKeyValue()).collect(Collectors.toSet());
                Set<Long> pbillnocollect = pView.getModel().getEntryEntity("contractentry").stream().map(b -> (Long)b.get("contractsid")).collect(Collectors.toSet());
                List<Long> entryidcollect = listSelectedRowCollection.stream().map(b -> (Long)b.getEntryPrimaryKeyValue()).collect(Collectors.toList());
                billnocollect.addAll(pbillnocollect);
                // Parent rows are cleared unless exactly one contract is involved overall; e.g.
                // the parent holds contract 10 and contract 20 is picked, giving {10, 20}, so rows
                // are cleared. Picking contract 10 again with entry rows keeps them. Rows are also
                // cleared when the single selected row has no entry key.
                if(billnocollect.size() != 1 ||(billnocollect.size() == 1 && entryidcollect.size() ==1 && entryidcollect.get(0) == null)) {
                    // The deletion is wrapped in beginInit and endInit on the parent model.
                    pView.getModel().beginInit();
                    pView.getModel().deleteEntryData("contractentry");
                    pView.getModel().endInit();
                }
            } else if(pView != null && ErEntityTypeUtils.isCostEstimateBill(pView.getEntityId())){
                BillList list = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
                // With nothing selected, the click goes ahead and the parent rows are left
                // untouched.
                Set<Long> billIdcollect = listSelectedRowCollection.stream().map(b ->  (Long)b.getPrimaryKeyValue()).collect(Collectors.toSet());
                if(billIdcollect == null || billIdcollect.size() <= 0){
                    return;
                }
                List<Long> itemList = Lists.newArrayList();
                DynamicObjectCollection contractList = pView.getModel().getEntryEntity("contractentry");
                List<Integer> deleteRows = Lists.newArrayList();
                for(Long billId : billIdcollect){
                    // Each selected contract is read from cache to collect its partb key;
                    // contracts missing from the cache or lacking partb add nothing.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billId, "er_contractbill");
                    if(dynamicObject != null){
                        DynamicObject wlUnit =dynamicObject.getDynamicObject("partb");
                        if(wlUnit != null){
                            itemList.add((Long)wlUnit.getPkValue());
                        }
                    }
                }
                // The parent's contract rows whose contractpartb matches a selected contract's
                // party are removed so that the new selection replaces them. Rows without a
                // contractpartb are kept.
                for (int i = 0; i < contractList.size(); i++) {
                    DynamicObject contractPartb = (DynamicObject)contractList.get(i).get("contractpartb");
                    if(contractPartb != null && itemList.contains(contractPartb.getPkValue())) {
                        deleteRows.add(i);
                    }
                }
                // Row indexes were gathered in ascending order and are deleted in one
                // deleteEntryRows call, so earlier deletions do not shift the later indexes.
                if(!deleteRows.isEmpty()) {
                    if(contractList != null && contractList.size() > 0) {
                        pView.getModel().beginInit();
                        pView.getModel().deleteEntryRows("contractentry", deleteRows.stream().mapToInt(i -> i).toArray());
                        pView.getModel().endInit();
                    }
                }

            }
        }

    }


    /**
     * 双击行：取消默认处理
     * @param evt
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The base handler runs first; cancelling the event afterwards means a double-clicked row
        // triggers no default action.
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
    }
}
