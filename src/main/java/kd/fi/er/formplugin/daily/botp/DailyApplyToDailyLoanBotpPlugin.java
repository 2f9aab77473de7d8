/*
 * Before row conditions are built for a push, removes selected source bills that already have a
 * linked daily or public reimbursement bill in one of the states treated as in progress. It maps
 * the selected ids to bill numbers, querying numbers that are missing, then loads downstream links
 * and keeps those landing on either reimbursement bill's header or expense entry table. Linked
 * bills matching the status rule are traced back to their source ids, which are excluded through
 * the event's custom filters along with a message listing their numbers. A configuration flag set
 * to true skips the check; the table ids it relies on are resolved once when the class loads.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     日常申请单下推时，校验下游是否存在在途报销单，存在则过滤对应申请单
 * <p>
 */
public class DailyApplyToDailyLoanBotpPlugin extends AbstractConvertPlugIn {
    private static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
    private static final String PUBLIC_REIMBURSE_BILL = "er_publicreimbursebill";

    //报销单费用明细分录标识
    private static final String REIMBURSE_EXPENSE_ENTRY = "expenseentryentity";
    //报销单表id
    private static final long DAILY_TABLE_ID;
    /**
     * Header and expense entry table ids of both reimbursement bills, used to recognize link rows
     * pointing at those bills at either level.
     */
    private static final long DAILY_ENTRY_TABLE_ID;
    private static final long PUBLIC_TABLE_ID;
    private static final long PUBLIC_ENTRY_TABLE_ID;
    //在途单据状态
    private static final Set<String> BILL_STATUS_SET;

    //无编号
    private static final String NONE_BILLNO = "none_billno";

    private static final Log logger = LogFactory.getLog(DailyApplyToDailyLoanBotpPlugin.class);
    //实例化单据参数
    static {
        // Resolved once per class load; every push checked by this plugin compares link rows
        // against these four values.
        DAILY_TABLE_ID = EntityMetadataCache.loadTableDefine(
                DAILY_REIMBURSE_BILL,DAILY_REIMBURSE_BILL).getTableId();
        DAILY_ENTRY_TABLE_ID = EntityMetadataCache.loadTableDefine(
                DAILY_REIMBURSE_BILL,"expenseentryentity").getTableId();
        PUBLIC_TABLE_ID = EntityMetadataCache.loadTableDefine(
                PUBLIC_REIMBURSE_BILL,PUBLIC_REIMBURSE_BILL).getTableId();
        PUBLIC_ENTRY_TABLE_ID = EntityMetadataCache.loadTableDefine(
                PUBLIC_REIMBURSE_BILL,"expenseentryentity").getTableId();
        // Statuses counted as in progress; a bill in status E counts only when its payamount is
        // non-zero.
        BILL_STATUS_SET = Collections.unmodifiableSet(Stream
                .of("A", "B", "C", "F").collect(Collectors.toSet()));
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        //无编号单据id，待反查
        Set<Long> noBillNIDSet = new HashSet<>(3);
        // Null rows are dropped, a duplicate primary key keeps its first bill number, and a null
        // bill number is replaced by NONE_BILLNO with the id queued for lookup.
        Map<Long, String> srcBillIdMapNo = selectedRows.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(key -> (Long) key.getPrimaryKeyValue(),
                        value -> {
                            if (value.getBillNo() == null) {
                                noBillNIDSet.add((Long) value.getPrimaryKeyValue());
                                return NONE_BILLNO;
                            }
                            return value.getBillNo();
                        }, (v1, v2) -> v1));
        if (!noBillNIDSet.isEmpty()) {
            //查找源单的billno
            DynamicObjectCollection bills = QueryServiceHelper.query(getRule().getSourceEntityNumber(),
                    "id,billno",
                    new QFilter[]{new QFilter("id", "in", noBillNIDSet)});
            // Found numbers overwrite the placeholder; an id not found keeps NONE_BILLNO and can
            // appear as such in the message.
            bills.forEach(bill -> srcBillIdMapNo.put(
                    bill.getLong("id"),
                    bill.getString("billno"))
            );
        }
        //参数开启时跳过校验；否则校验申请单下游是否有在途报销单，有则在过滤条件中屏蔽对应申请单
        boolean isValidate = ErStdConfig.getBoolean("applytoreimburse.validate.loanbill");
        if (isValidate) {
            logger.info("下推时不校验下游报销单是否在途--------------");
            return;
        }
        //下推时，申请单在途报销单的校验
        List<BFRow> linkDownBill = BFTrackerServiceHelper.loadBillLinkDown(getSrcMainType().getName(),
                srcBillIdMapNo.keySet().toArray(new Long[srcBillIdMapNo.size()]),
                true);
        // Link rows are grouped by the downstream bill id; only rows whose table id is one of the
        // four reimbursement tables survive.
        Map<Long, List<BFRow>> linkDownBillMap = linkDownBill.stream()
                .filter(item -> {
                    Long tableId = item.getId().getTableId();
                    return tableId.equals(DAILY_ENTRY_TABLE_ID)
                            || tableId.equals(PUBLIC_ENTRY_TABLE_ID)
                            || tableId.equals(DAILY_TABLE_ID)
                            || tableId.equals(PUBLIC_TABLE_ID);
                })
                .collect(Collectors.groupingBy(item -> item.getId().getBillId()));
        //判断下游报销单是否在途
        QFilter qFilter = new QFilter("id","in",linkDownBillMap.keySet());
        QFilter statusQFilter = new QFilter("billstatus","in",BILL_STATUS_SET);
        // 单据状态为E且付款金额不为0的也视为在途
        QFilter amountFilter = new QFilter("billstatus","=","E");
        amountFilter.and("payamount", "!=",0);
        // Final condition: id in the linked bills and (status in the set or status E with
        // payamount not 0), applied to both bill types.
        qFilter.and(statusQFilter.or(amountFilter));
        DynamicObjectCollection remBill = QueryServiceHelper.query(DAILY_REIMBURSE_BILL, "id,billno",
                new QFilter[]{qFilter});
        DynamicObjectCollection pubBill = QueryServiceHelper.query(PUBLIC_REIMBURSE_BILL, "id,billno",
                new QFilter[]{qFilter});
        // Returning here leaves the row conditions unchanged, so every selected bill can be
        // pushed.
        if(remBill.isEmpty() && pubBill.isEmpty()){
            return;
        }
        remBill.addAll(pubBill);
        //报销单在途，需要在列表过滤中屏蔽对应的源单
        List<Long> disAbleId = remBill.stream()
                .map(row -> linkDownBillMap.get(row.getLong("id")))
                .filter(item -> item != null)
                .flatMap(bfs -> bfs.stream())
                .map(bf -> bf.getSId().getBillId())
                .collect(Collectors.toList());
        // The collected ids are source bill ids taken from each link's source side and may repeat;
        // the bill numbers for the message are deduplicated and nulls dropped.
        if (!disAbleId.isEmpty()) {
            String disAbleBillno = disAbleId.stream()
                    .map(id -> srcBillIdMapNo.get(id))
                    .filter(billNo -> billNo != null)
                    .distinct()
                    .collect(Collectors.joining(","));

            String errorMsg = String.format(ResManager.loadKDString(
                    "%s单据下游存在在途报销单，无法下推。","DailyApplyToDailyLoanBotpPlugin_0",
                    "fi-er-formplugin"), disAbleBillno);
            // The exclusion is applied as a description, a text expression and a QFilter, all
            // built from the same id list.
            e.setCustFilterDesc(errorMsg);
            e.setCustFilterExpression(String.format("id not in (%s)",
                    StringUtils.join(disAbleId.toArray(), ",")));
            e.getCustQFilters().add(new QFilter("id", "not in", disAbleId));
        }
    }
}
