/*
 * Converts daily apply bills into reimbursement bills during a push, using three conversion
 * events. Before rows are built, it loads into loanBills the loan bills raised from the selected
 * apply bills, and unless configuration says otherwise it blocks the push while any of them is in
 * status A to F. After field mapping it may bring unreimbursed trip orders into each target bill's
 * order entries. After links are created it reuses loanBills to add write-off rows for status G
 * loan entries that have a remaining balance, then drops drawn rows that those rows duplicate.
 * beforeBuildRowCondition must run first, because only it fills loanBills.
 */
package kd.fi.er.formplugin.daily.botp;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ApplyToReimburseAutoCreateLoanRowEnum;

public class DailyApplyToReimBotpPlugin extends AbstractToReimburseBotpPlugin {
    /**
     * Entry type of the target "writeoffmoney" entry. afterCreateLink sets it, and
     * createWriteOffLoanRow needs it to build new rows.
     */
    private EntryType offEntryType;
    /**
     * Loan bills whose expense entries point back to the selected apply bills, loaded with the
     * fields from getLoanBillSelectFileds. It is null until beforeBuildRowCondition runs, and
     * afterCreateLink returns early while it is null or empty.
     */
    protected DynamicObject[] loanBills = null;
    private static final Log logger = LogFactory.getLog(DailyApplyToReimBotpPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // 判断申请单下游的借款单是否在途
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // The selected rows' primary keys are apply bill ids, which are matched against the loan
        // entries' sourcebillid.
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        // The load happens before the config check, so afterCreateLink can still add write-off
        // rows when validation is switched off.
        loanBills = BusinessDataServiceHelper.load(
            "er_dailyloanbill", getLoanBillSelectFileds(),
            new QFilter[] {new QFilter("expenseentryentity.sourcebillid", "in", pkLists)});
        // When this config flag is true, the in-progress check is skipped entirely.
        boolean isValidate = ErStdConfig.getBoolean("applytoreimburse.validate.loanbill");
        if (isValidate) {
            logger.info("下推时不校验下游借款单是否在途---------------");
            return;
        }
        boolean waitingLoadBillFlag = false;
        String errorMsg = null;
        if (loanBills != null && loanBills.length > 0) {
            for (DynamicObject loanBill : loanBills) {
                String billstatus = loanBill.getString("billstatus");
                String waitingStatus = "A,B,C,D,E,F";
                // Because contains is tested against the comma-joined list, statuses A through F
                // count as in progress, while G is not in the list and passes. One match is enough
                // to block the push, hence the break.
                if (waitingStatus.contains(billstatus)) {
                    waitingLoadBillFlag = true;
                    errorMsg =
                        ResManager.loadKDString("单据下游有正在申请的借款，不能进行报销。", "DailyApplyToReimBotpPlugin_0", "fi-er-formplugin");
                    break;
                }
            }
        }

        if (waitingLoadBillFlag) {
            // 校验不通过
            e.setCustFilterDesc(errorMsg);
            // Instead of throwing, the push is limited to source rows with billstatus '-1', set
            // both as an expression and as a QFilter, and errorMsg is supplied as the filter
            // description.
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(qFilter);
        }

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        Long time = System.currentTimeMillis();
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // Only target bills of the main target entity are processed.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObject company = targetBill.getDynamicObject("company");
            // Order entries are generated only when the company is set and the meeting-to-trip
            // parameter is on for that company.
            if (company != null && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(company))) {
                genOrderEntrys(billDataEntity, srcfldPro, targetBill);
            }
        }
        logger.info("DailyApplyToReimBotpPlugin.afterFieldMapping 费用申请单下推耗费 {}",
            System.currentTimeMillis() - time);
    }

    /**
     * afterCreateLink and createWriteOffLoanRow read billno, billstatus, applier, bizdate,
     * description and the listed expense entry fields, so an override must keep all of them.
     */
    protected String getLoanBillSelectFileds() {
        return "id, "
            // 单据编号、状态
            + "billno, " + "billstatus, "
            // 基本信息
            + "applier, " + "bizdate," + "description, "
            // 费用行
            + "expenseentryentity.entrycurrency, " + "expenseentryentity.entrycostdept, "
            + "expenseentryentity.entrycostcompany, " + "expenseentryentity.exchangerate, "
            // 余额
            + "expenseentryentity.orgiexpebalanceamount, "
            + "expenseentryentity.expebalanceamount,"
            // 其他信息
            + "expenseentryentity.expenseitem,"
            + "expenseentryentity.expquotetype";
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        String autoCreate = ErStdConfig.get("applytoreimburse.autocreateloanrow");
        // Only the NO_AUTO_CREATE_LOANROW value stops processing. Any other value, including a
        // missing one (null), lets write-off rows be created.
        if (ApplyToReimburseAutoCreateLoanRowEnum.NO_AUTO_CREATE_LOANROW.getValue().equals(autoCreate)) {
            logger.info("下推上拉时不自动带出借款单-----------");
            return;
        }
        // Each extended entity is one writeoffapply entry row of a target reimburse bill.
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffapply");
        if (loanBills == null || loanBills.length < 1 || expenseRows == null || expenseRows.length < 1) {
            return;
        }

        // This must be set before createWriteOffLoanRow is called further down.
        this.offEntryType = (EntryType)getTgtMainType().getAllEntities().get("writeoffmoney");
        List<Long> sourceIds = new ArrayList();
        List<Long> sourceBillIds = new ArrayList();
        Map<Long, DynamicObject> mapSourceIdToReimburseBills = new HashMap();
        for (ExtendedDataEntity expenseRow : expenseRows) {
            DynamicObjectCollection linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("writeoffapply_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("writeoffapply_lk_sid");
                // Link rows with a null or zero source id are skipped. Each remaining row yields
                // the apply entry id, its bill id and the owning reimburse bill.
                if (sourceId == null || sourceId.compareTo(Long.valueOf("0")) == 0) {
                    // 非下推生成的行，跳过
                    continue;
                }
                sourceIds.add(sourceId);
                sourceBillIds.add(linkRow.getLong("writeoffapply_lk_sbillid"));
                // The parent of the entry row is the reimburse bill. A later link row with the
                // same source entry id overwrites the earlier mapping.
                mapSourceIdToReimburseBills.put(sourceId, (DynamicObject)expenseRow.getDataEntity().getParent());
            }
        }
        // Looks up the downstream rows of those apply expense entries. If entry-level tracking
        // returns nothing, the lookup falls back to the source bill ids.
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds("er_dailyapplybill", "expenseentryentity",
            sourceIds.toArray(new Long[sourceIds.size()]));
        if (targetRows.isEmpty()) {
            targetRows = BFTrackerServiceHelper.loadTargetRowIds("er_dailyapplybill",
                sourceBillIds.toArray(new Long[sourceBillIds.size()]), null);
        }

        // Table id of the loan expense entries, written into each new link row so the write-off
        // row tracks back to its loan entry.
        Long targetTableId = EntityMetadataCache.loadTableDefine("er_dailyloanbill", "expenseentryentity").getTableId();
        // Maps each downstream entry id to the reimburse bill whose writeoffapply row links to the
        // same apply entry. Ids from other downstream bill types may be stored, but only loan
        // expense entry ids are looked up later.
        Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap();
        for (BFRow targetRow : targetRows) {
            Long sourceEntryId = targetRow.getSId().getEntryId();
            DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(sourceEntryId);
            // Tracked rows whose source entry id was not collected above are ignored.
            if (reimburseBill == null) {
                continue;
            }
            Long targetEntryId = targetRow.getId().getEntryId();
            reimburseBillEntryRows.put(targetEntryId, reimburseBill);
        }

        for (DynamicObject loanBill : loanBills) {
            String billstatus = loanBill.getString("billstatus");
            // Only loan bills in status G get write-off rows.
            if (!"G".equals(billstatus)) {
                continue;
            }
            DynamicObjectCollection loanBillExpenses = loanBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanBillExpense : loanBillExpenses) {
                Long loanBillExpenseId = (Long)loanBillExpense.getPkValue();
                DynamicObject reimburseBill = reimburseBillEntryRows.get(loanBillExpenseId);
                if (reimburseBill == null) {
                    continue;
                }
                BigDecimal balanceAmount = loanBillExpense.getBigDecimal("orgiexpebalanceamount");
                // Entries with a null, zero or negative original-currency balance are skipped. For
                // example, a balance of 0 adds nothing, and a balance of 500 adds a row with
                // loanamount 500.
                if (balanceAmount == null || balanceAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
                DynamicObject offRow = createWriteOffLoanRow(loanBillExpense, targetTableId);
                // seq continues after the existing rows: if the bill already has two rows, the new
                // one gets 3.
                offRow.set("seq", Integer.valueOf(offRows.size() + 1));
                offRows.add(offRow);
            }
        }

        // After rows are added, drawn rows for the same loan bills are removed.
        clearDrawOffRows(reimburseBillEntryRows);
    }

    /**
     * For each reimburse bill, splits the writeoffmoney rows by sourcesign and removes unsigned
     * rows whose sourcebillid also has a signed row. Example: A (unsigned, bill 100), B (signed,
     * bill 100) and C (unsigned, bill 200) give the common key set {100}, so A is removed and B
     * and C stay. A bill mapped from several entries is processed again with the same result.
     */
    protected void clearDrawOffRows(Map<Long, DynamicObject> reimburseBillEntryRows) {
        Collection<DynamicObject> reimburseBills = reimburseBillEntryRows.values();

        ArrayListMultimap drawMultimap = ArrayListMultimap.create();
        ArrayListMultimap pushMultimap = ArrayListMultimap.create();

        for (DynamicObject reimburseBill : reimburseBills) {
            // The multimaps are reused across bills, so they are cleared first.
            drawMultimap.clear();
            pushMultimap.clear();
            DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
            Iterator<DynamicObject> iterator = offRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (!next.getBoolean("sourcesign")) {
                    drawMultimap.put(next.getString("sourcebillid"), next);
                } else {
                    pushMultimap.put(next.getString("sourcebillid"), next);
                }
            }

            Set<String> drawSet = drawMultimap.keySet();
            Set<String> pushSet = pushMultimap.keySet();

            // keySet is a view, so retainAll also removes those keys from drawMultimap. drawSet
            // then holds only the bill ids present in both groups.
            drawSet.retainAll(pushSet);

            iterator = offRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                // Only unsigned rows are removed; signed rows for the same loan bill remain.
                if (drawSet.contains(next.getString("sourcebillid")) && !next.getBoolean("sourcesign")) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds one writeoffmoney row from a loan expense entry and its parent loan bill, with
     * sourceTableId being the loan entry table id. It relies on offEntryType, so it may only be
     * called after afterCreateLink sets that field.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject loanExpense, Long sourceTableId) {
        DynamicObject loanBill = (DynamicObject)loanExpense.getParent();
        DynamicObject offRow = new DynamicObject(offEntryType);
        // 下游借款单信息 / 费用行信息
        String loanBillNo = loanBill.getString("billno");
        // Reads the applier's name, so the loan bill is expected to have an applier.
        String loanPerson = loanBill.getDynamicObject("applier").getString("name");
        Date loanApplyDate = loanBill.getDate("bizdate");
        String loanDescription = loanBill.getString("description");
        DynamicObject entrycostdept = loanExpense.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = loanExpense.getDynamicObject("entrycostcompany");
        DynamicObject loancurrency = loanExpense.getDynamicObject("entrycurrency");
        DynamicObject expenseitem = loanExpense.getDynamicObject("expenseitem");
        BigDecimal loanexchangerate = loanExpense.getBigDecimal("exchangerate");
        BigDecimal loanamount = loanExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal currloanamount = loanExpense.getBigDecimal("expebalanceamount");
        String expquotetype = loanExpense.getString("expquotetype");

        offRow.set("sourceentrycostdept", entrycostdept);
        offRow.set("sourceentrycostcompany", entrycostcompany);

        offRow.set("loanbillnov1", loanBillNo);
        offRow.set("loanperson", loanPerson);
        offRow.set("loanapplydatev1", loanApplyDate);
        offRow.set("loandescriptionv1", loanDescription);
        offRow.set("loancurrency", loancurrency);
        offRow.set("loanexchangerate", loanexchangerate);
        // The original-currency balance fills both loanamount and accloanamount, and the
        // local-currency balance fills both currloanamount and curraccloanamount.
        offRow.set("loanamount", loanamount);
        offRow.set("currloanamount", currloanamount);
        offRow.set("accloanamount", loanamount);
        offRow.set("curraccloanamount", currloanamount);
        // 挂接下游借款单
        offRow.set("sourcebillid", loanBill.getPkValue());
        offRow.set("sourceentryid", loanExpense.getPkValue());
        // Marks the row as created here, and clearDrawOffRows keeps rows carrying this sign.
        offRow.set("sourcesign", Integer.valueOf(1));
        // 其他信息
        offRow.set("sourceexpenseitem", expenseitem);
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("srcbilltype", "er_dailyloanbill");

        // A single link row ties the write-off row to the loan bill and its entry through the
        // table id, bill id and entry id.
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", Integer.valueOf(1));
        offLinkRow.set("writeoffmoney_lk_stableid", sourceTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", loanBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", loanExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }

    /**
     * 根据申请单下推携带未报销的耗费
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro,
        DynamicObject targetBill) {
        Long time = System.currentTimeMillis();
        // ConvertSource holds the source apply bill rows. Their id and billno are read through the
        // mapped field properties, so srcfldPro must contain both.
        List<DynamicObject> sourceBillRows = (List)billDataEntity.getValue("ConvertSource");
        List<Long> applyBillIds = new ArrayList(sourceBillRows.size());
        List<String> applyBillNos = new ArrayList(sourceBillRows.size());
        for (int i = 0; i < sourceBillRows.size(); i++) {
            Long reqbillId = (Long)srcfldPro.get("id").getValue(sourceBillRows.get(i));
            String reqbillNo = (String)srcfldPro.get("billno").getValue(sourceBillRows.get(i));
            applyBillIds.add(reqbillId);
            applyBillNos.add(reqbillNo);
        }
        // 获取可用未报销的耗费数据
        Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        // Unreimbursed orders are queried for these apply bills, limited to the target bill's
        // company.
        List<DynamicObject> notReimbursedOrderList =
            TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByDailyApply(applyBillIds, applyBillNos, companyId);
        DynamicObjectCollection orderEntry = targetBill.getDynamicObjectCollection("orderentry");
        Set<String> existOrderNumSet = new HashSet<>();
        orderEntry.stream().forEach(v -> {
            existOrderNumSet.add(v.getString("ordernumber"));
        });
        // Drops unavailable orders and any order whose ordernum already appears as ordernumber in
        // orderentry, so running this again adds no duplicates.
        notReimbursedOrderList.removeIf(m -> !TripNotReimbursedOrderUtil.checkAvailableOrder(m) 
                || existOrderNumSet.contains(m.getString("ordernum")));
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return;
        }
        // 带出携带耗费分录
        String formId = targetBill.getDataEntityType().getName();
        // 耗费统一挂到第一条费用行
        DynamicObjectCollection expenseentryentity = targetBill.getDynamicObjectCollection("expenseentryentity");
        // All orders are attached to the first expense entry. If the bill has no expense entry, an
        // empty one is added to carry them; if the collection is null, nothing is generated.
        if (expenseentryentity != null && expenseentryentity.size() > 0) {
            DynamicObject expenseEntry = expenseentryentity.get(0);
            DailyReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, expenseEntry, orderEntry,
                notReimbursedOrderList, false, null, null, formId, null);
        } else if (expenseentryentity != null && expenseentryentity.size() == 0) {
            DynamicObject expenseEntry = expenseentryentity.addNew();
            DailyReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, expenseEntry, orderEntry,
                notReimbursedOrderList, false, null, null, formId, null);
        }
        // Logs the elapsed milliseconds since the start of this method.
        logger.info("DailyApplyToReimBotpPlugin.genOrderEntrys 申请单下推耗费 {}", System.currentTimeMillis() - time);
    }
}
