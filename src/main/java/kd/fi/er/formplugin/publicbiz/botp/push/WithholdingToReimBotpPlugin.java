/*
 * Attaches withholding (accrual) entries to a reimbursement bill produced by a push. In
 * afterGetSourceData, it loads the withholding bills whose expense entries point back at the
 * selected source bills and that still have a positive balance. The result is kept in a field for
 * afterCreateLink. afterCreateLink then maps each target write-off row to its target bill through
 * its link rows and the conversion tracker. For each matching withholding expense entry, it
 * appends one linked withholdingentry row to that bill, unless that entry is already present.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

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

public class WithholdingToReimBotpPlugin extends AbstractConvertPlugIn {
	/**
	 * Row type of the target's withholdingentry entry. It is set in buildWhEntrys before any row
	 * is created, because createWithholdinLoanRow builds new rows from it.
	 */
	private EntryType withholdingEntryType;
	/**
	 * Holds the bills loaded in afterGetSourceData and read again in afterCreateLink, carrying
	 * state between the two callbacks. While it is still null, the build step returns without
	 * adding rows.
	 */
	protected DynamicObject[] withholdingBills = null;

	/**
	 * Bills are loaded with only these fields, so any field that createWithholdinLoanRow reads
	 * from a bill or its expense entries must be listed here.
	 */
	protected static String getWithholdingBillSelectedFields() {
		return String.join(",",
				new String[]{"id", "billno", "applier","description", "bizdate", "billstatus", "currency", "costcompany", "costdept",
						"expenseentryentity.entrycostdept", "expenseentryentity.entrycostcompany",
						"expenseentryentity.id", "expenseentryentity.expenseitem", "expenseentryentity.wbsrcbillno",
						"expenseentryentity.orgiexpebalanceamount", "expenseentryentity.expebalanceamount",
						"expenseentryentity.reimbursedamount", "expenseentryentity.reimbursedcurramount",
						"expenseentryentity.entrycurrency","expenseentryentity.exchangerate", "expenseentryentity.std_entrycostcenter","expenseentryentity.entrydesc",
						"expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid","expenseentryentity.expquotetype",

						//选单保留项
						"wlunit", "wltype","entrywltype","entrywlunit","withholdingtype"});
	}

	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		//SourceRows可能多行，所以遍历取PK
		List<DynamicObject> selectedRows = e.getSourceRows();
		// Primary keys of the source bills. The in filter below matches withholding entries whose
		// wbsrcbillid refers to one of these bills.
		List<Object> pkLists = selectedRows.stream().map(l -> l.get("id")).collect(Collectors.toList());
		// Keeps only bills with status E, with positive original and converted balances on an
		// expense entry, and with iswriteoff false.
		withholdingBills = BusinessDataServiceHelper.load(
				"er_withholdingbill", getWithholdingBillSelectedFields(), new QFilter[]{
						new QFilter("expenseentryentity.wbsrcbillid", "in", pkLists),
						new QFilter("billstatus", "=", "E"),
						new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO),
						new QFilter("expenseentryentity.expebalanceamount", ">", BigDecimal.ZERO),
						new QFilter("iswriteoff", "=", Boolean.FALSE)});
	}

	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
		super.afterCreateLink(e);

		// Target entities are found by the writeoffmoney entry key. Each ExtendedDataEntity here
		// is therefore one write-off row, and its parent is the target bill.
		ExtendedDataEntity[] expDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffmoney");
		buildWithholdingEntrys(expDataEntities, this.withholdingBills);
	}

	private void buildWithholdingEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills) {
		buildWhEntrys(entitiesData, withholdingBills, "er_withholdingbill");
	}

	private void buildWhEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] withholdingBills, String withholdingBillFormId) {
		// Nothing is attached when no write-off rows were produced or when no qualifying
		// withholding bill was loaded.
		if (entitiesData == null || entitiesData.length < 1 || withholdingBills == null || withholdingBills.length < 1) {
			return;
		}

		withholdingEntryType = (EntryType)this.getTgtMainType().getAllEntities().get("withholdingentry");
		List<Long> sourceIds = new ArrayList<>();
		Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();

		// Maps each non-zero source entry id from the write-off link rows to the target bill that
		// owns the row. If two bills link the same source entry, the later one wins the map.
		for (ExtendedDataEntity entity : entitiesData) {
			DynamicObjectCollection linkRows = entity.getDataEntity().getDynamicObjectCollection("writeoffmoney_lk");

			for (DynamicObject linkRow : linkRows) {
				Long sourceId = linkRow.getLong("writeoffmoney_lk_sid");
				if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
					sourceIds.add(sourceId);
					mapSourceIdToPublicBills.put(sourceId, (DynamicObject)entity.getDataEntity().getParent());
				}
			}
		}

		// Tracker lookup of the rows already produced from these source expense entries. Only rows
		// whose target table is the withholding bill's expense entry table are kept, giving a map
		// from withholding entry id to target bill.
		List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(this.getSrcMainType().getName(), "expenseentryentity", sourceIds.toArray(new Long[sourceIds.size()]));
		Long withholdingBillTableId = EntityMetadataCache.loadTableDefine(withholdingBillFormId, "expenseentryentity").getTableId();
		Map<Long, DynamicObject> publicreimBillEntryRows = new TreeMap<>();

		for (BFRow targetRow : targetRows) {
			if (withholdingBillTableId.compareTo(targetRow.getId().getTableId()) != 0) {
				continue;
			}

			// The tracker row's source entry id is the same id collected from
			// writeoffmoney_lk_sid, which is why it can key mapSourceIdToPublicBills.
			Long sourceEntryId = targetRow.getSId().getEntryId();
			DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
			if (publicReimBill == null) {
				continue;
			}

			Long targetEntryId = targetRow.getId().getEntryId();
			publicreimBillEntryRows.put(targetEntryId, publicReimBill);
		}

		// Each loaded withholding entry that maps to a target bill becomes one new
		// withholdingentry row on that bill. Entries without such a mapping are skipped.
		for (DynamicObject srcBill : withholdingBills) {
			DynamicObjectCollection withholdingBillEntrys = srcBill.getDynamicObjectCollection("expenseentryentity");

			for (DynamicObject withholdingBillEntry : withholdingBillEntrys) {
				Long srcOfTgtBillExpenseId = (Long)withholdingBillEntry.getPkValue();
				DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
				if (publicReimburseBill == null) {
					continue;
				}

				DynamicObjectCollection offRows = publicReimburseBill.getDynamicObjectCollection("withholdingentry");

				//校验已存在不再生成
				boolean isExist = false;
				// Any existing row with the same whsrcentryid, for example one added for another
				// write-off row of the same bill, stops a second row from being created.
				for (DynamicObject row : offRows) {
					Long sourceentryid = row.getLong("whsrcentryid");
					Long withholdingBillExpensePk = (Long) withholdingBillEntry.getPkValue();
					if (sourceentryid != null && withholdingBillExpensePk != null && sourceentryid.compareTo(withholdingBillExpensePk) == 0) {
						isExist = true;
					}
				}
				if (isExist) {
					continue;
				}

				DynamicObject offRow = this.createWithholdinLoanRow(withholdingBillEntry, withholdingBillTableId, withholdingBillFormId);
				// Seq continues the current count, so with two existing rows the new row gets 3.
				offRow.set("seq", offRows.size() + 1);
				offRows.add(offRow);

			}
		}
	}

	/**
	 * Builds one withholdingentry row from a withholding expense entry. It copies header data from
	 * the parent bill, plus the entry's currency, rate, expense item, quote type and balances.
	 */
	private DynamicObject createWithholdinLoanRow(DynamicObject withholdingBillEntry, Long withholdingBillTableId, String entityName) {
		DynamicObject entryRow = new DynamicObject(this.withholdingEntryType);
		DynamicObject withholdingBill = (DynamicObject)withholdingBillEntry.getParent();
		String billno = withholdingBill.getString("billno");
		DynamicObject entrycostdept = withholdingBillEntry.getDynamicObject("entrycostdept");
		DynamicObject entrycostcompany = withholdingBillEntry.getDynamicObject("entrycostcompany");
		String applierName = withholdingBill.getDynamicObject("applier").getString("name");
		Date projApplyDate = withholdingBill.getDate("bizdate");
		String projDescription = withholdingBill.getString("description");

		//币别、费用项目、汇率、金额
		DynamicObject projCurrency = withholdingBillEntry.getDynamicObject("entrycurrency");
		DynamicObject projExpenseitem = withholdingBillEntry.getDynamicObject("expenseitem");
		BigDecimal exchangerate = withholdingBillEntry.getBigDecimal("exchangerate");
		BigDecimal orgiExpeBalanceAmount = withholdingBillEntry.getBigDecimal("orgiexpebalanceamount");
		BigDecimal curExpeBalanceAmount = withholdingBillEntry.getBigDecimal("expebalanceamount");
		String expquotetype = withholdingBillEntry.getString("expquotetype");
		String entrywltype = withholdingBillEntry.getString("entrywltype");
		DynamicObject entrywlunit = withholdingBillEntry.getDynamicObject("entrywlunit");

		//单头信息
		entryRow.set("whsrcbilltype", "er_withholdingbill");
		entryRow.set("whbillpayertype", entrywltype);
		entryRow.set("whbillpayerid", entrywlunit);
		entryRow.set("whentrycostdeptid", entrycostdept);
		entryRow.set("whentrycostcompanyid", entrycostcompany);

		entryRow.set("withholdingbillno", billno);
		entryRow.set("whpayername", applierName);
		entryRow.set("whbizdate", projApplyDate);
		entryRow.set("whdescription", projDescription);

		//分录信息
		entryRow.set("whcurrency", projCurrency);
		entryRow.set("whexchangerate", exchangerate);
		entryRow.set("orgiwhbalanceamount", orgiExpeBalanceAmount);
		entryRow.set("whbalanceamount", curExpeBalanceAmount);
		// The reimbursed amounts start at the full remaining balance in original and converted
		// currency, the same values as orgiwhbalanceamount and whbalanceamount.
		entryRow.set("whbursedamount", orgiExpeBalanceAmount);
		entryRow.set("whbursedcurramount", curExpeBalanceAmount);
		entryRow.set("whsrcbillid", withholdingBill.getPkValue());
		entryRow.set("whsrcentryid", withholdingBillEntry.getPkValue());
		entryRow.set("whitemid", projExpenseitem);
		entryRow.set("whquotetype", expquotetype);
		entryRow.set("withholdingtype",withholdingBill.getDynamicObject("withholdingtype"));

		// A single link row records the source table, bill and entry ids, so the new row can be
		// traced back to its withholding expense entry.
		DynamicObjectCollection offLinkRows = entryRow.getDynamicObjectCollection("withholdingentry_lk");
		DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
		offLinkRow.set("seq", 1);
		offLinkRow.set("withholdingentry_lk_stableid", withholdingBillTableId);
		offLinkRow.set("withholdingentry_lk_sbillid", withholdingBill.getPkValue());
		offLinkRow.set("withholdingentry_lk_sid", withholdingBillEntry.getPkValue());
		offLinkRows.add(offLinkRow);

		return entryRow;
	}
}
