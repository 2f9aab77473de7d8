package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Keeps a receive row's local amount in step with its original amount and rate, when the row is
 * edited on a page of its own: the bill's values (its currency) come from one model, the row's
 * from the other.
 */
public class ReceiveEntryPropChange {

    private final IDataModel getValueModel;
    private final IDataModel setValueModel;

    public ReceiveEntryPropChange(IDataModel getValueModel, IDataModel setValueModel) {
        this.getValueModel = getValueModel;
        this.setValueModel = setValueModel;
    }

    /**
     * Direct quotation when the row model has no "accquotetype" field, or the row's value is null
     * or blank; otherwise the value as it stands.
     */
    private String quoteType(int rowIndex) {
        if (setValueModel.getProperty("accquotetype") == null) {
            return AmountUtils.QUOTE_DIRECT;
        }
        Object quote = setValueModel.getValue("accquotetype", rowIndex);
        return quote == null || quote.toString().trim().isEmpty() ? AmountUtils.QUOTE_DIRECT : quote.toString();
    }

    /**
     * The precision comes from the bill's currency in the get model, and the local amount is
     * written to the row in the set model.
     */
    private void refresh(BigDecimal oriAmount, BigDecimal rate, int rowIndex) {
        int precision = AmountUtils.getCurrencyPrecision(getValueModel, "currency");
        setValueModel.setValue("receiveamount", AmountUtils.getCurrencyAmount(oriAmount, rate, precision, quoteType(rowIndex)), rowIndex);
    }

    /** The row's original amount changed. */
    public void orireceiveamountChange(Object oriAmount, int rowIndex) {
        // A missing or non-BigDecimal rate is taken as 1, and such an amount as 0, so a
        // half-filled row still gets a value.
        Object rate = setValueModel.getValue("accexchangerate", rowIndex);
        refresh(oriAmount instanceof BigDecimal ? (BigDecimal) oriAmount : BigDecimal.ZERO,
            rate instanceof BigDecimal ? (BigDecimal) rate : BigDecimal.ONE, rowIndex);
    }

    /** The row's rate changed. */
    public void accExchangeRateChange(Object rate, int rowIndex, IFormView view) {
        Object oriAmount = setValueModel.getValue("orireceiveamount", rowIndex);
        refresh(oriAmount instanceof BigDecimal ? (BigDecimal) oriAmount : BigDecimal.ZERO,
            rate instanceof BigDecimal ? (BigDecimal) rate : BigDecimal.ONE, rowIndex);
        // Only a rate change refreshes the field on the view, and only when a view is given.
        if (view != null) {
            view.updateView("receiveamount", rowIndex);
        }
    }
}
