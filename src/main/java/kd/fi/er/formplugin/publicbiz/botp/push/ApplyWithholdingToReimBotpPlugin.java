/*
 * Carries withholding bills linked to the pushed source rows into the withholding entry of each
 * target bill. After the source data is read, it loads the withholding bills that qualify: each
 * has an expense entry whose source bill id is among the selected rows, has status "E", has
 * positive original and local balances, and is not a write-off. After links are created, it reads
 * each target bill's link rows and asks the tracker which rows were pushed from those source
 * entries, keeping only rows in the withholding bill's expense table. It then appends one
 * withholding row per matched withholding entry not already present. The withholdingBills field
 * carries state from afterGetSourceData to afterCreateLink, and withholdingEntryType must be set
 * in buildWhEntrys before createWithholdinRow runs.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 下推时将源单关联的费用预提单带入目标单的预提分录
 */
public class ApplyWithholdingToReimBotpPlugin extends AbstractConvertPlugIn {

    /** 目标单预提分录类型 */
    private EntryType withholdingEntryType;
    /** 源单关联的费用预提单 */
    protected DynamicObject[] withholdingBills = null;

    /**
    * 预提单查询的字段
     *
    */
    protected static String getWithholdingBillSelectedFields() {
        // createWithholdinRow reads applier, billno, bizdate, description and withholdingtype from
        // the header, and currency, rate, balance, cost and counterpart fields from the entry, so
        // each field it reads has to stay in this list for the loaded bills to carry it.
        return String.join(",", "id", //
            "billno", //
            "applier", //
            "description", //
            "bizdate", //
            "billstatus", //
            "currency",
            "costcompany",
            "costdept",
            "expenseentryentity.entrycostdept",
            "expenseentryentity.entrycostcompany",
            "expenseentryentity.id", //  分录Id
            "expenseentryentity.expenseitem",
            "expenseentryentity.wbsrcbillno",
            "expenseentryentity.orgiexpebalanceamount",
            "expenseentryentity.expebalanceamount",
            "expenseentryentity.reimbursedamount",
            "expenseentryentity.reimbursedcurramount",
            "expenseentryentity.entrycurrency",
            "expenseentryentity.exchangerate",
            "expenseentryentity.std_entrycostcenter",
            "expenseentryentity.entrydesc",
            "expenseentryentity.wbsrcbillid",
            "expenseentryentity.wbsrcentryid",
            "expenseentryentity.expquotetype",
            "wlunit",
            "wltype",
            "entrywltype",
            "entrywlunit",
            "withholdingtype"
        );
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // The ids of the selected source rows become the "in" list matched against each
        // withholding entry's source bill id.
        List<DynamicObject> selectedRows = e.getSourceRows(); //这里传入的为源头单据的选中行
        List<Object> pkLists = selectedRows.stream().map(l -> l.get("id")).collect(Collectors.toList());
        // 获取源单关联的、已生效且有剩余金额的非冲销预提单
        withholdingBills = BusinessDataServiceHelper.load("er_withholdingbill", ApplyWithholdingToReimBotpPlugin.getWithholdingBillSelectedFields(),
            new QFilter[] {
                new QFilter("expenseentryentity.wbsrcbillid", "in", pkLists),
                new QFilter("billstatus", "=", "E"),
                new QFilter("expenseentryentity.orgiexpebalanceamount", ">",
                    BigDecimal.ZERO),
                new QFilter("expenseentryentity.expebalanceamount", ">",
                    BigDecimal.ZERO),
                new QFilter("iswriteoff", "=", Boolean.FALSE)
            });
    }

    @Override
    public void afterCreateLink(final AfterCreateLinkEventArgs e) {
        // Only target entities of key writeoffapply are processed; their link rows lead back to
        // the source entries.
        super.afterCreateLink(e);
        // 关联回填费用预提单明细
        ExtendedDataEntity[] expDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffapply");
        buildWithholdingEntrys(expDataEntities, withholdingBills);
    }

    private void buildWithholdingEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills) {
        buildWhEntrys(entitiesData, withholdingBills, "er_withholdingbill");
    }

    /** 根据源单构造下游单据的预提分录 **/
    private void buildWhEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills,
                               String withholdingBillFormId) {
        // Nothing is built when there are no target entities or no qualifying withholding bills.
        if (entitiesData == null || entitiesData.length < 1 || withholdingBills == null || withholdingBills.length < 1) {
            // 数据为空直接返回
            return;
        }
        // The target's withholdingentry type is kept in a field because createWithholdinRow builds
        // new rows from it.
        this.withholdingEntryType = (EntryType)getTgtMainType().getAllEntities().get("withholdingentry");
        List<Long> sourceIds = Lists.newArrayList();
        Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();
        List<Long> sourceBillIds = Lists.newArrayList();

        for (ExtendedDataEntity entity : entitiesData) {
            // In each link row, sid is the source entry id and sbillid the source bill id; ids of
            // 0 are ignored.
            DynamicObjectCollection linkRows = entity.getDataEntity().getDynamicObjectCollection("writeoffapply_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("writeoffapply_lk_sid");
                if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
                    sourceIds.add(sourceId);
                    // The parent of the writeoffapply row is the target bill; if two target bills
                    // link the same source entry, the later one wins.
                    mapSourceIdToPublicBills.put(sourceId, (DynamicObject)entity.getDataEntity().getParent());
                }
                Long sourceBillId = linkRow.getLong("writeoffapply_lk_sbillid");
                // Source bill ids are collected without duplicates.
                if (sourceBillId != null && sourceBillId.compareTo(Long.valueOf("0")) != 0 && !sourceBillIds
                    .contains(sourceBillId)) {
                    sourceBillIds.add(sourceBillId);
                }
            }
        }
        // 查询源单分录下推生成的目标分录
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(this.getSrcMainType().getName(),
            "expenseentryentity", sourceBillIds.toArray(new Long[sourceBillIds.size()]),
            sourceIds.toArray(new Long[sourceIds.size()]), OperateOption.create());

        // The table id of the withholding bill's expense entry both filters tracker rows and is
        // written into the new rows' link records.
        Long withholdingBillTableId =
            EntityMetadataCache.loadTableDefine(withholdingBillFormId, "expenseentryentity").getTableId();

        // 预提单分录id -> 目标单据
        Map<Long, DynamicObject> publicreimBillEntryRows = new TreeMap<Long, DynamicObject>();

        for (BFRow targetRow : targetRows) {
            // 只保留预提单分录
            if (withholdingBillTableId.compareTo(targetRow.getId().getTableId()) != 0) {
                continue;
            }
            Long sourceEntryId = targetRow.getSId().getEntryId();
            // A pushed row whose source entry is not linked from any target bill in this batch is
            // dropped.
            DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
            if (publicReimBill == null) {
                continue;
            }
            Long targetEntryId = targetRow.getId().getEntryId();
            // Maps each withholding bill entry id to the target bill that should receive it.
            publicreimBillEntryRows.put(targetEntryId, publicReimBill);
        }

        //从源头抽取出来的预提单
        for (DynamicObject srcBill : withholdingBills) {
            DynamicObjectCollection withholdingBillEntrys = srcBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject withholdingBillEntry : withholdingBillEntrys) {
                Long srcOfTgtBillExpenseId = (Long)withholdingBillEntry.getPkValue();
                // 获取预提单分录对应的目标单据
                DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
                // Withholding entries that were loaded but not pushed from a selected source row
                // are skipped.
                if (publicReimburseBill == null) {
                    continue;
                }
                //获取目标单据上的预提分录
                DynamicObjectCollection offRows = publicReimburseBill.getDynamicObjectCollection("withholdingentry");
                // An entry already present, matched by whsrcentryid, is not added a second time.
                boolean isExist = false;
                for (DynamicObject row : offRows){
                    Long sourceentryid = row.getLong("whsrcentryid");
                    Long withholdingBillExpensePk = (Long)withholdingBillEntry.getPkValue();
                    if (sourceentryid != null && withholdingBillExpensePk != null && sourceentryid.compareTo(withholdingBillExpensePk) == 0){
                        isExist = true;
                    }
                }
                if (!isExist){
                    DynamicObject offRow = createWithholdinRow(withholdingBillEntry, withholdingBillTableId);

                    // The new row is numbered after the existing ones: with 2 rows present it gets
                    // seq 3.
                    offRow.set("seq", offRows.size() + 1);
                    offRows.add(offRow);
                }
            }
        }


    }
    /**
     * Builds one withholding row from a withholding bill entry, taking bill number, applier name,
     * date and description from the parent bill, and currency, rate, balances, cost and
     * counterpart data from the entry.
     */
    private DynamicObject createWithholdinRow(DynamicObject withholdingBillEntry, Long withholdingBillTableId) {
        DynamicObject entryRow = new DynamicObject(this.withholdingEntryType);
        
        DynamicObject withholdingBill = (DynamicObject)withholdingBillEntry.getParent();
        String billno = withholdingBill.getString("billno");
        DynamicObject entrycostdept = withholdingBillEntry.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = withholdingBillEntry.getDynamicObject("entrycostcompany");
        String applierName = withholdingBill.getDynamicObject("applier").getString("name");
        Date projApplyDate = withholdingBill.getDate("bizdate");
        String projDescription = withholdingBill.getString("description");
        DynamicObject projCurrency = withholdingBillEntry.getDynamicObject("entrycurrency");
        DynamicObject projExpenseitem = withholdingBillEntry.getDynamicObject("expenseitem");
        BigDecimal exchangerate = withholdingBillEntry.getBigDecimal("exchangerate");
        BigDecimal orgiExpeBalanceAmount = withholdingBillEntry.getBigDecimal("orgiexpebalanceamount");
        BigDecimal curExpeBalanceAmount = withholdingBillEntry.getBigDecimal("expebalanceamount");
        String expquotetype = withholdingBillEntry.getString("expquotetype");

        //往来信息取预提单分录上的
        String entrywltype = withholdingBillEntry.getString("entrywltype");
        DynamicObject entrywlunit = withholdingBillEntry.getDynamicObject("entrywlunit");

        // Each row is marked as coming from er_withholdingbill.
        entryRow.set("whsrcbilltype", "er_withholdingbill");
        entryRow.set("whbillpayertype", entrywltype);
        entryRow.set("whbillpayerid", entrywlunit);
        entryRow.set("whentrycostdeptid", entrycostdept);
        entryRow.set("whentrycostcompanyid", entrycostcompany);
        entryRow.set("withholdingbillno", billno);
        entryRow.set("whpayername", applierName);
        entryRow.set("whbizdate", projApplyDate);
        entryRow.set("whdescription", projDescription);
        entryRow.set("whcurrency", projCurrency);
        entryRow.set("whexchangerate", exchangerate);
        entryRow.set("orgiwhbalanceamount", orgiExpeBalanceAmount);
        entryRow.set("whbalanceamount", curExpeBalanceAmount);
        // The reimbursed amounts start out equal to the full remaining balances in both
        // currencies.
        entryRow.set("whbursedamount", orgiExpeBalanceAmount);
        entryRow.set("whbursedcurramount", curExpeBalanceAmount);
        entryRow.set("whsrcbillid", withholdingBill.getPkValue());
        entryRow.set("whsrcentryid", withholdingBillEntry.getPkValue());
        entryRow.set("whitemid", projExpenseitem);
        entryRow.set("whquotetype", expquotetype);
        entryRow.set("withholdingtype", withholdingBill.getDynamicObject("withholdingtype"));
        // 回填关联关系
        DynamicObjectCollection offLinkRows = entryRow.getDynamicObjectCollection("withholdingentry_lk");
        // A single link record with seq 1 ties the row back to the withholding bill's table, bill
        // id and entry id.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("withholdingentry_lk_stableid", withholdingBillTableId);
        offLinkRow.set("withholdingentry_lk_sbillid", withholdingBill.getPkValue());
        offLinkRow.set("withholdingentry_lk_sid", withholdingBillEntry.getPkValue());
        offLinkRows.add(offLinkRow);
        return entryRow;
    }
}
