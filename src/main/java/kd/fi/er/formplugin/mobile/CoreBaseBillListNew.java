/*
 * Runs a mobile bill list that is split into tabs, each defined by a MobileListStateInfo holding a
 * tab number, a display name and a list of bill states. When data is created, the list is pulled
 * down or an operation finishes, row counts per bill status are queried from the entity and summed
 * per tab. Each total is written into its tab caption as "name(count)" and stored in the page
 * cache under the tab number. setFilter limits the shown rows to the current tab's states, a
 * special data permission filter and an optional subclass filter. For reimbursement bills, status
 * E is split by whether the paid or offset amount is zero into the pseudo states E1 and E2, which
 * tabs may list. The page cache links the counting to the later delete updates and empty-view
 * checks.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterMobileListPushDownRefreshListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端单据列表的抽象基类，按页签统计并过滤各状态的单据
 */
public abstract class CoreBaseBillListNew extends AbstractMobListPlugin
    implements ClickListener, TabSelectListener, AfterMobileListPushDownRefreshListener {


    /**
     * 列表控件
     */
    protected static final String BILLLISTAP = "billlistap";

    /**
     * 待办单据页签
     */
    protected static final String TODOTAB = "todotab";

    /**
     * 处理中页签
     */
    protected static final String DOINGTAB = "doingtab";

    /**
     * 已处理页签
     */
    protected static final String DIDTAB = "didtab";

    /**
     * Name of the first client callback scheduled by regRefreshEvent; handling it schedules the
     * second one and refreshes the list.
     */
    public static final String REFRESH_AUDITOR = "refresh_auditor";

    /**
     * Name of the follow-up callback; handling it only refreshes, so the chain ends after two
     * refreshes.
     */
    public static final String REFRESH_AUDITOR_SEC = "refresh_auditor_sec";

    /**
     * Maps tab number to tab definition; the tab number serves both as the TabPage control key and
     * as the page cache key for that tab's count.
     */
    private Map<String, MobileListStateInfo> paramMap;

    public CoreBaseBillListNew(List<MobileListStateInfo> stateInfoList) {
        // Collectors.toMap throws IllegalStateException when two entries share a tab number, so
        // every tab number must be unique.
        paramMap = stateInfoList.stream().collect(
            Collectors.toMap(MobileListStateInfo::getTabNum, Function.identity()));
    }

    private static Log logger = LogFactory.getLog(CoreBaseBillListNew.class);

    /**
     * 获取当前单据实体
     *
     * @return 返回实体id
     */
    protected String getEntityName() {
        // The list model's entity id decides which ErEntityTypeUtils checks match, and so which
        // amount field and E splitting apply throughout this class.
        return ((MobileListView)this.getView()).getListModel().getEntityId();
    }

    /**
     * Both listeners are added only when their controls exist; a pull-down refresh on the list
     * recounts all tabs through initTabLabelCount.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        BillList billlistap = this.getControl("billlistap");
        if (billlistap != null) {
            billlistap.addMobileListPushDownRefreshistener(
                (afterMobileListPushDownRefreshEvent) -> initTabLabelCount());
        }
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        regRefreshEvent();
    }

    /**
     * 列表操作完成之后更新页签数量
     *
     * @param args 操作结果参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        Tab tab = this.getView().getControl("tabap");
        String currentTab = null;
        // Delete results are applied to the cached count of the current tab without a new query;
        // any other operation recounts every tab. A non-numeric cached value, such as no entry
        // yet, makes the method return without touching labels.
        if (tab != null && !(currentTab = tab.getCurrentTab()).isEmpty()) {
            IPageCache pageCache = this.getPageCache();
            String currentTabNumStr = pageCache.get(currentTab);
            if (!StringUtils.isNumeric(currentTabNumStr)) {
                return;
            }
            String removeOperates = String.join(",", "delete");
            if (removeOperates.contains(operateKey)) {
                // Example: cached "5" and two successfully deleted ids give 3, shown as
                // "tabname(3)" and cached as "3"; failed ids do not lower the count.
                int currentTabNumber = Integer.parseInt(currentTabNumStr);
                int currentTabNewNum =
                    currentTabNumber - operationResult.getSuccessPkIds().size();
                MobileListStateInfo mobileListStateInfo = paramMap.get(currentTab);
                TabPage tabPage = this.getControl(currentTab);
                tabPage
                    .setMessage(mobileListStateInfo.getTabName() + "(" + currentTabNewNum + ")");
                pageCache.put(currentTab, String.valueOf(currentTabNewNum));
            } else {
                initTabLabelCount();
            }
        }
    }

    /**
     * 有新的页签激活则刷新列表
     */
    @Override
    public void tabSelected(TabSelectEvent paramTabSelectEvent) {
        // The count that decides the empty view comes from the page cache filled by the last
        // count, not from a new query.
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
        String tabKey = paramTabSelectEvent.getTabKey();
        showDefaultViewInfo(getTabCount(tabKey) > 0);
    }

    /**
     * A missing cache entry counts as 0; a non-numeric value would make Integer.parseInt throw.
     */
    private int getTabCount(String paramKey) {
        String count = getPageCache().get(paramKey);
        if (count != null) {
            return Integer.parseInt(count);
        }
        return 0;
    }


    /**
     * 新建数据后初始化页签数量
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTabLabelCount();
    }


    /**
     * 默认移动端列表没有数据的视图
     *
     * @param existData 是否存在data数据
     */
    protected void showDefaultViewInfo(boolean existData) {
        // The base version hides "flexinfo" whatever existData is; subclasses that show an
        // empty-list view override this.
        this.getView().setVisible(false, new String[] {"flexinfo"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView view = this.getView();
        // Without the tab container no tab, status or permission filter is added here.
        Tab tab = (Tab)view.getControl("tabap");
        if (tab == null) {
            return;
        }
        String currentTab = tab.getCurrentTab();
        List<QFilter> qFilters = e.getQFilters();
        // Only the current tab is passed, so getCommonFilters can apply the single-tab handling of
        // status E with its amount condition.
        List<QFilter> commonFilter = getCommonFilters(currentTab);
        List<ControlAp<?>> metaItems = getItems(view);
        // User-field conditions are ORed onto element 0, the special data permission filter, so a
        // user who is project owner or fellow traveller also passes that filter.
        otherSetFilter(view, commonFilter, metaItems);
        qFilters.addAll(commonFilter);
        // 特殊数据权限设置,特殊数据权限获取检查
        QFilter specialDataPermQFilter = e.getSpecialDataPermQFilter();
        // The framework's own special data permission filter receives the same user-field
        // conditions, but only on a MobileListView.
        if (specialDataPermQFilter != null && (view instanceof MobileListView)) {
            // 获取自定义表达中字段后拼接同行多级字段和同行用户选择字段
            getNewFilter(specialDataPermQFilter, metaItems);
        }
    }

    /** 根据当前的tab页签，初始化待办、处理中、已处理查询过滤条件 */
    private QFilter getcurrentTabFilter(String... tabname) {
        // Status-E handling applies to one tab only; with several tabs, as in initTabLabelCount,
        // null is returned and E stays in the plain in-list.
        if (tabname.length != 1) {
            return null;
        }
        String currentTab = tabname[0];
        List<String> mobStateList =
            handleTabStateList(paramMap.get(currentTab).getStateList());
        QFilter statusFilter = null;
        if (mobStateList.contains("E")) {
            statusFilter = new QFilter("billstatus", "=", "E");
        }
        QFilter payamountFilter = null;
        String billFormId = this.getEntityName();
        // 待办任务和处理中显示已支付金额 != 0
        if (StringUtils.equalsIgnoreCase(DOINGTAB, currentTab)
            || StringUtils.equals(TODOTAB, currentTab)) {
            payamountFilter = getPayAmountEQU0Filter(billFormId, false);
        }
        // 已处理任务显示已支付金额 == 0
        else if (StringUtils.equalsIgnoreCase(DIDTAB, currentTab)) {
            payamountFilter = getPayAmountEQU0Filter(billFormId, true);
        }

        return statusFilter == null ? null : statusFilter.and(payamountFilter);
    }

    private QFilter getPayAmountEQU0Filter(String entityId, boolean isEquals) {
        // Daily and public reimbursement bills compare payamount, trip reimbursement bills
        // encashamount; any other entity gets null, meaning no amount condition.
        String compare = isEquals ? "=" : "!=";
        logger.info("CoreBaseBillListNew.class'log entityId:" + entityId);
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)
            || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            // 日常对公， 已支付金额字段 payamount (已支付金额)
            return new QFilter("payamount", compare, BigDecimal.ZERO);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // 差旅 encashamount (已冲款金额)
            return new QFilter("encashamount", compare, BigDecimal.ZERO);
        }
        return null;
    }

    /** 将子状态转换为单据状态 */
    private List<String> handleTabStateList(List<String> tabStateList) {
        List<String> converStateList = new ArrayList<>();
        for (String billState : tabStateList) {
            // Example: ["B","E1","E2"] becomes ["B","E","E"]; only E followed by a single digit is
            // folded, and duplicates are kept.
            if (billState.matches("E\\d")) {
                converStateList.add("E");
            } else {
                converStateList.add(billState);
            }
        }
        return converStateList;
    }

    /**
     * 根据页签获取对应的billstatus查询条件
     *
     * @param tabname 用户选择的tab
     * @return 特殊数据权限、单据状态及扩展过滤条件
     */
    private List<QFilter> getCommonFilters(String... tabname) {
        // The states of all given tabs are merged into one in-list for the billstatus filter.
        List<String> stateList = Lists.newArrayListWithCapacity(4);
        for (String currentTab : tabname) {
            MobileListStateInfo mobileListStateInfo = paramMap.get(currentTab);
            if (mobileListStateInfo != null) {
                stateList.addAll(
                    handleTabStateList(mobileListStateInfo.getStateList()));
            }
        }
        QFilter currentTabFilter = getcurrentTabFilter(tabname);
        // 在stateList中删除属于 子状态的单据状态
        Optional.ofNullable(currentTabFilter)
            .ifPresent(e -> stateList.remove("E"));
        QFilter statusFilter = new QFilter("billstatus", "in", stateList)
            .or(currentTabFilter);
        QFilter extFilter = getExtFilter(tabname);
        QFilter specialFilter = CommonUtilHelper.getSpecialDataPermissionFilter(this.getView(),
            getEntityName());
        // Order matters: index 0 is the special data permission filter that otherSetFilter
        // extends, and handleCommonFilter finds the status filter by its property. Entries may be
        // null, which later loops skip.
        return Lists.newArrayList(specialFilter, statusFilter, extFilter);
    }

    /**
     * 根据当前的tab动态的添加过滤条件
     *
     * @param tabname 页签标识
     * @return 扩展过滤条件
     */
    protected QFilter getExtFilter(String... tabname) {
        // Hook for subclasses; the base returns null and adds no condition.
        return null;
    }

    /**
     * 按照单据日期降序以及单号降序进行排序
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl(BILLLISTAP);
        billList.setOrderBy("bizdate desc,billno desc");
    }

    /**
     * 页面列表页签显示状态数量统计（待办，处理中，已处理）
     *
     * @return 各页签的单据数量
     */
    protected Map<String, Integer> initTabLabelCount() {
        // All tab keys are passed at once, so the status filter is the in-list of every tab's
        // states with E1 and E2 folded to E; getStateCount then splits E again.
        List<QFilter> commonFilters = getCommonFilters(paramMap.keySet().toArray(new String[] {}));
        IFormView view = this.getView();
        otherSetFilter(view, commonFilters, getItems(view));
        // 然后根据用户自己在页面配置的过滤条件
        List<QFilter> metaDataFilters = getFilterFromMetaData();
        if (metaDataFilters != null && !metaDataFilters.isEmpty()) {
            commonFilters.addAll(metaDataFilters);
        }
        // 根据单据状态billstatus进行分组统计
        Map<String, Integer> countMap = getStateCount(commonFilters);
        // 根据tab标签归总统计
        Map<String, Integer> tabCountMap = totalCount(countMap);
        // 根据统计结果设置tab标签的名称
        for (Map.Entry<String, MobileListStateInfo> entryinfo : paramMap.entrySet()) {
            MobileListStateInfo stateInfo = entryinfo.getValue();
            int count = 0;
            // Tabs with no matching rows show 0; tabs whose TabPage is missing are skipped and get
            // no cache entry, so getTabCount later returns 0 for them.
            if (tabCountMap.get(entryinfo.getKey()) != null) {
                count = tabCountMap.get(entryinfo.getKey());
            }
            TabPage tabPage = this.getControl(entryinfo.getKey());
            if (tabPage == null) {
                continue;
            }
            tabPage.setMessage(stateInfo.getTabName() + "(" + count + ")");
            getPageCache().put(entryinfo.getKey(), String.valueOf(count));
        }
        return tabCountMap;
    }

    /**
     * 获取单据 和 单据状态 所用到的字段集合
     * 
     * @return 查询字段
     */
    private String getFieldsName() {
        // The amount field selected here matches the one getPayAmountEQU0Filter compares for the
        // same bill type.
        String billFormId = this.getEntityName();
        logger.info("CoreBaseBillListNew.class'log billFormId:" + billFormId);
        if (ErEntityTypeUtils.isDailyReimburseBill(billFormId)
            || ErEntityTypeUtils.isPublicReimburseBill(billFormId)) {
            return "id,billstatus,payamount";
        }
        else if (ErEntityTypeUtils.isTripReimburseBill(billFormId)) {
            return "id,billstatus,encashamount";
        } else {
            return "id,billstatus";
        }
    }

    private QFilter[] getCombinaFilter(List<QFilter> commonFilters, QFilter qFilter) {
        // Builds the filter set for one split E count: every non-status filter is kept, and all
        // status filters are replaced by billstatus = E AND the given amount condition.
        QFilter billStatusFilter = new QFilter("billstatus", "=",
            "E");
        List<QFilter> excludeBillStateFilter = getExcludeBillStateFilter(commonFilters);
        excludeBillStateFilter.add(billStatusFilter.and(qFilter));
        return excludeBillStateFilter.toArray(new QFilter[] {});
    }

    protected Map<String, Integer> getStateCount(List<QFilter> commonFilters) {
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(10);
        ORM orm = ORM.create();
        QFilter[] qFilters = null;
        String entityName = getEntityName();
        // 进行分组之前，特殊处理一下报销单据状态字段，如果有 E 过滤，则状态 E 需按金额是否为0另外统计为 E1 和 E2
        // 其他条件不进行处理
        boolean flag = handleCommonFilter(commonFilters);
        qFilters = commonFilters.toArray(new QFilter[] {});
        try (DataSet dataset = orm.queryDataSet(this.getClass().getName(), entityName,
            getFieldsName(), qFilters);) {
            if (null != dataset) {
                // Each status becomes one group row; a failing query is only logged, leaving the
                // map empty or partial and the affected tabs showing lower counts.
                DataSet groupSet = dataset.groupBy(new String[] {"billstatus"}).count("num")
                    .finish();
                for (Row row : groupSet) {
                    countMap.put(row.getString("billstatus"), row.getInteger("num"));
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        // E1 counts status E with a non-zero amount and E2 status E with a zero amount; each query
        // runs on its own, so one failing leaves the other's count in place.
        if (flag) {
            // 待办任务: payamount != 0
            try (DataSet E1 = orm.queryDataSet(this.getClass().getName(), entityName,
                getFieldsName(),
                getCombinaFilter(commonFilters, getPayAmountEQU0Filter(entityName, false)));) {
                if (null != E1) {
                    DataSet E1GroupSet = E1.groupBy(new String[] {"billstatus"}).count("num")
                        .finish();
                    // The status filter pins billstatus to E, so at most one group row arrives and
                    // its count is stored under E1.
                    for (Row row : E1GroupSet) {
                        // billstatus为E，payamount != 0
                        countMap.put("E1", row.getInteger("num"));
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            // 已处理任务 payamount == 0
            try (DataSet E2 = orm.queryDataSet(this.getClass().getName(), entityName,
                getFieldsName(),
                getCombinaFilter(commonFilters, getPayAmountEQU0Filter(entityName, true)));) {
                if (null != E2) {
                    DataSet E2GroupSet = E2.groupBy(new String[] {"billstatus"}).count("num")
                        .finish();
                    for (Row row : E2GroupSet) {
                        // billstatus为E，payamount == 0
                        countMap.put("E2", row.getInteger("num"));
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        return countMap;
    }

    /** 将公共的过滤条件中的状态为 “E”的给刨去, 同时返回是否存在状态为E的标识符 */
    private boolean handleCommonFilter(List<QFilter> commonFilters) {
        // Only the three reimbursement bill types are split; for any other entity E rows are
        // counted under E, and tabs listing E1 or E2 get 0 for them.
        boolean flag = false;
        String entityName = getEntityName();
        if (!(ErEntityTypeUtils.isTripReimburseBill(entityName)
            || ErEntityTypeUtils.isPublicReimburseBill(entityName)
            || ErEntityTypeUtils.isDailyReimburseBill(entityName))) {
            return false;
        }
        for (QFilter qFilter : commonFilters) {
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            if (!StringUtils.equals(property, "billstatus")) {
                continue;
            }
            Object value = qFilter.getValue();
            // Only a list value is handled; turning it into a set collapses duplicates, so every E
            // is removed at once, and the reduced set is written back into the same filter object.
            if (value instanceof ArrayList) {
                Set<Object> stateList = Arrays.stream(((ArrayList)value).toArray()).collect(Collectors.toSet());
                // 如果存在状态E，则需要另外分开统计
                if (stateList.remove("E")) {
                    qFilter.__setValue(stateList);
                    flag = true;
                }
            }
        }
        return flag;
    }

    private List<QFilter> getExcludeBillStateFilter(List<QFilter> commonFilters) {
        // Drops null entries and every billstatus filter; all other conditions keep their order.
        List<QFilter> qFilters = new ArrayList<>(commonFilters.size());
        for (QFilter qFilter : commonFilters) {
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            if (!StringUtils.equals(property, "billstatus")) {
                qFilters.add(qFilter);
                continue;
            }
        }
        return qFilters;
    }



    /**
     * Uses each tab's unfolded state list, so E1 and E2 entries pick up the split counts, and
     * states without rows add 0.
     */
    private Map<String, Integer> totalCount(Map<String, Integer> countMap) {
        Map<String, Integer> totalCount = Maps.newHashMapWithExpectedSize(paramMap.size());
        for (Map.Entry<String, MobileListStateInfo> entry : paramMap.entrySet()) {
            List<String> stateList = entry.getValue().getStateList();
            Integer sum = 0;
            for (String state : stateList) {
                sum += countMap.getOrDefault(state, 0);
            }
            totalCount.put(entry.getKey(), sum);
        }
        return totalCount;
    }

    /** 从表单视图获取过滤条件 */
    private List<QFilter> getFilterFromMetaData() {
        // Returns null when the list control has no filter condition; the caller checks for that.
        List<QFilter> qFilters = null;
        BillList billList = this.getControl(BILLLISTAP);
        FilterCondition filterCondition = billList.getFilter();
        if (filterCondition != null) {
            FilterBuilder filterBuilder = new FilterBuilder(
                (MainEntityType)billList.getEntityType(), billList.getFilter(), this.getModel());
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
        }
        return qFilters;
    }

    private List<ControlAp<?>> getMetaItems(String entityId) {
        // Reads the runtime form metadata registered under the entity's name and returns its
        // controls, which getNewFilter scans for the projectower and multitravelers fields.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        FormMetadata taskMeta = (FormMetadata)MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form),
            MetaCategory.Form);
        return taskMeta.getItems();
    }

    // 在过滤条件上追加当前用户为项目负责人或同行人的条件
    private void getNewFilter(QFilter filter, List<ControlAp<?>> metaItems) {
        // Conditions are ORed onto the given filter object and the result of or is not kept. Each
        // matching field adds "field.fbasedataid_id = current user id"; multitravelers is added
        // only when the trip sync config flag is true.
        RequestContext requestContext = RequestContext.get();
        Long userId = Long.valueOf(requestContext.getUserId());
        // 判断是否存在多出差人，及差人这个参数配置
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // 校验当前单据中是否存在表格内的用户字段信息，若存在，则需要进行追加
        for (ControlAp<?> metaItem : metaItems) {
            if (metaItem instanceof FieldAp) {
                if (metaItem.getKey().equalsIgnoreCase("projectower")) {
                    QFilter qf = new QFilter("projectower.fbasedataid_id",
                            "=", userId);
                    filter.or(qf);
                }
                if (paramValue && metaItem.getKey().equalsIgnoreCase("multitravelers")) {
                    QFilter qf = new QFilter("multitravelers.fbasedataid_id",
                            "=", userId);
                    filter.or(qf);
                }
            }
        }
    }

    // 在第一个公共过滤条件上追加用户字段条件
    private void otherSetFilter(IFormView view, List<QFilter> commonFilters,
            List<ControlAp<?>> metaItems) {
        // Only the first element is extended, which getCommonFilters fills with the special data
        // permission filter; a null first element, an empty list or a non-mobile view adds
        // nothing.
        if (CollectionUtils.isNotEmpty(commonFilters) && commonFilters.get(0) != null
            && (view instanceof MobileListView)) {
            getNewFilter(commonFilters.get(0), metaItems);
        }
    }

    private List<ControlAp<?>> getItems(IFormView view) {
        List<ControlAp<?>> metaItems = new ArrayList<>();
        if (view instanceof MobileListView) {
            MobileListView listView = (MobileListView)view;
            String billFormId = listView.getBillFormId();
            // The trip reimbursement grid form takes its fields from the trip reimbursement bill's
            // metadata.
            if("er_tripreim_grid_mb".equals(billFormId)){
                billFormId = "er_tripreimbursebill";
            }
            // A metadata read failure is logged and yields an empty list, so no user-field
            // conditions are added.
            try {
                // 获取单据元数据
                metaItems = getMetaItems(billFormId);
            } catch (Exception e) {
                logger.error("error", e);
                metaItems = new ArrayList<>();
            }
        }
        return metaItems;
    }
    
    /**
     * 注册刷新事件
     */
    private void regRefreshEvent(){
        // The "regRefreshEvent" page cache flag lets this check run only once per page.
        if(StringUtils.isBlank(getPageCache().get("regRefreshEvent"))){
            
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> mapCustomParam = showParameter.getCustomParams();
            
            if(null != mapCustomParam && null != mapCustomParam.get("need_refresh")){
                String isRefresh = mapCustomParam.get("need_refresh").toString();
                if("Y".equals(isRefresh)){
                    // A need_refresh value of "Y" in the custom params schedules the first
                    // callback 3000 ms later.
                    this.getView().addClientCallBack(REFRESH_AUDITOR, 3000);
                }
            }
            
            this.getPageCache().put("regRefreshEvent", "done");
        }
    }
    
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        switch (name) {
            // No break here: REFRESH_AUDITOR schedules REFRESH_AUDITOR_SEC another 3000 ms later
            // and falls through to refresh at once, so the list refreshes about 3 and 6 seconds
            // after registration.
            case REFRESH_AUDITOR:
                this.getView().addClientCallBack(REFRESH_AUDITOR_SEC, 3000);
            case REFRESH_AUDITOR_SEC:
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
