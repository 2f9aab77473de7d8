/*
 * Drives a mobile list card over er_expense_recordbill records. It lets the user filter the list,
 * see how many rows are selected with their total, open one record, or delete the selected ones.
 * Binding, search text changes and combofield changes all call setBillListFilter, which builds a
 * new FilterParameter from several parts and refreshes the list: the type, the search text, fixed
 * conditions from the form's custom params, and an exclusion list. Row clicks and two card panels
 * recompute the summary labels. The delete button asks for confirmation, and confirmCallBack does
 * the delete when the callback id "deleteTripRecordbill" comes back with Yes.
 */
package kd.fi.er.formplugin.pool.mobile;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts as the row click listener for "recordlist" and the text change listener for
 * "mobilesearchap", so both controls call back into this instance.
 */
public class TripPushExpensePoolListSearchCardMobPlugin extends AbstractFormPlugin implements ListRowClickListener, MobileSearchTextChangeListener {

    /**
     * Control keys that get click listeners; click acts only on update_cardflexpanelap, so clicks
     * on the other keys here do nothing in this class.
     */
    private String[] buttons = {"flexpanelap", "combofield", "update_cardflexpanelap", "cardflexpanelap9",
            "cardflexpanelap4"};

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Listeners must be added here, before any event fires; "combofield" also gets an item
        // click listener below, and three more keys get click listeners.
        this.addClickListeners(this.buttons);
        final BillList billList = (BillList) this.getControl("recordlist");
        billList.addListRowClickListener((ListRowClickListener) this);
        final MobileSearch mobileSearch = (MobileSearch) this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener((MobileSearchTextChangeListener) this);
        this.addItemClickListeners(new String[]{"combofield"});
        this.addClickListeners(new String[]{"cardflexpanelap39", "cardflexpanelap5", "buttonap"});
    }

    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        // Read before the summary is built; when it is present, the event is cancelled at the end
        // so the list's default row click handling does not run, but the labels are still updated.
        final Object bdp = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        final QFilter costcompanyNameFilter = new QFilter("id", "in",
                listSelectedRowCollection.getPrimaryKeyValues());
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency",
                new QFilter[]{costcompanyNameFilter});
        // Collects the distinct currency objects of the selected rows; a set size of 1 is the only
        // case where an amount total is shown.
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate)
                .map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("已选", "TripPushExpensePoolListSearchCardMobPlugin_0", "fi-er-formplugin",
                new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("项",
                "TripPushExpensePoolListSearchCardMobPlugin_1", "fi-er-formplugin", new Object[0]));
        StringBuilder sbAmount = new StringBuilder();
        // With no selection the set is empty, so only the count text is written and the amount
        // label is cleared; mixed currencies also leave the amount blank.
        if (currencyIdSet.size() == 1) {
            sb.append('，');
            Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill",
                    "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
            // Sums expenseamount over the loaded rows, e.g. 10 + 20.5 + 5 gives 35.5; the sum
            // starts at BigDecimal.ZERO.
            BigDecimal amount = recordbillDate.values().stream().map(e -> {
                return (BigDecimal) e.get("expenseamount");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            // A set size of 1 means at least one record was loaded, so findFirst has a value to
            // read the shared currency sign from.
            String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign").toString();
            // setScale(2) with no rounding mode pads, turning 35.5 into 35.50; a sum with more
            // than two non-zero decimal places would throw ArithmeticException.
            sbAmount.append(currencySign).append(amount.setScale(2));
        }

        Label totalLabelap = (Label) this.getControl("total_labelap");
        totalLabelap.setText(sb.toString());
        Label totalAmount = (Label) this.getControl("total_amount");
        totalAmount.setText(sbAmount.toString());
        if (bdp != null) {
            evt.setCancel(true);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Opens the current row in its mobile form; it returns early when no row is current.
        if (StringUtils.equals("update_cardflexpanelap", key)) {
            String formId = "";
            final BillList billList = (BillList) this.getControl("recordlist");
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            if (listSelectedRow == null) {
                return;
            }
            // The primary key must be a Long or this cast throws ClassCastException.
            Long pk = (Long) listSelectedRow.getPrimaryKeyValue();
            final QFilter costcompanyNameFilter = new QFilter("id", "=", pk);

            DynamicObjectCollection orgs = QueryServiceHelper.query("er_expense_recordbill", "formid",
                    costcompanyNameFilter.toArray());
            // The query filters on one id, and the loop keeps the last formid seen; if nothing is
            // found, formId stays "".
            for (DynamicObject org : orgs) {
                formId = org.getString("formid");
            }
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            // Maps the stored formid to its mobile form id; any other value leaves the show
            // parameter without a form id.
            if ("er_trip_recordbill".equals(formId)) {
                showParameter.setFormId("er_trip_recordbill_mob");
            } else if ("er_expense_recordbill".equals(formId)) {
                showParameter.setFormId("er_expense_recordbill_mob");
            }
            // The "listrefresh" action id is what closedCallBack checks, so the list refreshes
            // when the floating form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "listrefresh"));
            showParameter.setPkId(pk);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);
        } else if (!StringUtils.equals("cardflexpanelap39", key) && !StringUtils.equals("cardflexpanelap5", key)) {
            if (StringUtils.equals("buttonap", key)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteTripRecordbill", this);
                BillList list = (BillList) this.getView().getControl("recordlist");
                ListSelectedRowCollection listColl = list.getSelectedRows();
                String message;
                // Example: 3 selected rows put 3 into the %s of the message; with no selection the
                // dialog only asks the user to select data.
                if (!listColl.isEmpty()) {
                    message = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                            "TripPushExpensePoolListSearchCardMobPlugin_2", "fi-er-formplugin", new Object[0]),
                            listColl.size());

                } else {
                    //请选择数据
                    message = ResManager.loadKDString("请选择数据",
                            "TripPushExpensePoolListSearchCardMobPlugin_4", "fi-er-formplugin", new Object[0]);
                }
                // The confirm dialog is shown even when nothing is selected; confirmCallBack then
                // finds an empty selection and deletes nothing.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBacks);
            }
        } else {
            // Same summary as listRowClick, but it reads the list's current selection instead of
            // the event's rows and never cancels anything.
            final BillList billList = (BillList) this.getControl("recordlist");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            final QFilter costcompanyNameFilter = new QFilter("id", "in",
                    listSelectedRowCollection.getPrimaryKeyValues());
            DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency",
                    new QFilter[]{costcompanyNameFilter});
            Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate)
                    .map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("已选", "TripPushExpensePoolListSearchCardMobPlugin_0", "fi-er-formplugin",
                    new Object[0])).append(listSelectedRowCollection.size()).append(ResManager.loadKDString("项",
                    "TripPushExpensePoolListSearchCardMobPlugin_1", "fi-er-formplugin", new Object[0]));
            StringBuilder sbAmount = new StringBuilder();
            if (currencyIdSet.size() == 1) {
                sb.append('，');
                Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill",
                        "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
                BigDecimal amount = recordbillDate.values().stream().map(e -> {
                    return (BigDecimal) e.get("expenseamount");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign")
                        .toString();
                sbAmount.append(currencySign).append(amount.setScale(2));
            }

            Label totalLabelap = (Label) this.getControl("total_labelap");
            totalLabelap.setText(sb.toString());
            Label totalAmount = (Label) this.getControl("total_amount");
            totalAmount.setText(sbAmount.toString());
        }

    }

    // 回调
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is compared ignoring case, and only a Yes result goes on to the delete.
        if ("deleteTripRecordbill".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            BillList list = (BillList) this.getView().getControl("recordlist");
            ListSelectedRowCollection listColl = list.getSelectedRows();
            if (!listColl.isEmpty()) {
                // Selection is read again here, not carried from the click, so it reflects the
                // list at the time the dialog closes.
                QFilter delteFilter = new QFilter("id", "in", listColl.getPrimaryKeyValues());
                // Deletes by id filter straight through BusinessDataWriter, then clears the local
                // selection and redraws the view so deleted rows and stale totals disappear.
                BusinessDataWriter.delete("er_expense_recordbill", new QFilter[]{delteFilter});
                listColl.clear();
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("删除成功。", "TripPushExpensePoolListSearchCardMobPlugin_5", "fi-er-formplugin", new Object[0]));
                this.getView().updateView();
            }
        }

    }

    /**
     * Sets the list filter before first display so the list opens already limited by the custom
     * params.
     */
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final FilterParameter filterParameter = new FilterParameter();
        this.setBillListFilter(filterParameter, true);
    }

    /**
     * Each text change builds a new FilterParameter, so conditions from earlier searches never
     * pile up.
     */
    public void click(final MobileSearchTextChangeEvent event) {
        final FilterParameter filterParameter = new FilterParameter();
        this.setBillListFilter(filterParameter, true);
    }

    /**
     * Steps run in this order: the type filter, then the search id filter, then the fixed
     * conditions, then the exclusion list; every caller passes refresh as true.
     */
    private void setBillListFilter(final FilterParameter filterParameter, final boolean refresh) {
        final Object currencyId = this.getView().getFormShowParameter().getCustomParam("currencyId");
        final Object costCompany = this.getView().getFormShowParameter().getCustomParam("costCompany");
        final Object applicant = this.getView().getFormShowParameter().getCustomParam("applicant");
        final BillList billList = (BillList) this.getControl("recordlist");
        this.setTypeFilter(filterParameter);
        this.setSearchTextFilter(filterParameter);
        // Records must have billstatus "A" and a creator equal to the "applicant" custom param;
        // currency and cost company are added only when their params are given.
        QFilter qf = new QFilter("billstatus", "=", "A").and(new QFilter("creator", "=", applicant));
        if (StringUtils.isNotBlank(currencyId)) {
            qf.and(new QFilter("currency.id", "=", currencyId));
        }
        if (ObjectUtils.isNotEmpty(costCompany)) {
            qf.and(new QFilter("costcompany.id", "=", costCompany));
        }
        // qf.and(...) above is added to qf itself, so this one added filter carries all of those
        // conditions.
        filterParameter.getQFilters().add(qf);
        this.setBotpFilter(filterParameter);
        billList.setFilterParameter(filterParameter);
        if (refresh) {
            billList.refresh();
        }
    }

    private void setBotpFilter(FilterParameter filterParameter) {
        final Object bdp = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        // The exclusion applies only when the param arrived as a fastjson JSONObject; any other
        // type adds no filter.
        if (bdp instanceof JSONObject) {
            BotpDrawParam bdParam = ((JSONObject) bdp).toJavaObject(BotpDrawParam.class);
            Set<Long> hideSet = bdParam.getSrcSelectedRecordId();
            // Hides every record whose id is in the set from getSrcSelectedRecordId.
            QFilter qFilter = new QFilter("id", "not in", hideSet);
            filterParameter.getQFilters().add(qFilter);
        }
    }

    /**
     * Runs four separate like queries, each on one field, and unions their ids, so a record is
     * kept when any one field matches.
     */
    private void setSearchTextFilter(final FilterParameter filterParameter) {
        final MobileSearch search = (MobileSearch) this.getControl("mobilesearchap");
        final String searchText = search.getText();
        Set<Long> allIdSet = Sets.newHashSet();
        // 按费用承担公司、费用项目、事由模糊匹配，收集命中记录的 id
        QFilter costcompanyNameFilter = new QFilter("costcompany.name", "like", "%" + searchText + "%");
        DynamicObjectCollection costCompany = QueryServiceHelper.query("er_expense_recordbill", "id",
                costcompanyNameFilter.toArray());
        Set<Long> costSet = costCompany.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(costSet);
        // Each query fetches only ids, and the Set removes duplicates when a record matches on
        // several fields.
        QFilter expenseItemEditNameFilter = new QFilter("expenseitemedit.name", "like", "%" + searchText + "%");
        DynamicObjectCollection expenseItem = QueryServiceHelper.query("er_expense_recordbill", "id",
                expenseItemEditNameFilter.toArray());
        Set<Long> expenseSet = expenseItem.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(expenseSet);
        // A second item name, expenseitem.name, is matched as well as expenseitemedit.name.
        QFilter tripItemEditNameFilter = new QFilter("expenseitem.name", "like", "%" + searchText + "%");
        DynamicObjectCollection tripItem = QueryServiceHelper.query("er_expense_recordbill", "id",
                tripItemEditNameFilter.toArray());
        Set<Long> tripSet = tripItem.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(tripSet);
        QFilter descriptionFilter = new QFilter("description", "like", "%" + searchText + "%");
        DynamicObjectCollection description = QueryServiceHelper.query("er_expense_recordbill", "id",
                descriptionFilter.toArray());
        Set<Long> descriptionSet = description.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(descriptionSet);
        // If no field matches a non-blank search text, the id filter is set with no ids, so the
        // list shows no rows. A blank search with no matches sets no id filter.
        if (!(allIdSet.isEmpty()) || StringUtils.isNotBlank(searchText)) {
            QFilter allIdFilter = new QFilter("id", "in", allIdSet);
            // Goes into setFilter, not getQFilters, so it is kept apart from the type, status and
            // exclusion filters added elsewhere.
            filterParameter.setFilter(allIdFilter);
        }

    }

    /**
     * A blank or "all" value adds no type filter; any other value, such as er_trip_recordbill,
     * keeps only rows with that formid.
     */
    private void setTypeFilter(final FilterParameter filterParameter) {
        final String combofield = (String) this.getModel().getValue("combofield");
        if (StringUtils.isNotBlank(combofield) && !StringUtils.equals("all", combofield)) {
            final QFilter combofieldFilter = new QFilter("formid", "=", combofield);
            filterParameter.getQFilters().add(combofieldFilter);
        }
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        // Only combofield changes rebuild the filter; other property changes leave the list alone.
        if ("combofield".equals(propName)) {
            final FilterParameter filterParameter = new FilterParameter();
            this.setBillListFilter(filterParameter, true);
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs the view's "refresh" operation after the record form opened from
        // update_cardflexpanelap closes, so edits show in the list.
        if (StringUtils.equals(actionId, "listrefresh")) {
            getView().invokeOperation("refresh");
        }
    }
}
