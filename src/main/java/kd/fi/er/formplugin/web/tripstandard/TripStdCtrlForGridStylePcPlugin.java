/*
 * Keeps a trip expense form's high-season fields and standard previews consistent, and reprices
 * detail rows added by the copy-row operation. Visibility of the high-season day count and preview
 * columns depends on whether any detail row under the first trip row is marked high season.
 * `beforeDoOperation` stores the pre-copy detail row count and a copy flag in the page cache.
 * `afterDoOperation` reads that count to find the appended rows, recomputes their days, tax split
 * and standards, and then clears both cache keys. The calls therefore depend on that order.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅标准控制表单插件（网格样式，PC端）
 */
public class TripStdCtrlForGridStylePcPlugin extends AbstractTripStdCtrlForGridStylePlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the high-season checkbox is handled here. Visibility is recomputed across all
        // detail rows, so clearing the last checked row hides both columns.
        String propName = e.getProperty().getName();
        switch (propName) {
            case "highseason":
                getView().setVisible(existHighSeason(), "highseasondaycount", "highseasontripstdshow");
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据是否存在旺季设置旺季字段可见性
        getView().setVisible(existHighSeason(), "highseasondaycount", "highseasontripstdshow");
    }

    @Override
    protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
        super.setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);

        BigDecimal caldaycount = entry.getBigDecimal("caldaycount");
        BigDecimal highseasondaycount = entry.getBigDecimal("highseasondaycount");
        // 获取标准话单据勾选了开启差旅标准违规提醒
        // 住宿补助时,进行高标准天数跟计算总天数进行比较大小,如果高标准总天数>=总天数,无需显示高标准预览按钮;
        if (getModel().getDataEntity().getBoolean("tripstandcon") && getModel().getDataEntity().getBoolean("isopentripstd")) {
            // For a high-season accommodation-allowance row, when high-season days cover the whole
            // stay (for example 5 high-season days against 3 calculated days), the normal standard
            // preview is blanked.
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute) && entry.getBoolean("highseason")) {
                // If either day count is missing, the method returns early and leaves the normal
                // preview as set by the parent.
                if (caldaycount == null || highseasondaycount == null) return;
                if (highseasondaycount.compareTo(caldaycount) >= 0) {
                    getModel().setValue("tripstdshow", "", curEntryIndex, parentEntryIndex);
                }
            }
        }
        // 住宿补助且未勾选旺季时,清空高标准预览
        if (getModel().getDataEntity().getBoolean("tripstandcon") && getModel().getDataEntity().getBoolean("isopentripstd")) {
            // A row that is not high season has no high-season preview, so any earlier text is
            // cleared.
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute) && !entry.getBoolean("highseason")) {
                getModel().setValue("highseasontripstdshow", "", curEntryIndex, parentEntryIndex);
            }
        }
    }

    /**
     * 判断单据首个行程的明细中是否存在旺季
     */
    private boolean existHighSeason() {
        // Only the first trip row's details are checked. With no trip rows, the result is false.
        DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntryCollction.size() <= 0) {
            return false;
        }

        DynamicObjectCollection detailEntryCollction = tripEntryCollction.get(0).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : detailEntryCollction) {
            if (dynamicObject.getBoolean("highseason")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        Object op = eventArgs.getSource();
        if (!(op instanceof CopyEntryRow) || !StringUtils.equals(((CopyEntryRow) op).getOperateKey(), "copyentryentityrow")) {
            return;
        }

        // `parseInt` relies on `beforeDoOperation` having stored this count for the same copy
        // operation.
        int entryCount = Integer.parseInt(getPageCache().get("entryentitycount"));
        getPageCache().remove("iscopyrow");

        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        ErCommonUtils.getPk(this.getModel().getValue("costcompany"));

        // Each `setValue` call below uses parent index 0, so only detail rows under the first trip
        // row are touched.
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        Boolean paramOffset = SystemParamterUtil.manuallyaddexpenseoffset(company);
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(this.getModel());

        // Only rows at or past the stored count are processed. For example, 3 rows before copying
        // 2 gives indices 3 and 4.
        IntStream.range(entryCount, entry.size()).forEach(idx -> {
            Date begin = (Date) this.getModel().getValue("trip2startdate", idx, 0);
            Date end = (Date) this.getModel().getValue("trip2enddate", idx, 0);
            DynamicObject currency = (DynamicObject) this.getModel().getValue("entrycurrency", idx, 0);
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", idx, 0);
            // Converts the percentage to a fraction at 4 decimals, for example 13 becomes 0.1300.
            // A null tax rate would throw here.
            taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            // Without a currency, amounts are rounded to 10 decimal places instead of the
            // currency's amount precision.
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            DynamicObject item = entry.get(idx).getDynamicObject("expenseitem");
            if (item != null) {
                // 费用项目属性为1或5且开始结束日期不为空，计算相关标准天数
                if (begin != null && end != null && StringUtils.equalsAny(item.getString("attribute"), "1", "5")) {
                    // Calculated days come from the service's day count between the dates, plus
                    // the row's delay days.
                    BigDecimal calDay = new BigDecimal(CommonServiceHelper.calcDays(begin, end).longValue());
                    // 将延时天数计算到总天数中
                    BigDecimal tripDelayDay = getTripDelayDay(0, idx, company);
                    this.getModel().setValue("caldaycount", calDay.add(tripDelayDay), idx, 0);
                    // 计算旺季天数
                    calcuHighSeasonDay(idx, 0, true, tripDelayDay);
                }
                // 重算抵扣税额
                boolean offset = paramOffset && item.getBoolean("isoffset") && deductibleOfTaxPayer;
                this.getModel().setValue("offset", offset, idx, 0);
                BigDecimal expenseAmountOri = (BigDecimal) this.getModel().getValue("orientryamount", idx, 0);

                // 机建费
                BigDecimal airportConstructionAmount = (BigDecimal) this.getModel().getValue("airportconstructionfee",
                        idx, 0);
                airportConstructionAmount = ObjectUtils.defaultIfNull(airportConstructionAmount,
                        BigDecimal.ZERO);
                // 税额 = (原币金额 - 机建费) * 税率 / (1 + 税率)
                BigDecimal taxAmount = expenseAmountOri.subtract(airportConstructionAmount).multiply((taxRate))
                        .divide((BigDecimal.ONE.add(taxRate)), precision, RoundingMode.HALF_EVEN);
                // The five amount fields are set to zero first and then written with the computed
                // values.
                this.getModel().setValue("taxamount", BigDecimal.ZERO, idx, 0);
                this.getModel().setValue("notaxamount", BigDecimal.ZERO, idx, 0);
                this.getModel().setValue("approvetax", BigDecimal.ZERO, idx, 0);
                this.getModel().setValue("deductibletax", BigDecimal.ZERO, idx, 0);
                this.getModel().setValue("price", BigDecimal.ZERO, idx, 0);

                // Untaxed amount is taken from the full original amount, airport fee included. So
                // in the example, a fee of 13 still subtracts only the computed tax.
                BigDecimal noTaxAmount = expenseAmountOri.subtract(taxAmount);

                this.getModel().setValue("taxamount", taxAmount, idx, 0);
                this.getModel().setValue("notaxamount", noTaxAmount, idx, 0);
                this.getModel().setValue("approvetax", taxAmount, idx, 0);
                // Deductible tax equals the computed tax only when the deduction applies,
                // otherwise it is zero.
                this.getModel().setValue("deductibletax", offset ? taxAmount : BigDecimal.ZERO, idx, 0);
                // 更新可抵扣的发票抵扣额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), idx, 0);
                // With formula type "1", the price is the original amount minus deductible tax.
                // Any other type uses the untaxed amount.
                BigDecimal price = StringUtils.equals(approveTaxFormulaType, "1")
                        ? expenseAmountOri.subtract((BigDecimal) this.getModel().getValue("deductibletax", idx, 0))
                        : noTaxAmount;
                this.getModel().setValue("price", price, idx, 0);

                // Reapplies trip standards to the copied row after its amounts are final.
                this.entryPropertyUpdateStd(entry.get(idx), 0, idx, true, null);
            }
        });
        // Clearing the count prevents a later copy from reusing a stale value.
        getPageCache().remove("entryentitycount");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object op = args.getSource();
        // Uses the same filter as `afterDoOperation`, so the cache keys are written only for
        // copies of detail rows.
        if (!(op instanceof CopyEntryRow) || !StringUtils.equals(((CopyEntryRow) op).getOperateKey(), "copyentryentityrow")) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        // 记录复制前的分录行数
        getPageCache().put("entryentitycount", String.valueOf(entry.size()));
        getPageCache().put("iscopyrow", "true");
    }
}
