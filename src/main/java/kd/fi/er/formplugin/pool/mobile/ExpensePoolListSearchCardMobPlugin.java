/*
 * Drives a mobile list of expense records. It keeps the list limited to the current user's records
 * with billstatus "A" and narrows it by source-bill push context, by record type and by search
 * text. It shows the selection count and a total amount, opens a record's detail form, and deletes
 * selected records after confirmation. Each path that changes filters (binding, search, type
 * change) calls setBillListFilter, which rebuilds a fresh FilterParameter and refreshes the list.
 * A detail form opened from here triggers a list refresh when it closes.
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
import kd.bos.context.RequestContext;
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
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;

/**
 * 费用记录池移动端列表搜索卡片插件
 */
public class ExpensePoolListSearchCardMobPlugin extends AbstractFormPlugin implements ListRowClickListener, MobileSearchTextChangeListener {
    /**
     * Control keys that get a plain click listener in registerListener. Only some of them are
     * handled in click; the others are registered without a branch there.
     */
    private String[] buttons = new String[]{"flexpanelap", "combofield", "update_cardflexpanelap", "cardflexpanelap9", "cardflexpanelap4"};

    /**
     * Wires the record list's row clicks and the search box's text changes back to this plugin. It
     * also registers click and item-click listeners by key, so the click, listRowClick and
     * search-text callbacks below receive these events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(buttons);
        BillList billList = this.getControl("recordlist");
        billList.addListRowClickListener(this);

        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);

        addItemClickListeners("combofield");
        addClickListeners("cardflexpanelap39","cardflexpanelap5", "buttonap");
    }

    @Override
    public void listRowClick(ListRowClickEvent event) {
        // Recomputes the summary labels for every row click from the full selected-row collection
        // the event carries, not just the clicked row.
        ListRowClickListener.super.listRowClick(event);
        Object bdp = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        ListSelectedRowCollection listSelectedRowCollection = event.getListSelectedRowCollection();
        QFilter costcompanyNameFilter = new QFilter("id", "in", listSelectedRowCollection.getPrimaryKeyValues());
        // Only the currency is loaded at first, so the amount query runs only when it is needed.
        DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency", new QFilter[]{costcompanyNameFilter});
        // A set of currency objects, so its size tells whether the selection spans one currency or
        // several. An empty selection gives size 0, and then no amount is shown.
        Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("已选", "ExpensePoolListSearchCardMobPlugin_0", "fi-er-formplugin", new Object[0]))
                .append(listSelectedRowCollection.size())
                .append(ResManager.loadKDString("项", "ExpensePoolListSearchCardMobPlugin_1", "fi-er-formplugin", new Object[0]));
        StringBuilder sbAmount = new StringBuilder();
        // The amount is shown only when all selected records share one currency, because mixed
        // currencies cannot be summed into one figure. For example, two records of 10.5 and 20 in
        // one currency give the sign followed by 30.50.
        if (currencyIdSet.size() == 1) {
            sb.append('，');
            // Sums from the cached load, starting from BigDecimal.ZERO, so the reduce always has a
            // value. The sign is taken from any one record, which is valid because the currency is
            // known to be single.
            Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill", "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
            BigDecimal amount = recordbillDate.values().stream().map(e -> (BigDecimal) e.get("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign").toString();
            sbAmount.append(currencySign)
                    .append(amount.setScale(2));
        }
        Label totalLabelap = this.getControl("total_labelap");
        totalLabelap.setText(sb.toString());
        Label totalAmount = this.getControl("total_amount");
        totalAmount.setText(sbAmount.toString());

        // In push-from-source mode (botpDrawParam present), the labels are still updated but the
        // row click event is marked cancelled.
        if (bdp != null) {
            event.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Opens the current row in a floating mobile form chosen by the record's stored formid.
        // The loop keeps the formid of the last row returned, and the id filter selects at most
        // one record.
        if (StringUtils.equals("update_cardflexpanelap", key)) {//点击查看详情
            String formId = "";
            BillList billList = this.getControl("recordlist");
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            // Nothing to open when no row is current.
            if (listSelectedRow == null) {
                return;
            }
            Long pk = (Long) listSelectedRow.getPrimaryKeyValue();
            QFilter costcompanyNameFilter = new QFilter("id", "=", pk);
            DynamicObjectCollection orgs = QueryServiceHelper.query("er_expense_recordbill", "formid", new QFilter[]{costcompanyNameFilter});

            for (DynamicObject org : orgs) {
                formId = org.getString("formid");
            }
            MobileBillShowParameter showParameter = new MobileBillShowParameter();
            if ("er_trip_recordbill".equals(formId)) {//差旅费用
                showParameter.setFormId("er_trip_recordbill_mob");
            } else if ("er_expense_recordbill".equals(formId)) {//普通费用
                showParameter.setFormId("er_expense_recordbill_mob");
            }
            // The "listrefresh" action id is matched in closedCallBack, which refreshes the list
            // once the detail form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "listrefresh"));
            showParameter.setPkId(pk);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("cardflexpanelap39", key)|| StringUtils.equals("cardflexpanelap5", key)) {
            BillList billList = this.getControl("recordlist");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            QFilter costcompanyNameFilter = new QFilter("id", "in", listSelectedRowCollection.getPrimaryKeyValues());
            DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_expense_recordbill", "currency", new QFilter[]{costcompanyNameFilter});
            Set<Object> currencyIdSet = Arrays.stream(allSelectedListDate).map(item -> item.getDynamicObject("currency")).collect(Collectors.toSet());
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("已选", "ExpensePoolListSearchCardMobPlugin_0", "fi-er-formplugin", new Object[0]))
                    .append(listSelectedRowCollection.size())
                    .append(ResManager.loadKDString("项", "ExpensePoolListSearchCardMobPlugin_1", "fi-er-formplugin", new Object[0]));
            StringBuilder sbAmount = new StringBuilder();
            if (currencyIdSet.size() == 1) {
                sb.append('，');
                Map<Object, DynamicObject> recordbillDate = BusinessDataServiceHelper.loadFromCache("er_expense_recordbill", "expenseamount,currency.sign", new QFilter[]{costcompanyNameFilter});
                BigDecimal amount = recordbillDate.values().stream().map(e -> (BigDecimal) e.get("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                String currencySign = recordbillDate.values().stream().findFirst().get().get("currency.sign").toString();
                sbAmount.append(currencySign)
                        .append(amount.setScale(2));
            }
            Label totalLabelap = this.getControl("total_labelap");
            totalLabelap.setText(sb.toString());
            Label totalAmount = this.getControl("total_amount");
            totalAmount.setText(sbAmount.toString());
        }else if (StringUtils.equals("buttonap", key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteTripRecordbill", this);
            BillList list = (BillList)this.getView().getControl("recordlist");
            ListSelectedRowCollection listColl = list.getSelectedRows();
            String message;
            if (!listColl.isEmpty()) {
                // The count is filled into the %s of the localized message, for example 3 selected
                // rows gives a message mentioning 3.
                message = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "ExpensePoolListSearchCardMobPlugin_3", "fi-er-formplugin", new Object[0]), listColl.size());
            } else {
                message = ResManager.loadKDString("请选择数据","ExpensePoolListSearchCardMobPlugin_5", "fi-er-formplugin", new Object[0]);
            }
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("deleteTripRecordbill".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                BillList list = (BillList)this.getView().getControl("recordlist");
                // The selection is read again here, not taken from the click, so it reflects the
                // rows selected when the box was closed.
                ListSelectedRowCollection listColl = list.getSelectedRows();
                if (!listColl.isEmpty()) {
                    QFilter delteFilter = new QFilter("id", "in", listColl.getPrimaryKeyValues());
                    // Writes the delete directly by id filter. The selection is then cleared and
                    // the view updated, so deleted rows are not kept as selected.
                    BusinessDataWriter.delete("er_expense_recordbill", new QFilter[]{delteFilter});
                    listColl.clear();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExpensePoolListSearchCardMobPlugin_2", "fi-er-formplugin", new Object[0]));
                    this.getView().updateView();
                }
            }
        }
    }

    /**
     * Applies the full filter set before the first data binding, so the list never shows
     * unfiltered rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterParameter filterParameter = new FilterParameter();
        this.setBillListFilter(filterParameter, true);
    }

    /**
     * Every change to the search text rebuilds all filters from scratch, including the type and
     * push filters, rather than adding to the previous ones.
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        FilterParameter filterParameter = new FilterParameter();
        this.setBillListFilter(filterParameter, true);
    }

    /**
     * Builds the complete filter in a fixed order on the given parameter and sets it on the list,
     * refreshing it when refresh is true. Every caller passes a new FilterParameter, so no filter
     * from an earlier call carries over.
     */
    private void setBillListFilter(FilterParameter filterParameter, boolean refresh) {
        BillList billList = this.getControl("recordlist");
        this.setBotpFilter(filterParameter);
        this.setTypeFilter(filterParameter);
        this.setSearchTextFilter(filterParameter);
        // The user id from the request context is parsed as a long. A non-numeric id would make
        // parseLong throw.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Base restriction added on every call: only records in status "A" that the current user
        // created.
        QFilter qf = (new QFilter("billstatus", "=", "A")).and(new QFilter("creator", "=", userId));
        filterParameter.getQFilters().add(qf);
        billList.setFilterParameter(filterParameter);
        if (refresh) {
            billList.refresh();
        }

    }

    // 过滤已下推的记录
    private void setBotpFilter(FilterParameter filterParameter) {
        // Applies only when the form was opened with a botpDrawParam that is a JSONObject.
        // Otherwise the list is not restricted by push context.
        Object bdp = this.getView().getFormShowParameter().getCustomParam("botpDrawParam");
        if (bdp instanceof JSONObject) {
            // 当前单据进行的单据下推
            BotpDrawParam bdParam = ((JSONObject) bdp).toJavaObject(BotpDrawParam.class);
            // The not-in filter on these ids hides records already picked in the source bill, so
            // the same record cannot be drawn twice.
            Set<Long> hideSet = bdParam.getSrcSelectedRecordId(); // 已选中的记录不再显示
            QFilter qFilter = new QFilter("id", "not in", hideSet);

            // The configuration value picks one extra constraint from the parent view's bill. "1"
            // matches the target bill currency and "2" matches the cost company. Any other value
            // adds nothing, and both branches need a parent view with a model.
            String filter = ErStdConfig.getRecordPoolDrawFilter();
            if (StringUtils.equals(filter, "1")) {
                DynamicObject currency =  (DynamicObject) this.getView().getParentView().getModel().getValue("currency");
                qFilter.and(new QFilter("targetbillcurrency", "=",  ErCommonUtils.getPk(currency)));
            } else if(StringUtils.equals(filter, "2")) {
                DynamicObject costcompany =  (DynamicObject) this.getView().getParentView().getModel().getValue("costcompany");
                qFilter.and(new QFilter("costcompany", "=", ErCommonUtils.getPk(costcompany)));
            }

            filterParameter.getQFilters().add(qFilter);
        }

    }

    /**
     * Each search field runs its own query, and the ids are merged into one set. A record matching
     * any of the cost company name, either expense item name or the description is kept, which
     * gives an OR across the four fields without one combined query.
     */
    private void setSearchTextFilter(FilterParameter filterParameter) {
        MobileSearch search = this.getControl("mobilesearchap");
        String searchText = search.getText();

        Set<Long> allIdSet = Sets.newHashSet();
        // The text is wrapped in % on both sides, so it matches anywhere in the field. For
        // example, "taxi" becomes "%taxi%".
        QFilter costcompanyNameFilter = new QFilter("costcompany.name", "like", "%" + searchText + "%");
        // These id queries carry no user or status filter. Those restrictions are applied
        // separately through the QFilters list in setBillListFilter.
        DynamicObjectCollection costCompany = QueryServiceHelper.query("er_expense_recordbill", "id", new QFilter[]{costcompanyNameFilter});
        Set<Long> costSet = costCompany.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(costSet);

        QFilter expenseItemEditNameFilter = new QFilter("expenseitemedit.name", "like", "%" + searchText + "%");
        DynamicObjectCollection expenseItem = QueryServiceHelper.query("er_expense_recordbill", "id", new QFilter[]{expenseItemEditNameFilter});
        Set<Long> expenseSet = expenseItem.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(expenseSet);

        QFilter tripItemEditNameFilter = new QFilter("expenseitem.name", "like", "%" + searchText + "%");
        DynamicObjectCollection tripItem = QueryServiceHelper.query("er_expense_recordbill", "id", new QFilter[]{tripItemEditNameFilter});
        Set<Long> tripSet = tripItem.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(tripSet);

        QFilter descriptionFilter = new QFilter("description", "like", "%" + searchText + "%");
        DynamicObjectCollection description = QueryServiceHelper.query("er_expense_recordbill", "id", new QFilter[]{descriptionFilter});
        Set<Long> descriptionSet = description.stream().map(item -> (Long) item.get("id")).collect(Collectors.toSet());
        allIdSet.addAll(descriptionSet);
        // The search result goes through setFilter rather than the QFilters list. It is set when
        // at least one record matched or search text was typed. With no text and no match, no id
        // restriction is added, and the other filters alone decide the rows.
        if (!allIdSet.isEmpty() || StringUtils.isNotBlank(searchText)) {
            QFilter allIdFilter = new QFilter("id", "in", allIdSet);
            filterParameter.setFilter(allIdFilter);
        }

    }

    /**
     * Filters by record type through formid. A blank value or "all" leaves every type in the list.
     */
    private void setTypeFilter(FilterParameter filterParameter) {
        String combofield = (String) getModel().getValue("combofield");
        if (StringUtils.isNotBlank(combofield) && !StringUtils.equals("all", combofield)) {
            QFilter combofieldFilter = new QFilter("formid", "=", combofield);
            filterParameter.getQFilters().add(combofieldFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("combofield".equals(propName)) {
            FilterParameter filterParameter = new FilterParameter();
            this.setBillListFilter(filterParameter, true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "listrefresh")) {
            this.getView().invokeOperation("refresh");
        }
    }
}
