/*
 * Turns the invoices held in the import context into invoice entry objects and invoice-item entry
 * objects and appends them to the context's lists. The nested step gives every invoice and item
 * row a new id from the ORM and links each item back to its invoice entry by reference. It also
 * fills each invoice's combined tax-rate text from its items. Missing amounts become zero and a
 * missing currency falls back to the configured one. The step ends by writing into the context
 * whether expense items should be mapped.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票（VO）到发票分录、发票明细分录（BO）的转换
 */
public class InvoiceVo2BoService {

    /**
     * 把上下文中的发票拷贝为发票分录与发票明细分录，并为每一行分配分录 id
     */
    public static class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends AbstractInvoiceService {

        /**
         * Entity whose id sequence genId draws from, for both invoice rows and item rows.
         */
        private final String entityId;
        /** 是否由发票明细映射费用项目 */
        private boolean mapExpenseItem = true;
        /** 是否为补录发票：发票由单据另行关联到已有的费用明细，不映射费用项目、不生成费用明细 */
        private boolean supplement = false;

        public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityId) {
            super(invoiceContext);
            this.entityId = entityId;
        }

        public void setMapExpenseItem(boolean mapExpenseItem) {
            this.mapExpenseItem = mapExpenseItem;
        }

        public boolean isMapExpenseItem() {
            return mapExpenseItem;
        }

        public void setSupplement(boolean supplement) {
            this.supplement = supplement;
        }

        public boolean isSupplement() {
            return supplement;
        }

        @Override
        public void process() {
            InvoiceConfig config = invoiceContext.getInvoiceConfig();
            List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
            // Appends to the context lists rather than replacing them, so running the step twice
            // adds each invoice twice.
            for (InvoiceVO invoiceVO : invoiceVOs) {
                InvoiceEntryBO entryBO = toInvoiceEntryBO(invoiceVO, config);
                invoiceContext.getInvoiceEntryBOs().add(entryBO);
                // An invoice without items still gets its entry row but no tax-rate text, since
                // joinTaxRates is only reached below.
                if (invoiceVO.getItems() == null) {
                    continue;
                }
                for (InvoiceItemVO itemVO : invoiceVO.getItems()) {
                    InvoiceItemEntryBO itemBO = toInvoiceItemEntryBO(itemVO);
                    // Each item gets its own id from the same entity sequence as the invoice rows.
                    itemBO.setEntryId(genId());
                    // Linking by object reference lets later steps group items by invoice with ==.
                    itemBO.setInvoiceEntryBO(entryBO);
                    invoiceContext.getInvoiceItemEntryBOs().add(itemBO);
                }
                entryBO.setAllTaxRate(joinTaxRates(invoiceVO.getItems()));
            }
            // Supplement overrides the mapping flag: true and not supplement give true, but
            // supplement set to true always gives false.
            invoiceContext.setMapExpenseItem(mapExpenseItem && !supplement);
        }

        private Long genId() {
            // Creates an ORM instance on every call and asks it for the next long id of entityId.
            return ORM.create().genLongId(entityId);
        }

        private InvoiceEntryBO toInvoiceEntryBO(InvoiceVO vo, InvoiceConfig config) {
            InvoiceEntryBO bo = new InvoiceEntryBO();
            bo.setEntryId(genId());
            bo.setSerialNo(vo.getSerialNo());
            bo.setInvoiceType(vo.getInvoiceType());
            bo.setInvoiceCode(vo.getInvoiceCode());
            bo.setInvoiceNo(vo.getInvoiceNo());
            bo.setInvoiceDate(vo.getInvoiceDate());
            // Missing totals and taxes count as zero, so the no-tax amount is total minus tax: a
            // total of 106.00 with tax 6.00 gives 100.00, and a missing tax gives the full total.
            bo.setTotalAmount(nvl(vo.getTotalAmount()));
            bo.setTaxAmount(nvl(vo.getTaxAmount()));
            bo.setNotaxAmount(bo.getTotalAmount().subtract(bo.getTaxAmount()));
            bo.setTaxRate(nvl(vo.getTaxRate()));
            bo.setPassengerName(vo.getPassengerName());
            bo.setValidateMessage(vo.getValidateMessage());
            bo.setCheckStatus(vo.getCheckStatus());
            bo.setRemark_Invoice(vo.getRemark());
            bo.setBuyerOrgName(vo.getBuyerName());
            bo.setBuyerTaxNo(vo.getBuyerTaxNo());
            bo.setMakeOutCompanyName(vo.getSalerName());
            bo.setSalerTaxNo(vo.getSalerTaxNo());
            bo.setAirportConstructionFee(nvl(vo.getAirportConstructionFee()));
            bo.setFuelSurcharge(nvl(vo.getFuelSurcharge()));
            bo.setOtherFeeAmount(nvl(vo.getOtherTotalTaxAmount()));
            Long currencyId = vo.getCurrencyId();
            // Both null and 0 mean the invoice carries no currency, so the configured invoice
            // currency is used instead.
            if (currencyId == null || currencyId == 0L) {
                currencyId = config.getInvoiceCurrencyId();
            }
            bo.setInvoiceCurrencyId(currencyId);
            // Every row made here is marked as coming from the invoice cloud.
            bo.setInvoiceFrom(InvoiceFrom.InvoiceCloud.getValue());
            bo.setInvoiceStatus(vo.getInvoiceStatus());
            bo.setMutiReimburse(vo.isMutiReimburse());
            // Without a balance from the cloud, the whole total is treated as still available.
            bo.setOriBalanceAmount(vo.getOriBalanceAmount() == null ? bo.getTotalAmount() : vo.getOriBalanceAmount());
            bo.setBillingPoolId(vo.getBillingPoolId());
            bo.setTaxDetails(vo.getTaxDetails());
            bo.setTrip(vo.getTrip());
            bo.setSeatGrade(vo.getSeatGrade());
            bo.setDeductionFlag(vo.getDeductionFlag());
            // The expense date is filled from the invoice date only when the config asks for it;
            // otherwise it stays unset.
            if (config.isUseExpenseDate()) {
                bo.setExpenseDate(vo.getInvoiceDate());
            }
            return bo;
        }

        private InvoiceItemEntryBO toInvoiceItemEntryBO(InvoiceItemVO itemVO) {
            InvoiceItemEntryBO bo = new InvoiceItemEntryBO();
            bo.setGoodsName(itemVO.getGoodsName());
            bo.setGoodsCode(itemVO.getGoodsCode());
            bo.setUnit(itemVO.getUnit());
            bo.setSpecModel(itemVO.getSpecModel());
            bo.setNum(itemVO.getNum());
            bo.setUnitPrice(itemVO.getUnitPrice());
            bo.setExcludeAmount(nvl(itemVO.getDetailAmount()));
            bo.setInvoiceItemTaxRate(nvl(itemVO.getTaxRate()));
            bo.setInvoiceItemTaxAmout(nvl(itemVO.getTaxAmount()));
            // The item total is rebuilt from the untaxed amount plus the tax rather than read from
            // the item: 100.00 and 13.00 give 113.00.
            bo.setTotalAmount(bo.getExcludeAmount().add(bo.getInvoiceItemTaxAmout()));
            bo.setVehPlate(itemVO.getVehPlate());
            return bo;
        }

        /**
         * 发票所有明细税率，以百分数表示，例如 "13%,6%"
         */
        private static String joinTaxRates(List<InvoiceItemVO> items) {
            Set<String> rates = new LinkedHashSet<>();
            if (items != null) {
                for (InvoiceItemVO item : items) {
                    // Converts a fractional rate to percent text: 0.13 becomes 13.00, then 13,
                    // then "13%"; 0.065 gives "6.5%"; a missing rate gives "0%"; toPlainString
                    // keeps 0.10 as "10%" instead of exponent notation.
                    BigDecimal rate = nvl(item.getTaxRate()).multiply(BigDecimal.valueOf(100))
                            .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                    rates.add(rate.toPlainString() + "%");
                }
            }
            // The set drops repeated rates, so items at 13%, 6% and 13% give "13%,6%"; no items
            // give an empty string.
            return String.join(",", rates);
        }
    }
}
