/*
 * Looks up the exchange rate and quote type between an expense-entry currency and the bill's
 * currency, using system parameters keyed by the company and cost company primary keys. It writes
 * both values into the caller-named fields of one row of expenseentryentity. When the entry
 * currency, bill currency or company is null, the lookup is skipped and the row gets rate 1 and
 * quote type "0".
 */
package kd.fi.er.formplugin.daily.web.iface;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public interface ICurrencyCalculator {

	default void refreshExchangeRate(IDataModel model, DynamicObject entryCurrency, String exRateFiledKey,
			String exchangeTypeFieldKey, int rowIndex) {
		BigDecimal exchangeRate = BigDecimal.ONE;
		String quoteType = "0";// 默认是直接标价法

		// 单据币种
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// 公司
		DynamicObject company = (DynamicObject) model.getValue("company");
		DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
		Map<String, Object> exchangerateAndQuoteType = null;
		if (entryCurrency != null && currency != null && company != null) {
			Long srcCurrencyId = (Long) entryCurrency.getPkValue();
			Long targetCurrencyId = (Long) currency.getPkValue();
			DynamicObjectCollection expenseentryentity;
			DynamicObject curentry;
			expenseentryentity = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

			curentry = expenseentryentity.get(rowIndex);
			exchangerateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company),
					ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId, model);
			// A missing rate in the lookup result becomes zero, not the rate 1 used when the
			// lookup is skipped.
			exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangerateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
			quoteType = ObjectUtils.defaultIfNull((String) exchangerateAndQuoteType.get("quoteType"), "0");
		}

		// An empty quote type from the lookup leaves the row's quote type field untouched, but the
		// rate is still written.
		if (StringUtils.isNotEmpty(quoteType)) {
			model.setValue(exchangeTypeFieldKey, quoteType, rowIndex);
		}
		model.setValue(exRateFiledKey, exchangeRate, rowIndex);
	}
}
