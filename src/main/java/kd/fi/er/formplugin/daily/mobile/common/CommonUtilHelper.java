package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.AmountFormatsUtil;

/**
 * Helpers shared by the mobile bill pages and lists.
 */
public class CommonUtilHelper {

    private static final String LOAN_ENTRY = "writeoffmoney";
    private static final String APPLY_ENTRY = "writeoffapply";

    private CommonUtilHelper() {
    }

    /**
     * Shows the loans written off (bill currency) on the write-off label, and hides the write-off
     * cards that hold no rows.
     */
    public static void setWriteOffAmountLable(IDataModel model, IFormView view) {
        setWriteOffAmountLable(model, view, true);
    }

    /**
     * As above; with hideEmptyEntries false only the label is refreshed.
     */
    public static void setWriteOffAmountLable(IDataModel model, IFormView view, boolean hideEmptyEntries) {
        // On a form without the loan write-off entry the label shows zero and no loan card is
        // hidden.
        boolean hasLoans = model.getProperty(LOAN_ENTRY) != null;
        BigDecimal total = BigDecimal.ZERO;
        if (hasLoans) {
            for (DynamicObject loan : model.getEntryEntity(LOAN_ENTRY)) {
                // A null amount counts as zero.
                BigDecimal amount = loan.getBigDecimal("curraccloanamount");
                total = total.add(amount == null ? BigDecimal.ZERO : amount);
            }
        }
        Label label = view.getControl("label_offloan_amount");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // The label is set only when both the label and a currency exist.
        if (label != null && currency != null) {
            label.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currency.getString("sign"), total, currency.getInt("amtprecision")));
        }
        if (!hideEmptyEntries) {
            return;
        }
        if (hasLoans) {
            // The card is shown when it has rows and hidden when it is empty.
            view.setVisible(model.getEntryRowCount(LOAN_ENTRY) > 0, LOAN_ENTRY);
        }
        if (model.getProperty(APPLY_ENTRY) != null) {
            view.setVisible(model.getEntryRowCount(APPLY_ENTRY) > 0, APPLY_ENTRY);
        }
    }

    /**
     * On mobile a user sees the bills he applies for or created himself.
     */
    public static QFilter getSpecialDataPermissionFilter(IFormView view, String entityName) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter("applier", "=", userId);
        // Either condition is enough: the bill's applier or its creator.
        filter.or(new QFilter("creator", "=", userId));
        return filter;
    }
}
