/*
 * Mobile list of payee account records (entity er_payeer) that filters rows to the current user
 * and an optional applier, and shows an empty-state panel when the list has no rows. Button clicks
 * then act on the first selected row. Delete is cancelled unless the user created the record. The
 * default and not-default buttons route through changePayerDefault, which checks the employee flag
 * and the user's rights before it writes isdefault. The add buttons open the er_payeer_mob form
 * with a callback, and closedCallBack refreshes the list when that form closes.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.common.ShowPageUtils;

/**
 * 收款账户选择页面
 */
public class PayerList extends BaseTemplateList implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_edit", "btn_delete", "btn_addbank", "btn_notdefault", "btn_default", "btn_edit", "labelap_addbankcard");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The filter is applied only for a non-lookup mobile list, so a lookup list keeps whatever
        // filter it was opened with.
        if (formShowParameter instanceof MobileListShowParameter) {
            if (!((MobileListShowParameter)formShowParameter).isLookUp()) {
                Long userId = CommonServiceHelper.getCurrentUserID();
                // 根据多单据列表控件获取移动端列表控件
                BillList list = (BillList)getControl("billlistap");
                // A row matches when the user is its creator, its payer, or one of its userid
                // base-data entries.
                QFilter qFilter = new QFilter("creator", "=", userId);
                qFilter = qFilter.or("payer", "=", userId);
                qFilter = qFilter.or("userid.FBASEDATAID", "=", userId);
                Object applierId = formShowParameter.getCustomParam("applierId");
                // The applier's clauses are added only when applierId differs from the current
                // user, so the same three clauses are not added twice. The value is parsed with
                // Long.valueOf, so a non-numeric applierId throws here.
                if (null != applierId && userId.compareTo(Long.valueOf(applierId.toString())) != 0) {
                    qFilter = qFilter.or("creator", "=", applierId);
                    qFilter = qFilter.or("payer", "=", applierId);
                    qFilter = qFilter.or("userid.FBASEDATAID", "=", applierId);
                }
                // enable = "1" is attached with and after the or-chain has been built, so only
                // enabled records are meant to be listed.
                qFilter = qFilter.and("enable", "=", "1");
                // 先设置过滤条件，再绑定
                list.setFilter(qFilter);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListSelectedRowCollection allRowCollection =
            ((BillList)this.getControl("billlistap")).getCurrentListAllRowCollection();
        // visiableFlag is true only for a non-null collection with at least one row. With zero
        // rows the list, the filter bar and btn_addbank are hidden, and nocardflex is shown in
        // their place.
        boolean visiableFlag = (allRowCollection != null && allRowCollection.size() > 0);
        this.getView().setVisible(visiableFlag, "billlistap", "mobfiltersortap", "btn_addbank");
        this.getView().setVisible(!visiableFlag, "nocardflex");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case "btn_delete":
                Long currentId = CommonServiceHelper.getCurrentUserID();
                BillList list = (BillList)this.getControl("billlistap");
                // Reads the first selected row, so at least one row must be selected or get(0)
                // throws.
                long payerId = (Long)list.getSelectedRows().get(0).getPrimaryKeyValue();
                DynamicObject payerInfo = BusinessDataServiceHelper
                    .loadSingleFromCache(Long.valueOf(payerId), "er_payeer", "creator.id");

                // Compares the creator id as a string with the current user id as a string. For
                // example, "100" against 100 passes and "200" against 100 fails.
                String creator = payerInfo.getString("creator_id");
                if (!creator.equals(currentId.toString())) {
                    this.getView().showErrorNotification(ResManager
                        .loadKDString("当前登录用户非该收款信息的创建者，请联系创建人或管理员。", "PayerList_0", "fi-er-formplugin"));
                    // Cancelling here stops the click from going on to the delete, and the error
                    // notification explains why.
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        Map<String, Object> paramMap = new HashMap();
        Long currentUserId = CommonServiceHelper.getCurrentUserID();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        switch (source.getKey()) {
            case "btn_default":
                BillList list = (BillList)this.getControl("billlistap");
                long curPayInfoPkID = (Long)list.getSelectedRows().get(0).getPrimaryKeyValue();
                // Passes false, so on success isdefault is written as false for the selected
                // record. The list is refreshed to show the saved value.
                changePayerDefault(currentUserId, false, curPayInfoPkID);
                list.refresh();
                break;
            case "btn_notdefault":
                BillList billList = (BillList)this.getControl("billlistap");
                curPayInfoPkID = (Long)billList.getSelectedRows().get(0).getPrimaryKeyValue();

                DynamicObject payerInfo = BusinessDataServiceHelper.loadSingleFromCache(curPayInfoPkID, "er_payeer", "creator.id,payer");

                Long psyerId = payerInfo.getLong("payer_id");
                // Runs changeIsDefaultPayers with the payer id and this record's id only when the
                // update in changePayerDefault succeeded (returned true).
                if (changePayerDefault(currentUserId, true, curPayInfoPkID)) {
                    PayeeServiceHelper.changeIsDefaultPayers(psyerId, curPayInfoPkID);
                }
                billList.refresh();
                break;
            case "btn_addbank":
            case "labelap_addbankcard":
                paramMap.put("formId", "er_payeer_mob");
                paramMap.put("formName", ResManager.loadKDString("收款信息", "PayerList_1", "fi-er-formplugin"));
                paramMap.put("formType", "8");
                Map<String, Object> mapCustomParam = new HashMap();
                mapCustomParam.put("MUTEX_OPER_KEY", "add");
                // customParams may be empty on a page opened without parameters. The cast on the
                // next line assumes that isloopup, when present, is a String.
                if (customParams.size() > 0) {
                    String isloopup = (String)customParams.get("isloopup");
                    if ("true".equals(isloopup)) {
                        mapCustomParam.put("isloopup", "true");
                    }
                }
                paramMap.put("customParam", mapCustomParam);
                // needCallBack makes the opened form report back on close, which closedCallBack
                // uses to refresh the list.
                paramMap.put("needCallBack", Boolean.valueOf(true));
                ShowPageUtils.showPage(paramMap, this);
                break;
            default:
        }
    }

    /**
     * Returns false after showing an error, without saving, in three cases: the record is not an
     * employee's; the user is the creator but not the payer and the payer already has another
     * default; or the user is neither creator nor payer. Otherwise it sets isdefault to isDefault,
     * saves the record and returns true.
     */
    private boolean changePayerDefault(Long currentUserId, Boolean isDefault, Long curPayInfoPkID) {
        DynamicObject payeeob = BusinessDataServiceHelper.loadSingleFromCache(curPayInfoPkID, "er_payeer",
            "id,creator,payer,isdefault,isemployee");

        if (!payeeob.getBoolean("isemployee")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("非职员的收款信息不能设置成默认。", "PayerList_4", "fi-er-formplugin"));
            return false;
        }

        Long creatorId = payeeob.getLong("creator_id");
        Long payerId = payeeob.getLong("payer_id");

        // Example: current user 100, creator 100, payer 200. The other-default lookup runs for
        // payer 200, excluding this record, and any hit blocks the change. If the current user is
        // 200, the payer, the lookup is skipped.
        if (creatorId.equals(currentUserId) || payerId.equals(currentUserId)) {
            if (payerId.equals(currentUserId)) {
                // 本人维护账户，并且与个人账户一致时，无需比对其他账户
            } else {
                // 本人维护且非个人账户时，有默认返回false else true
                List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, curPayInfoPkID, false);
                if (!defaultAccts.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "PayeeEdit_2", "fi-er-formplugin"));
                    return false;
                }
            }
        }

        // Catches every user who is neither creator nor payer, because the block above only runs
        // for creator or payer.
        if (!currentUserId.equals(creatorId) && !currentUserId.equals(payerId)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("只有本人或本人维护的账号才能进行修改。", "PayerList_3", "fi-er-formplugin"));
            return false;
        }

        payeeob.set("isdefault", isDefault);
        SaveServiceHelper.update(payeeob);
        return true;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is matched case-insensitively. Callbacks with any other action id are
        // ignored.
        if ("er_payeer_mob".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        }
    }
}
