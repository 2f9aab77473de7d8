/*
 * Warns when a currency chosen in one of a bill's currency fields has no exchange rate against the
 * bill header. registerListener finds the header model. It uses the parent view's model for the
 * trip entry edit form and for mobile views, and the form's own model otherwise. If that header
 * has currency, company and cost company properties, it attaches one listener to whichever
 * currency controls the form has. After each selection the listener reads the chosen id and the
 * current header values and passes them to CheckExchangerateUtil; a true result shows the warning.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.CheckExchangerateUtil;

public class CheckExchangeratePlugin extends AbstractFormPlugin {

    private static Log logger  = LogFactory.getLog(CheckExchangeratePlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // List views carry no bill header, so no listener is added.
        if(formShowParameter instanceof ListShowParameter){
            return ;
        }
        IDataModel dataModel = null;
        // The trip entry edit form and mobile views keep the header on the parent view.
        if("er_tripentryedit".equals(view.getFormShowParameter().getFormId())
                || view instanceof IMobileView){
            if(getView() != null && getView().getParentView() != null) {
                dataModel = getView().getParentView().getModel();
            }
        }else {
            dataModel = this.getModel();
        }
        // When no header model is found, no listener is attached.
        if(dataModel == null) return;
        DataEntityPropertyCollection dataEntityProperties = dataModel.getDataEntity().getDataEntityType().getProperties();
        // All three properties must exist because the listener reads each of them from the header.
        if(dataEntityProperties.containsKey("currency") &&
                dataEntityProperties.containsKey("company") &&
                dataEntityProperties.containsKey("costcompany")){
            // These values are read at each selection, so the listener uses the current header.
            final IDataModel headerModel = dataModel;
            AfterF7SelectListener listener = new AfterF7SelectListener() {
                @Override
                public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
                    ListSelectedRow selectedRow = afterF7SelectEvent.getListSelectedRow();
                    Object entryCurrency = null;
                    // The selected row's key is used first. Otherwise the first typed input value
                    // is parsed as a Long, so "12" becomes 12L, while text that is not numeric
                    // throws NumberFormatException.
                    if (selectedRow != null) {
                        entryCurrency = selectedRow.getPrimaryKeyValue();
                    } else if (afterF7SelectEvent.getInputValues() != null && afterF7SelectEvent.getInputValues().size()>0) {
                        Object id = afterF7SelectEvent.getInputValues().get(0);
                        if(id != null){
                            entryCurrency = Long.valueOf(id.toString());
                        }
                    }
                    if(entryCurrency != null){
                        DynamicObject currency = (DynamicObject)headerModel.getValue("currency");
                        DynamicObject company = (DynamicObject)headerModel.getValue("company");
                        DynamicObject costCompany = (DynamicObject)headerModel.getValue("costcompany");
                        boolean check = CheckExchangerateUtil.checkExchangerate(company, costCompany, currency, entryCurrency);
                        // The warning does not undo the selection; the chosen currency stays in
                        // the field.
                        if(check){
                            // Mobile views show a tip notification and desktop views a message
                            // box, both with the same text.
                            if(view instanceof IMobileView){
                                view.showTipNotification(ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。", "CheckExchangeratePlugin_1", "fi-er-formplugin", new Object[0]));
                            }else {
                                view.showMessage(ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。", "CheckExchangeratePlugin_1", "fi-er-formplugin", new Object[0]),
                                        "", MessageTypes.Default);
                            }

                        }
                    }

                }
            };
            List <String> currencyList = Arrays.asList("accountcurrency", "entrycurrency", "reccurrency","tripcurrency",
                    "assetcurrency", "feestandcurrency");
            // Names with no control on this form, or whose control is not a BasedataEdit, are
            // skipped, and every matched control shares the same listener instance.
            for (String c : currencyList) {
                Object accountcurrency = getView().getControl(c);
                if (accountcurrency instanceof BasedataEdit) {
                    ((BasedataEdit) accountcurrency).addAfterF7SelectListener(
                            listener);
                }
            }
        }
    }
}
