/*
 * Handles the mobile edit page for this reimbursement form by extending the web edit plugin. It
 * switches the trustee picker to style 2 and fills the multi-value mulconsignor field, from the
 * current user on a new form or from consignor on a loaded one, then locks it. It also copies each
 * picked trustee into multrustee.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.fi.er.formplugin.web.EnTrustReimburseEdit;

/**
 * description: 代录单据  移动端插件
 */
public class EnTrustReimburseEditMobPlugin extends EnTrustReimburseEdit {

    @Override
    public void registerListener(EventObject e){
        // The parent's listeners are registered before the F7 style is changed.
        super.registerListener(e);
        //控制经办人F7样式
        trusteeControl();

    }

    /**
     * 设置经办人F7样式
     */
    private void trusteeControl() {
        IDataEntityProperty trusteeProp = this.getModel().getProperty("trustee");
        // If the property is missing or is not a user property, the picker style is left
        // unchanged.
        if(trusteeProp instanceof UserProp){
            ((UserProp) trusteeProp).setF7Style(2);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // super is not called here, so only the inherited fillDefaultValue runs before the
        // consignor is set.
        this.fillDefaultValue();

        // 默认填入当前用户
        this.getModel().setValue("mulconsignor", new Object[]{RequestContext.get().getUserId()});
        this.getView().setEnable(Boolean.FALSE, new String[]{"mulconsignor"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        Object consigor = this.getModel().getValue("consignor");
        if (consigor != null) {
            // mulconsignor takes a one-element array holding the consignor's primary key. When
            // consignor is null, whatever was loaded is kept.
            this.getModel().setValue("mulconsignor", new Object[]{((DynamicObject) consigor).getPkValue()});
        }

        this.getView().setEnable(Boolean.FALSE, new String[]{"mulconsignor"});
        // The field is disabled in both cases before the inherited view status is applied.
        this.setViewStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("trustee".equals(e.getProperty().getName())) {
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // When trustee is cleared (new value null), multrustee keeps its old value.
            if (newValue != null) {
                this.getModel().setValue("multrustee", new Object[]{newValue.getPkValue()});
            }
        }

    }
}
