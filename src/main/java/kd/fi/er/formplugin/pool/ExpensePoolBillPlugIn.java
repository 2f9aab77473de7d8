/*
 * Form plugin for an expense pool bill: it shows or hides the invoice-cloud area, keeps the tax
 * split, trip area and date pair consistent as fields change, and rebuilds invoice totals and
 * joined invoice strings after invoice rows are deleted. propertyChanged is the hub: it reads the
 * first change entry and routes by field name to the private helpers, which read and write the
 * shared data model and then refresh the affected controls. Several branches write fields that
 * themselves trigger propertyChanged again, so the order of writes inside a branch matters.
 */
package kd.fi.er.formplugin.pool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Every handler calls the superclass first, so base behaviour runs before these field-specific
 * rules.
 */
public class ExpensePoolBillPlugIn extends BaseExpesePoolBillPlugin {
    private static final String TOTALTICKETMOUNTLABEL = "totalticketmountlabel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ShowUserInfoUtils.initUserInfo(model, view);
        // invoiceCloudEnabled returns true when no cost company is set, so a fresh bill shows the
        // invoice container and the all-in-one selector until a company without the service is
        // chosen.
        if (invoiceCloudEnabled()) {
            view.setVisible(true, "invoice_entry_container");
            view.setVisible(true, "selectinvoiceallinone");
        } else {
            view.setVisible(false, "invoice_entry_container");
            view.setVisible(false, "selectinvoiceallinone");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first ChangeData is used, so in a batch change only the first row's old and new
        // values reach the branches below.
        final ChangeData[] valueSet = e.getChangeSet();
        final Object propValue = valueSet[0].getNewValue();
        final Object propOldValue = valueSet[0].getOldValue();
        final IDataModel dataModel = this.getModel();
        final String propName = e.getProperty().getName();
        switch (propName) {
            case "taxamount":
                whenTaxAmountChanged();
                break;
            // Any of these three inputs re-derives taxamount and orientryamount from the
            // tax-inclusive amount.
            case "expenseamount":
            case "taxrate":
            case "airportconstructionfee":
                whenTaxRateOrExpenseAppAmoutChanged();
                break;
            case "expenseitemedit":
                if (dataModel.getValue("expenseitemedit") == null) {
                    dataModel.setValue("expenseitemedit", null);
                }
                break;
            // Only an expense item whose attribute is "2" keeps an airport construction fee; for
            // any other item the fee is zeroed before taxes are recomputed, so the fee no longer
            // shrinks the taxable base. A cleared item does nothing.
            case "expenseitem":
                DynamicObject expenseitems = (DynamicObject) dataModel.getValue("expenseitem");
                if (expenseitems != null) {
                    String attribute = expenseitems.getString("attribute");
                    if (!"2".equals(attribute)) {
                        dataModel.setValue("airportconstructionfee", BigDecimal.ZERO);
                    }
                    whenTaxRateOrExpenseAppAmoutChanged();
                }
                break;
            // Both the destination and the stay city map to a trip area through the trip standard
            // service, keyed by city id and by the organisation held in the org property that the
            // triparea base-data field declares. If no area is found, the current triparea is left
            // unchanged.
            case "tripto":
            case "tripcityfield":
                final DynamicObject to = (DynamicObject) propValue;
                if (to == null) {
                    break;
                }
                final Long toCityId = (Long) to.getPkValue();
                final MainEntityType dataEntityType = dataModel.getDataEntityType();
                final String orgProp = ((BasedataProp) dataEntityType.getProperty("triparea")).getOrgProp();
                ErCommonUtils.getPk(dataModel.getValue(orgProp));
                final IErTripStdService stdService = new ErTripStdServiceImp();
                final DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId,
                        ErCommonUtils.getPk(dataModel.getValue(orgProp)));
                if (tripArea != null) {
                    dataModel.setValue("triparea", tripArea.getPkValue());
                }
                break;
            case "vehicle":
                // A new vehicle invalidates the previously chosen seat grade, so the grade is
                // cleared.
                this.getModel().setValue("tripmulseatgrade", null);
                break;
            case "currency":
                // Clearing the currency is undone by writing the old value back, so a bill that
                // once had a currency always keeps one.
                if (dataModel.getValue("currency") == null && propOldValue != null) {
                    dataModel.setValue("currency", propOldValue);
                }
                break;
            case "tripcheckindate": {
                // An emptied check-in date is restored to its old value; the re-set raises another
                // change for this field, which then runs the date check below with the restored
                // value.
                if (dataModel.getValue("tripcheckindate") == null && propOldValue != null) {
                    dataModel.setValue("tripcheckindate", propOldValue);
                    break;
                }
                final Date tripcheckindate = (Date) dataModel.getValue("tripcheckindate");
                final Date tripdeparturedate = (Date) dataModel.getValue("tripdeparturedate");
                // When check-in falls after departure, a localized info tip is shown on the field
                // and check-in is blanked inside beginInit/endInit so the blanking raises no
                // further change handling; updateView then repaints the field.
                if (!belongCalendar(tripcheckindate, tripdeparturedate)) {
                    final String message = ResManager.loadKDString("\u5165\u4f4f\u65f6\u95f4\u4e0d\u5f97\u665a\u4e8e\u79bb\u5e97\u65f6\u95f4\u3002", "ExpensePoolBillPlugIn_1",
                            "fi-er-formplugin", new Object[0]);
                    final FieldTip timeTip = new FieldTip(FieldTip.FieldTipType.Info, "tripcheckindate", message);
                    this.getView().showFieldTip(timeTip);
                    dataModel.beginInit();
                    dataModel.setValue("tripcheckindate", "");
                    dataModel.endInit();
                    this.getView().updateView("tripcheckindate");
                    break;
                }
                break;
            }
            case "tripdeparturedate": {
                // Mirrors the check-in branch, except that a departure before check-in blanks
                // departure rather than check-in.
                if (dataModel.getValue("tripdeparturedate") == null && propOldValue != null) {
                    dataModel.setValue("tripdeparturedate", propOldValue);
                    break;
                }
                final Date tripcheckindate2 = (Date) dataModel.getValue("tripcheckindate");
                final Date tripdeparturedate2 = (Date) dataModel.getValue("tripdeparturedate");
                if (!belongCalendar(tripcheckindate2, tripdeparturedate2)) {
                    final String message = ResManager.loadKDString("\u79bb\u5e97\u65f6\u95f4\u4e0d\u5f97\u65e9\u4e8e\u5165\u4f4f\u65f6\u95f4\u3002", "ExpensePoolBillPlugIn_0",
                            "fi-er-formplugin", new Object[0]);
                    final FieldTip timeTip = new FieldTip(FieldTip.FieldTipType.Info, "tripdeparturedate", message);
                    this.getView().showFieldTip(timeTip);
                    dataModel.beginInit();
                    dataModel.setValue("tripdeparturedate", "");
                    dataModel.endInit();
                    this.getView().updateView("tripdeparturedate");
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true when either date is missing or begin is not after end, so equal instants pass;
     * for example, check-in at 10:00 and departure at 09:00 on the same day returns false.
     */
    public boolean belongCalendar(final Date beginTime, final Date endTime) {
        if (beginTime == null || endTime == null) {
            return true;
        }
        final Calendar begin = Calendar.getInstance();
        begin.setTime(beginTime);
        final Calendar end = Calendar.getInstance();
        end.setTime(endTime);
        if (begin.after(end)) {
            return false;
        }
        return true;
    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the invoice entry rebuild the totals and the joined invoice code and
        // number fields.
        if (StringUtils.equals("invoiceentry", e.getEntryProp().getName())) {
            final IDataModel model = this.getModel();
            showPayAmount(model, (Label) this.getControl("totalencashamountlabel"),
                    (Label) this.getControl("totalticketmountlabel"));
            final DynamicObject dataEntity = model.getDataEntity(true);
            final DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            final StringBuilder invoicenoSb = new StringBuilder();
            final StringBuilder invoicelinkSb = new StringBuilder();
            // Each row appends its value plus a comma and the final comma is then removed, so
            // codes A and B become "A,B"; a null code appends as "null".
            if (!invoiceHeadEntryDOs.isEmpty()) {
                for (final DynamicObject invoiceentry : invoiceHeadEntryDOs) {
                    invoicelinkSb.append(invoiceentry.get("invoicecode")).append(",");
                    invoicenoSb.append(invoiceentry.get("invoiceno")).append(",");
                }
                invoicelinkSb.deleteCharAt(invoicelinkSb.lastIndexOf(","));
                invoicenoSb.deleteCharAt(invoicenoSb.lastIndexOf(","));
            } else {
                // With no invoice rows left, taxrate is cleared and both joined strings become
                // empty before the length-limiting helpers store them.
                model.setValue("taxrate", (Object) null);
            }
            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoicelinkSb.toString()));
            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedLenStr(invoicenoSb.toString(), 129));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
    }

    /**
     * Sums totalamount over every invoice row and shows the row count as the ticket total; for
     * rows of 100.50 and 20 the amount label shows 120.50 formatted with the currency sign.
     */
    private void showPayAmount(final IDataModel dataModel, final Label encashamountlabel, final Label totalticketmountlabel) {
        DynamicObjectCollection collection = dataModel.getEntryEntity("invoiceentry");
        BigDecimal sumtotal = BigDecimal.ZERO;
        for (DynamicObject o : collection) {
            sumtotal = sumtotal.add(o.getBigDecimal("totalamount"));
        }
        int ticket = collection.size();
        totalticketmountlabel.setText(String.valueOf(ticket));
        String currencySign = "";
        // Without a currency, the amount label falls back to four decimal places and an empty
        // sign.
        int amountPrecition = 4;
        final DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
        }
        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, sumtotal, amountPrecition);
        encashamountlabel.setText(amountStr);
    }

    /**
     * Keeps the tax-inclusive amount fixed and derives the net amount by subtraction: 113 with tax
     * 13 gives 100. The write is made in init mode so the net amount's own change handling does
     * not run, and updateView then shows it.
     */
    private void whenTaxAmountChanged() {
        IDataModel dataModel = this.getModel();
        BigDecimal expenseAmountAppOri = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount");
        BigDecimal noTaxAmount = expenseAmountAppOri.subtract(taxAmount);
        dataModel.beginInit();
        dataModel.setValue("orientryamount", noTaxAmount);
        dataModel.endInit();
        this.getView().updateView("orientryamount");
    }

    /**
     * Treats expenseamount as tax-inclusive and backs the tax out of the part that excludes the
     * airport fee: tax = (amount - fee) * r / (1 + r), with r = taxrate / 100 at four decimals,
     * rounded half-even to the currency's amount precision.
     */
    private void whenTaxRateOrExpenseAppAmoutChanged() {
        IDataModel dataModel = this.getModel();
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate");
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("currency");
        int precision = expenseCurrencyDO.getInt("amtprecision");
        BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee");
        // Example: amount 163, fee 50, taxrate 13 gives r = 0.1300, tax = 113 * 0.13 / 1.13 =
        // 13.00 at precision 2, and the net amount 163 - 13 = 150, so the fee stays in the net
        // amount.
        BigDecimal taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(expenseTaxrate)
                .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
        // These writes go through normal change handling, so setting taxamount also runs
        // whenTaxAmountChanged, which recomputes the same net amount.
        dataModel.setValue("taxamount", taxAmount);
        dataModel.setValue("orientryamount", noTaxAmount);
        this.getView().updateView("taxamount");
        this.getView().updateView("orientryamount");
    }

    /**
     * Runs only when the bill's entity declares a proxytax property; it converts the row's
     * proxyamt into curproxyamt using that row's exchangerate and expquotetype.
     */
    protected void proxyamtchange(final int rowIndex, final IDataModel dataModel) {
        if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null) {
            final BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);
            AmountUtils.refreshCurrAmount(dataModel, oriproxyamt, "curproxyamt", "exchangerate", "expquotetype",
                    rowIndex);
        }
    }

    private boolean invoiceCloudEnabled() {
        // The cost company's id decides whether the invoice-cloud service is enabled for that
        // organisation.
        Object org = getModel().getValue("costcompany");
        long orgid = 0L;
        if (org == null) {
            return true;
        } else {
            orgid = ((DynamicObject) org).getLong("id");
        }
        return KingdeeInvoiceCloudConfig.isEnabled(orgid);
    }

    /**
     * 根据费用类型属性切换下方字段的必填
     */
    private void changeMustInput(DynamicObject expenseItem) {
        String attribute = expenseItem.getString("attribute");
        // Attributes 2, 3, 4 and 7 require start date, origin and destination; 5 requires
        // check-in, departure and stay city; any other value makes all six optional.
        switch (attribute) {
            case "2":
            case "3":
            case "4":
            case "7":
                setFieldMustInput("startdate", "tripfrom", "tripto");
                setFieldNotMustInput("tripcheckindate", "tripdeparturedate", "tripcityfield");
                break;
            case "5":
                setFieldMustInput("tripcheckindate", "tripdeparturedate", "tripcityfield");
                setFieldNotMustInput("startdate", "tripfrom", "tripto");
                break;
            default:
                setFieldNotMustInput("startdate", "tripfrom", "tripto", "tripcheckindate", "tripdeparturedate",
                        "tripcityfield");
                break;

        }

    }

    /**
     * 设置字段必填
     * 
     * @param mustInputField 待设置字段
     */
    private void setFieldMustInput(String... mustInputField) {
        // Each key must name a FieldEdit control in the view, because every control is cast before
        // its required flag is set.
        Arrays.stream(mustInputField).forEach(field -> ((FieldEdit) getView().getControl(field)).setMustInput(true));
    }

    /**
     * 设置字段非必填
     * 
     * @param notMustInput 待设置非必填字段
     */
    private void setFieldNotMustInput(String... notMustInput) {
        // Same per-field loop as setFieldMustInput, but it clears the required flag on each listed
        // field.
        Arrays.stream(notMustInput).forEach(field -> ((FieldEdit) getView().getControl(field))
                .setMustInput(false));
    }

}
