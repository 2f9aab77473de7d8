/*
 * Pushes daily loan bills down to reimbursement bills and adds write-off rows for the apply bills
 * the loans came from. beforeBuildRowCondition traces the selected loans back to their source
 * bills and keeps, in the applyBillExpenses field, every apply expense entry with a positive
 * original-currency balance. It blocks the push when apply bills were found but none has a
 * balance. afterCreateLink then matches each kept apply entry to the reimbursement bill built from
 * its loan entry and appends a write-off row built by createWriteOffLoanRow. The field is filled
 * in the first event and read in the second, so both events must run on the same plugin instance
 * in that order.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 借款单下推报销单，带出上游申请单的核销行
 *
 */
public class DailyLoanToReimBotpPlugin extends AbstractToReimburseBotpPlugin{

    /**
     * Row type of the target's writeoffapply entry; afterCreateLink sets it before any call to
     * createWriteOffLoanRow, which builds rows from it.
     */
    private EntryType offEntryType;

    /**
     * Apply expense entries with a remaining balance, gathered across all selected loans; this
     * class only adds to it and never clears it.
     */
    private DynamicObjectCollection applyBillExpenses = new DynamicObjectCollection();

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Primary keys of the selected loan rows; each is cast to Long below, so the keys must be
        // Long values.
        List<Object>  pkLists = selectedRows.stream().map(v->v.getPrimaryKeyValue()).collect(Collectors.toList());
        Set<Long> applyBillIds = new HashSet<>();
        if(pkLists != null && pkLists.size() > 0){
            Long [] pkArray = new Long[pkLists.size()];
            int index = 0;
            for(Object pk:pkLists){
                pkArray[index] = (Long)pk;
                index++;
            }
            // Source bill ids come back grouped by source entity key, and the ids from every key
            // are merged into one set; ids of other source types simply match nothing when they
            // are loaded as er_dailyapplybill below.
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_dailyloanbill",pkArray);
            for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
                Set<Long> ids = entry.getValue();
                applyBillIds.addAll(ids);
            }
        }

        if(applyBillIds != null && applyBillIds.size() > 0){
            String  selectProperties ="id, billno, billstatus, applier, bizdate, description" +
                    ", expenseentryentity.entrycurrency, expenseentryentity.exchangerate" +
                    ", expenseentryentity.orgiexpebalanceamount, expenseentryentity.expebalanceamount,expenseentryentity.entrycostdept" +
                    ", expenseentryentity.happendate, expenseentryentity.expenseitem,expenseentryentity.expquotetype";

            // Loads only the header and expense entry fields that the balance check and
            // createWriteOffLoanRow read.
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("er_dailyapplybill",selectProperties,  new QFilter[]{new QFilter("id","in",applyBillIds)});

            if (applyBills!=null && applyBills.length > 0){
                boolean applyBillBalanceFlag = false;
                for (DynamicObject applyBill: applyBills) {
                    // This local collection shadows the field, so matching entries reach the field
                    // through this.applyBillExpenses.
                    DynamicObjectCollection applyBillExpenses = applyBill.getDynamicObjectCollection("expenseentryentity");
                    for(DynamicObject applyBillExpense : applyBillExpenses){
                        BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                        // Only entries with a balance above zero qualify; an entry at 0 or below
                        // is neither counted nor carried to the reimbursement.
                        if (balanceAmount.compareTo(BigDecimal.ZERO)>0){
                            applyBillBalanceFlag = true;
                            this.applyBillExpenses.add(applyBillExpense);
                        }
                    }
                }

                // The push is stopped only when apply bills were found and none has a balance;
                // when no upstream apply bill exists, no filter is added.
                if(!applyBillBalanceFlag){
                    e.setCustFilterDesc(ResManager.loadKDString("借款单上游的申请单已经报完，不能再进行报销。", "DailyLoanToReimBotpPlugin_0", "fi-er-formplugin", new Object[0]));
                    e.setCustFilterExpression(" billstatus = '-1' "); //过滤条件不成立，无法下推单据。
                    // The same condition is added as a QFilter next to the text expression, and
                    // the description tells the user why the push is blocked.
                    QFilter qFilter = new QFilter("billstatus", "=", "-1");
                    e.getCustQFilters().add(qFilter);
                }
            }
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        ExtendedDataEntity[] expenseRows= e.getTargetExtDataEntitySet().FindByEntityKey("writeoffmoney");
        // Nothing is added when no apply entry had a balance or the target has no writeoffmoney
        // rows.
        if (applyBillExpenses == null || applyBillExpenses.size() < 1 || expenseRows == null || expenseRows.length < 1) {
            return;
        }
        //取出 报销单的 核销申请单的分录类型
        offEntryType = (EntryType) this.getTgtMainType().getAllEntities().get("writeoffapply");

        List<Long> sourceIds = new ArrayList<>();
        Map<Long,DynamicObject> mapSourceIdToReimburseBills = new HashMap<>();
        for (ExtendedDataEntity expenseRow : expenseRows) {

            // Marks each generated writeoffmoney row with sourcesign 1.
            expenseRow.setValue("sourcesign",1);
            // Link rows point back to loan expense entries; a source id of 0 means no link and is
            // skipped.
            DynamicObjectCollection linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("writeoffmoney_lk");
            for(DynamicObject linkRow : linkRows){
                Long sourceId = linkRow.getLong("writeoffmoney_lk_sid");
                if(sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0){
                    sourceIds.add(sourceId);
                    // Maps the loan entry id to the reimbursement bill that owns this row, so
                    // every loan entry pushed into the same bill maps to that bill.
                    mapSourceIdToReimburseBills.put(sourceId,(DynamicObject)expenseRow.getDataEntity().getParent());
                }
            }
        }
        // Each BFRow pairs a loan expense entry (getId) with the upstream entry it came from
        // (getSId).
        List<BFRow> sourceRows = BFTrackerServiceHelper.loadSourceRowIds("er_dailyloanbill", "expenseentryentity",sourceIds.toArray(new Long[sourceIds.size()]));

        //取出申请单下的 费用明细的表id
        Long sourceTableId = EntityMetadataCache.loadTableDefine("er_dailyapplybill", "expenseentryentity").getTableId();

        //以申请单费用明细的主键为key映射报销单
        Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap<>();

        for(BFRow sourceRow : sourceRows){
            //获取借款单(费用明细)的主键
            Long entryId = sourceRow.getId().getEntryId();
            // Tracker rows for loan entries that produced no row in these target bills are
            // skipped.
            DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
            if(reimburseBill == null){
                continue;
            }
            Long sourceEntryId = sourceRow.getSId().getEntryId();
            // If two loan entries come from the same apply entry, the later one overwrites the
            // earlier, so an apply entry gets a write-off row on one reimbursement bill only.
            reimburseBillEntryRows.put(sourceEntryId,reimburseBill);
        }

        for (DynamicObject applyBillExpense : applyBillExpenses) {

            Long applyBillExpenseId = (Long) applyBillExpense.getPkValue();
            DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
            // Apply entries whose loans are not part of this push get no write-off row.
            if (reimburseBill == null) {
                continue;
            }
            BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
            if (balanceAmount != null && balanceAmount.compareTo(BigDecimal.ZERO)>0 ){
                DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffapply");
                // The new row is numbered after the rows already present: with 2 existing
                // write-off rows it gets seq 3 and is then appended.
                DynamicObject offRow = createWriteOffLoanRow(applyBillExpense,sourceTableId);
                //核销申请单序号
                offRow.set("seq",offRows.size() + 1);
                offRows.add(offRow);
            }
        }
    }

    /**
     * Builds one writeoffapply row and its link row from an apply expense entry; offEntryType must
     * already be set. The apply bill header is reached through the entry's parent, so the entry
     * must still belong to its loaded bill.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject applyExpense,Long sTableId){
        DynamicObject applyBill = (DynamicObject)applyExpense.getParent();
        //创建1个核销行
        //声明核销行
        DynamicObject offRow = new DynamicObject(offEntryType);
        //给核销行的属性赋值
        String applybillno = applyBill.getString("billno");
        // Requires the applier to be set on the apply bill; the person's name is copied as text.
        String applyperson = applyBill.getDynamicObject("applier").getString("name");
        Date applybilldate = applyBill.getDate("bizdate");
        String applydescription = applyBill.getString("description");
        DynamicObject applycurrency = applyExpense.getDynamicObject("entrycurrency");
        BigDecimal applyexchangerate = applyExpense.getBigDecimal("exchangerate");
        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal expebalanceamount = applyExpense.getBigDecimal("expebalanceamount");
        String expquotetype = applyExpense.getString("expquotetype");

        offRow.set("applybillno",applybillno);
        offRow.set("applyperson",applyperson );
        offRow.set("applybilldate",applybilldate);
        offRow.set("applydescription",applydescription );
        offRow.set("applycurrency",applycurrency);
        offRow.set("applyexchangerate",applyexchangerate );
        offRow.set("orgiexpebalanceamount",orgiexpebalanceamount);
        offRow.set("expebalanceamount",expebalanceamount);
        // The amounts to reimburse default to the full remaining balances, original currency into
        // reimbursedamount and local currency into reimbursedcurramount: a balance of 500 gives a
        // reimbursedamount of 500.
        offRow.set("reimbursedamount",orgiexpebalanceamount);
        offRow.set("reimbursedcurramount",expebalanceamount );

        offRow.set("sourceapplybillid",applyBill.getPkValue() );//申请单id，并非行
        offRow.set("sourceapplyentryid",applyExpense.getPkValue());

        offRow.set("orgfield",applyExpense.get("entrycostdept"));         //字段orgfield
        offRow.set("datefield",applyExpense.get("happendate"));   //字段datefield
        offRow.set("expenseitemfield",applyExpense.get("expenseitem"));     //字段expenseitemfield
        offRow.set("writeoffapplyquotetype",expquotetype);

        //声明核销行关联关系行
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffapply_lk");
        // Each write-off row gets one link row with seq 1, holding the source table id, the apply
        // bill id and the apply entry id, so the tracker can trace the row back to its apply
        // entry.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq",1);
        offLinkRow.set("writeoffapply_lk_stableid",sTableId);
        offLinkRow.set("writeoffapply_lk_sbillid",applyBill.getPkValue());//申请单id，并非行
        offLinkRow.set("writeoffapply_lk_sid",applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }
}
