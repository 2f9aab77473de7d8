/*
 * Mobile form for the expense entries of a public reimbursement bill; it takes its settings from
 * the view that opened it. After binding and on new data it copies the detail type, write-off
 * type, invoice and project flags from the parent model. Edits to approved amounts trigger a
 * write-back recount for that row. Clicks on contract or project links in the expense entry grid
 * look up the source bill in the parent's entry row at the "index" custom parameter and open it
 * read-only in a floating mobile form.
 */
package kd.fi.er.formplugin.bill.publicreimbursebill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.publicbiz.bill.publicreim.PublicReimBillEdit;

import org.apache.commons.lang.StringUtils;

public class PublicReimburseExpenseMobFormPlugin extends AbstractMobFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(PublicReimburseExpenseMobFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The grid may be absent from this layout, so the listener is attached only when the
        // control exists.
        if (this.getControl("expenseentryentity")!=null) {
            ((EntryGrid)this.getControl("expenseentryentity")).addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            IDataModel model = view.getModel();
            Object detailType = parentModel.getValue("detailtype");
            model.setValue("detailtype", detailType);
            String writeofftype = (String)parentModel.getValue("writeofftype");
            model.setValue("writeofftype", writeofftype);
            // The buttonap toolbar is hidden for project-type details (detail type
            // "biztype_project") and shown for every other detail type.
            boolean drawProject = "biztype_project".equals(detailType);
            view.setVisible(!drawProject, new String[]{"buttonap"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // Values are copied only when there is a parent view and this form's entity is a public
        // reimbursement bill; otherwise the new data keeps its defaults.
        if (view != null && view.getParentView() != null && ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            this.getModel().setValue("isenableinvoice", view.getParentView().getModel().getValue("isenableinvoice"));
            this.getModel().setValue("automapinvoice", view.getParentView().getModel().getValue("automapinvoice"));
            this.getModel().setValue("projecttype", view.getParentView().getModel().getValue("projecttype"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        valueSet[0].getNewValue();
        valueSet[0].getOldValue();
        // Only the first change in the set is used, so the recount targets that change's row.
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch(propName) {

            case "expeapproveamount":
            case "expeapprovecurramount":
                // Both approved amount fields share one recount, which works on the whole model
                // for the changed row.
                PublicReimBillEdit.recountWriteBackAmount(model, rowIndex);
                break;
        }

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        IFormView view = this.getView();
        // parentIndex stays -1 and parentModel stays null unless the "index" custom parameter is
        // set and the parent page's view and model are found; in that case the link click does
        // nothing.
        int parentIndex = -1;
        FormShowParameter param =  view.getFormShowParameter();
        Long sourceBillId = 0L;
        String billType = "";
        IDataModel parentModel = null;
        if(param!=null){
            if(param.getCustomParam("index")!= null) {
                if(view.getViewNoPlugin(param.getParentPageId()) != null &&view.getViewNoPlugin(param.getParentPageId()).getModel()!=null){
                    // The index is read as the row into the parent model's entry, where the source
                    // bill type and id for this link are held.
                    parentIndex = (int) param.getCustomParam("index");
                    parentModel =view.getViewNoPlugin(param.getParentPageId()).getModel();
                }
            }
        }
        if ((StringUtils.equals("entrycontractno", fieldName) || StringUtils.equals("entrycontractname", fieldName) || StringUtils.equals("entryprojectno", fieldName)) && parentModel!=null && parentIndex!=-1) {
            billType = (String) parentModel.getValue("wbsrcbilltype", parentIndex);
            sourceBillId = (Long) parentModel.getValue("wbsrcbillid",parentIndex);

            // Contract-type sources are not opened here; the user only gets a tip.
            if (StringUtils.equals("contract", billType)) {
                //移动端不支持查看项目云合同
                getView().showTipNotification(ResManager.loadKDString("移动端暂不支持查看项目云合同。", "PublicReimBillEdit_8", "fi-er-formplugin", new Object[0]));
            } else {
                // For project links the type is mapped to its mobile form: "project" becomes
                // er_applyprojectbill_mob, any other non-blank type without the suffix, such as
                // xyz, becomes xyz_mob, and blank or already suffixed types stay as they are.
                if(StringUtils.equals("entryprojectno", fieldName)){
                    if (!StringUtils.isBlank(billType)&&!billType.endsWith("_mob")){
                        if("project".equals(billType)){
                            billType = "er_applyprojectbill_mob";
                        }else {
                            billType += "_mob";
                        }
                    }
                }else if(!StringUtils.isEmpty((String) parentModel.getValue("entrycontractno", parentIndex))){
                    // 按合同编号查找报销合同单据
                    DynamicObject contractObject =  QueryServiceHelper.queryOne("er_contractbill", "id", new QFilter[]{new QFilter("contractcode", "=", parentModel.getValue("entrycontractno", parentIndex))});
                    if(contractObject!=null){
                        billType = "er_contractbill_mob";
                        sourceBillId = (Long)contractObject.get("id");
                    }
                }
                // The view is opened with a fixed app id; if the id is null or 0 or the type is
                // blank, openLinkClick does nothing.
                openLinkClick(sourceBillId,billType,"1GARA29DA8+R");
            }

        }

    }

    protected void openLinkClick(Long sourceBillId, String billType, String appId) {
            try {
                // All three checks must pass before anything opens; otherwise the method returns
                // silently with no message.
                if (sourceBillId != null && sourceBillId != 0L && !StringUtils.isBlank(billType)) {
                    Map<String, Object> customParam = new HashMap<>();
                    customParam.put("FormId", billType);
                    customParam.put("Status", BillOperationStatus.VIEW.getValue());
                    customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
                    customParam.put("billId", sourceBillId);
                    MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                    if (!StringUtils.isBlank(appId)) {
                        formShowParameter.setAppId(appId);
                    }
                    formShowParameter.setCustomParams(customParam);
                    // A fixed host form is opened, and the real bill form goes in the FormId
                    // custom parameter with view status, the bill id and a flag to hide the mobile
                    // toolbar.
                    formShowParameter.setFormId("er_dlbill_tabap_inh");
                    // The caption comes from the target bill form's config. A failure here, for
                    // example an unknown form id, lands in the catch below.
                    formShowParameter.setCaption(FormMetadataCache.getFormConfig(billType).getCaption().getLocaleValue());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                    getView().showForm(formShowParameter);
                }
            } catch (Exception e) {
                // Any exception while building or showing the form gives the user a general data
                // error tip and is logged instead of being thrown.
                getView().showTipNotification(ResManager.loadKDString("该单据数据发生异常。", "PublicReimListPlugin_14", "fi-er-formplugin", new Object[0]));
                log.error("openLinkClick error", e.getMessage());
            }
        }

}
