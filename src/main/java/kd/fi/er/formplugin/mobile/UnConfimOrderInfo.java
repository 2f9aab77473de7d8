/*
 * Drives a mobile form for an order that has not been confirmed. afterCreateNewData reads custom
 * parameters, fills the header fields, and embeds er_triporderinfo_m in the flex_triporder
 * container. For btn_reimburse, beforeClick first checks that a bill number exists, that no
 * reimbursement already exists, and that there is no unused-order warning; it cancels the click if
 * any check fails. click then updates the request bill and pushes er_tripreqbill to
 * er_tripreimbursebill, opening the single target bill or reporting the failure. btn_later simply
 * closes the view.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertReport;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class UnConfimOrderInfo extends AbstractMobFormPlugin {
    private static final Log logger = LogFactory.getLog(UnConfimOrderInfo.class);

    public void initialize() {
        super.initialize();
        addClickListeners(new String[]{"btn_reimburse", "btn_later"});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // Fields are filled only when isReimburse, billNo, applierId and description are all
        // present; otherwise the form stays blank and no order page is embedded.
        if (mapCustomParam.size() != 0) {
            if (mapCustomParam.get("isReimburse") != null && mapCustomParam.get("billNo") != null && mapCustomParam.get("applierId") != null && mapCustomParam.get("description") != null) {
                String billNo = (String)mapCustomParam.get("billNo");
                String applierId = (String)mapCustomParam.get("applierId");
                String currencyId = (String)mapCustomParam.get("currencyId");
                String description = (String)mapCustomParam.get("description");
                // The parameters are cast directly, so billNo, applierId, currencyId and
                // description must be Strings and isReimburse a Boolean, or a ClassCastException
                // is thrown.
                boolean isReimburse = ((Boolean)mapCustomParam.get("isReimburse")).booleanValue();
                // The defaults map built for the applier supplies the cost company and cost
                // department; their primary keys are extracted with ErCommonUtils.getPk before
                // being set.
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(applierId));
                IDataModel model = this.getModel();
                model.setValue("isreimburse", isReimburse);
                model.setValue("applier", Long.valueOf(applierId));
                model.setValue("billno", billNo);
                model.setValue("description", description);
                model.setValue("costcompany", ErCommonUtils.getPk(billMap.get("costcompany")));
                model.setValue("costdept", ErCommonUtils.getPk(billMap.get("costdept")));
                // The order page is embedded only after the header fields are set, using the same
                // bill number and reimburse flag.
                this.initOrderFormPage(billNo, Long.valueOf(currencyId), isReimburse);
            }
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The app id is set on the clicked control's view for every click, before the key is
        // inspected.
        source.getView().getFormShowParameter().setAppId("tra");
        switch(key) {
            case "btn_reimburse":
                String billNo = (String)this.getModel().getValue("billno");
                // A blank bill number cancels the click, so the push in click never runs without a
                // request bill to push from.
                if (StringUtils.isBlank(billNo)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("出差申请单号为空，请手动关联申请单后再进行报销。", "UnConfimOrderInfo_01", "fi-er-formplugin", new Object[0]));
                    return;
                }

                // The request bill is loaded by bill number, and the same object feeds both the
                // existing-reimbursement check and the unused-order warning.
                DynamicObject tripreqbillInfo = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "billno,company,isloan,istravelers,tripentry.id", new QFilter[]{new QFilter("billno", "=", billNo)});
                // The view is handed to the check; on this branch the code itself only cancels and
                // shows nothing.
                if (BillRelateUtils.existReimburse(tripreqbillInfo, this.getView())) {
                    evt.setCancel(true);
                    return;
                }

                List<Object> reqBillList = new ArrayList<>();
                reqBillList.add(tripreqbillInfo);
                // The helper takes a list, so the single bill is wrapped; any non-blank warning
                // cancels the click and is shown as a tip.
                String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                if (StringUtils.isNotBlank(warningStr)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(warningStr);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        switch(key) {
            case "btn_later":
                this.getView().close();
                break;
            case "btn_reimburse":
                String billNo = (String)model.getValue("billno");
                // The request bill is updated from the current model before its id is looked up
                // and pushed.
                CommonServiceHelper.changeReqBillInfo(model, billNo);
                IErDao dao = ErDaoFactory.getInstance("er_tripreqbill");
                // The bill number is resolved to the request bill's id, which becomes the only
                // selected row of the push.
                DynamicObject Obj = dao.queryOne("id", new QFilter("billno", "=", billNo));
                Long billId = Obj.getLong("id");
                ListSelectedRow listSelectedRow = new ListSelectedRow(billId);
                this.doPush(listSelectedRow);
                break;
            default:
                break;
        }

    }

    /**
     * Pushes exactly one source row with a conversion report requested; options from the current
     * view are added to the args before ConvertServiceHelper.push runs.
     */
    private void doPush(ListSelectedRow listSelectedRow) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("er_tripreqbill");
        pushArgs.setTargetEntityNumber("er_tripreimbursebill");
        List<ListSelectedRow> list = new ArrayList<>();
        list.add(listSelectedRow);
        pushArgs.setSelectedRows(list);
        pushArgs.setBuildConvReport(true);
        Push.addPushByBillOption(this.getView(), pushArgs);
        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        // Success needs at least one cached target page. Exactly one target page opens through
        // showTargetBill. Several target pages are refused on a MobileBillView and otherwise
        // passed to Push.showMultiTargetBills.
        if (convertResult.isSuccess() && convertResult.getCachePageIds().size() != 0) {
            if (convertResult.getCachePageIds().size() == 1) {
                this.showTargetBill(this.getView(), listSelectedRow, convertResult, false);
            } else {
                if (this.getView() instanceof MobileBillView) {
                    this.getView().showTipNotification(ResManager.loadKDString("移动端不支持一次下推生成多张目标单，请到PC端操作。", "UnConfimOrderInfo_0", "fi-er-formplugin", new Object[0]));
                    return;
                }

                Push.showMultiTargetBills(this.getView(), pushArgs, convertResult, false);
            }
        } else {
            // On failure the output depends on the view type: a list view gets a generic error,
            // and a form view gets the first report's fail message.
            if (this.getView() instanceof MobileListView) {
                this.getView().showErrorNotification(ResManager.loadKDString("执行push失败，请保证执行条件成立！", "UnConfimOrderInfo_1", "fi-er-formplugin", new Object[0]));
                return;
            }

            if (this.getView() instanceof MobileFormView) {
                List<ConvertReport> reports = convertResult.getReports();
                if (reports.size() > 0) {
                    logger.info("reports.size()" + reports.get(0).getMessage());
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行操作失败: %s", "UnConfimOrderInfo_3", "fi-er-formplugin", new Object[0]), reports.get(0).getFailMessage()));
                    return;
                }

                // A form view with no reports falls back to the result's own message.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行操作失败: %s", "UnConfimOrderInfo_3", "fi-er-formplugin", new Object[0]), convertResult.getMessage()));
                return;
            }

            // Any other view type gets the standard push report.
            Push.showReport(this.getView(), pushArgs, convertResult);
        }

    }

    /**
     * Chooses the target mobile form from the source company's trip reimbursement type. "card"
     * (compared case-insensitively, so "CARD" matches) gives er_tripreimbursebill_mob. Any other
     * value, including null, gives er_tripreim_grid_mb.
     */
    private void showTargetBill(IFormView view, ListSelectedRow listSelectedRow, ConvertOperationResult convertResult, boolean showReport) {
        FormShowParameter showParameter = new MobileBillShowParameter();
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(convertResult.getSourceEntityNumber(), "company", new QFilter[]{new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue())});
        DynamicObject company = sourceBill.getDynamicObject("company");
        String formId;
        if (!StringUtils.equalsIgnoreCase("card", SystemParamterUtil.getTripReimburseType(ErCommonUtils.getPk(company)))) {
            formId = "er_tripreim_grid_mb";
        } else {
            formId = "er_tripreimbursebill_mob";
        }

        showParameter.setFormId(formId);
        // The target opens floating in add-new status with the conversion tracking plugin, and
        // showreport is passed as the string "false" from doPush.
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("18XD+/5EDN8X");
        showParameter.setHasRight(true);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
        showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
        ((BillShowParameter)showParameter).setCachePageId((String)convertResult.getCachePageIds().get(0));
        // The serialized conversion result is written to this view's page cache under
        // ConvertOperationResult before the form is shown.
        String resultJson = SerializationUtils.toJsonString(convertResult);
        IPageCache pageCache = view.getService(IPageCache.class);
        pageCache.put("ConvertOperationResult", resultJson);
        view.showForm(showParameter);
    }

    /**
     * Embeds the order information form read-only in the flex_triporder container under
     * er_unconfirmbillinfo, passing the bill number, currency id and reimburse flag as custom
     * parameters.
     */
    private void initOrderFormPage(String oaBillNum, Long currencyId, boolean isReimburse) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_triporderinfo_m");
        showParameter.setParentFormId("er_unconfirmbillinfo");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_triporder");
        showParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> orderInfoMap = new HashMap<>(16);
        orderInfoMap.put("billNo", oaBillNum);
        orderInfoMap.put("currencyId", currencyId);
        orderInfoMap.put("isReimburse", isReimburse);
        showParameter.setCustomParams(orderInfoMap);
        this.getView().showForm(showParameter);
    }

}
