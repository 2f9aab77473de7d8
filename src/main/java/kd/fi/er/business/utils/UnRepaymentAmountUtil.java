/*
 * Fills two summary amounts on a bill's model before it is saved or submitted. Each amount is
 * written only when the model has the fields it needs, so one bill may get both, one or neither.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;

/**
 * On save and submit a bill records the applier's loans not yet repaid ("unrepaymentamount") and
 * what it pays to its dealing unit ("billpayeramount"), where it has those fields.
 */
public class UnRepaymentAmountUtil {

    private UnRepaymentAmountUtil() {
    }

    /**
     * A null operation, or any key other than "save" or "submit", leaves the model untouched.
     */
    public static void setUnrepaymentAmountAndBillPayerAmount(IFormView view, FormOperate operate) {
        if (operate == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        if (!StringUtils.equals(operateKey, "save") && !StringUtils.equals(operateKey, "submit")) {
            return;
        }
        IDataModel model = view.getModel();
        if (model.getProperty("unrepaymentamount") != null) {
            Object applier = model.getValue("applier");
            Object currency = model.getValue("currency");
            BigDecimal balance = BigDecimal.ZERO;
            // The balance stays zero unless both applier and currency are set. The applier's
            // primary key must be a Long for the cast.
            if (applier instanceof DynamicObject && currency instanceof DynamicObject) {
                balance = LoanBalanceServiceHelper.getPersonalLoanBalance((Long) ((DynamicObject) applier).getPkValue(),
                    ((DynamicObject) currency).getLong("id"));
            }
            model.setValue("unrepaymentamount", balance);
        }
        if (model.getProperty("billpayeramount") != null && model.getProperty("accountentry") != null
            && model.getProperty("billpayerid") != null) {
            // Sums "receiveamount" over account rows whose payer is the bill payer. For payer 7
            // with rows (7, 100), (8, 50) and (7, 30), the result is 130. When no bill payer is
            // set, or a row's amount is null, nothing is added for it.
            Long billPayerId = ErCommonUtils.getPk(model.getValue("billpayerid"));
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject row : model.getEntryEntity("accountentry")) {
                if (billPayerId != null && row.containsProperty("payer")
                    && Objects.equals(ErCommonUtils.getPk(row.get("payer")), billPayerId)
                    && row.getBigDecimal("receiveamount") != null) {
                    amount = amount.add(row.getBigDecimal("receiveamount"));
                }
            }
            model.setValue("billpayeramount", amount);
        }
    }
}
