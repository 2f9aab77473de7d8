/*
 * Fills gaps in the invoices held by the shared context, changing the invoice objects in place.
 * Null header amounts become zero, except the total, which first falls back to the amount. An
 * invoice without items gets one item built from the whole invoice. Existing items get zero for a
 * null amount, tax or rate.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 补齐发票数据：金额为空时取零或价税合计，没有明细的发票（车票、定额发票等）按整张发票生成一条明细
 */
public class PreHandleInvoiceServiceImpl extends PreHandleInvoiceService {

    public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            // The total falls back to the amount when there is one; for example, total null and
            // amount 100 gives a total of 100.
            if (invoiceVO.getTotalAmount() == null) {
                invoiceVO.setTotalAmount(invoiceVO.getAmount() != null ? invoiceVO.getAmount() : BigDecimal.ZERO);
            }
            if (invoiceVO.getTaxAmount() == null) {
                invoiceVO.setTaxAmount(BigDecimal.ZERO);
            }
            if (invoiceVO.getAirportConstructionFee() == null) {
                invoiceVO.setAirportConstructionFee(BigDecimal.ZERO);
            }
            if (invoiceVO.getFuelSurcharge() == null) {
                invoiceVO.setFuelSurcharge(BigDecimal.ZERO);
            }
            // This step runs after the header defaults, so buildWholeInvoiceItem can rely on a
            // non-null total and tax.
            if (invoiceVO.getItems() == null || invoiceVO.getItems().isEmpty()) {
                List<InvoiceItemVO> items = new ArrayList<>(1);
                items.add(buildWholeInvoiceItem(invoiceVO));
                invoiceVO.setItems(items);
            } else {
                for (InvoiceItemVO item : invoiceVO.getItems()) {
                    if (item.getDetailAmount() == null) {
                        item.setDetailAmount(BigDecimal.ZERO);
                    }
                    if (item.getTaxAmount() == null) {
                        item.setTaxAmount(BigDecimal.ZERO);
                    }
                    if (item.getTaxRate() == null) {
                        item.setTaxRate(BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    private InvoiceItemVO buildWholeInvoiceItem(InvoiceVO invoiceVO) {
        InvoiceItemVO item = new InvoiceItemVO();
        // The trip text names the item when it is not blank; otherwise the name is the key of the
        // invoice type found in InvoiceTypeEnum.
        String goodsName = StringUtils.isNotBlank(invoiceVO.getTrip()) ? invoiceVO.getTrip()
                : InvoiceTypeEnum.getByValue(invoiceVO.getInvoiceType()).getKey();
        item.setGoodsName(goodsName);
        item.setNum(BigDecimal.ONE);
        item.setTaxAmount(invoiceVO.getTaxAmount());
        // The header tax rate is not defaulted above, so a null rate is turned into zero here.
        item.setTaxRate(invoiceVO.getTaxRate() == null ? BigDecimal.ZERO : invoiceVO.getTaxRate());
        // The detail amount excludes tax: a total of 106 with tax of 6 gives 100. Because the
        // quantity is one, the same 100 is also the unit price.
        BigDecimal detailAmount = invoiceVO.getTotalAmount().subtract(invoiceVO.getTaxAmount());
        item.setDetailAmount(detailAmount);
        item.setUnitPrice(detailAmount);
        return item;
    }
}
