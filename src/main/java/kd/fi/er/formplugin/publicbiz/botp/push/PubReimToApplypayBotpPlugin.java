/*
 * Fills in the target bill when a public reimbursement bill is pushed down to a payment
 * application. Before row conditions are built, the base check runs first and then a shared push
 * validator. A localized message is supplied as the filter description. After field mapping, each
 * target bill gets header totals summed from its mapped source rows. Each of its receiving-account
 * entries is then filled with the matching source account's unpaid remainder, in both original and
 * converted currency.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.ext.fi.er.botp.plugin.AbstractPubReimburseConvertPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对公报销单下推转换插件
 */
public class PubReimToApplypayBotpPlugin extends AbstractPubReimburseConvertPlugin {

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);

		// The base class condition runs first, and then the shared account-change validator is
		// applied to the same event arguments.
		ErChangeAccountConvertUtils.pushValidator(this, e);
	}

	@Override
	protected String getFilterDesc() {
		// Returns a localized text, looked up by resource key in the fi-er-formplugin project,
		// saying that the applying company has enabled the parameter for generating payable bills
		// and so cannot pay directly.
		return ResManager.loadKDString("申请公司已启用生成应付单参数，无法直接付款。", "PubReimburseToCasPayConvertPlugin_0", "fi-er-formplugin", new Object[0]);
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// 合计报销金额
			BigDecimal approveamount = BigDecimal.ZERO;
			//合计转账金额
			BigDecimal onaccountamount = BigDecimal.ZERO;
			// Each target bill keeps its mapped source rows under ConvertSource. All amount reads
			// below go through the field-mapping properties rather than reading the row objects by
			// name.
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			long billid = 0;
			DynamicObject targetBill = billDataEntity.getDataEntity();
			for (int i = 0; i < srcRows.size(); i++) {
				// Only the first row of each run of consecutive rows with the same bill id is
				// added. For example, rows of bills A, A, B with approveamount 100, 100, 50 give
				// 150. billid starts at 0, so the first row counts unless its id is 0.
				if (billid != (Long) fldProperties.get("id").getValue(srcRows.get(i))) {
					approveamount = approveamount.add((BigDecimal) fldProperties.get("approveamount").getValue(srcRows.get(i)));
					onaccountamount = onaccountamount.add((BigDecimal) fldProperties.get("onaccountamount").getValue(srcRows.get(i)));
					billid = (Long) fldProperties.get("id").getValue(srcRows.get(i));
				}
			}
			targetBill.set("reimburseamount", approveamount);
			targetBill.set("onaccountamount", onaccountamount);

			// 补充接收账户金额信息
			DynamicObjectCollection targeAccountEntrys = targetBill.getDynamicObjectCollection("accountentry");
			settTargetACccountEntryInfo(targeAccountEntrys, srcRows, fldProperties);
		}
	}

	/**
	 * 给目标单接收账户赋值
	 */
	private void settTargetACccountEntryInfo(DynamicObjectCollection targeAccountEntrys, List<DynamicObject> srcRows, Map<String, DynamicProperty> fldProperties) {
		// For each target account entry, every source row is scanned, and rows whose
		// accountentry.id equals the entry's recsrcentryid supply the amounts. A null id on either
		// side never matches. If several rows match, each one rewrites the same fields, so the
		// values from the last match remain.
		targeAccountEntrys.stream().forEach(entry -> {
			for (int i = 0; i < srcRows.size(); i++) {
				Long recsrcentryid = (Long) entry.get("recsrcentryid");
				Long srcAccId = (Long) fldProperties.get("accountentry.id").getValue(srcRows.get(i));
				if (recsrcentryid != null && srcAccId != null && recsrcentryid.equals(srcAccId)) {
					BigDecimal orireceiveamount = (BigDecimal) fldProperties.get("orireceiveamount").getValue(srcRows.get(i));
					BigDecimal buildedamount = (BigDecimal) fldProperties.get("buildedamount").getValue(srcRows.get(i));
					BigDecimal accexchangerate = (BigDecimal) fldProperties.get("accexchangerate").getValue(srcRows.get(i));
					Long currencyid = (Long) fldProperties.get("currency").getValue(srcRows.get(i));
					// Currency is read from the cache for each matching row only to get its amount
					// precision, which is used to round the converted amounts.
					DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyid, "bd_currency", "amtprecision,priceprecision");
					int amtprecision = currency.getInt("amtprecision");
					String detailQuoteType = ObjectUtils.defaultIfNull((String) fldProperties.get("accquotetype").getValue(srcRows.get(i)), "0");

					// The remainder is orireceiveamount minus buildedamount, e.g. 1000 - 300 =
					// 700. That 700 becomes the original received, approved and not-paid amounts.
					// The converted figures use the account's exchange rate, amount precision and
					// quote type, which defaults to "0" when unset.
					entry.set("orireceiveamount", orireceiveamount.subtract(buildedamount));
					BigDecimal receiveamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
					entry.set("receiveamount", receiveamount);
					entry.set("accapproveamount", orireceiveamount.subtract(buildedamount));
					entry.set("accapprovecurramount", receiveamount);
					entry.set("receiveamount", receiveamount);
					entry.set("oriaccnotpayamount", orireceiveamount.subtract(buildedamount));
					BigDecimal accnotpayamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
					entry.set("accnotpayamount", accnotpayamount);
				}
			}
		});
	}
}
