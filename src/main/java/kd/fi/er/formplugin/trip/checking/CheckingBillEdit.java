/*
 * Edit-form plugin for a checking bill that handles the confirm and delete toolbar buttons, the
 * confirm dialog result, the close of the er_getcheckingbill form and hyperlinks in the invoice
 * entry grid. Confirm lists every er_checkingbill whose billnum starts with this bill's text
 * before the first hyphen, in an OK/Cancel dialog tagged "ok". confirmCallBack then invokes the
 * confirmchecking operation only when the answer is Yes. Delete looks up the bill's formid and
 * shows a tip if any record of that form refers back to this bill through checkingbillnum. The
 * grid hyperlinks open an invoice download URL or the linked settlement record.
 */
package kd.fi.er.formplugin.trip.checking;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 账单编辑界面插件
 */
public class CheckingBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * 工具栏按钮标识
     */
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar keys are dispatched to click below.
        addClickListeners(CONFIRM_BTN,DEL_BTN);

        // 发票分录超链接监听
        AbstractGrid invoiceEntry = (AbstractGrid) this.getControl("invoiceentry");
        // The null check lets the plugin run on a layout that has no invoiceentry grid.
        if (invoiceEntry != null) {
            invoiceEntry.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The header billnum is read once and used by both branches.
        String billnum = this.getView().getModel().getDataEntity(true).getString("billnum");
        if (StringUtils.equals(key, CONFIRM_BTN)) {
            // This is a prefix match on the text before the first hyphen. For example, billnum
            // "202-01" gives the pattern "202%", which also matches "202-02", so all bills in that
            // group are listed.
            QFilter qFilter = new QFilter("billnum", QCP.like, billnum.substring(0,billnum.indexOf("-"))+"%");
            DynamicObjectCollection allSelectedListDate = QueryServiceHelper.query("er_checkingbill", "billnum",
                    new QFilter[] { qFilter });
            if(null == allSelectedListDate || allSelectedListDate.size()==0){
                this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。","CheckingBillEdit_01", "fi-er-formplugin",new Object[0]));
                return;
            }
            StringBuilder billNums = new StringBuilder();
            for(DynamicObject  dynamicObject: allSelectedListDate){
                billNums.append(dynamicObject.get("billnum"));
                billNums.append(" \n");
            }
            String title = ResManager.loadKDString("即将确认以下账单：  \n","CheckingBillEdit_2", "fi-er-formplugin", new Object[0]) ;
            // The callback id "ok" is the one confirmCallBack tests for.
            this.getView().showConfirm(title, billNums.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("ok"));
        }else
        if (StringUtils.equals(key, DEL_BTN)) {
            QFilter qFilter = new QFilter("billnum", QCP.equals, billnum);
            // formid names the settlement form whose records hold this bill's detail rows.
            DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill", "billnum,formid",
                    new QFilter[] { qFilter });
            if (null == idSelectedDate) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。","CheckingBillEdit_01", "fi-er-formplugin",new Object[0]));
                return;
            }
            String formid = idSelectedDate.getString("formid");
            qFilter = new QFilter("checkingbillnum", QCP.equals, billnum);
            // Detail rows are found by their checkingbillnum field, which holds this bill's
            // number.
            DynamicObjectCollection listDate = QueryServiceHelper.query(formid, "id", new QFilter[] { qFilter });
            if (null != listDate && !listDate.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("月结账单存在结算明细，不能删除。","CheckingBillEdit_3", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Dialogs with other callback ids are ignored here, and any result other than Yes skips
        // the operation.
        if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId())) {
            if(messageBoxClosedEvent.getResult()== MessageBoxResult.Yes){
                OperateOption operateOption = OperateOption.create();
                getView().invokeOperation("confirmchecking",operateOption);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        //重写 跳转的获取账单功能 回调获取结果
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("er_getcheckingbill".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A null or empty return map ends the callback without any notification.
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            Boolean isSuccess = (Boolean) returnData.get("isSuccess");
            // On failure, the detail entry supplies the error text that is shown.
            if (isSuccess) {
                //成功的提示
                this.getView().showSuccessNotification(ResManager.loadKDString("获取账单成功","CheckingBillEdit_4", "fi-er-formplugin", new Object[0]));
            } else {
                //详细的错误信息
                String detail = (String) returnData.get("detail");
                this.getView().showErrorNotification(detail);
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only these two columns react to a hyperlink click.
        if (!StringUtils.equalsAny(fieldName, "invoiceno", "checkingbillno")) {
            return;
        }
        IDataModel model = this.getModel();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IFormView view = this.getView();
        switch (fieldName) {
            case "invoiceno":
                Object downLoadUrl = model.getValue("innerdownloadurl", rowIndex);
                // A null URL value shows nothing, and an empty string shows the missing-address
                // tip. A non-empty URL is opened, and the break skips the tip.
                if (downLoadUrl != null) {
                    String innerDownLoadUrl = downLoadUrl.toString();
                    if (StringUtils.isNotEmpty(innerDownLoadUrl)) {
                        view.openUrl(innerDownLoadUrl);
                        break;
                    }
                    view.showTipNotification(ResManager.loadKDString("未获取到对应发票地址。", "CheckingBillEdit_5", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "checkingbillno":
                // The header formid names the settlement form, and the row's checkingbillno is
                // matched against that form's ordernum.
                Object formid = model.getValue("formid");
                Object checkingbillno = model.getValue("checkingbillno", rowIndex);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formid.toString(), "id", new QFilter[]{new QFilter("ordernum", "=", checkingbillno)});
                if (dynamicObject == null) {
                    view.showTipNotification(ResManager.loadKDString("未查询到相应的结算单。", "CheckingBillEdit_6", "fi-er-formplugin", new Object[0]));
                    break;
                }
                // The found record is opened by its primary key in the form named by formid.
                ShowPageUtils.openLinkedForm(ErCommonUtils.getPk(dynamicObject), formid.toString(), view);
                break;
            default:
                break;
        }
    }
}
