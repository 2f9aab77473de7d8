/*
 * Adds loan-bill rules on top of MultiReimburserPlugin. When ismultireimburser is set, the
 * reimburser field becomes mandatory after binding. Each row added to expenseentryentity gets its
 * reimburser set to the current applier value.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.field.UserEdit;
import kd.fi.er.formplugin.daily.web.reimburse.MultiReimburserPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单多报销人插件
 */
public class LoanBillMultiReimburserPlugin extends MultiReimburserPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        Boolean multiReimburserFlag = (Boolean) this.getModel().getValue("ismultireimburser");
        // The superclass afterBindData is not called here, so only this rule runs after binding.
        if (multiReimburserFlag) {
            UserEdit editor = (UserEdit)this.getView().getControl("reimburser");
            if (null != editor) {
                editor.setMustInput(true);
            }
        }
    }

    /**
     * 多报销人 增行事件：新增行的报销人默认取申请人
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (StringUtils.equals(e.getEntryProp().getName(), "expenseentryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Each added row is addressed by its own row index and receives the applier value
            // current at the moment the row is added.
            Arrays.stream(rowDataEntities).map(row -> row.getRowIndex())
                    .forEach(idx -> getModel().setValue("reimburser", getModel().getValue("applier"), idx));
        }
    }


}
