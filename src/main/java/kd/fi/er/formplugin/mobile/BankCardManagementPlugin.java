/*
 * Mobile form plugin for payee bank account records. It sets the payer selector style and marks
 * the bank selector for multi-key search. On a new record it fills the payer, names and creating
 * organization from the current user. When the payer changes it copies the payer's name into both
 * name fields. Before any operation it cancels the operation when the current user is neither the
 * creator nor the payer, or when the payer already has another default account.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;

public class BankCardManagementPlugin extends AbstractMobBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        payerControl();
    }
    
    /**
     * The F7 style is changed only when the payer property is a user property; otherwise nothing
     * changes.
     */
    private void payerControl() {
        IDataEntityProperty payerProp = this.getModel().getProperty("payer");
        if (payerProp instanceof UserProp) {
            ((UserProp) payerProp).setF7Style(2);
        } 
    }

    @Override
    public void initialize() {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("payerbank");
        // Adds the isMultiKeySearch custom parameter each time the bank selector is about to open.
        basedataEdit.addBeforeF7SelectListener(evt -> {

            FormShowParameter formShowParameter = evt.getFormShowParameter();
            formShowParameter.setCustomParam("isMultiKeySearch", "true");
        });
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        model.setValue("payer", currentUserID);
        model.setValue("outpayer", CommonServiceHelper.getCurrentUserName());
        model.setValue("payeraccountname", CommonServiceHelper.getCurrentUserName());
        // Falls back to the request context's organization when the user has no company.
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        if(createOrgId == null){
            createOrgId = RequestContext.get().getOrgId();
        }
        model.setValue("createorg", createOrgId);
    }

    /**
     * Runs for every operation on the form, and it can only cancel when a payer is set.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        DynamicObject payer = (DynamicObject) model.getValue("payer");
        boolean cancel = false;
        if (payer != null) {
            Long payerId = (Long) payer.getPkValue();
            Long creatorId =(Long) model.getValue("creator_id");
            Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
            boolean isdefault = (Boolean) model.getValue("isdefault");
            // For example, with creator 1, payer 2 and current user 3, the operation is blocked;
            // current user 1 or 2 may proceed. creator_id must be set, because it is compared
            // without a null check.
            if (!creatorId.equals(currentUserId) && !payerId.equals(currentUserId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("非本人或非本人维护的账号不能修改", "BankCardManagementPlugin_1", "fi-er-formplugin"));
                cancel = true;
            } else if (isdefault) {
                // The lookup excludes this record's own key, so re-saving the existing default
                // account is not counted against it.
                List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, model.getDataEntity().getPkValue(), false);
                if (defaultAccts.size() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "BankCardManagementPlugin_0", "fi-er-formplugin"));
                    cancel = true;
                }
            }
        }
        args.setCancel(cancel);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        IDataModel dataModel = this.getModel();

        switch (propName) {
        // Clearing the payer clears both name fields, because name becomes null.
        case "payer":
            DynamicObject payer = (DynamicObject) propValue;
            Object name = payer == null ? null : payer.get("name");
            dataModel.setValue("outpayer", name);
            dataModel.setValue("payeraccountname", name);
            break;
        }
    }

}
