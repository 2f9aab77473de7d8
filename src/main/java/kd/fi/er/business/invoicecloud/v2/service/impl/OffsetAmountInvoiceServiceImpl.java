/*
 * Works out how much input tax each invoice item in the context may offset, then sums those
 * amounts per invoice. The deductible tax depends on the invoice's type. Each item gets two flags:
 * one from its type and the org setting, and one that also honours the cloud's deduction flag; the
 * config chooses which flag decides the stored amount. Passenger-transport items without a printed
 * tax have their tax, rate and untaxed amount filled in, so the invoice's rate text is rebuilt
 * afterwards. This relies on the item-to-invoice links set by the copy step.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 计算发票明细的可抵扣进项税额（冲销）。
 * 专用发票按票面税额抵扣；旅客运输发票按计算抵扣：铁路、航空按 9%，公路、水路按 3%
 * （航空运输只就票价与燃油附加费计算）。组织可抵扣时，税额大于零的明细才记为抵扣。
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {

    private static final BigDecimal RATE_9 = new BigDecimal("0.09");
    private static final BigDecimal RATE_3 = new BigDecimal("0.03");

    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        InvoiceConfig config = invoiceContext.getInvoiceConfig();
        for (InvoiceItemEntryBO item : invoiceContext.getInvoiceItemEntryBOs()) {
            InvoiceEntryBO invoice = item.getInvoiceEntryBO();
            // Items not linked to an invoice keep their earlier offset values and are left out of
            // the totals below.
            if (invoice == null) {
                continue;
            }
            BigDecimal deductible = computeDeductibleTax(invoice, item);
            // Deductible tax must be positive; zero or negative amounts never count as offset.
            boolean deductibleByType = deductible.compareTo(BigDecimal.ZERO) > 0;
            boolean isOffset = config.isOrgOffset() && deductibleByType;
            // 发票云返回的抵扣标识：有标识时以标识为准，没有时按发票类型判断
            boolean cloudOffset = StringUtils.isNotBlank(invoice.getDeductionFlag())
                    ? config.isOrgOffset() && "1".equals(invoice.getDeductionFlag()) && deductibleByType
                    : isOffset;
            item.setIsOffset(isOffset);
            item.setInvoiceCloudOffset(cloudOffset);
            // With the credits setting on, the type-based flag decides; otherwise the cloud flag
            // does. With org offset on, tax 6.00 and deduction flag "0", isOffset is true and
            // cloudOffset false, so the amount is 6.00 only when credits is on.
            boolean offset = config.isInvoicesCredits() ? isOffset : cloudOffset;
            item.setOffsetAmount(offset ? deductible : BigDecimal.ZERO);
        }
        for (InvoiceEntryBO invoice : invoiceContext.getInvoiceEntryBOs()) {
            BigDecimal offsetAmount = BigDecimal.ZERO;
            Set<String> rates = new LinkedHashSet<>();
            for (InvoiceItemEntryBO item : invoiceContext.getInvoiceItemEntryBOs()) {
                // Items are matched to this invoice by reference identity, the same link set when
                // the items were created.
                if (item.getInvoiceEntryBO() == invoice) {
                    offsetAmount = offsetAmount.add(nvl(item.getOffsetAmount()));
                    rates.add(nvl(item.getInvoiceItemTaxRate()).multiply(BigDecimal.valueOf(100))
                            .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%");
                }
            }
            // An invoice with no linked items gets an offset of zero.
            invoice.setOffsetAmount(offsetAmount);
            // 计算抵扣的旅客运输票据回填了明细税率，发票的全部税率随之更新
            if (!rates.isEmpty()) {
                invoice.setAllTaxRate(String.join(",", rates));
            }
        }
    }

    /**
     * 按发票类型计算明细的可抵扣税额；旅客运输票据没有票面税额时，同时回填明细的税额、税率与不含税金额
     */
    private BigDecimal computeDeductibleTax(InvoiceEntryBO invoice, InvoiceItemEntryBO item) {
        InvoiceTypeEnum type = InvoiceTypeEnum.getByValue(invoice.getInvoiceType());
        // Special invoices and key_15 offset their printed item tax unchanged, with no back-fill.
        if (type.isSpecial() || type == InvoiceTypeEnum.key_15) {
            return nvl(item.getInvoiceItemTaxAmout());
        }
        BigDecimal rate;
        BigDecimal base;
        switch (type) {
            case key_9:
            case key_28:
                rate = RATE_9;
                base = nvl(item.getTotalAmount());
                break;
            case key_10:
            case key_29:
                rate = RATE_9;
                // For key_10 and key_29, the invoice's airport construction fee is taken off the
                // item total before the tax is computed.
                base = nvl(item.getTotalAmount()).subtract(nvl(invoice.getAirportConstructionFee()));
                break;
            case key_16:
            case key_20:
                rate = RATE_3;
                base = nvl(item.getTotalAmount());
                break;
            default:
                return BigDecimal.ZERO;
        }
        // A printed tax above zero is used as is, and the item is left unchanged.
        if (nvl(item.getInvoiceItemTaxAmout()).compareTo(BigDecimal.ZERO) > 0) {
            return item.getInvoiceItemTaxAmout();
        }
        // A base of zero or less yields no deduction and no back-fill.
        if (base.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // The tax-inclusive base is divided by 1 + rate, rounded to cents, multiplied by the rate
        // and rounded again: a base of 109.00 at 9% gives 109.00 / 1.09 = 100.00, then × 0.09 =
        // 9.00.
        BigDecimal tax = base.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP).multiply(rate)
                .setScale(2, RoundingMode.HALF_UP);
        item.setInvoiceItemTaxAmout(tax);
        item.setInvoiceItemTaxRate(rate);
        // The untaxed amount comes from the full item total, not the base: for key_10, a total of
        // 550.00 with a 50.00 fee gives tax 41.28 (500.00 / 1.09 = 458.72, × 0.09) and an untaxed
        // amount of 508.72.
        item.setExcludeAmount(nvl(item.getTotalAmount()).subtract(tax));
        return tax;
    }
}
