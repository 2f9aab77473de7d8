/*
 * Runs a mobile F7 picker that lets the user open the expense item tree one level at a time,
 * search it by name and return the chosen leaf items to the parent form. Each navigation event
 * works out a node id and calls updateClientData. That method either rebuilds the level through
 * queryExpenseItemDataById or reuses the JSON that method stored in the page cache, then sends a
 * "u" action to the list control. Child queries go through buildRelatedFilter, which reads the
 * show parameters and the parent form's model. endSelect returns the selected rows to the parent
 * view and closes the picker.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.list.AbstractMobF7Plugin;
import kd.bos.list.OrgList;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ExpenseItemF7SelectMobileList extends AbstractMobF7Plugin implements ListSelectedListener {
    public static final String EXPENSE_ITEM_MOBILE_LIST = "expenseitemmobilelist";
    /**
     * Id of the virtual top node. It is sent as initOrgId, and the query, back and select logic
     * treat it as the root that holds no real item.
     */
    private static final long ROOT_EXPENSE_ITEM_ID = OrgUnitServiceHelper.getRootOrgId();
    private static final String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";
    /**
     * Separator between longnumber segments. Appending it to a node's longnumber matches only that
     * node's descendants, and it is also where the first segment is cut.
     */
    private static final String SPLIT_LONG_NUMBER = ".";

    private static String getROOT_EXPENSE_ITEM_NAME() {
        return ResManager.loadKDString("\u8d39\u7528\u9879\u76ee\u865a\u62df\u6839\u8282\u70b9", "ExpenseItemF7SelectMobileList_0", "fi-er-formplugin"
                , new Object[0]);
    }

    /**
     * Passed as the algo key to every queryDataSet call.
     */
    private static final String ALGO = ExpenseItemF7SelectMobileList.class.getName();

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are registered only when the form has this list control; otherwise nothing is
        // added.
        OrgList orgList = this.getView().getControl(EXPENSE_ITEM_MOBILE_LIST);
        if (orgList != null) {
            orgList.addListSelectedListener(this);
            addClickListeners(EXPENSE_ITEM_MOBILE_LIST);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // Initial client action: the list control keyed by EXPENSE_ITEM_MOBILE_LIST starts at the
        // virtual root, with a one-entry history that holds that root.
        Map<String, Object> dataMap = new HashMap<>(1);
        dataMap.put("k", EXPENSE_ITEM_MOBILE_LIST);
        Object initExpenseItemId = ROOT_EXPENSE_ITEM_ID;
        dataMap.put("initOrgId", initExpenseItemId.toString());
        dataMap.put("initOrgHistory", initExpenseItemHistory());
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    /**
     * 构建最开始费用项目历史
     */
    private List<Map<String, Object>> initExpenseItemHistory() {
        List<Map<String, Object>> expenseItemList = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", ROOT_EXPENSE_ITEM_ID);
        dataMap.put("name", getROOT_EXPENSE_ITEM_NAME());
        // hp:是否有父结点 true，否则进入下一级时，点击不了选择当前组织按钮
        dataMap.put("hp", true);
        // hc marks the root as having children, so the client lets the user open it.
        dataMap.put("hc", true);
        expenseItemList.add(dataMap);
        return expenseItemList;
    }

    @Override
    public void itemSelect(ItemSelectEvent evt) {
        // A blank payload falls back to the virtual root. Tapping an item skips the page cache and
        // rebuilds the level from the database.
        long expenseItemId = ROOT_EXPENSE_ITEM_ID;
        if (StringUtils.isNotBlank(evt.getData())) {
            expenseItemId = Long.parseLong(evt.getData().toString());
        }
        // 刷新前端列表
        updateClientData(expenseItemId, false);
    }

    /**
     * Gets the level data for a node and sends it to the client as a "u" action. With isUseCache,
     * the page-cache entry keyed by the id's string form is parsed back from JSON. A cache miss,
     * or isUseCache false, runs queryExpenseItemDataById, which also writes that cache entry.
     */
    @SuppressWarnings("unchecked")
    private void updateClientData(long expenseItemId, boolean isUseCache) {
        Map<String, Object> dataMap = null;
        Object dataCache = null;
        if (isUseCache) {
            dataCache = this.getPageCache().get(Long.toString(expenseItemId));
        }
        if (dataCache == null) {
            // 没有数据，从新查询
            dataMap = queryExpenseItemDataById(expenseItemId);
        } else {
            // 直接从缓存取
            dataMap = (Map<String, Object>) SerializationUtils.fromJsonString((String) dataCache, Map.class);
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    /**
     * Builds one level of the tree: the node itself plus the direct children that lead to at least
     * one allowed leaf. Leaves that pass buildRelatedFilter seed the level. A leaf whose parent is
     * not the node is climbed upward until some ancestor's parent is the node, and that ancestor
     * is listed as a non-leaf child.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> queryExpenseItemDataById(long expenseItemId) {
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> config = new HashMap<>();
        config.put("title", new LocaleString(ResManager.loadKDString("\u8d39\u7528\u9879\u76ee",
                "ExpenseItemF7SelectMobileList_1", "fi-er-formplugin", new Object[0])));
        dataMap.put("config", config);

        QFilter[] filters = null;
        // 整个费用项目树
        Map<Long, Map<String, Object>> expItemMap = new HashMap<>();
        // Holds the node's longnumber plus the separator, e.g. "01" gives "01.", so the
        // like-filter matches "01.02" and "01.02.03" but not "012". It stays empty for the root or
        // when the id row is not found, and then children are limited by buildRelatedFilter alone.
        String expendedLongNumber_and_split = "";
        if (expenseItemId != ROOT_EXPENSE_ITEM_ID) {
            // 非虚拟根节点下，先搜当前节点数据
            filters = new QFilter[]{new QFilter("id", "=", expenseItemId)};
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT,
                    "longnumber,name,parent,isleaf", filters,
                    null)) {
                Iterator<Row> iterator = ds.iterator();
                if (iterator.hasNext()) {
                    Row row = iterator.next();
                    expendedLongNumber_and_split = row.getString("longnumber") + SPLIT_LONG_NUMBER;
                    long expId = expenseItemId;
                    long parentId = row.getLong("parent");
                    boolean isLeaf = row.getBoolean("isleaf");
                    Map<String, Object> expItem = new HashMap<>();
                    expItem.put("id", expId);
                    expItem.put("name", row.get("name"));
                    expItem.put("longnumber", row.get("longnumber"));
                    expItem.put("parent", parentId);
                    expItem.put("isleaf", isLeaf);
                    // 放入费用项目
                    expItemMap.put(expId, expItem);
                }
            }

        } else {
            // 虚拟根节点下
            expenseItemId = 0;
            // Inside this method the virtual root is id 0, which the parent comparisons below
            // match against. Parent -1 makes genDataMap report hp false for this entry.
            Map<String, Object> expItem = new HashMap<>();
            expItem.put("id", expenseItemId);
            expItem.put("name", "root");
            expItem.put("longnumber", "");
            expItem.put("parent", -1L);
            expItem.put("isleaf", false);
            // 放入费用项目
            expItemMap.put(expenseItemId, expItem);
        }

        // 关联过滤条件
        QFilter relatedExpenseItemFilter = this.buildRelatedFilter();

        // 搜当前节点的所有子级
        if (StringUtils.isNotEmpty(expendedLongNumber_and_split)) {
            filters = new QFilter[]{relatedExpenseItemFilter,
                    new QFilter("longnumber", "like", expendedLongNumber_and_split + "%")};
        } else {
            filters = new QFilter[]{relatedExpenseItemFilter};
        }

        String selectFields = "id,name,parent,isleaf,longnumber";
        // 需要继续追溯上级的节点
        Set<Long> expIdsNeedToFindAncestor = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT, selectFields,
                filters, null)) {
            for (Row row : ds) {
                long expId = row.getLong("id");
                long parentId = row.getLong("parent");
                boolean isLeaf = row.getBoolean("isleaf");
                // Only leaves seed the level. Non-leaf rows are skipped here and can enter only
                // through the ancestor climb below.
                if (isLeaf) {
                    if (parentId == expenseItemId) {
                        // 直接放入符合条件的叶子子级
                        Map<String, Object> expItem = new HashMap<>();
                        expItem.put("id", expId);
                        expItem.put("name", row.get("name"));
                        expItem.put("longnumber", row.get("longnumber"));
                        expItem.put("parent", parentId);
                        expItem.put("isleaf", isLeaf);
                        // 放入费用项目
                        expItemMap.put(expId, expItem);
                        continue;
                    }

                    // 叶子节点的上级不是当前节点，记录上级继续追溯
                    expIdsNeedToFindAncestor.add(parentId);
                }
            }
        }

        // 逐级追溯上级，直到上级是当前节点
        while (!expIdsNeedToFindAncestor.isEmpty()) {
            // Each pass looks up all pending parent ids in one query, then refills the set with
            // the next level up. Example: node 01 and leaf 01.02.03. The first pass loads 01.02,
            // whose parent is the node, so 01.02 is added as a non-leaf child and the climb stops.
            // A row whose parent is 0 or less is dropped. The set and the id-keyed map drop
            // duplicates.
            filters = new QFilter[]{new QFilter("id", "in", expIdsNeedToFindAncestor)};
            try (DataSet ds1 = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT, "id,name,parent,longnumber",
                    filters, null)) {
                expIdsNeedToFindAncestor.clear();
                for (Row row : ds1) {
                    long expId = row.getLong("id");
                    long parentId = row.getLong("parent");
                    if (parentId == expenseItemId) {
                        // 父级是当前节点，放入
                        Map<String, Object> expItem = new HashMap<>();
                        expItem.put("id", expId);
                        expItem.put("name", row.get("name"));
                        expItem.put("longnumber", row.get("longnumber"));
                        expItem.put("parent", parentId);
                        expItem.put("isleaf", false);
                        expItemMap.put(expId, expItem);
                    } else if (parentId > 0L) {
                        // 非根级的父级，继续追踪上级
                        expIdsNeedToFindAncestor.add(parentId);
                    }
                }
            }
        }

        if (!expItemMap.isEmpty()) {
            List<Map<String, Object>> expItemList = new ArrayList<>(expItemMap.values());
            // Sorting by longnumber puts the current node first, since the root's longnumber is
            // empty, and the children in code order. The node fills the top-level fields of
            // dataMap and the rest go into orgs.
            expItemList.sort((v1, v2) -> ((String) v1.get("longnumber")).compareTo((String) v2.get("longnumber")));
            List<Map<String, Object>> subExpenseItemList = new ArrayList<>(expItemMap.size());
            for (Map<String, Object> expItem : expItemList) {
                long curExpenseItemId = (Long) expItem.get("id");
                if (expenseItemId == curExpenseItemId) {
                    // 当前节点
                    genDataMap(curExpenseItemId, dataMap, expItem);
                } else {
                    // 当前节点的下级
                    Map<String, Object> subDataMap = new HashMap<>();
                    genDataMap(curExpenseItemId, subDataMap, expItem);
                    subExpenseItemList.add(subDataMap);
                }

            }
            // 当前节点的子级
            dataMap.put("orgs", subExpenseItemList);
        }

        // The result is wrapped with the control key "k" and cached as JSON under the string form
        // of expenseItemId (0 for the virtual root), so updateClientData can reuse it.
        Map<String, Object> returnDataMap = new HashMap<>();
        returnDataMap.put("k", EXPENSE_ITEM_MOBILE_LIST);
        returnDataMap.put("data", dataMap);
        // 缓存页面
        this.getPageCache().put(Long.toString(expenseItemId), SerializationUtils.toJsonString(returnDataMap));
        return returnDataMap;
    }

    /**
     * 获取关联过滤条件
     */
    private QFilter buildRelatedFilter() {
        // Builds the filter that limits which expense items the picker may show. A missing or
        // blank costcompanyId or costOrgId becomes 0, and a non-numeric value throws
        // NumberFormatException from Long.valueOf.
        String formIdSign = (String) this.getView().getFormShowParameter().getCustomParam("formIdSign");
        // 费用承担公司 ID
        Object costcompany = this.getView().getFormShowParameter().getCustomParam("costcompanyId");
        // 费用承担部门 ID
        Object costOrg = this.getView().getFormShowParameter().getCustomParam("costOrgId");

        Long costcompanyId = 0L;
        if (costcompany != null && StringUtils.isNotBlank(costcompany.toString())) {
            costcompanyId = Long.valueOf(costcompany.toString());
        }
        Long costOrgId = 0L;
        if (costOrg != null && StringUtils.isNotBlank(costOrg.toString())) {
            costOrgId = Long.valueOf(costOrg.toString());
        }
        // Base data filter for the cost company. It may be null, so each and below checks it
        // first.
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_ER_EXPENSEITEMEDIT, costcompanyId);

        // 获取父视图查看范围是否过滤标准类型
        IFormView parentView = this.getView().getParentView();
        // If the parent form has a non-blank reimbursetype whose standard type maps to expense
        // item numbers, the result is "number in" those codes plus the base data and department
        // filters. In that case the tree, project type and reimbursement control filters below are
        // not applied. An empty number set falls through to them.
        if (parentView != null && parentView.getModel().getProperty("reimbursetype") != null) {
            String reimbursetype = (String) parentView.getModel().getValue("reimbursetype");
            if (StringUtils.isNotBlank(reimbursetype)) {
                DynamicObject standardType = FeeStandardHelper.queryStandardType(reimbursetype);
                Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(standardType);
                if (nums.size() > 0) {
                    QFilter qfilter = new QFilter("number", "in", nums);
                    if (bdFilter != null) {
                        qfilter.and(bdFilter);
                    }
                    qfilter.and(ExpenseItemServiceHelper.getRelDeptFilter(costOrgId));
                    return qfilter;
                }
            }
        }

        // Default path: related items for formIdSign and the cost department, and-ed with the base
        // data filter.
        QFilter treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(formIdSign, costOrgId);
        if (bdFilter != null) {
            treeFilter.and(bdFilter);
        }
        // 项目立项若绑定了费用项目则需要过滤费用项目
        if (parentView instanceof MobileBillView && ("er_apply_project_entry".equals(((MobileBillView) parentView).getFormId())
                || "er_contractplan_mb".equals(((MobileBillView) parentView).getFormId())
                || "er_contractplan_change_mb".equals(((MobileBillView) parentView).getFormId())
                || "er_prepay_expense_entry".equals(((MobileBillView) parentView).getFormId())
                || "er_loan_expense_entry".equals(((MobileBillView) parentView).getFormId())
                || "er_reimburse_expense_mb".equals(((MobileBillView) parentView).getFormId())
                || "er_apply_expense_entry".equals(((MobileBillView) parentView).getFormId())
                || "er_pub_reim_expense_mb".equals(((MobileBillView) parentView).getFormId()))
                && parentView.getModel() != null) {
            // The project type's entry rows list the allowed expense item ids. With no rows,
            // nothing is added for the project.
            if (parentView.getModel().getProperty("projecttype") != null) {
                DynamicObject projecttype = (DynamicObject)parentView.getModel().getValue("projecttype");
                if (projecttype != null){
                    List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream().map((v) -> {
                        return v.getLong("expenseitem.id");
                    }).collect(Collectors.toList());
                    if (!numbers.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", numbers);
                        treeFilter.and(qFilter);
                    }
                }
            }
        }

        // 考虑申请单是否需要扣减报销额度，若需要扣减的情况下
        if (parentView instanceof MobileBillView && ErEntityTypeUtils.isReimCtlApplyBill(parentView.getEntityId())) {
            // Parent apply bills that deduct reimbursement quota see only items with
            // isreimburseamountctl = 1.
            QFilter qFilter = new QFilter("isreimburseamountctl", "=", "1");
            treeFilter.and(qFilter);
        }

        return treeFilter;
    }

    /**
     * 根据过滤条件，查询出费用项目
     */
    private DynamicObjectCollection queryExpenseItemByFilter(QFilter filter) {
        // Runs a plain query rather than a DataSet, ordered by isleaf then longnumber; that order
        // becomes the order of the search list.
        String selectFields = "id, name, parent, isleaf, longnumber";
        // Every lookup through here is also limited by buildRelatedFilter, so search only sees
        // allowed items.
        QFilter[] filters = new QFilter[]{filter, this.buildRelatedFilter()};
        return QueryServiceHelper.query(ENTITY_ER_EXPENSEITEMEDIT, selectFields,
                filters, "isleaf, longnumber");
    }

    /**
     * 获取长编码集合对应的一级编码集合
     */
    private Set<String> getOneLevelNumberSet(Set<String> longNumberSet) {
        // Maps longnumbers to their first segment, e.g. {"01.02.03", "01.05"} gives {"01"}. A null
        // or empty input gives an empty set, and blank entries are skipped. 20 is only the initial
        // capacity.
        int setSize = 20;
        Set<String> oneLevelNumSet = new HashSet<String>(setSize);
        if (longNumberSet == null || longNumberSet.size() < 1) {
            return oneLevelNumSet;
        }

        for (String longNumber : longNumberSet) {
            if (StringUtils.isBlank(longNumber)) {
                continue;
            }

            String oneLevelNumber = this.substringFirstIndex(longNumber);
            oneLevelNumSet.add(oneLevelNumber);
        }

        return oneLevelNumSet;
    }

    /**
     * 获取字符串第一个分隔符前的字符串
     *
     * @param text 待分割的文本
     */
    private String substringFirstIndex(String text) {
        // Returns everything before the first separator, e.g. "01.02" gives "01". Empty text, or
        // text with no separator, comes back as is.
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(SPLIT_LONG_NUMBER)) {
            return text;
        }
        if (text.indexOf(SPLIT_LONG_NUMBER) == -1) {
            return text;
        }

        int pos = text.indexOf(SPLIT_LONG_NUMBER);
        return pos == -1 ? text : text.substring(0, pos);
    }

    /**
     * 生成移动列表需要的数据Map
     * id 费用项目id name 名称 hp 是否有父节点 hc 是否有子节点 ca 是否可选中
     *
     * @param dataMap   集合
     * @param expenseItem 持有的数据对象
     */
    private void genDataMap(long expenseItemId, Map<String, Object> dataMap, Map<String, Object> expenseItem) {
        // The id is sent as a string. hp is false only for the entry whose parent is -1, the
        // virtual root. hc and ca are opposites, so only leaves can be chosen and only groups can
        // be opened.
        dataMap.put("id", Long.toString(expenseItemId));
        dataMap.put("name", (String) expenseItem.get("name"));
        // hp:是否有父结点 true，否则进入下一级时，点击不了选择当前组织按钮
        dataMap.put("hp", (Long) expenseItem.get("parent") != -1L);
        boolean isleaf = (Boolean) expenseItem.get("isleaf");
        dataMap.put("hc", !isleaf);
        // ca:是否可以选中
        dataMap.put("ca", isleaf);
    }

    @Override
    public void backPressed(BackPressedEvent evt) {
        // 没有当前节点，关闭界面
        if (StringUtils.isBlank(evt.getData())) {
            this.getView().close();
            return;
        }

        // Back from the virtual root, or from a node that can no longer be found, closes the
        // picker instead of going up.
        long expenseItemId = Long.parseLong(evt.getData().toString());
        if (ROOT_EXPENSE_ITEM_ID == expenseItemId) {
            // 已在虚拟根节点，关闭界面
            this.getView().close();
            return;
        }

        // 返回上一级
        QFilter expenseItemFilter = new QFilter("id", "=", expenseItemId);
        // A non-numeric payload above makes Long.parseLong throw; this query only needs the node's
        // parent id.
        DynamicObjectCollection expenseItemCol = QueryServiceHelper.query(ENTITY_ER_EXPENSEITEMEDIT,
                "id, name, parent, isleaf, longnumber", new QFilter[]{expenseItemFilter}, "isleaf, longnumber");
        if (expenseItemCol == null || expenseItemCol.isEmpty()) {
            // 查不到当前节点，关闭界面
            this.getView().close();
            return;
        }

        // 查询上一级数据
        long parentExpenseItemId = expenseItemCol.get(0).getLong("parent");
        // A parent of 0 marks a top-level item, so going up lands on the virtual root. The target
        // level comes from the page cache when an entry exists.
        if (parentExpenseItemId == 0) {
            // 上一级没有数据，返回虚拟root
            parentExpenseItemId = ROOT_EXPENSE_ITEM_ID;
        }

        this.updateClientData(parentExpenseItemId, true);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
    }

    public void endSelect(EndSelectEvent endSelectEvent) {

        // A missing or empty selection becomes a new collection with the clear flag set, so the
        // parent gets an explicit clear. The data is handed back before the view closes.
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) endSelectEvent.getData();
        if (listSelectedRows == null || listSelectedRows.size() == 0) {
            // 未选中任何行时，返回带清空标记的空集合
            listSelectedRows = new ListSelectedRowCollection();
            listSelectedRows.setClearFlag(true);
        }
        endSelectEvent.setData(listSelectedRows);
        this.getView().returnDataToParent(endSelectEvent.getData());
        this.getView().close();
    }

    @Override
    public void select(SelectEvent evt) {
        // Works like itemSelect, but reuses the cached level when there is one.
        long expenseItemId = ROOT_EXPENSE_ITEM_ID;
        if (StringUtils.isNotBlank(evt.getData())) {
            expenseItemId = Long.parseLong(evt.getData().toString());
        }
        this.updateClientData(expenseItemId, true);
    }

    @Override
    public void query(QueryListEvent evt) {
        // Blank search text reloads the root level from the database. Otherwise the name matches
        // replace the list through setLookUpListValue.
        if (StringUtils.isBlank(evt.getData())) {
            this.updateClientData(ROOT_EXPENSE_ITEM_ID, false);
        } else {
            String name = (String) evt.getData();
            List<Map<String, Object>> dataList = this.queryExpenseItemDataByName(name);

            Map<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("data", dataList);

            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(EXPENSE_ITEM_MOBILE_LIST, "setLookUpListValue", new Object[]{dataMap});

        }
    }

    /**
     * 根据名称模糊查询费用项目
     */
    private List<Map<String, Object>> queryExpenseItemDataByName(String name) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Matches the text anywhere in the name. Each hit is a flat entry with no children and ca
        // taken from isleaf, so only leaf hits can be selected.
        QFilter nameFilter = new QFilter("name", "like", '%' + name + '%');
        DynamicObjectCollection expenseItemCol = this.queryExpenseItemByFilter(nameFilter);
        if (expenseItemCol == null || expenseItemCol.isEmpty()) {
            return dataList;
        }

        for (DynamicObject expenseItem : expenseItemCol) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("id", expenseItem.getString("id"));
            dataMap.put("name", expenseItem.getString("name"));
            dataMap.put("orgs", new ArrayList<>(0));
            dataMap.put("ca", expenseItem.getBoolean("isleaf"));
            dataList.add(dataMap);
        }
        return dataList;
    }


}
