/*
 * Fills a contract signing form from an existing er_contractbill record and passes the result back
 * to the form that opened it. afterCreateNewData loads the contract named by the contractId show
 * parameter. It copies the contract's same-named header fields and party rows into this form,
 * places each party's person in a header field by signing role, and shows the contract attachments
 * whose uid contains "contract". propertyChanged keeps those header person fields in step when a
 * row's partperson is edited. On submit, beforeDoOperation checks the dates, puts "contract" in
 * the uid of newly uploaded files, and returns the attachment data with an ok flag to the parent
 * form.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同签约编辑界面
 */
public class ContractSignEdit extends AbstractFormPlugin implements UploadListener, AttachmentOperaClickListener {

    private static final String BTN_OK = "okbtn";
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    /**
     * afterCreateNewData looks for this marker in an attachment uid to decide whether to show the
     * file, and beforeDoOperation writes it into the uid of a newly uploaded file in place of
     * "upload".
     */
    public static final String UID_PREFIX_CONTRACT = "contract";//需要出现在视图合同里的唯一标识规则

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // Registers this plugin with the attachment panel for both upload and operation-click
        // events, matching the two listener interfaces it implements.
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addOperaClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //合同id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Precondition: the opener must pass a contractId whose string form parses as a long. The
        // value is parsed here for the query and again when it is stored in contractid.
        Object contractId = formShowParameter.getCustomParam("contractId");
        QFilter filter = new QFilter("id", "=", Long.parseLong(String.valueOf(contractId)));
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        // Property list of the party entry rows, used below to copy each contract party row field
        // by field.
        DataEntityPropertyCollection signpartyprpers = this.getModel().getDataEntity().getDynamicObjectCollection("contractpartyentry").getDynamicObjectType()
                .getProperties();
        List<String> prolist = new ArrayList<>(properties.size());
        // Fields to load are the party entry fields, the header fields named here, and every
        // header property name of this form, so any field this form shares with the contract bill
        // is fetched.
        prolist.add("contractpartyentry.partperson");
        prolist.add("contractpartyentry.signcontract");
        prolist.add("partytype");
        prolist.add("contractparty");
        prolist.add("contactperson");
        prolist.add("signtel");
        prolist.add("taxcertificate");
        prolist.add("contractpartyentry.EntryID");
        prolist.add("billno");
        prolist.addAll((Collection) properties.stream().map(v -> v.getName()).collect(Collectors.toList()));
        DynamicObject contractDy = BusinessDataServiceHelper.loadSingle("er_contractbill", String.join(",", prolist), new QFilter[]{filter});
        DynamicObjectCollection contractpartyentry = contractDy.getDynamicObjectCollection("contractpartyentry");
        // When there are exactly two party rows, the other-party person field is hidden.
        if(contractpartyentry.size()==2){
            this.getView().setVisible(Boolean.FALSE, new String[]{"partotherperson"});
        }
        for (int i = 0; i < contractpartyentry.size(); i++) {
            DynamicObject contractpartyentryObj = contractpartyentry.get(i);
            String signcontract = (String) contractpartyentryObj.get("signcontract");
            // Each party's person goes to a header field chosen by its signcontract code: 0 fills
            // partaperson, 1 fills partbperson, and 2 fills partotherperson. Other codes are
            // ignored. If two rows share a code, the later row's person is kept.
            if ("0".equals(signcontract)) {
                model.setValue("partaperson", contractpartyentryObj.get("partperson"));
            } else if ("1".equals(signcontract)) {
                model.setValue("partbperson", contractpartyentryObj.get("partperson"));
            } else if ("2".equals(signcontract)) {
                model.setValue("partotherperson", contractpartyentryObj.get("partperson"));
            }
        }
        model.setValue("contractid", Long.parseLong(String.valueOf(contractId)));
        model.setValue("contractbillno", contractDy.get("billno"));
        // Header names listed here are not copied by the loop below. contractpartyentry is copied
        // row by row instead, and the new record keeps its own id.
        String unsetname = "id,modifier,createtime,modifytime,creator,contractpartyentry,partotherperson,id";
        for (IDataEntityProperty property : properties) {
            if (contractDy.containsProperty(property.getName()) && !unsetname.contains(property.getName())) {
                model.setValue(String.valueOf(property.getName()), contractDy.get(String.valueOf(property.getName())));
            }
            // For the party entry, one new row is added for each contract party row, and every
            // same-named field except id is copied into it.
            if (contractDy.containsProperty(property.getName()) && "contractpartyentry".contains(property.getName())) {
                DynamicObjectCollection contractpartyentrycoll = (DynamicObjectCollection) contractDy.get(String.valueOf(property.getName()));
                for (int i = 0; i < contractpartyentrycoll.size(); i++) {
                    DynamicObject partyDyn = contractpartyentrycoll.get(i);
                    int rowindex = model.createNewEntryRow("contractpartyentry");
                    for (IDataEntityProperty signpartyprper : signpartyprpers) {
                        if (partyDyn.containsProperty(signpartyprper.getName()) && !"id".equals(signpartyprper.getName())) {
                            model.setValue(String.valueOf(signpartyprper.getName()), partyDyn.get(String.valueOf(signpartyprper.getName())), rowindex);
                        }
                    }
                    // The contract row's id goes into partysrcentryid instead, which links the new
                    // row to the party row it came from.
                    model.setValue("partysrcentryid", partyDyn.get("id"), rowindex);
                }
            }
        }

        //附件附上去
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments("er_contractbill", contractId, KEY_ATTACHMENTPANEL);
        // Only attachments whose uid contains "contract" are shown. beforeDoOperation gives newly
        // uploaded files such uids. For example, a uid that still has "upload" in it stays hidden.
        if (attachmentList != null && attachmentList.size() > 0) {
            List<Map<String, Object>> needShowAttachData = new ArrayList<>();
            for (Map<String, Object> map : attachmentList) {
                String uid = (String) map.get("uid");
                if (uid.contains(UID_PREFIX_CONTRACT)) {
                    //uid中包含contract的，需要添加到视图合同中
                    needShowAttachData.add(map);
                }
            }
            AttachmentPanel attachmentpanel = this.getView().getControl("attachmentpanel");
            // The filtered list is loaded into the panel. Each entry then gets the visible
            // attribute, the list is pushed to the client as the panel's data, and the panel is
            // refreshed.
            attachmentpanel.upload(needShowAttachData);
            if (needShowAttachData == null || needShowAttachData.isEmpty()) {
                return;
            }
            for (Map<String, Object> attachmentMap : needShowAttachData) {
                attachmentMap.put("visible", "1011");
            }
            ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            cvp.setFieldProperty("attachmentpanel", "data", needShowAttachData);
            this.getView().updateView("attachmentpanel");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read, giving the edited row and its new value.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();
        IDataModel model = this.getModel();
        switch (propName) {
            case "partperson":
                // A party row's new person is copied to the header field for that row's signing
                // role. Any code other than 0 or 1, including no code, goes to partotherperson.
                String partytype = (String) model.getValue("signcontract", rowIndex);
                if ("0".equals(partytype)) {
                    model.setValue("partaperson", newValue);
                } else if ("1".equals(partytype)) {
                    model.setValue("partbperson", newValue);
                } else {
                    model.setValue("partotherperson", newValue);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (source instanceof Submit) {
            Date signdate = (Date) model.getValue("signdate");
            Date enddate = (Date) model.getValue("enddate");
            // Submit is cancelled when the end date is earlier than the sign date. If either date
            // is empty, the check is skipped. For example, a sign date of the 10th and an end date
            // of the 5th cancel the submit.
            if (enddate != null && signdate != null && enddate.before(signdate)) {
                view.showTipNotification(ResManager.loadKDString("签约日期不能晚于截止日期。", "ContractSignEdit_0", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //提交时回传附件
            AttachmentPanel att = (AttachmentPanel) view.getControl(KEY_ATTACHMENTPANEL);
            List<Map<String, Object>> attachmentData = att.getAttachmentData();
            if (attachmentData != null && attachmentData.size() > 0) {
                for (Map<String, Object> attachment : attachmentData) {
                    String uid = (String) attachment.get("uid");
                    String url = (String) attachment.get("url");
                    // A file uploaded in this form has a temporary download url. Replacing
                    // "upload" with "contract" in its uid lets the filter in afterCreateNewData
                    // match it, provided the parent keeps this uid.
                    if (url.contains("tempfile/download.do?configKey")) {//新上传的临时文件
                        uid = uid.replaceAll("upload", UID_PREFIX_CONTRACT);
                        attachment.put("uid", uid);
                    }
                }
            }
            // The attachment list, including any renamed uids, is returned even when it is empty.
            // The date check above is the only point where submit is cancelled here.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("attachmentData", attachmentData);
            returnData.put("ok", "true");//告诉合同界面，我是提交的
            view.returnDataToParent(returnData);
        }
    }

}
