/*
 * Backs a mobile sub-form that adds or edits one contract party row of a parent contract bill. On
 * new data it copies the bill status and both company fields from the parent model. An index
 * custom parameter of -1 means a blank row; any other value means a copy of the parent row at that
 * index. After binding, it resets the page status and locks or shows fields according to the
 * parent's detailtype and changetype. The save button hands the row back through ContractUtil, and
 * edits to party fields update the phone number or the party type.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

/**
 * 移动端合同相对方分录新增/编辑
 */
public class ContractPartEntryAddMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(ContractPartEntryAddMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save", "addcontractpart");
        // The party F7 filter is installed during listener registration, before any data is
        // created.
        ContractUtil.setContractPartF7Filter(this.getModel(),getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        // A parent view is required. Every value copied below is read from its model.
        IDataModel parentModel = formView.getParentView().getModel();
        Object billStatus=parentModel.getValue("billstatus");
        dataModel.setValue("billstatus",billStatus);
        dataModel.setValue("costcompany",parentModel.getValue("costcompany"));
        dataModel.setValue("company",parentModel.getValue("company"));
        // index为-1表示新增，否则载入父页面对应行
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // The index custom parameter must be present, because a missing value would fail when
        // unboxed to int.
        int index = (Integer)formShowParameter.getCustomParam("index");
        if(index!=-1) {
            DynamicObjectCollection expenseColl=parentModel.getEntryEntity("contractpartyentry");
            dataModel.beginInit();
            // The parent row is copied inside beginInit and endInit. The returned row index then
            // tells updateView which row to redraw.
            int newRowIndex = MobileEntryUtil.addEntryToModel(dataModel, "contractpartyentry",expenseColl.get(index),true);
            dataModel.endInit();
            formView.updateView("contractpartyentry",newRowIndex);
        }else{
            int size=dataModel.getEntryRowCount("contractpartyentry");
            // For a new entry, only an exact count of two rows causes the second row to be
            // removed, leaving one. Any other count is left as is.
            if(size==2){
                dataModel.deleteEntryRow("contractpartyentry",1);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The data-change check is turned off, so closing does not stop on edits that were not
        // saved through btn_save.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        IDataModel parentModel = formView.getParentView().getModel();
        //重新设置页面状态
        CoreBaseBillServiceHelper.setFromStatus(this);
        ShowPageUtils.setMobilePageFormStatus(formView);

        // The lock and visibility rules depend on the parent header's detailtype and changetype,
        // not on this form's fields.
        ContractUtil.setSecondFiledLockAndVisible((String) parentModel.getValue("detailtype"),
                (String) parentModel.getValue("changetype"),
                this.getModel(),formView,"contractpartyentry");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only btn_save is acted on here. addcontractpart is registered but falls to the default
        // branch.
        switch (key) {
            case "btn_save":
                ContractUtil.saveContractPartOrItemByHand(dataModel,formView,"contractpartyentry");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        IDataModel model = this.getModel();
        switch (propName) {
            case "contractparty":
                // Changing either the party or its type refreshes the phone number of the same
                // row.
                ContractUtil.setTel(this.getModel(),rowIndex);
                break;
            case "partytype":
                ContractUtil.setTel(this.getModel(),rowIndex);
                break;
            case "signcontract":
                // A signcontract value of "0" selects an organisation party type and "1" a
                // supplier type. Any other value leaves partytype unchanged.
                if ("0".equals(newValue)) {
                    model.setValue("partytype", "bos_org", rowIndex);
                } else if ("1".equals(newValue)) {
                    model.setValue("partytype", "bd_supplier", rowIndex);
                }
                break;
            default:
                break;
        }

    }

}
