/*
 * Lets the user link expense rows of a trip bill to a set of already-selected invoices and returns
 * the chosen expense ids to the opening form. The invoice ids arrive as a comma-joined string in
 * the custom params and are kept in the page cache. From then on, the cache is the single source
 * used to build the expense tree, to pre-check expenses already linked to those invoices, to
 * reopen the invoice picker and to return the result. initAllExpenseData must run before
 * setCheckedNode, because checking needs the tree nodes to exist. Both run again after the picker
 * returns a new selection. Saving goes through beforeItemClick, which checks that currencies
 * agree, and then itemClick, which returns the data and closes.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/***
 * 创建费用和发票的对应关系
 * */
public class ExpitemRelInvoiceEdit extends AbstractFormPlugin {

    /**
     * Page-cache key and custom-param key for the comma-joined invoice id string, for example
     * ",101,205". It is also the key in both the picker's return map and this form's return map.
     */
    private static final String SELECTED_INVOICE_IDS = "selectedInvoiceIds";
    private static final String SHOW_SELECTED_INVOICE = "showselectedinvoice";
    private static final Log log = LogFactory.getLog(ExpitemRelInvoiceEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap","bar_save","bar_cancel");
        this.addClickListeners("resetinvoiceinfo");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String showSelectedInvoice = (String)showParameter.getCustomParam(SHOW_SELECTED_INVOICE);
        Label showInvoiceInfoLabel = (Label)view.getControl(SHOW_SELECTED_INVOICE);
        showInvoiceInfoLabel.setText(showSelectedInvoice);

        IPageCache pageCache = this.getPageCache();
        String selectedInvoiceIds = (String)showParameter.getCustomParam(SELECTED_INVOICE_IDS);
        // The id string is cached rather than held in a field, so it survives between server
        // requests of this form. The picker replaces it only through closedCallBack.
        pageCache.put(SELECTED_INVOICE_IDS,selectedInvoiceIds);
        ExpitemRelInvoiceEdit.log.info(String.format("Show selectedInvoiceIds : %s ",selectedInvoiceIds ));

        // The caller may pass the currency id as an Integer or a Long, and both are widened to
        // long. Any other type, or a missing value, fails at the cast.
        Object invoiceCurrencyObj =  showParameter.getCustomParam("invoiceCurrency");
        long invoiceCurrency;
        if(invoiceCurrencyObj instanceof  Integer){
            invoiceCurrency = ((Integer) invoiceCurrencyObj).longValue();
        } else {
            invoiceCurrency = (Long) invoiceCurrencyObj;
        }
        getModel().setValue("invoicecurrency" ,invoiceCurrency);

        initAllExpenseData();
        setCheckedNode();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Opens the invoice picker as a modal with the current invoice id string. The picker's
        // reply arrives in closedCallBack.
        if (StringUtils.equals(key, "resetinvoiceinfo")) {
            IDataModel model = this.getModel();
            String formName = model.getDataEntityType().getName();
            Map<String, Object> customParam = new HashMap();
            customParam.put("formId", formName);
            IPageCache pageCache =  this.getPageCache();
            String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
            customParam.put(SELECTED_INVOICE_IDS, selectedInvoiceIds);
            FormModel formModel = new FormModel("er_tripreiminvoiceinfo", ResManager.loadKDString("选择发票", "ExpitemRelInvoiceEdit_0", "fi-er-formplugin", new Object[0]), "14", true, customParam);
            formModel.setShowType(ShowType.Modal);
            ShowPageUtils.showPage(formModel, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && StringUtils.equals("er_tripreiminvoiceinfo", actionId)) {
            Map<String, Object> returnMap = (Map)returnData;
            String showSelectedInvoice = (String)returnMap.get(SHOW_SELECTED_INVOICE);
            Label showInvoiceInfoLabel = (Label)this.getView().getControl(SHOW_SELECTED_INVOICE);
            // A blank display text leaves the label, the cache and the tree unchanged. This
            // happens, for example, when the picker closes without confirming.
            if(StringUtils.isNotBlank(showSelectedInvoice)){
                showInvoiceInfoLabel.setText(showSelectedInvoice);
                IPageCache pageCache =  this.getPageCache();
                String selectedInvoiceIds = (String)returnMap.get(SELECTED_INVOICE_IDS);
                pageCache.put(SELECTED_INVOICE_IDS,selectedInvoiceIds);
                initAllExpenseData();
                setCheckedNode();
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equalsIgnoreCase("bar_save")) {
            // The cast to Long means "invoicecurrency" must hold a base-data object with a Long
            // pk, which afterCreateNewData set up.
            DynamicObject invoiceCurrencyObj = (DynamicObject)this.getModel().getValue("invoicecurrency") ;
            long invoiceCurrency = (Long)invoiceCurrencyObj.getPkValue();
            List<Long> selectExpList =  getSelectTripExpenseIdList();
            // With nothing checked, the save is not cancelled. itemClick then still returns an
            // empty expense list together with the cached invoice ids.
            if(selectExpList.isEmpty()){
                return;
            }

            // The parent is looked up by page id without plugins, so the expense rows read here
            // are the same ones initAllExpenseData showed in the tree.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            IDataModel parentModel = parentView.getModel();
            DynamicObjectCollection tripEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
            int parentIndex = 0;

            while(parentIndex < tripEntry.size()) {
                DynamicObject tripEntryObj = tripEntry.get(parentIndex);
                DynamicObjectCollection entryEntity = tripEntryObj.getDynamicObjectCollection("entryentity");

                for(int index = 0; index < entryEntity.size(); ++index) {
                    DynamicObject tripExpense = entryEntity.get(index);
                    long pkId = tripExpense.getLong("id");
                    // A checked expense with no currency, or with a currency other than the
                    // invoice currency, cancels the save at the first such row. For example,
                    // invoice currency 1 against an expense row in currency 2 blocks the save.
                    if (selectExpList.contains(pkId)){
                        DynamicObject tripExpCurrencyObj = tripExpense.getDynamicObject("entrycurrency");
                        if (tripExpCurrencyObj == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("关联费用明细与发票信息行币种不一致，不能关联。", "ExpitemRelInvoiceEdit_1", "fi-er-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }else {
                            long tripExpCurrency = (Long)tripExpCurrencyObj.getPkValue();
                            if (tripExpCurrency != invoiceCurrency) {
                                this.getView().showTipNotification(ResManager.loadKDString("关联费用明细与发票信息行币种不一致，不能关联。", "ExpitemRelInvoiceEdit_1", "fi-er-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                ++parentIndex;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String  key = evt.getItemKey();
        // This runs only when beforeItemClick did not cancel. The returned expense ids are the
        // checked child node ids, which setAndGetSelectedRowEntryId made equal to the expense row
        // ids in the parent.
        if (StringUtils.equals("bar_save", key)) {
            Map<String, Object> returnParam = new HashMap();
            List<Long> selectedTripItemIds =  getSelectTripExpenseIdList();
            IPageCache pageCache =  this.getPageCache();
            String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
            returnParam.put("selectedTripItemIds", selectedTripItemIds);
            returnParam.put(SELECTED_INVOICE_IDS, selectedInvoiceIds);
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }
    }


    /**
     * 初始化选择的费用信息
     * */
    private void initAllExpenseData() {
        IFormView view = this.getView();
        TreeView expenseTree = (TreeView)view.getControl("tree_allexpense");
        // The tree is cleared first because this method runs again after each new invoice
        // selection, and nodes would otherwise be added twice.
        expenseTree.deleteAllNodes();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection tripEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        int index = 0;

        while(index < tripEntry.size()) {
            DynamicObject tripIfo = tripEntry.get(index);
            //子行
            DynamicObjectCollection expenseEntry = tripIfo.getDynamicObjectCollection("entryentity");
            List<TreeNode> childList = null;
            for (DynamicObject expenseInfo : expenseEntry) {
                String  itemfrom =  expenseInfo.getString("itemfrom");
                // Expense rows are left out of the tree when itemfrom is "3", when they have no
                // expense item, when they have an order number, or when their amount is zero at
                // the currency's precision.
                if (StringUtils.equals(itemfrom,"3")) {
                    continue;
                }
                DynamicObject expense = expenseInfo.getDynamicObject("expenseitem");
                if (expense == null) {
                    continue;
                }
                String ordernum = expenseInfo.getString("ordernum");
                if (StringUtils.isNotBlank(ordernum)) {
                    continue;//过滤预订单
                }
                String expenseitem = expense.getString("name");
                DynamicObject entrycurrency = expenseInfo.getDynamicObject("entrycurrency");
                String sign = entrycurrency.getString("sign");

                BigDecimal orientryamount = expenseInfo.getBigDecimal("orientryamount");
                int amtprecision = entrycurrency.getInt("amtprecision");
                // setScale without a rounding mode needs the stored amount to have no more
                // non-zero decimals than amtprecision, or it throws ArithmeticException. For
                // example, 12.5 at precision 2 becomes 12.50.
                BigDecimal oriEntryAmountScale = orientryamount.setScale(amtprecision);
                // 校验费用行的发票类型是否相同
                boolean mustSameInvoiceType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();

                // When the configuration demands the same invoice type, only expenses that pass
                // isTheSameInvoiceType are shown. With that setting on, every expense is hidden if
                // the selected invoices do not share exactly one type.
                if (oriEntryAmountScale.compareTo(BigDecimal.ZERO) != 0  && (!mustSameInvoiceType ||isTheSameInvoiceType(ErCommonUtils.getPk(expenseInfo)))){
                    TreeNode childNode = new TreeNode();
                    // The child node id is the expense row id, generated on the spot for unsaved
                    // rows. This is the id that setCheckedNode matches and
                    // getSelectTripExpenseIdList returns.
                    childNode.setId(setAndGetSelectedRowEntryId(expenseInfo).toString());
                    childNode.setText(expenseitem + sign + oriEntryAmountScale);
                    if (childList == null) {
                        childList = Lists.newArrayListWithExpectedSize(expenseEntry.size());
                    }
                    childList.add(childNode);
                }
            }

            //父节点
            if (childList != null && childList.size() > 0) {
                // Traveler names are joined with a full-width semicolon after each name. Travelers
                // without a user object are skipped.
                StringBuffer traveler = new StringBuffer();
                DynamicObjectCollection dyobjTravelers = tripIfo.getDynamicObjectCollection("travelers");
                if (dyobjTravelers != null){
                    for (DynamicObject travelerObj : dyobjTravelers) {
                        DynamicObject userObj = travelerObj.getDynamicObject("fbasedataid");
                        if (userObj != null) {
                            traveler.append(userObj.getString("name"));
                            traveler.append("；");
                        }
                    }
                }

                TreeNode node = new TreeNode();
                node.setId(tripIfo.getPkValue().toString());
                String from = tripIfo.getDynamicObject("from") == null ? "" : tripIfo.getDynamicObject("from").getLocaleString("name").toString();
                String to = tripIfo.getDynamicObject("to") == null ? "" : tripIfo.getDynamicObject("to").getLocaleString("name").toString();
                // The number is the trip's position in "tripentry", not its position in the tree,
                // so trips without shown expenses leave gaps. For example, the third trip reads
                // "3.A->B  name；".
                String nodeText = ((index + 1)+".") + from + "->" + to;
                node.setText( nodeText + "  " + traveler);
                node.addChildren(childList);
                expenseTree.addNode(node);
                expenseTree.expand(tripIfo.getPkValue().toString());
            }
            ++index;
        }
    }

    /**
     * Clears every check and then checks each expense linked in the parent's "invoiceandexpense"
     * rows to any currently cached invoice id. Without a cached id, the tree stays fully
     * unchecked.
     */
    private void setCheckedNode() {
        IFormView view = this.getView();
        TreeView expenseTree = (TreeView)view.getControl("tree_allexpense");
        List<String> unCheckedNodes = expenseTree.getTreeState().getCheckedNodeIds();
        unCheckedNodes.stream().forEach((unchecked) -> {
            expenseTree.uncheckNode(unchecked);
        });

        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        List<TreeNode> checkedNodes = Lists.newArrayList();
        IPageCache pageCache =  this.getPageCache();
        String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
        if (selectedInvoiceIds != null && !StringUtils.isBlank(selectedInvoiceIds)) {
            DynamicObjectCollection invoiceAndExpense = parentModel.getEntryEntity("invoiceandexpense");
            invoiceAndExpense.stream().filter((relation) -> {
                // The relation is kept when its invoice id appears as text inside the cached
                // string. For example, with ",101,205", relation (205 → 9001) checks node "9001".
                // Duplicate expense ids are collapsed before the nodes are built.
                return StringUtils.contains( selectedInvoiceIds ,String.valueOf(relation.getLong("invoiceentryid")));
            }).map((relation) -> {
                return relation.get("expenseentryid").toString();
            }).distinct().forEach((expenseid) -> {
                TreeNode node = new TreeNode();
                node.setId(expenseid);
                checkedNodes.add(node);
            });
            expenseTree.checkNodes(checkedNodes);
        }
    }

    /**
     * A pk of 0 marks a row that has no id yet. A new long id is generated and written into the
     * parent's row, so the tree node and any relation built later refer to the same value.
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        Long entryId = (Long)entryEntity.getPkValue();
        if (Objects.equals(entryId, 0L)) {
            entryId = ORM.create().genLongId(this.getView().getEntityId());
            entryEntity.set("id", entryId);
        }
        return entryId;
    }

    /**
     * Returns true only when the selected invoices share exactly one type and every invoice
     * already linked to this expense has that same type. An expense with no existing links passes,
     * because allMatch on no elements is true.
     */
    private boolean isTheSameInvoiceType(Long tripExpenseItemId) {
        DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        String selectedInvoiceIds = this.getPageCache().get("selectedInvoiceIds");
        if (selectedInvoiceIds == null) {
            selectedInvoiceIds = "";
        }

        // Splitting ",101,205" yields "", "101" and "205". The empty element matches no invoice
        // pk.
        Set<String> selectedInvoiceSet = (Set)Arrays.stream(selectedInvoiceIds.split(",")).collect(Collectors.toSet());
        DynamicObjectCollection invoiceHeadDOs = pDataEntity.getDynamicObjectCollection("invoiceentry");
        Set<String> invoiceTypes = (Set)invoiceHeadDOs.stream().filter((entry) -> {
            return selectedInvoiceSet.contains(entry.getPkValue().toString());
        }).map((entry) -> {
            return entry.getString("invoicetype");
        }).collect(Collectors.toSet());
        if (invoiceTypes.size() != 1) {
            return false;
        } else {
            String mappedInvoiceType = invoiceTypes.iterator().next();
            DynamicObjectCollection invoiceAndExpenseDOs = pDataEntity.getDynamicObjectCollection("invoiceandexpense");
            // This collects the invoice ids already linked to this expense. For example, if
            // expense 9001 is linked to invoice 300 of type "Y" while the selection is all type
            // "X", the method returns false.
            Set<Long> invoiceHeadEntryIds = (Set)invoiceAndExpenseDOs.stream().filter((entry) -> {
                return Objects.equals(entry.getLong("expenseentryid"), tripExpenseItemId);
            }).map((entry) -> {
                return entry.getLong("invoiceentryid");
            }).collect(Collectors.toSet());
            boolean isSame = invoiceHeadDOs.stream().filter((entry) -> {
                return invoiceHeadEntryIds.contains(entry.getPkValue());
            }).allMatch((entry) -> {
                return StringUtils.equals(entry.getString("invoicetype"), mappedInvoiceType);
            });
            return isSame;
        }
    }

    /**
     * Only child nodes become ids. Parent nodes carry trip pks and are flagged isParent, so they
     * are skipped. A node without the flag is treated as a child, and its id string is parsed as a
     * long.
     */
    private List<Long> getSelectTripExpenseIdList(){
        TreeView expenseTree = (TreeView)this.getView().getControl("tree_allexpense");
        List<Map<String,Object>>  strSelectedTrip = expenseTree.getTreeState().getCheckedNodes();
        List<Long> selectedTripItemIds = Lists.newArrayList();

        for (Map<String, Object> node : strSelectedTrip) {
            Object isParent = node.get("isParent");
            if (isParent != null && (Boolean)isParent) {
            } else {
                selectedTripItemIds.add(Long.parseLong((String) node.get("id")));
            }
        }
        return selectedTripItemIds;
    }
}
