/*
 * Supplies the list page that a parent bill opens to draw entries from, and checks the chosen rows
 * when the user confirms. setFilter reads the parent bill's header values and entry table and
 * builds one combined filter. That filter leaves out entries the parent already holds, entries
 * referenced by other bills in listed statuses, and entries whose counterparty type does not
 * match, then adds the shared scope filter from PublicUpBillUtil. beforeCreateListDataProvider
 * caches the list's bound entity id in the page cache. beforeClick on btnok later needs that id to
 * query the selected entries' counterparty units and copy their single shared unit to the parent.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

public class UpDrawProjectList extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(UpDrawProjectList.class);

    /**
     * Marks the bill form opened from this list with ismergerows set to false.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCustomParam("ismergerows", Boolean.FALSE);
    }

    /**
     * Builds the row filter only when the list is shown from a parent bill whose model is
     * available; without a parent nothing is added. The branch on the parent type picks which
     * header values and which entry table feed the filter; for any other parent type these locals
     * stay null or empty.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {

            String formId = parentView.getEntityId();

            IDataModel parentModel = parentView.getModel();
            if (parentModel == null) {
                return;
            }

            String entrysourceId = null;
            DynamicObjectCollection expCollection = null;
            QFilter bizQFilter = null;
            String detailtype="";
            String reimbursetype="";
            Long billpayerid = null;
            Long costCompany = ErCommonUtils.getPk(parentModel.getValue("costcompany"));
            Long company  = ErCommonUtils.getPk(parentModel.getValue("company"));
            Long applierId = ErCommonUtils.getPk(parentModel.getValue("applier"));
            Long currency = ErCommonUtils.getPk(parentModel.getValue("currency"));
            // Read once here and again inside the getPublicUpBill call below; isFilterSup returns
            // false whenever its lookup throws.
            boolean isFilterSup = isFilterSup(parentView);


            if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                Object payer = parentView.getModel().getValue("billpayerid");
                // The tip only warns; filtering goes on with a null payer id.
                if (payer == null && isFilterSup) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "UpDrawProjectList_0",
                            "fi-er-formplugin", new Object[0]));
                }
                billpayerid = ErCommonUtils.getPk(parentModel.getValue("billpayerid"));

                // Each parent entry keeps the id of the source entry it was drawn from in this
                // field, and those ids become the exclusion list below.
                entrysourceId = "wbsrcentryid";

                expCollection = parentModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                detailtype = parentModel.getValue("detailtype") != null ? (String) parentModel.getValue("detailtype") : "";
                reimbursetype = parentModel.getValue("reimbursetype").toString();
            } else if (ErEntityTypeUtils.isPrePayBill(formId)) {
                billpayerid = ErCommonUtils.getPk(parentModel.getValue("billpayerid"));
                entrysourceId = "wbsrcentryid";
                expCollection = parentModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            } else if (parentModel != null && ErEntityTypeUtils.isCostEstimateBill(formId)) {
                entrysourceId = "wbsrcentryid";
                expCollection = parentModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            }


            // Copied into an effectively final local so the lambda below can read it.
            String finalEntrysourceId = entrysourceId;

            // Entries already drawn into the parent bill are excluded from the list
            Long[] entrySourceIds = null;
            if (expCollection != null) {
                // distinct drops repeated ids; for example, two parent entries both drawn from
                // source entry 55 give a single 55.
                entrySourceIds = expCollection.stream().map(row -> row.getLong(finalEntrysourceId)).distinct()
                        .toArray(Long[]::new);
            }

            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", entrySourceIds);


            // Only the literal "2" switches off the filters for entries referenced by other bills;
            // any other value, including null, leaves them on.
            String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
            if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                // For public reimbursement the extra exclusions apply only when detailtype is
                // biztype_project; each helper returns null when it finds nothing to exclude, and
                // a null is skipped rather than added.
                if ("biztype_project".equals(detailtype) && !"2".equals(applyprojectbillRelated)) {
                    QFilter qFilter = getOnWayPrepayBillFilter();
                    if (qFilter != null) {
                        selectedEntryQfilter.and(qFilter);
                    }
                    qFilter = getOnWayLoanBillFilter();
                    if (qFilter != null) {
                        selectedEntryQfilter.and(qFilter);
                    }
                    qFilter = getOnWayContractBillFilter();
                    if (qFilter != null) {
                        selectedEntryQfilter.and(qFilter);
                    }
                }
            } else if (ErEntityTypeUtils.isPrePayBill(formId)) {
                // Prepayment parents always get the field comparison from getPrePayBillFilter, and
                // of the exclusion helpers only the contract one.
                selectedEntryQfilter.and(getPrePayBillFilter());

                if (!"2".equals(applyprojectbillRelated)) {
                    QFilter qFilter = getOnWayContractBillFilter();
                    if (qFilter != null) {
                        selectedEntryQfilter.and(qFilter);
                    }
                }
            }


            // Starts as an always-true condition so the counterparty-type rules below can be
            // combined whether or not the parent has a type.
            QFilter qFiltertype = QFilter.of("1=1");
            String billPayerType;
            // The property check comes first so a parent form without a billpayertype field never
            // reaches getValue; the value is assigned inside the condition and used only when not
            // null.
            if (parentModel.getProperty("billpayertype") != null && (billPayerType = (String) parentModel.getValue("billpayertype")) != null) {
                qFiltertype = new QFilter("expenseentryentity.entrywltype", "=", billPayerType);
            }
            // Without supplier filtering, entries whose entrywltype is a single space also pass;
            // for example, parent type X gives entrywltype = X or entrywltype = ' '.
            if (!isFilterSup) {
                qFiltertype = qFiltertype.or(new QFilter("expenseentryentity.entrywltype", "=", " "));
            }
            Optional.ofNullable(qFiltertype).ifPresent(selectedEntryQfilter::and);


            RefObject<String> sysParamValue = new RefObject<>();
            Optional.ofNullable(company).ifPresent(t -> sysParamValue.setValue(SystemParamterUtil.getPublicupbillrange(t)));
            // The shared helper builds the scope filter from the parent's payer, applier,
            // companies, detail type and reimbursement type; the currency condition then limits
            // rows to the parent's currency.
            QFilter qFilter = PublicUpBillUtil.getPublicUpBill(formId, billpayerid, applierId, company,
                    costCompany, detailtype,reimbursetype, isFilterSup(parentView));

            qFilter.and("currency", "=", currency);
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);


            Optional.ofNullable(bizQFilter).ifPresent(selectedEntryQfilter::and);

            // Clears the special data-permission filter and adds the combined filter as one custom
            // filter.
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }

    /**
     * Runs when the list data provider is about to be created; besides caching the bound entity id
     * for beforeClick, it sets column visibility by parent type, and wbsrcbilltype is hidden for
     * every parent.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }

        BillList source = (BillList) args.getSource();
        String bindEntity = source.getEntityType().getName();
        this.putCacheEntityId(bindEntity);
        String entityId = parentView.getEntityId();
        // For a public reimbursement parent the balance columns are shown and the loanable amount
        // columns hidden.
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            view.setVisible(true, new String[]{"orgiexpebalanceamount", "expebalanceamount,std_project,entrywlunit"});
            view.setVisible(false, new String[]{"canloanamount", "canloancurramount"});
        }
        view.setVisible(false, new String[]{"wbsrcbilltype"});

    }

    /**
     * Stored under bindEntityId; beforeClick returns early when this key was never set, so this
     * hook must have run before the confirm button is clicked.
     */
    private void putCacheEntityId(String bindEntity) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("bindEntityId", bindEntity);
    }


    /**
     * Reads the supplier-filter system parameter for the parent's company; any exception, such as
     * a missing model or company, yields false, which turns supplier filtering off.
     */
    private boolean isFilterSup(IFormView parentView) {
        try {
            Long company  = ErCommonUtils.getPk(parentView.getModel().getValue("company"));
            return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads every prepayment bill with an entry drawn from er_applyprojectbill, keeps those whose
     * billstatus is found in the text B,C,E,F, and collects the source entry ids of all their
     * entries. Example: a bill in status B with entries from 101 and 102, plus a bill in status A
     * with an entry from 103, give not in (101, 102). An empty result gives null, so callers add
     * nothing.
     */
    public static QFilter getOnWayPrepayBillFilter() {
        String selectedProperties = String.join(",", "id","billstatus", "expenseentryentity.id",
                "expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid","expenseentryentity.wbsrcbilltype");
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load("er_prepaybill", selectedProperties,
                new QFilter[] {new QFilter("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill"), new QFilter("expenseentryentity.wbsrcbillid", ">", 0) });
        // The status test is a substring check on this comma-joined text.
        String OnWayCondition = "B,C,E,F";
        List<Long> collect = Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                        .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid")))
                .distinct().collect(Collectors.toList());

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;

    }

    /**
     * Same pattern as getOnWayPrepayBillFilter over daily loan bills, with no restriction on
     * source bill type; it reads sourceentryid instead of wbsrcentryid and returns null when no
     * entry matches.
     */
    public static QFilter getOnWayLoanBillFilter() {
        String selectedProperties = String.join(",", "id","billstatus", "expenseentryentity.id",
                "expenseentryentity.sourceentryid", "expenseentryentity.sourcebillid");
        DynamicObject[] loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", selectedProperties,
                new QFilter[]{new QFilter("expenseentryentity.sourcebillid", ">", 0)});
        String OnWayCondition = "B,C,E,F";
        List<Long> collect = Arrays.stream(loanBills)
                .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                        .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourceentryid")))
                .distinct().collect(Collectors.toList());

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;
    }

    /**
     * Compares two fields of each row and keeps rows where the entry's wbsrcbilltype differs from
     * detailtype.
     */
    private QFilter getPrePayBillFilter() {
        return QFilter.of("expenseentryentity.wbsrcbilltype != detailtype");
    }

    /**
     * Works on contract bills in status B or C, but collects sourcebillid, a bill id, and filters
     * on the list's header id. As a result every entry of a referenced source bill is left out,
     * not just single entries. Returns null when nothing matches.
     */
    public static QFilter getOnWayContractBillFilter() {
        String selectedProperties = String.join(",", "id","billstatus", "projectentryentity.id",
                "projectentryentity.sourcebillid");
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load("er_contractbill", selectedProperties,
                new QFilter[]{new QFilter("projectentryentity.sourcebillid", ">", 0)});
        String OnWayCondition = "B,C";
        List<Long> collect = Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("projectentryentity").stream()
                        .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourcebillid")))
                .distinct().collect(Collectors.toList());

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("id", "not in", collect);
        }
        return filter;

    }

    /**
     * Registers the confirm button btnok so beforeClick receives its clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Validates the selection before confirm for parents other than cost estimate and contract
     * bills; a cancelled event stops the confirm.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            IListView view = (IListView) this.getView();
            IFormView pView = this.getView().getParentView();

            if (pView != null && !ErEntityTypeUtils.isCostEstimateBill(pView.getEntityId()) && !ErEntityTypeUtils.isContractBill(pView.getEntityId())) {
                IPageCache pageCache = view.getPageCache();
                String bindEntityId = pageCache.get("bindEntityId");
                if (bindEntityId == null) {
                    return;
                }
                ListSelectedRowCollection lists = view.getSelectedRows();
                // An empty selection shows a tip and cancels the click.
                if (lists.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "UpDrawProjectList_2",
                            "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                Long[] enttyIds = null;
                if (lists != null) {
                    enttyIds = lists.stream().map(row -> row.getEntryPrimaryKeyValue()).distinct()
                            .toArray(Long[]::new);
                }
                // Looks up the counterparty unit of each selected entry in the bound entity cached
                // earlier.
                QFilter entryQfilter = new QFilter("expenseentryentity.id", "in", enttyIds);
                DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId,
                        "expenseentryentity.entrywlunit", new QFilter[]{entryQfilter});

                // All selected entries must share one business unit
                boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
                // If the query returns no rows the distinct count is 0, so the click is cancelled
                // just as it is for mixed units.
                if (!isSame) {
                    view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawProjectList_1",
                            "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (wlunits.size()>0){
                    // Copies the one shared unit to the parent bill; the first column of the query
                    // is entrywlunit, cast to Long.
                    ErCommonUtils.setDealUnit(view.getParentView(), (Long) wlunits.get(0).get(0));
                }

            }
        }
    }
    /**
     * Cancels the default handling of a row double-click.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
    }
}
