/*
 * Builds a mobile pick list of trip reimbursement detail rows copied from the parent bill. From
 * that list the user can either remove invoice links from the chosen rows or go on to pick
 * invoices for them. The parent bill is read through its page id as a view without plugins.
 * createExpense clears and refills the local "expenseentryentity" rows from the parent's trips and
 * their nested "entryentity" rows, and the search box reruns it with a filter text. The "cancel"
 * button checks the selection and returns a map of entry ids to the parent before closing. The
 * "confrim" button opens the "er_trip_choose_invoice" modal for the selected rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.list.MobileSearch;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup plugin for trip bills; the bill type it reports and the parent view it reads drive both
 * the list building and the relate checks.
 */
public class ErInvoiceRelateExpenseTripMobPlugin extends ErAbsInvoiceRelateExpenseMobPlugin {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search box key, the list entry key and the two button keys registered here must
        // match the keys tested in click and in the search handler.
        this.addSearchListener("expensesearchap");
        this.addRowClick("expenseentryentity");
        this.addClickListeners(new String[]{"cancel", "confrim"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies "billkind" from the parent before the base class runs, so this form's own model
        // holds the same bill kind as the bill it serves.
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(pageId);
        this.getModel().setValue("billkind", parentView.getModel().getValue("billkind"));
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Unlinking runs three checks in order: the selection is not empty, at least one selected
        // row already has invoices, and RelateExpenseOrTripItemAndInvoiceUtil.checkRelate returns
        // no message. Only then is the map returned to the parent.
        if (evt.getSource() instanceof Control && "cancel".equals(((Control) evt.getSource()).getKey())) {
            // 取消关联
            List<Long> expenseIds = getSelectedRowEntryId(this.getView());
            // An empty invoice list under "invoiceentry" tells the receiver that the selected rows
            // are to be unlinked rather than linked.
            List<Long> invoiceIds = new ArrayList<>(0);

            Map<String, List<Long>> map = new HashMap<>(4);
            // The entry key comes from the bill type rather than a fixed string, so it matches
            // what the trip bill's callback expects.
            map.put(getBillType().getExpenseEntryEntityName(), expenseIds);
            map.put("invoiceentry", invoiceIds);

            String msg = "";
            //明细行为空
            msg = checkExpense(expenseIds, false);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            //如果未关联发票则提示
            boolean noMapInvoice = expenseIds.stream().allMatch(
                    entryId -> RelateExpenseOrTripItemAndInvoiceUtil.getInvoiceEntrysByExpenseEntryId(getBillView().getModel().getDataEntity(true), entryId).isEmpty());
            if (noMapInvoice) {
                msg = ResManager.loadKDString("已关联发票的明细才能取消关联。","EM-E-405314", "fi-er-formplugin");
            }
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            } else {
                msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(this.getBillView(), this.getBillType(), expenseIds, invoiceIds);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                } else {
                    // The parent receives this map in its closed callback, and the form is closed
                    // only after a successful check.
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                }
                return;
            }
        } else if(evt.getSource() instanceof Control && "confrim".equals(((Control) evt.getSource()).getKey())){
            List<Long> expenseIds = getSelectedRowEntryId(this.getView());
            //明细行为空
            String msg = checkExpense(expenseIds, true);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("er_trip_choose_invoice");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_trip_choose_invoice"));
            showParameter.setCustomParam("billType",getBillType().name());
            showParameter.setCustomParam("expenseEntryIds",getSelectedRowEntryId(this.getView()));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read. A "chooseall" value that is neither TRUE nor
        // FALSE, such as null, leaves the selection untouched.
        Object val = e.getChangeSet()[0].getNewValue();
        if ("chooseall".equals(name)) {
            if (Boolean.TRUE.equals(val)) {
                this.chooseExpense("expenseentryentity", true);
            } else if (Boolean.FALSE.equals(val)) {
                this.chooseExpense("expenseentryentity", false);
            }
        }
    }
    /**
     * Returns an empty string when rows are selected. With nothing selected, the confirm path
     * builds its message from the display name of "expenseentryentity", and the cancel path uses a
     * fixed message.
     */
    private String checkExpense(List<Long> expenseIds, boolean confrim) {
        if(expenseIds.isEmpty()){
            if(confrim){
                String entityDisplayName = this.getModel().getDataEntityType().getAllEntities().get("expenseentryentity").getDisplayName().toString();
                return String.format(ResManager.loadKDString("请先选中“%1$s”%2$s", "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin", new Object[0]), entityDisplayName, ResManager.loadKDString("后再关联。", "RelateExpenseOrTripItemAndInvoiceUtil_6", "fi-er-formplugin", new Object[0]));
            }
            return ResManager.loadKDString("请选中明细后再取消关联。","EM-W-117750", "fi-er-formplugin");
        }
        return "";
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        super.click(mobileSearchTextChangeEvent);
        // Only the "expensesearchap" box rebuilds the list, passing its current text as the name
        // filter.
        MobileSearch search = (MobileSearch) mobileSearchTextChangeEvent.getSource();
        String key = search.getKey();
        switch (key) {
            case "expensesearchap":
                createExpense(mobileSearchTextChangeEvent.getText());
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    @Override
    protected void createExpense(String search) {
        IFormView parentView = this.getBillView();
        if (parentView == null){
            return;
        }
        // The rows are cleared before the early return for empty trips, so a bill without trips
        // leaves an empty list rather than stale rows.
        this.getModel().deleteEntryData("expenseentryentity");
        DynamicObject bill = parentView.getModel().getDataEntity(true);
        DynamicObjectCollection sourceTrips = bill.getDynamicObjectCollection("tripentry");
        if (sourceTrips.size() == 0){
            return;
        }
        String billKind = (String)parentView.getModel().getValue("billkind");
        // tripIndex advances once per trip that still has non-zero detail rows, even when the
        // search filters out all of its rows. For example, if trip A holds only zero amounts and
        // trips B and C have amounts, B is numbered 1 and C is numbered 2.
        int tripIndex = 1;
        DynamicObjectCollection newEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject sourceTrip : sourceTrips){
            List<DynamicObject> sourceEntry = new ArrayList<>(sourceTrip.getDynamicObjectCollection("entryentity"));
            // This removes rows with a null or zero amount from a copy of the parent's loaded
            // collection, so the bill data held by the parent view keeps those details.
            sourceEntry.removeIf(m -> {
                return m.get("orientryamount") == null || BigDecimal.ZERO.compareTo(m.getBigDecimal("orientryamount"))==0;
            });
            if (sourceEntry.size() == 0){
                continue;
            }
            for (DynamicObject e : sourceEntry){
                // With a non-empty search, only rows whose expense item name contains the text are
                // kept (String.contains, so case matters). Rows with no name are dropped.
                if (!StringUtils.isEmpty(search) && (e.getString("expenseitem.name") == null || !e.getString("expenseitem.name").contains(search))){
                    continue;
                }
                DynamicObject d = newEntrys.addNew();
                d.set("tripIndex", tripIndex);
                DynamicObject from = e.getDynamicObject("trip2from");
                DynamicObject to = e.getDynamicObject("trip2to");
                Date begin = e.getDate("trip2startdate");
                Date end = e.getDate("trip2enddate");
                // This fallback applies only when the bill kind is "0". The from and to places are
                // replaced as a pair if either is missing, and the start and end dates likewise,
                // so a row never mixes its own value with the trip's.
                if("0".equals(billKind)){//明细上地点或日期为空时，取行程上的值
                    if(from == null || to == null){
                        from = sourceTrip.getDynamicObject("from");
                        to = sourceTrip.getDynamicObject("to");
                    }
                    if(begin == null || end == null){
                        begin = sourceTrip.getDate("startdate");
                        end = sourceTrip.getDate("enddate");
                    }
                }
                d.set("trip2from", from);
                d.set("trip2to", to);
                d.set("trip2startdate", begin);
                d.set("trip2enddate", end);
                d.set("entryitem", e.get("expenseitem"));
                d.set("orientryamount", e.getBigDecimal("orientryamount"));
                d.set("detailcurrency", e.get("entrycurrency"));
                d.set("invoiceno_entry", e.get("invoiceno_entry"));
                // Records the id of the parent bill's detail row that this line was copied from.
                d.set("expenseentryentityentryid", e.getLong("id"));
                String info = buildTripInfo(from,to);
                // For bill kind "0" the label is numbered by trip: trip 2 from X to Y gives "2.X-Y
                // ".
                if("0".equals(billKind)){
                    d.set("info", tripIndex + "." + info);
                }else{
                    d.set("info", info);
                }
            }
            tripIndex++;
        }
        // The list entry is refreshed only after all rows have been added.
        this.getView().updateView("expenseentryentity");
    }


    @Override
    protected void chooseExpense(String entry, boolean all) {
        choose(entry, all);
    }

    @Override
    protected void selectedRelateInvoiceEntryByClickExpenseEntry() {

    }

    @Override
    protected BillOfInvoice getBillType() {
        return BillOfInvoice.TripReimburseBill;
    }

    @Override
    protected IFormView getBillView() {
        // The parent view is looked up on each call and may be null, which createExpense checks.
        return getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    }

    /**
     * Appends "from-" and then "to ". Places X and Y give "X-Y ", a missing from gives "Y ", and a
     * missing pair gives an empty string.
     */
    private String buildTripInfo(DynamicObject from, DynamicObject to){
        StringBuilder sb = new StringBuilder();
        if(from != null && from.getString("name") != null){
            sb.append(from.getString("name")).append("-");
        }

        if(to != null && to.getString("name") != null){
            sb.append(to.getString("name")).append(" ");
        }
        return sb.toString();
    }
}
