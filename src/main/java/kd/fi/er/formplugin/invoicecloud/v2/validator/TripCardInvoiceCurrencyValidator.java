/*
 * Checks imported invoices of type code "30" against the currency of the current trip row and,
 * when they differ, records one error result in the invoice context. The check runs only when all
 * of these hold: the bill has a billkind value of "0", a company is set, the company's system
 * parameter puts currency on trip rows, and the current trip row has a currency. Invoices with no
 * currency and invoices whose currency differs from the trip's are gathered into one message.
 * Nothing is written when every type "30" invoice matches the trip currency.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 行程卡发票币种与行程级币种数据校验
 */
public class TripCardInvoiceCurrencyValidator implements InvoiceValidator {
    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        // Both conditions must hold: the model must declare billkind and its value must be the
        // string "0"; otherwise the method does nothing.
        if (dataModelProxy.getProperty("billkind") != null && "0".equals(dataModelProxy.getValue("billkind"))) {
            // 行程卡发票校验
            List<InvoiceVO> invoiceVOS = context.getInvoiceVOs();
            // Only invoices with type code "30" take part; with none of them, both scans below
            // find nothing and no message is produced.
            List<InvoiceVO> invoice30 = invoiceVOS.stream()
                    .filter(v -> v.getInvoiceType().equals("30"))
                    .collect(Collectors.toList());
            // 取单据上公司币种设置参数
            DynamicObject company = (DynamicObject) dataModelProxy.getValue("company");
            if (null != company) {
                // The company id selects the system parameter that decides whether currency is
                // kept per trip row.
                Long companyId = (Long) company.getPkValue();
                // 获取是否行程级费用币种显示
                boolean currencyShowInTrip = SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);

                if (currencyShowInTrip) {// 是行程级费用币种显示
                    // 获取当前行程行，将发票上的币种与行程上的币种进行比较
                    int tripIndex = dataModelProxy.getEntryCurrentRowIndex("tripentry");
                    //行程币种
                    DynamicObject tripCurrency = (DynamicObject) dataModelProxy.getValue("tripcurrency", tripIndex);
                    if (null != tripCurrency) {
                        Long tripCurrencyId = (Long) tripCurrency.getPkValue();
                        ILocaleString localeName = tripCurrency.getLocaleString("name");
                        String currencyName = localeName.getLocaleValue();
                        String currencyNumber = tripCurrency.getString("number");
                        // Name and number are joined with no separator, e.g. name "Euro" and
                        // number "EUR" give "EuroEUR", which fills the second placeholder of the
                        // message.
                        String currencyCover = currencyName + currencyNumber;
                        //导入的发票中存在少部分未获取到币种的发票
                        boolean notIdentificateCurrency = invoice30.stream()
                                .anyMatch(v -> {
                                    // Null and 0 both count as an unrecognised currency; such
                                    // invoices are reported through the empty marker rather than
                                    // by name.
                                    return v.getCurrencyId() == null || v.getCurrencyId() == 0L;
                                });
                        //导入的发票中存在发票币种和行程币种不一致的情况
                        List<Long> notSameCurrencyIds = invoice30.stream()
                                .filter(v -> {
                                    // Invoices without a currency are excluded here so they are
                                    // not reported twice; the resulting list may hold the same id
                                    // several times.
                                    return v.getCurrencyId() != null &&
                                            v.getCurrencyId() != 0L &&
                                            !v.getCurrencyId().equals(tripCurrencyId);
                                })
                                .map(v -> v.getCurrencyId())
                                .collect(Collectors.toList());
                        List<String> invoiceCurrencyList = new ArrayList<>();
                        if (notIdentificateCurrency) {
                            //为空
                            String str = ResManager.loadKDString("为空", "TripCardInvoiceCurrencyValidator_1",
                                    "fi-er-formplugin");
                            // The empty marker is added first, so it leads the currency list in
                            // the message.
                            invoiceCurrencyList.add(str);
                        }
                        // 转换币种ID为名称
                        if (!notSameCurrencyIds.isEmpty()) {
                            QFilter filter = new QFilter("id", "in", notSameCurrencyIds);
                            // Results are keyed by currency id, so repeated ids collapse and each
                            // differing currency name appears once.
                            Map<Object, DynamicObject> bd_currencies = BusinessDataServiceHelper.loadFromCache("bd_currency", "name", new QFilter[]{filter});
                            List<String> notSameCurrency = bd_currencies.values().stream()
                                    .map(v -> v.getString("name"))
                                    .collect(Collectors.toList());
                            invoiceCurrencyList.addAll(notSameCurrency);
                        }
                        if (!invoiceCurrencyList.isEmpty()) {
                            // Entries are joined with the enumeration comma 、, e.g. the empty
                            // marker plus two currency names gives three entries separated by it.
                            String invoiceCurrencyStr = invoiceCurrencyList.stream().collect(Collectors.joining("、"));
                            //本次导入的海外形式发票中存在发票币种(%1s)与报销单的行程币种(%2s)不一致，请在"发票助手"界面修改对应币种后再导入。
                            String msgResource = ResManager.loadKDString("本次导入的海外形式发票中存在发票币种(%1s)与报销单的行程币种(%2s)不一致，请在\"发票助手\"界面修改对应币种后再导入。",
                                    "TripCardInvoiceCurrencyValidator_0",
                                    "fi-er-formplugin");
                            String msg = String.format(msgResource, invoiceCurrencyStr, currencyCover);
                            InvoiceProcessResult processResult = new InvoiceProcessResult();
                            InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                            processMessage.setLevel("error");
                            processMessage.setMessage(msg);
                            processResult.getProcessResult().add(processMessage);
                            // The result is stored under this class's name, so another run of this
                            // validator on the same context replaces the earlier entry.
                            context.getInvoiceResult().put(this.getClass().getName(), processResult);
                        }
                    }
                }
            }
            return;
        }
    }
}
