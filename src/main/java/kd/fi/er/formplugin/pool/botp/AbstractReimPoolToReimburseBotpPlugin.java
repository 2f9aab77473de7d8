/*
 * Converts reimbursement-pool records into reimbursement bills through the BOTP conversion events.
 * afterBuildDrawFilter limits which pool records can be drawn. afterFieldMapping handles header
 * fields, clears expense items a cost department may not use, and then calls refreshInvoiceEntry,
 * which assigns ids to new rows, defaults currency and exchange rate, and relinks invoice items to
 * the new expense and invoice rows. afterConvert runs last and uses those links to fill each
 * expense row's invoice type. Row edits are limited to rows whose ids appear in the conversion's
 * extended entity set, so entries already on a drawn-into bill keep their values.
 */
package kd.fi.er.formplugin.pool.botp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销池单据转报销单的公共转换插件
 */
public class AbstractReimPoolToReimburseBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(AbstractReimPoolToReimburseBotpPlugin.class);

    /**
     * Header fields passed to ReimBotpUtils.handleHead together with the rule's mapped target
     * keys; the set is unmodifiable, so any attempt to change the shared static instance throws
     * instead of affecting later conversions.
     */
    private static final Set<String> NOTNEEDMAPFIELD = Collections.unmodifiableSet(Sets.newHashSet("costcompany", "costdept"));

    /**
     * 添加单据池过滤条件
     */
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {

        // In a draw the target is the existing bill, so its rows' wbsrcbillid values are pool
        // records already drawn in; for rows with 101 and 102 the filter becomes id not in {101,
        // 102}, which keeps a record from being drawn twice.
        DynamicObject bill = e.getTargetDataEntity();
        DynamicObjectCollection itemColl = bill.getDynamicObjectCollection("expenseentryentity");
        Set<Long> srcRecordId = itemColl.stream()
                .map(item -> item.getLong("wbsrcbillid"))
                .collect(Collectors.toSet());
        QFilter qfId = new QFilter("id", "not in", srcRecordId);
        QFilter qFilter = e.getPlugFilter();
        // With no filter from earlier plugins the id filter becomes the base; otherwise it is
        // ANDed onto the existing filter object.
        if (qFilter == null) {
            qFilter = qfId;
        } else {
            qFilter.and(qfId);
        }

        // 根据用户配置，设置单据过滤条件
        String filter = ErStdConfig.getRecordPoolDrawFilter();
        // Setting "1" keeps only records whose target currency equals the bill currency and "2"
        // only records with the bill's cost company; any other value adds neither condition.
        if (StringUtils.equals(filter, "1")) {
            DynamicObject currency = bill.getDynamicObject("currency");
            qFilter.and(new QFilter("targetbillcurrency", "=", ErCommonUtils.getPk(currency)));
        } else if (StringUtils.equals(filter, "2")) {
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            qFilter.and(new QFilter("costcompany", "=", ErCommonUtils.getPk(costcompany)));
        }
        // Regardless of the setting, only records created by the current user can be drawn.
        QFilter qfCreator = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        qFilter.and(qfCreator);
        // The combined filter must be written back, or the conversion keeps using the original
        // one.
        e.setPlugFilter(qFilter);
        this.printLogger("qFilter：" + qFilter);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntity[] itemRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        this.printLogger("generate expense data：" + itemRows.length);
        // 获取规则配置的字段映射值
        Set<String> mapFieldSet = this.getRule().getFieldMapPolicy().getFieldMaps().stream()
                .map(item -> item.getTargetFieldKey())
                .collect(Collectors.toSet());

        /*
         * 处理单头中无需按规则映射的字段
         */
        ReimBotpUtils.handleHead(NOTNEEDMAPFIELD, e.getTargetExtDataEntitySet().FindByEntityKey(this.getTargetNumber()), mapFieldSet);

        /*
         * 费用项目不在费用承担部门可用的费用项目范围内时，清空费用项目
         */
        Map<Long, Set<Long>> targetCostDeptPkIds = this.getTargetCostDeptPkId(e.getTargetExtDataEntitySet());
        // getTargetCostDeptPkId also syncs cost company and department between header and new
        // rows, so it has to run before the loop below reads each row's entrycostdept.
        Map<Long, Set<Object>> costDeptIdAndItemIdsMap = ReimBotpUtils.getCostAllowUseItemIds(this.getTargetNumber(), targetCostDeptPkIds);
        for (int i = 0; i < itemRows.length; i++) {
            // Rows without an entry cost department skip the check and keep whatever item mapping
            // gave them.
            DynamicObject entrycostdept = itemRows[i].getDataEntity().getDynamicObject("entrycostdept");
            if (entrycostdept != null) {
                // The map may lack this department (its bill had no company), and then the row
                // skips the item check; it is filled from the department-to-company grouping built
                // by getTargetCostDeptPkId.
                Set<Object> expenseItemIds = costDeptIdAndItemIdsMap.get(entrycostdept.getPkValue());
                if (expenseItemIds == null) {
                    continue;
                }
                // 加入核销申请相关的费用项目
                List<Long> extItem = ReimBotpUtils.expenseOfWriteOffApply(itemRows[i].getDataEntity());
                // addAll works on the set stored in the map, so write-off items added for one row
                // also count for later rows with the same department.
                expenseItemIds.addAll(extItem);

                // 费用项目是否符合费用归属部门id的费用项目清单
                this.printLogger("costdept：" + targetCostDeptPkIds + "，expenseitem：" + expenseItemIds);
                DynamicObject expenseItem = itemRows[i].getDataEntity().getDynamicObject("expenseitem");
                // For a department allowing items {5, 7}, a row with item 9 has it cleared, while
                // a row with no item is left as it is.
                if (expenseItem != null && !expenseItemIds.contains(expenseItem.getPkValue())) {
                    itemRows[i].getDataEntity().set("expenseitem", null);
                }
            }
        }
        // Runs after the item cleanup, so ids, currency and invoice links are set on the final row
        // values.
        this.refreshInvoiceEntry(e.getTargetExtDataEntitySet());
    }

    /**
     * 刷新下游单据的币别、汇率，以及费用明细、发票与发票明细之间的分录关联
     */
    protected void refreshInvoiceEntry(ExtendedDataEntitySet dataEntitySet) {
        // Currency, iscurrency and exchangerate are derived below only when the rule does not map
        // them itself.
        Set<String> mapFieldSet = this.getRule().getFieldMapPolicy().getFieldMaps().stream()
                .map(item -> item.getTargetFieldKey())
                .collect(Collectors.toSet());

        // 设置下游主单ID
        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey(this.getTargetNumber());
        // Header rows get ids first; this happens even when there are no expense rows and the
        // method returns early.
        this.setAndGetSelectedRowEntryId(extendedDataEntities);

        // 设置下游单据分录ID
        ExtendedDataEntity[] targetItemEntrys = dataEntitySet.FindByEntityKey("expenseentryentity");
        if (targetItemEntrys == null || targetItemEntrys.length == 0) {
            return;
        }
        this.setAndGetSelectedRowEntryId(targetItemEntrys);

        // Collected after id assignment, so newly generated rows are identified by their real ids.
        Set<Long> convertItemIds = Arrays.stream(targetItemEntrys)
                .map(item -> (Long) item.getDataEntity().getPkValue())
                .collect(Collectors.toSet());
        // Shared across all bills in the loop: key is the source record id from wbsrcbillid, value
        // the new expense entry id; a later row with the same source id overwrites the earlier
        // one.
        Map<Long, Long> sItemIdAndTItemId = Maps.newHashMapWithExpectedSize(targetItemEntrys.length);
        for (int i = 0; i < extendedDataEntities.length; i++) {
            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("currency");
            DynamicObject company = targetBill.getDynamicObject("company");
            // If the rule does not map currency, the mapped value is always replaced by the base
            // currency of the bill's company; if it is mapped but came out empty, the same
            // fallback applies.
            if (currency == null || !mapFieldSet.contains("currency")) {
                currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(ErCommonUtils.getPk(company));
                targetBill.set("currency", currency);
            }
            this.printLogger("basecurrency: " + currency);
            DynamicObjectCollection expenseEntry = targetBill.getDynamicObjectCollection("expenseentryentity");
            // Distinct entry currency ids across every expense row of the bill, old and new.
            Set<Long> allCurrencyIds = expenseEntry.stream()
                    .map(item -> ErCommonUtils.getPk(item.get("entrycurrency")))
                    .collect(Collectors.toSet());
            // Several entry currencies always set iscurrency; a single one sets it only when the
            // rule leaves iscurrency unmapped and the currency differs from the bill's, e.g. all
            // rows in currency 2 on a bill in currency 1. It is never set to false here.
            if (allCurrencyIds.size() > 1) {
                targetBill.set("iscurrency", true);
            } else if (allCurrencyIds.size() == 1 && !mapFieldSet.contains("iscurrency")) {
                Long entryId = allCurrencyIds.stream().findFirst().get();
                Long currencyId = ErCommonUtils.getPk(currency);
                if (Longs.compare(currencyId, entryId) != 0) {
                    targetBill.set("iscurrency", true);
                }
            }
            DynamicObjectCollection itemEntity = targetBill.getDynamicObjectCollection("expenseentryentity");
            for (int j = 0; j < itemEntity.size(); j++) {
                DynamicObject item = itemEntity.get(j);
                // 获取下游单据新生成的分录ID
                Long tarEntryid = (Long) item.getPkValue();
                if (convertItemIds.contains(tarEntryid)) {
                    // 获取上游单据明细对应的单据ID
                    Long srcBillid = item.getLong("wbsrcbillid");
                    // Marks the row with the source main type name for tracing.
                    item.set("wbsrcbilltype", this.getSrcMainType().getName());
                    sItemIdAndTItemId.put(srcBillid, tarEntryid);
                    // 规则未映射汇率时，按分录币别与单据币别取汇率
                    if (!mapFieldSet.contains("exchangerate")) {
                        DynamicObject entryCurrency = item.getDynamicObject("entrycurrency");
                        // Rate from the row's currency to the bill currency, looked up with the
                        // bill's company and the bill itself.
                        BigDecimal exchangeRate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(entryCurrency),
                                ErCommonUtils.getPk(currency),
                                ErCommonUtils.getPk(company), targetBill);
                        this.printLogger("currency：" + entryCurrency + " , taxrate：" + exchangeRate);
                        item.set("exchangerate", exchangeRate);
                    }
                    String invoiceNo = item.getString("invoiceno_entry");
                    // Any row carrying an invoice number is marked as coming from the invoice
                    // cloud.
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        item.set("itemfrom", ItemFrom.InvoiceCloud.getValue());
                    }
                }
            }
            // Invoice rows come from the whole entity set, not just this bill, and are looked up
            // again for every bill.
            ExtendedDataEntity[] targetInvoiceEntry = dataEntitySet.FindByEntityKey("invoiceentry");
            this.setAndGetSelectedRowEntryId(targetInvoiceEntry);

            // Ids are collected after assignment so new invoice rows match entries in the bill's
            // collection.
            Set<Long> convertInviceIds = Arrays.stream(targetInvoiceEntry)
                    .map(item -> (Long) item.getDataEntity().getPkValue())
                    .collect(Collectors.toSet());
            this.printLogger("generate invoice data：" + targetInvoiceEntry.length);
            if (targetInvoiceEntry == null || targetInvoiceEntry.length == 0) {
                continue;
            }
            DynamicObjectCollection invoiceEntry = targetBill.
                    getDynamicObjectCollection("invoiceentry");
            // 获取发票明细ID集合
            ExtendedDataEntity[] targetInvoiceItemEntry = dataEntitySet.FindByEntityKey("invoiceitementry");
            this.setAndGetSelectedRowEntryId(targetInvoiceItemEntry);
            Set<Long> convertInviceItemIds = Arrays.stream(targetInvoiceItemEntry)
                    .map(item -> (Long) item.getDataEntity().getPkValue())
                    .collect(Collectors.toSet());

            // Per bill, maps each source invoice entry id from invoicesrcentryid to the new
            // invoice entry id.
            Map<Long, Long> sInvocieIdAndTInvocieId = Maps.newHashMapWithExpectedSize(targetInvoiceEntry.length);
            for (DynamicObject invoice : invoiceEntry) {
                Long tarEntryid = (Long) invoice.getPkValue();
                if (!convertInviceIds.contains(tarEntryid)) {
                    continue;
                }
                // 获取上游单据明细对应的单据ID
                Long srcEntryid = invoice.getLong("invoicesrcentryid");
                invoice.set("invoicesrcbilltype", this.getSrcMainType().getName());
                sInvocieIdAndTInvocieId.put(srcEntryid, tarEntryid);
            }
            // 将发票明细关联的费用分录与发票分录替换为下游新生成的分录ID
            DynamicObjectCollection invoiceItemEntry = targetBill.
                    getDynamicObjectCollection("invoiceitementry");
            for (DynamicObject invoiceItem : invoiceItemEntry) {
                if (!convertInviceItemIds.contains(invoiceItem.getPkValue())) {
                    continue;
                }
                // 关联的费用分录ID
                Long itemId = invoiceItem.getLong("itementryid");
                // Both links are rewritten with the maps built above; when the stored id has no
                // map entry, get returns null and the link is set to null.
                Long targetItemEntryId = sItemIdAndTItemId.get(itemId);
                invoiceItem.set("itementryid", targetItemEntryId);
                // 关联的发票分录ID
                Long invoiceId = invoiceItem.getLong("invoiceheadentryid");
                Long targetInvoiceEntryId = sInvocieIdAndTInvocieId.get(invoiceId);
                invoiceItem.set("invoiceheadentryid", targetInvoiceEntryId);
            }
            this.printLogger("expenseEntityMap: " + sItemIdAndTItemId + " , invoiceEntryMapid：" + sInvocieIdAndTInvocieId);
        }
    }


    /**
     * 根据发票映射关系回写费用明细的发票类型，并刷新进项冲销信息
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTargetNumber());
        ExtendedDataEntity[] targetItemEntrys = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        // Without new expense rows, or below without new invoice rows, there is nothing to type
        // and the method stops.
        if (targetItemEntrys == null || targetItemEntrys.length == 0) {
            return;
        }

        Set<Long> convertItemIds = Arrays.stream(targetItemEntrys)
                .map(item -> (Long) item.getDataEntity().getPkValue())
                .collect(Collectors.toSet());

        // 对于生成的发票信息更新费用明细的发票类型
        ExtendedDataEntity[] targetInvoiceEntry = e.getTargetExtDataEntitySet().FindByEntityKey("invoiceentry");
        if (targetInvoiceEntry == null || targetInvoiceEntry.length == 0) {
            return;
        }
        for (int i = 0; i < extendedDataEntities.length; i++) {

            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            // 返回行与发票的映射关系
            Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils.autoMapInvoiceMappingInfo(targetBill);
            DynamicObjectCollection invoiceEntry = targetBill.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection itemEntity = targetBill.getDynamicObjectCollection("expenseentryentity");
            for (int j = 0; j < itemEntity.size(); j++) {
                DynamicObject item = itemEntity.get(j);
                // 获取下游单据新生成的分录ID
                Long tarEntryid = (Long) item.getPkValue();
                // 只处理本次生成的费用明细
                if (convertItemIds.contains(tarEntryid)) {
                    Set<Long> invoiceIds = invoiceItemMap.get(tarEntryid);
                    if (invoiceIds != null) {
                        // Among the row's invoices, the first one in invoiceentry order gives the
                        // type; types of any other matched invoices are ignored.
                        String type = invoiceEntry.stream()
                                .filter(itemTemp -> invoiceIds.contains(ErCommonUtils.getPk(itemTemp)))
                                .findFirst().get().getString("invoicetype");
                        item.set("invoicetypeitem", type);

                        // 进项冲销信息更新
                        InvoiceOffsetUtils.refreshItemsOffset(targetBill, BillExpenseInfoFildKeyType.DailyReimburse, j, 0);
                    }
                }
            }
        }
    }

    /**
     * 为尚未分配主键的行生成ID
     *
     * @param itemRows 下游单据或分录数据
     */
    private void setAndGetSelectedRowEntryId(ExtendedDataEntity[] itemRows) {
        if (itemRows == null || itemRows.length == 0) {
            return;
        }
        // One id is generated per row, all typed from the first row, so ids[i] lines up with row i
        // even though rows that already have a key leave their id unused.
        long[] ids = ORM.create().genLongIds(itemRows[0].getDataEntity().getDataEntityType(), itemRows.length);
        for (int i = 0; i < itemRows.length; i++) {
            Long pkid = (Long) itemRows[i].getDataEntity().getPkValue();
            // A null or zero key counts as unassigned; any other key is kept.
            if (pkid != null && pkid != 0) {
                continue;
            }
            itemRows[i].setValue("id", ids[i]);
        }
    }

    /**
     * 获取下游单据的名称
     *
     * @return 下游单据名称
     */
    protected String getTargetNumber() {
        // The target main type name doubles as the entity key used to find header rows in the
        // entity set.
        return this.getTgtMainType().getName();
    }


    /**
     * 获取目标单据的费用承担公司对应的费用分摊部门
     *
     * @param dataEntitySet 目标单据
     * @return key：费用承担公司id
     * value：费用分摊部门id集合
     */

    protected Map<Long, Set<Long>> getTargetCostDeptPkId(ExtendedDataEntitySet dataEntitySet) {

        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey(this.getTargetNumber());
        ExtendedDataEntity[] itemRows = dataEntitySet.FindByEntityKey("expenseentryentity");
        Map<Long, Set<Long>> targetCostDeptPkIds = Maps.newHashMapWithExpectedSize(itemRows.length);
        if (itemRows == null || itemRows.length == 0) {
            return targetCostDeptPkIds;
        }
        Set<Long> convertItemIds = Arrays.stream(itemRows)
                .map(item -> (Long) item.getDataEntity().getPkValue())
                .collect(Collectors.toSet());
        // Any operation other than draw or push runs neither sync below but still builds the
        // grouping.
        boolean isDraw = ConvertOpType.Draw == this.getOpType();
        boolean isPush = ConvertOpType.Push == this.getOpType();

        for (int i = 0; i < extendedDataEntities.length; i++) {

            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            DynamicObject company = targetBill.getDynamicObject("company");
            // A bill with no company is skipped; later bills are still counted.
            if (company == null) {
                logger.info("下游单据单头申请人公司为空");
                continue;
            }
            // 费用承担方式：1-由单头的费用承担部门承担 2-按明细分录的费用承担部门承担
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            DynamicObjectCollection entityColl = targetBill.getDynamicObjectCollection("expenseentryentity");
            // 单头承担时，将单头的费用承担公司和部门同步到本次生成的分录
            if (isDraw && showType == 1) {
                DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
                DynamicObject costdept = targetBill.getDynamicObject("costdept");
                for (DynamicObject entity : entityColl) {
                    if (convertItemIds.contains(ErCommonUtils.getPk(entity))) {
                        entity.set("entrycostdept", costdept);
                        entity.set("entrycostcompany", costcompany);
                    }
                }
            }
            // A push, or a draw in entry mode, copies the first row's cost company and department
            // into the header; in a draw that first row may be one already on the bill.
            if (isPush || (isDraw && showType == 2)) {
                DynamicObject entrycostcompany = entityColl.get(0).getDynamicObject("entrycostcompany");
                DynamicObject entrycostdept = entityColl.get(0).getDynamicObject("entrycostdept");
                targetBill.set("costdept", entrycostdept);
                targetBill.set("costcompany", entrycostcompany);
            }
            // 汇总费用承担公司id对应的部门id集合
            for (DynamicObject entity : entityColl) {
                Long entryCompanyId = ErCommonUtils.getPk(entity.getDynamicObject("entrycostcompany"));
                Long entryCostDeptId = ErCommonUtils.getPk(entity.getDynamicObject("entrycostdept"));
                Set<Long> deptSet = targetCostDeptPkIds.get(entryCompanyId);
                if (deptSet == null) {
                    deptSet = Sets.newHashSetWithExpectedSize(entityColl.size());
                    targetCostDeptPkIds.put(entryCompanyId, deptSet);
                }
                deptSet.add(entryCostDeptId);
            }
        }
        return targetCostDeptPkIds;
    }

    protected void printLogger(String information) {

        // Each log line carries the operation type, source and target type names and rule id, so
        // messages from different conversions can be told apart.
        String fmt = "operationType：%s, sourcebill：%s, targetbill：%s, botpRuleId:%s, information：%s";
        logger.info(String.format(fmt, this.getOpType(),
                this.getSrcMainType().getName(),
                this.getTgtMainType().getName(),
                this.getRule().getId(),
                information));
    }
}
