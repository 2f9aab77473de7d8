/*
 * Edits the payer information of a repayment bill on mobile, as a child form. When it is created,
 * every field of this form is copied by name from the parent's model. The payer selector is
 * filtered for the parent bill and, when a company setting asks for it, limited to accounts that
 * have a currency. Tapping the account icon or its label opens a bank account picker, and the
 * chosen account fills the payer bank and account. Save requires a payer name, returns every field
 * of this form to the parent and closes the form.
 */
package kd.fi.er.formplugin.daily.mobile.repayment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class ErRepayBillPayInfoEdit extends AbstractMobBillPlugIn {
    public static final String SAVE = "save";
    private static final String ACOUNT_IMG = "accountclick";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the save button plus both the account icon and its label, which lead to the
        // same picker in click.
        this.addClickListeners(SAVE, ACOUNT_IMG, "label_payeraccount");
        BasedataEdit payer = this.getControl("payer");
        // The filter is built each time the payer selector opens, so it follows the current
        // company value.
        payer.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            IFormView parentView = this.getView().getParentView();
            PayeeServiceHelper.getPayeeF7Filter(beforeF7SelectEvent, parentView);
            // Without a company, the setting is treated as "0" and no currency filter is added.
            String isgetaccountcurrency = "0";
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 按公司参数决定是否只显示设置了币别的账户
            if(this.getModel().getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(
                    (Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if("1".equals(isgetaccountcurrency)) {
                // Accounts whose currency is 0 are excluded, on top of the filters
                // PayeeServiceHelper has already set on the same event.
                formShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("currency", "!=", 0));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取界面的模型
        IDataModel parentModel = this.getView().getParentView().getModel();
        IDataModel model = this.getModel();
        // Copying happens before binding, so the form first shows the parent's values.
        this.toPageSetValue(parentModel, model);

    }

    @Override
    public void afterBindData(EventObject e) {
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        super.afterBindData(e);
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 保存，同时将修改后的数据返回给父界面
            case SAVE:
                IDataModel parentModel = this.getView().getParentView().getModel();
                IDataModel model = this.getModel();
                String value = (String) this.getModel().getValue("payername");
                // A missing or blank payer name stops the save with a tip and keeps the form open,
                // so nothing is returned.
                if(value == null || StringUtils.isBlank(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写付款人。", "ErRepayBillPayInfoEdit_0", "fi-er-formplugin"));
                    return;
                }
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                HashMap<String, Object> returnData = new HashMap<>(properties.size());
                // Every property of this form is returned, not only those the parent also holds.
                for(IDataEntityProperty property:properties) {
                    returnData.put(property.getName(), model.getValue(property.getName()));
                }
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case ACOUNT_IMG:
            case "label_payeraccount":
                Object payerType = this.getModel().getValue("payertype");
                // A payer type that is not a string, including null, leads to no action.
                if (payerType instanceof String) {
                    showBankAccountSelect((String) payerType);
                }
                break;
        }
    }
    // 将父界面的字段值逐一赋值到当前界面
    private void toPageSetValue(IDataModel source, IDataModel target){
        // Field names come from this form's entity type, and each field is read from source under
        // the same name.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 界面字段逐一赋值
        for(IDataEntityProperty property:properties) {
            String propertyName = property.getName();
            target.setValue(propertyName, source.getValue(propertyName));
        }
    }

    private void showBankAccountSelect(String payerType) {
        // For the PAYER and OTHER payer types, the method returns without opening the picker or
        // showing any message.
        if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)) {
            return;
        }
        // 查出付款方标识
        Object payerId = PublicReimbursePayerAcctUtils.getPayerPkId(getModel(), payerType);
        // The payer id is resolved from this model according to the payer type. When none is
        // found, an error asks for a selection and the picker is not opened.
        if (payerId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择收款人。", "ErRepayBillPayInfoEdit_1", "fi-er-formplugin"));
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("payerId", payerId);
        customParam.put("payerType", payerType);
        // The picker receives payerId and payerType as custom parameters. closedCallBack matches
        // the same form id string as the action id.
        FormModel formModel = new FormModel("er_public_acctselect_mb",
                ResManager.loadKDString("银行账号", "ErRepayBillPayInfoEdit_2", "fi-er-formplugin"),
                "5", true, customParam);
        ShowPageUtils.showPage(formModel, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("er_public_acctselect_mb")) {
            // Return data is read as an AccountInfo, and only its bank and account number are
            // copied into this model.
            AccountInfo accountInfo = (AccountInfo)closedCallBackEvent.getReturnData();
            // 未选择账户直接关闭时不回填
            if (accountInfo == null) {
                return;
            }
            IDataModel model = getModel();
            String account = accountInfo.getAccount();
            model.setValue("payerbank", accountInfo.getBeBank());
            model.setValue("payeraccount",account);
        }
    }

}
