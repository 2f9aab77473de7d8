/*
 * Supports pulling source bills up into the current bill form. getValidBills runs one query per
 * argument, unions the results into a single DataSet, and converts each row into a field-name map,
 * skipping entries that were already pushed. draw runs a BOTP draw for the rows selected from one
 * source entity and collects the target objects it produces. paint or paintWriteOffMoney merges
 * those objects into the first one, pushes it into the model, sorts the write-off entries,
 * re-triggers amount logic and refreshes panels. Every method uses the model and view given to the
 * constructor, and casts the model to IBillModel and its entity type to BillEntityType.
 */
package kd.fi.er.formplugin.botp.up.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.Recorder;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

import org.apache.commons.lang3.StringUtils;

public class BotpDrawServiceStdImpl implements IBotpDrawService {
    /**
     * Algorithm key passed to every queryDataSet call; it is the Class toString value, which is
     * "class " followed by the fully qualified name.
     */
    private static final String ALGOKEY = BotpDrawServiceStdImpl.class.toString();

    private static final Log logger = LogFactory.getLog(BotpDrawServiceStdImpl.class);

    private IDataModel model;

    private IFormView view;

    /**
     * Both references are stored as given; later calls read the entity type and page id from them
     * and update the form through them.
     */
    public BotpDrawServiceStdImpl(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * With no args the result is empty and no query runs. The queries are unioned in arg order,
     * and each arg must select billid, plus entryid whenever existPks is non-empty, because
     * convertResult reads them. The unchecked cast returns the row maps whatever T the caller
     * names.
     */
    @Override
    public <T> List<T> getValidBills(Map<Long, List<Long>> existPks, ValidBillArg... args) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (args.length > 0) {
            DataSet dataSet = null;
            for (ValidBillArg arg : args) {
                DataSet queryDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, arg.getEntityName(), arg.getSelectField(), arg.getQFilters(), null);
                if (dataSet == null) {
                    dataSet = queryDataSet;
                } else {
                    dataSet = dataSet.union(queryDataSet);
                }
            }
            // convertResult takes ownership of the combined set and closes it, so it must not be
            // used after this call.
            convertResult(existPks, result, dataSet);
        }
        return (List<T>) result;
    }


    /**
     * Groups the surviving rows by billid, optionally filters the groups, then flattens them into
     * result; the try-with-resources closes the set even if reading fails. Example: existPks
     * {5:[11]} with rows (5,11),(5,12),(6,13) gives groups 5:[row 12] and 6:[row 13].
     */
    private void convertResult(Map<Long, List<Long>> existPks, List<Map<String, Object>> result, DataSet dataSet) {
        try (DataSet resultDataSet = dataSet) {
            Field[] fields = resultDataSet.getRowMeta().getFields();
            Iterator<Row> iterator = resultDataSet.iterator();
            Map<Long, List<Map<String, Object>>> showDataMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // A row is skipped only when its billid maps to a list that contains its entryid.
                // A null or empty existPks keeps every row.
                if (existPks != null && !existPks.isEmpty() && existPks.get(row.getLong("billid")) != null
                        && existPks.get(row.getLong("billid")).contains(row.getLong("entryid"))) {//排除已经下推过的明细
                    continue;
                }
                int mapSize = 10;
                // 10 is only the initial capacity; a row with more fields still keeps all of them,
                // because the map grows.
                Map<String, Object> rowValue = new HashMap<>(mapSize);
                for (Field field : fields) {
                    String name = field.getName();
                    rowValue.put(name, row.get(name));
                }
                // The cast assumes billid comes back as a Long. Rows whose billid is null are
                // grouped under the null key, which HashMap allows.
                Long billid = (Long) row.get("billid");
                if (showDataMap.get(billid) != null) {
                    showDataMap.get(billid).add(rowValue);
                } else {
                    List<Map<String, Object>> list = new ArrayList<>();
                    list.add(rowValue);
                    showDataMap.put(billid, list);
                }
            }
            // When the flag is false, removeExistDownLoanBill is applied to the grouped map before
            // flattening. When it is true, the groups pass through unchanged.
            boolean isValidate = ErStdConfig.getBoolean("applytoreimburse.validate.loanbill");
            if (!showDataMap.isEmpty()) {
                if (!isValidate) {
                    BotpDrawServiceUtil.removeExistDownLoanBill(showDataMap, false);
                }
                // Bills come out in HashMap iteration order, not query order. The rows of one bill
                // stay adjacent, in the order they were read.
                for (Map.Entry<Long, List<Map<String, Object>>> entry : showDataMap.entrySet()) {
                    List<Map<String, Object>> showList = entry.getValue();
                    if (showList != null && !showList.isEmpty()) {
                        result.addAll(showList);
                    }
                }
            }
        }
    }

    @Override
    @Deprecated
    public List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill) {
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
        ListSelectedRowCollection rows = bill.getValue();
        String entityName = bill.getKey();
        //构建下推参数
        DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName, model.getDataEntityType().getName(), view, rows);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        if (result.isSuccess()) {
            //处理结果
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) model.getDataEntityType());
        } else {
            String notification = result.getMessage();
            // A blank message is replaced only for a loan-bill source drawn into a trip or daily
            // reimbursement bill. Any other target keeps the blank message.
            if (StringUtils.isBlank(notification) && result.getSourceEntityNumber().equalsIgnoreCase("er_dailyloanbill")) {
                if (result.getTargetEntityNumber().equalsIgnoreCase("er_tripreimbursebill")) {
                    notification = ResManager.loadKDString("差旅报销单不允许上拉预付的借款单用于冲销。","BotpDrawServiceStdImpl_1", "fi-er-formplugin");
                } else if (result.getTargetEntityNumber().equalsIgnoreCase("er_dailyreimbursebill")) {
                    notification = ResManager.loadKDString("费用报销单不允许上拉预付的借款单用于冲销。","BotpDrawServiceStdImpl_2", "fi-er-formplugin");
                }
            }
            // 来源为申请单时，提示单据下游存在对公预付借款
            if (result.getSourceEntityNumber().equalsIgnoreCase("er_dailyapplybill")){
                // This replaces any message, including a non-blank one from the platform, whenever
                // the source is the apply bill.
                notification = ResManager.loadKDString("单据下游存在对公预付借款，不能进行个人报销。","BotpDrawServiceStdImpl_3", "fi-er-formplugin");
            }
            view.showTipNotification(notification);
            // The log keeps the platform's own message, which can differ from the tip shown to the
            // user.
            logger.info(result.getMessage());
        }
        return resultList;
    }


    @Override
    public List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill, List<ConvertOperationResult> convertResults, Recorder<Pair<Boolean, DrawArgs>> exsitFail) {
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
        ListSelectedRowCollection rows = bill.getValue();
        String entityName = bill.getKey();
        //构建下推参数
        DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName, model.getDataEntityType().getName(), view, rows);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        convertResults.add(result);
        if (result.isSuccess()) {
            //处理结果
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) model.getDataEntityType());
        } else {
            exsitFail.setRecord(new Pair(true, args));
        }
        return resultList;
    }

    @Override
    public void paint(List<DynamicObject> dataEntitysDyn) {
        DynamicObject pushDyn = mergeResult(dataEntitysDyn);
        ((IBillModel) model).push(pushDyn);
        WriteOffMoneyUtils.sortWriteOffEntry(view);
        recalculateAmount();
        //只需要填充引用数据，无需其他操作
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) this.model.getDataEntityType(), this.view.getPageId());
        modelCache.release();
    }

    @Override
    public void paintWriteOffMoney(List<DynamicObject> dataEntitysDyn) {
        DynamicObject pushDyn = mergeResultWriteOffMoney(dataEntitysDyn);
        ((IBillModel) model).push(pushDyn);
        WriteOffMoneyUtils.sortWriteOffEntry(view);
        recalculateAmount();
        //只需要填充引用数据，无需其他操作
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) this.model.getDataEntityType(), this.view.getPageId());
        modelCache.release();
    }

    /**
     * The first expense row's approved amount is set to 0 inside beginInit/endInit and then set
     * back to the saved value outside it. The final value is unchanged, but the visible set goes
     * from 0 to the old amount, so the logic tied to that field runs. Nothing is reset when the
     * expense entry is missing or empty, but the panels are refreshed either way.
     */
    private void recalculateAmount() {
        //触发一下低代码逻辑
        DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        if (expense != null && !expense.isEmpty()) {
            BigDecimal approveCurrAmountOld = (BigDecimal) model.getValue("expeapprovecurramount", 0);
            model.beginInit();
            model.setValue("expeapprovecurramount", 0, 0);
            model.endInit();
            model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            if (this.view instanceof IMobileView) {
                WriteOffMoneyUtils.changeApproveAmount(this.model);
            }
        }
        this.view.updateView("advconap");
        this.view.updateView("advconap21");
        this.view.updateView("advconapoffapply");
        // Only MobileBillView instances refresh these three extra panels; the IMobileView check
        // above is a separate interface test.
        if (this.view instanceof MobileBillView) {
            this.view.updateView("flexpanelap2");
            this.view.updateView("flexpanelap9");
            this.view.updateView("accountflex");
        }
    }

    /**
     * Mutates and returns the first object. Later objects add only writeoffapply rows whose key is
     * new, and their other data is ignored. Example: keys 1A,2A in the first object and 2A,3B in
     * the second leave 1A,2A,3B.
     */
    private DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
        DynamicObject result = dataEntitysDyn.get(0);
        Set<String> contains = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffapply");
        for (DynamicObject clearRow : clearLoanEntry) {
            // The key is entry id and bill id joined with no separator. Rows added from later
            // entities become keys too, so a row is added once.
            contains.add(clearRow.getString("sourceapplyentryid") + clearRow.getString("sourceapplybillid"));
        }

        // Starts at 1 because index 0 is the object being merged into.
        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffapply");
            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("sourceapplyentryid") + tempClearRow.getString("sourceapplybillid");
                if (contains.add(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }
        }
        return result;
    }

    /**
     * Same merge as mergeResult, applied to the writeoffmoney entry with its own source id fields.
     */
    private DynamicObject mergeResultWriteOffMoney(List<DynamicObject> dataEntitysDyn) {
        DynamicObject result = dataEntitysDyn.get(0);
        Set<String> contains = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffmoney");
        for (DynamicObject clearRow : clearLoanEntry) {
            contains.add(clearRow.getString("sourceentryid") + clearRow.getString("sourcebillid"));
        }

        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffmoney");
            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("sourceentryid") + tempClearRow.getString("sourcebillid");
                if (contains.add(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }
        }
        return result;
    }
}
