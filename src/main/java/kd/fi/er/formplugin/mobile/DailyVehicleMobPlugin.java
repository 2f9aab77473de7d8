/*
 * Drives the mobile vehicle-use bill form. On a new bill, afterCreateNewData builds a
 * default-value map for the current user and writes it into the model. afterBindData then shows
 * the applier's photo. The change-applier button opens a chooser, and closedCallBack copies what
 * it returns into the applier, phone, position, organisation and cost fields. propertyChanged
 * recomputes vehiclenumber for one car type from the start and end dates. After a successful
 * submit, an add-new dialog parent is closed and the mobile bill list is opened with a refresh
 * flag.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 *
 * 我的用车
 */

public class DailyVehicleMobPlugin extends AbstractMobBillPlugIn {

    /**
     * Logger shared by every instance; afterBindData and setApplierInfo write the applier name and
     * photo URL to it.
     */
    private static Log logger = LogFactory.getLog(DailyVehicleMobPlugin.class);

    /**
     * Vehicles counted per day for the HOVERTIME car type; propertyChanged multiplies the day
     * count by this, so 3 days give a vehiclenumber of 6.
     */
    private static int VEHICLE_COUNT = 2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration, click() would never receive events from the change-applier
        // button.
        this.addClickListeners("btn_change");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs after the data is loaded, so the helper sees the bill's loaded values rather than
        // an empty model.
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The key is lower-cased so the switch below matches regardless of how the control key is
        // cased.
        String key = source.getKey().toLowerCase();
        switch (key) {
            case "btn_change":
                // The entity type name tells the helper which bill the chooser belongs to;
                // closedCallBack handles a returned page whose action id is er_daily_applier_mb.
                String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
                //更换申请人
                CommonViewControlUtil.changeApplier(entityName,this,this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only that action id with non-null return data is handled; a chooser closed without a
        // selection returns null and leaves the bill unchanged.
        if ("er_daily_applier_mb".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            final Map<String, Object> map = (Map) closedCallBackEvent.getReturnData();
            // The applier is written first and the organisation fields second; both read from the
            // same returned map.
            this.setApplierInfo(this.getModel(), map);
            this.setDeptInfo(this.getModel(), map);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Defaults come from the current user id. super is not called, so only this map
        // initialises the new bill.
        final Map<String, Object> map = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());

        // extService receives the map before initObjByMap writes it into the model, so the order
        // of these two calls matters.
        CoreBaseBillServiceHelper.extService(this.getView(), map);
        CoreBaseBillServiceHelper.initObjByMap(this.getModel(), map);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();

        //将申请人信息填充到页面中
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String applierStr = "";
        String applierPicUrl = "";
        // With no applier, the name and URL stay empty, and the photo control is given an empty
        // URL.
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        logger.info("initUserInfo`s first value:" + applierStr + applierPicUrl);

        Image imageap_photo = (Image) this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // 仅在操作成功时继续
        if (result == null || !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        final IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        switch (key) {
            case "submit":
                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                // Statuses are compared by their numeric value; the refresh path runs only when
                // the form was opened as add-new, submit or edit.
                if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                    // 从新增弹窗提交 需要父页面刷新
                    if (parentView != null && parentView.getEntityId().startsWith("er_addnew_dialog_daily")) {
                        view.getParentView().close();
                        view.sendFormAction(view.getParentView());
                    }
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("formId", "er_dailyvehiclebill");
                    paramMap.put("templateId", "bos_moblist");
                    Map<String, Object> customParam = new HashMap<>(1);
                    // The list page receives need_refresh=Y in its custom parameters so it can
                    // reload after the submit.
                    customParam.put("need_refresh","Y");
                    paramMap.put("customParam",customParam);
                    ShowPageUtils.showMobileBillList(paramMap, this);
                }
                break;
            default:
                break;
        }
    }

    
    /**
     * Fills the name and phone labels and the photo; the applier must already be set, because
     * getLocaleString is called on it without a null check.
     */
    private void setLabelText(Map<String, Object> map) {
        DynamicObject applierobj = (DynamicObject) this.getModel().getValue("applier");
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();

        Label applierName = (Label) this.getControl("label_appiler");
        applierName.setText(applierStr);

        Label labelPhone = (Label) this.getControl("label_phone");
        labelPhone.setText((String) map.get("tel"));

        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierobj.getPkValue());
        Image imageap_photo = (Image) this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used as the new value.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "vehicletype":
            case "startdate":
            case "vehicledate":
            case "enddate":
                // Clearing a field (new value null) leaves vehiclenumber as it was.
                if (null != propValue) {
                    // All three values are read from the current entity, not the changed one, so
                    // the count reflects the bill's full state after any of the four fields
                    // changes.
                    Date startdate = getModel().getDataEntity(true).getDate("startdate");
                    Date enddate = getModel().getDataEntity(true).getDate("enddate");
                    String vehicletype = getModel().getDataEntity(true).getString("vehicletype");
                    if (null != vehicletype && CarTypeEnum.HOVERTIME.getCode().equals(vehicletype)) {
                        if (null != startdate && null != enddate) {
                            // The day count from calcVehicleDays is multiplied by VEHICLE_COUNT;
                            // for example, a result of 4 sets vehiclenumber to 8.
                            Long dates = CommonServiceHelper.calcVehicleDays(startdate, enddate);
                            this.getModel().setValue("vehiclenumber", dates * VEHICLE_COUNT);
                        }
                    }
                    // With both dates empty on the HOVERTIME type, vehiclenumber falls back to a
                    // single day's worth, that is 2.
                    if (startdate == null && enddate == null && CarTypeEnum.HOVERTIME.getCode().equals(vehicletype)) {
                        this.getModel().setValue("vehiclenumber", VEHICLE_COUNT);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * <p> 设置申请人userName和photo信息
     */

    private void setApplierInfo(IDataModel model, Map paraMap) {
        // 将申请人信息填充到页面中
        final DynamicObject applier = (DynamicObject) paraMap.get("applier");
        // The model stores the applier's primary key, or null when the chooser returned no
        // applier.
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        model.setValue("tel", paraMap.get("tel"));
        String applierStr = "";
        String applierPicUrl = "";
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        logger.info("initUserInfo`s first value:" + applierStr + applierPicUrl);
        final Image imageap_photo = this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
    }

    protected void setDeptInfo(IDataModel model, Map<String, Object> map) {
        DynamicObject org = (DynamicObject) map.get("org");
        DynamicObject company = (DynamicObject) map.get("company");
        // A missing org or company in the map is written as id 0L instead of null.
        Long orgId = 0L;
        if (org != null)
            orgId = (Long) org.getPkValue();
        Long companyId = 0L;
        if (company != null)
            companyId = (Long) company.getPkValue();

        model.setValue("org", orgId); // 组织
        // The cost-bearing company is derived from the organisation id through getAccountOrgId;
        // the cost department is set to the organisation itself.
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(true, orgId));// 承担费用公司
        model.setValue("company", companyId); // 归属公司
        model.setValue("costdept", orgId); // 承担费用部门

    }
}
