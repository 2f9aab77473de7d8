/*
 * Runs a list of billing-pool bills shown next to a tree of enabled billing-pool types. When the
 * page is created, initTree loads the types, hangs them under the root and selects the first
 * invoice-type node. setFilter then limits the list to the selected node and its descendants
 * through findDescendantIds, which itemClick also uses to pass a type to a new bill. Toolbar
 * handlers open new-bill forms with a bill type matched from the button key, and guard the unaudit
 * and new-generic actions. Hyperlink clicks open the bill, its vouchers or its related bills, and
 * the invoice filters treat "-" as an empty value.
 */
package kd.fi.er.formplugin.billingpool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>账单池列表插件</h1>
 * <b>覆写标准通用树插件</b>
 */
public class BillingPoolListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener, IBillingPoolPlugin {

    /**
     * Key of the tree's button panel, which initTreeToolbar hides.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    /**
     * Toolbar item key of the unaudit button, matched in beforeItemClick.
     */
    private static final String UNAUDIT = "tblunaudit";
    private static final String ADDGENERIC = "addgeneric";
    // 普通票账单池表单
    private static final String LAYOUT_BILLING_POOL = "er_common_billingpool";// 账单池
    /**
     * Entity read by getLayoutSolution to find the bill type (layout) for a new bill.
     */
    private static final String DB_BILLTYPE = "bos_billtype";// 单据类型
    /**
     * Entity whose enabled records become the tree nodes built by initTree.
     */
    private static final String DB_BILLINGPOOL_TYPE = "er_bd_billingpool_type";// 账单类型
    /**
     * Compared with a QFilter's comparison operator in setFilter to detect an "is not null"
     * condition from the filter panel.
     */
    private static final String NOT_NULL = "is not null";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built only after the base class has created the data, so the tree model
        // already exists and its root id can be read.
        super.afterCreateNewData(e);
        // 初始化树
        initTree();
    }


    // 按钮前置事件
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the unaudit and add-generic keys are guarded here; every other key passes through
        // to itemClick unchanged.
        switch (itemKey) {
            // 反审核单据
            case UNAUDIT:
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Unaudit works on one bill at a time: with two or more rows selected the click is
                // cancelled and a tip is shown.
                if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6682\u4e0d\u652f\u6301\u6279\u91cf\u53cd\u5ba1\u6838\u3002", "BillPoolListPlugin_0",
                            "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }

                // 反审核
                if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() == 1) {
                    // With exactly one row, the bill is loaded in full by its primary key, and
                    // unAudit gets the bill, the view and the event. With no rows selected,
                    // nothing happens here.
                    Object pk = selectedRows.get(0).getPrimaryKeyValue();
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_billingpool");
                    unAudit(bill, getView(), evt);
                }
                break;

            case ADDGENERIC:
                //新增普通发票，须先选中非根节点的账单类型
                String nodeId = this.getTreeModel().getCurrentNodeId().toString();

                // 未选节点或选中根节点时提示并取消
                if (StringUtils.isBlank(nodeId) || this.getTreeModel().getRoot().getId().equals(nodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d26\u5355\u7c7b\u578b\u3002", "BillPoolPlugin_3",
                            "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // 根据点击按钮获取对应单据类型
        BillShowParameter showParameter = new BillShowParameter();
        DynamicObject layout = null;
        // Default form for the VAT, vehicle and proforma keys. The cases that fall through to
        // addtransportat switch it to the common billing-pool form.
        String formId = "er_billingpool";
        Map<String, Object> customParam = showParameter.getCustomParams();
        switch (key) {
            // addother and addgeneric have no break. They put the selected type into the custom
            // params and then run the addtransportat case as well, so all three open the common
            // form with actionType set to the key.
            case "addother":
            case "addgeneric":
                //传入当前账单类型节点
                String nodeId = this.getTreeModel().getCurrentNodeId().toString();
                TreeNode root = this.getTreeModel().getRoot();
                Set<Long> ids = findDescendantIds(root, nodeId);
                // Puts the first id the set yields, or null when the current node id is not found
                // in the tree (findDescendantIds then returns an empty set).
                customParam.put("billpooltype", ids.stream().findFirst().orElse(null));
            case "addtransportat":
                formId = LAYOUT_BILLING_POOL;
                customParam.put("actionType", key);
                break;
            case "addvat":
            case "addvehicle":
            case "addproforma":
                break;
            default:
                // Keys not listed here are left to the base class and open no form.
                return;
        }
        // The bill type is matched by the key without "add", in upper case. For example "addvat"
        // becomes "VAT" and selects the first enabled bill type whose number ends with "VAT". If
        // none matches, the form opens with no bill type id set.
        layout = getLayoutSolution(key.replace("add", "").toUpperCase());
        if (null != layout) {
            showParameter.setBillTypeId(ErCommonUtils.getPk(layout).toString());
        }

        // 设置单据标识
        showParameter.setFormId(formId);

        // 打开单据
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    /**
     * Handles three clickable columns and cancels the default link action for each. Other fields
     * keep the default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object pkValue = currentRow.getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        // 跳转到普通发票收单
        if (fieldName.equals("billno")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(LAYOUT_BILLING_POOL);
            parameter.setPkId(currentRow.getPrimaryKeyValue());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the bill's own record in edit status in the common billing-pool form,
            // whichever form the list row came from.
            parameter.setStatus(OperationStatus.EDIT);
            getView().showForm(parameter);
            args.setCancel(true);
        } else if (fieldName.equals("voucherno")) {
            QFilter filter = new QFilter("id", "=", pkValue);
            DynamicObjectCollection voucherInfo =
                    QueryServiceHelper.query("er_billingpool", "voucherentity.voucherid voucherid", filter.toArray());
            Set<Long> voucherIds =
                    voucherInfo.stream().map(v -> v.getLong("voucherid")).collect(Collectors.toSet());
            ViewVoucherUtil.showBizVoucherPage(
                    this.getView(),
                    voucherIds);
            args.setCancel(true);
        } else if (fieldName.equals("relbill")) {
            trackDown(this.getView(), pkValue);
            args.setCancel(true);
        }

    }

    /**
     * Opens the bills linked to the billing-pool bill, grouped by the form they belong to. One id
     * for a form opens that bill in view mode; several ids open a list of that form limited to
     * those ids. Example: rows (A,1), (A,2), (B,3) open a list of A with bills 1 and 2, and bill 3
     * of B.
     */
    private void trackDown(IFormView view, Object billId) {
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObjectCollection collection =
                QueryServiceHelper.query(
                        "er_billingpool",
                        "voucherentity.relbillid relbillid, voucherentity.entityid entityid",
                        filter.toArray());
        Map<String, Set<Long>> map = new HashMap<>(1);
        //整理查询过滤结果集
        for (DynamicObject row : collection) {
            String entityid = row.getString("entityid");
            Long relbillid = row.getLong("relbillid");
            // Rows with no form id, or a related bill id that is null or 0, have nothing to open
            // and are skipped.
            if (entityid == null
                    || entityid.length() == 0
                    || relbillid == null
                    || relbillid == 0) {
                continue;
            }
            // Groups related ids per form: a new set is made on the first id of a form and stored
            // again after each add.
            Set<Long> billIds = map.getOrDefault(entityid, new HashSet<>(1));
            billIds.add(relbillid);
            map.put(entityid, billIds);
        }
        //同一张表头，如果单据配置了多个id，以LinkQueryPkId的形式一次展示出来
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            String entityId = entry.getKey();
            String metaDataId = MetadataDao.getIdByNumber(entityId, MetaCategory.Form);
            // Forms with no metadata id for their number are skipped without a message.
            if (metaDataId != null && metaDataId.length() > 0) {
                Set<Long> ids = entry.getValue();
                if (ids.size() <= 0) {
                    continue;
                }
                if (ids.size() == 1) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setPkId(ids.iterator().next());
                    parameter.setFormId(entityId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.setHasRight(true);
                    view.showForm(parameter);
                } else {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId(entityId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The linked ids alone define the list, so both filter panels are hidden.
                    parameter.setShowFilter(false);
                    parameter.setShowQuickFilter(false);
                    for (Long pkid : ids) // 追加单据ID
                    {
                        parameter.addLinkQueryPkId(pkid);
                    }
                    view.showForm(parameter);
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        // Only the cost-company column of the common filter gets a default value. If it is absent,
        // the filter panel stays as the base class built it.
        Optional<FilterColumn> costCompany =
                columnList.stream()
                        .filter(filterColumn -> filterColumn.getFieldName().equals("costcompany.id"))
                        .findFirst();
        costCompany.ifPresent(
                item -> {
                    CommonFilterColumn companyItemFilter = (CommonFilterColumn) item;
                    List<ComboItem> comboItems = companyItemFilter.getComboItems();
                    if (CollectionUtils.isNotEmpty(comboItems)) {
                        long orgId = RequestContext.get().getOrgId();
                        List<String> values =
                                comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        // Defaults to the user's current org when it is one of the combo values.
                        // Otherwise, or when the org id is 0, the first combo item is used. No
                        // default is set when the combo list is empty.
                        if (orgId == 0 || !values.contains(String.valueOf(orgId))) {
                            item.setDefaultValue(comboItems.get(0).getValue());
                        } else {
                            item.setDefaultValue(String.valueOf(orgId));
                        }
                    }
                });
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Bills store "-" for a missing invoice number or code, so the two filters below also
        // count "-" as empty.
        List<QFilter> filters = e.getQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            Optional<QFilter> invoiceNoFilter =
                    filters.stream().filter(item -> "invoiceno".equals(item.getProperty())).findFirst();
            Optional<QFilter> invoiceCodeFilter =
                    filters.stream().filter(item -> "invoicecode".equals(item.getProperty())).findFirst();
            invoiceNoFilter.ifPresent(
                    item -> {
                        // 过滤空值
                        if (QEmptyValue.value.equals(item.getValue())) {
                            item.or(new QFilter("invoiceno", "=", "-"));
                        }
                        // An "is not null" condition is narrowed with AND to also exclude "-".
                        if (NOT_NULL.equals(item.getCP())) {
                            item.and(new QFilter("invoiceno", "!=", "-"));
                        }
                    });
            invoiceCodeFilter.ifPresent(
                    item -> {
                        // 过滤空值
                        if (QEmptyValue.value.equals(item.getValue())) {
                            item.or(new QFilter("invoicecode", "=", "-"));
                        }
                        if (NOT_NULL.equals(item.getCP())) {
                            item.and(new QFilter("invoicecode", "!=", "-"));
                        }
                    });
        }
        String init_form = ((IListView) this.getView()).getBillFormId();
        // The init variant of the list shows only bills whose invoice source equals 6.
        if ("er_billingpoolinit".equals(init_form)) {
            filters.add(new QFilter("invoicefrom", "=", "6"));
        }
        // The base class applies its own filters first, and then the tree node filter is added to
        // the same list.
        super.setFilter(e);
        String nodeId = this.getTreeModel().getCurrentNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // With the root selected, no type filter is added, so bills of all types are listed.
        if (this.getTreeModel().getRoot().getId().equals(nodeId)) {
            return;
        }
        Set<Long> ids = findDescendantIds(root, nodeId);
        // Restricts the list to the selected type and all its descendant types. An id not found in
        // the tree gives an empty id set.
        e.getQFilters().add(new QFilter("billpooltype.id", "in", ids));
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树按钮面板
        this.getView().setVisible(false, KEY_TREEBUTTONPANEL);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // 获取全部树节点
        TreeNode root = this.getTreeModel().getRoot();

        String currNodeId = (String) e.getNodeId();
        // Looks the node up in the full tree, searching down to depth 10 below the root.
        TreeNode currNode = root.getTreeNode(currNodeId, 10);

        //判断是否存在子节点，有则设置，无则设置为空，用于触发getHasChild()方法，进而刷新本节点展开标签
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        } else {
            e.setChildNodes(null);
        }
    }

    /**
     * 初始化树，账单类型
     */
    private void initTree() {
        // Builds the type tree from cached, enabled billing-pool types and picks a default node.
        ITreeModel tree = this.getTreeModel();
        TreeNode rootNode = tree.getRoot();

        String name = ResManager.loadKDString("\u8d26\u5355\u7c7b\u578b", "BillingPoolListPlugin_0",
                "fi-er-formplugin", new Object[0]);
        // 设置树节点名称
        rootNode.setText(name);
        String rootId = rootNode.getId();
        QFilter qFilter = new QFilter("enable", "=", true);// 过滤启用
        Map<Object, DynamicObject> nodes = BusinessDataServiceHelper.loadFromCache(DB_BILLINGPOOL_TYPE,
                "id,number,name,isinvoice", new QFilter[]{qFilter});
        // One-element array so the lambda below can record the chosen default node; a local
        // variable cannot be reassigned inside it.
        TreeNode[] currentNode = new TreeNode[1];
        // 子节点数据
        if (null != nodes && !nodes.isEmpty()) {
            // 构建账单类型节点
            List<TreeNode> nodeList = nodes.values().stream().map(item -> {
                // Each type is made a direct child of the root, with its primary key as the node
                // id and its name as the text. That id must parse as a long for findDescendantIds.
                TreeNode node = new TreeNode(rootId, ErCommonUtils.getPk(item).toString(), item.getString("name"), false);
                node.setIsOpened(true);// 树展开
                // Only the first invoice-type node in the map's iteration order is chosen. Later
                // ones do not replace it.
                if (item.getBoolean("isinvoice") && null == currentNode[0]) {
                    // 默认选中第一个发票类账单类型节点
                    currentNode[0] = node;
                }
                return node;
            }).collect(Collectors.toList());
            buildTree(nodeList, rootNode);
        }
        // 设置根节点
        tree.setRoot(rootNode);
        // When no enabled type is an invoice type, no node is selected or focused.
        if (null != currentNode[0]) {
            //  选中 默认节点
            TreeNode node = currentNode[0];
            tree.setCurrentNodeId(node.getId());
            this.getTreeListView().getTreeView().focusNode(node);
        }
    }

    /**
     * 获取账单池单据布局方案
     *
     * @param action 按钮标识去掉add前缀后的大写形式
     * @return DynamicObject 单据类型
     */
    private DynamicObject getLayoutSolution(String action) {
        // 查询 单据类型
        QFilter qFilter = new QFilter("billformid", "=", "er_billingpool");
        qFilter.and(new QFilter("enable", "=", true));// 有效
        // Besides the form and enabled checks, only bill types whose status is "C" are considered.
        qFilter.and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> layouts = BusinessDataServiceHelper.loadFromCache(DB_BILLTYPE,
                new QFilter[]{qFilter});
        if (null != layouts && !layouts.isEmpty()) {
            // 找到对应的布局
            return layouts.values().stream().filter(item -> item.getString("number").endsWith(action)).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * 构建树结构
     *
     * @param nodes 树形节点集合
     */
    public void buildTree(List<TreeNode> nodes, TreeNode rootNode) {
        // First pass indexes every node by id so that the second pass can find parents whatever
        // the list order.
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        // 把所有的节点放入map中
        for (TreeNode node : nodes) {
            nodeMap.put(node.getId(), node);
        }
        // 父节点为根节点的直接挂到rootNode下，否则从map中取父节点并挂到其children中
        for (TreeNode node : nodes) {
            // Every parent id other than the root's must belong to a node in the list, or the
            // lookup below returns null.
            if (StringUtils.equals(rootNode.getId(), node.getParentid())) {
                rootNode.addChild(node);
            } else {
                TreeNode parent = nodeMap.get(node.getParentid());
                parent.addChild(node);
            }
        }
    }

    /**
     * 根据账单池类型节点id，查找其自身及所有后代节点id
     *
     * @param root     账单池类型根节点
     * @param targetId 选中的树节点id
     * @return 目标节点及其所有后代节点id集合
     */
    public static Set<Long> findDescendantIds(TreeNode root, String targetId) {
        // Does two depth-first walks with one stack. The first finds the target node. The second
        // collects the ids of that node and everything below it.
        Set<Long> descendantIds = new HashSet<>(5);
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            TreeNode currentNode = stack.pop();
            if (currentNode.getId().equals(targetId)) {
                //此时currentNode就是当前账单池
                stack.clear();
                stack.push(currentNode);
                break;
            }
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    stack.push(child);
                }
            }
        }//循环结束，找到时stack里只有当前账单池，未找到时为空
        // If the target was never found the stack is empty here and an empty set is returned.
        // Example: a tree root > 1 > {2, 3} with target "1" gives {1, 2, 3}.
        while (!stack.isEmpty()) {
            // 获取集合中的一个节点
            TreeNode currentNode = stack.pop();

            // 将节点的id添加到列表中
            descendantIds.add(Long.parseLong(currentNode.getId()));

            // 将节点的所有子节点压入栈中
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    stack.push(child);
                }
            }
        }
        return descendantIds;
    }

}
