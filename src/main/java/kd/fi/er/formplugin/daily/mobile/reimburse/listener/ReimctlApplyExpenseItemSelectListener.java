/*
 * Narrows the F7 lookup for one expense item field to enabled leaf items with status C whose
 * isreimburseamountctl flag equals a value fixed at construction.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.Collections;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @desc: 扣减报销额度，带出费用项目过滤
 */
public class ReimctlApplyExpenseItemSelectListener implements BeforeF7SelectListener {

    private String expenseItemCtlName;
    private String isreimburseamountctl;

    /**
     * expenseItemCtlName must equal the property name of the F7 field. isreimburseamountctl is
     * placed into the filter exactly as given.
     */
    public ReimctlApplyExpenseItemSelectListener(String expenseItemCtlName, String isreimburseamountctl) {
        this.expenseItemCtlName = expenseItemCtlName;
        this.isreimburseamountctl = isreimburseamountctl;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event){
        ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
        // Other fields on the same form pass through untouched. The cast expects the show
        // parameter to be a ListShowParameter.
        if(expenseItemCtlName.equals(event.getProperty().getName())) {
            // 只能选择已审核、可用的叶子节点
            cardF7Param.getListFilterParameter().getQFilters().add(QFilter.of("isleaf=? and status='C' and enable='1'",true));

            // One single-filter list is added to both the tree and the list filter parameters.
            List<QFilter> qFilter = Collections.singletonList(new QFilter("isreimburseamountctl", "=", isreimburseamountctl));
            // 过滤树形部分
            cardF7Param.getTreeFilterParameter().getQFilters().addAll(qFilter);
            // 过滤列表部分
            cardF7Param.getListFilterParameter().getQFilters().addAll(qFilter);
        }
    }
}
