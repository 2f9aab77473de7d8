/*
 * Form plugin for an invoice-cloud configuration form. When the "org" field changes, it copies the
 * chosen organization's tax registration number and firm name into the form's taxregnum and
 * firmname fields. Before a matching save operation, it cancels the save unless taxregnum has 15,
 * 17, 18 or 20 word characters. The two handlers share only the taxregnum model value, which the
 * org change fills before the save check reads it.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudCfgPlugin extends AbstractFormPlugin {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        if ("org".equals(e.getProperty().getName())) {//基础设置-应用组织
            // Only the first entry of the change set is read; when the org is cleared the new
            // value is null and both fields keep their old values.
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (org != null) {
                String taxregnum = org.getString("ftaxregnum");
                String companyName = org.getString("ffirmname");//公司名称
                // defaultIfEmpty turns a null or empty tax number into "", while firmname is
                // written as read, null included.
                model.setValue("taxregnum", StringUtils.defaultIfEmpty(taxregnum, ""));//统一社会信用代码
                model.setValue("firmname", companyName);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate foper = (FormOperate) args.getSource();
        String key = foper.getOperateKey();
        // This checks whether the key occurs inside "save", so the key "save" passes; a null key
        // does not.
        if (StringUtils.contains("save", key)) {
            String taxNum = (String) this.getModel().getValue("taxregnum");

            // In Java, \w means [A-Za-z0-9_], so an 18-character value like 91110000ABCDEFGH12
            // passes and a 16-character one fails.
            if (
                    !taxNum.matches("^\\w{15}$")
                            && !taxNum.matches("^\\w{17}$")
                            && !taxNum.matches("^\\w{18}$")
                            && !taxNum.matches("^\\w{20}$")
            ) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("企业税号长度应为15,17,18,20，请修改后再保存。", "InvoiceCloudCfgPlugin_0", "fi-er-formplugin", new Object[0]));
            }
        }
    }
}
