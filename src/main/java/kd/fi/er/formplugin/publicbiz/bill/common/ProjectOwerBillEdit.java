/*
 * Fills the multi-value projectower field with default people, according to a per-company system
 * parameter. setProjectower reads company, applier and creator. Parameter "0" gives the applier
 * and "1" gives the applier and the creator, while any other case falls back to
 * getCustomerProjectOwers. It runs on new data and on binding a form in add-new status when the
 * field is empty. It also runs whenever company or applier changes, and then it overwrites the
 * current value.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 单据动态预填写项目负责人插件
 *
 */
public class ProjectOwerBillEdit extends AbstractBillPlugIn {

    /**
     * 单据设置项目负责人字段默认值
     */
    private void setProjectower() {
        IDataModel model = getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject creator = (DynamicObject) model.getValue("creator");

        // Without a company, nothing is written, because the parameter is read per company.
        if (company != null) {
            String defaultProjectOwerParam = SystemParamterUtil.getDefaultProjectOwer(ErCommonUtils.getPk(company));//项目负责人默认出参
            Long[] defaultProjectOwers = null;
            // Example: with parameter "1" and an empty creator, neither branch matches, so the
            // fallback list is written; by default that is null, which empties the field.
            if ("0".equals(defaultProjectOwerParam) && applier != null) {//设为申请人
                defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier)};
            } else if ("1".equals(defaultProjectOwerParam) && applier != null && creator != null) {//设为申请人及录入人
                defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier), ErCommonUtils.getPk(creator)};
            } else {
                defaultProjectOwers = getCustomerProjectOwers();
            }
            model.setValue("projectower", defaultProjectOwers);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both conditions are needed, so saved owners are kept in other statuses and in an add-new
        // form whose field is already filled.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW && ((DynamicObjectCollection) this.getModel().getValue("projectower")).size() == 0) {
            setProjectower();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (((DynamicObjectCollection) this.getModel().getValue("projectower")).size() == 0) {
            setProjectower();
        }
    }

    /**
     * 子类继承此插件时，默认的项目负责人设为自定义
     *
     */
    public Long[] getCustomerProjectOwers() {
        // Subclasses override this to supply owners, and returning null makes the fallback case
        // clear the field.
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Any owners picked by hand are replaced when either field changes.
        if (propName.equals("company") || propName.equals("applier")) {
            setProjectower();
        }
    }
}
