/*
 * Drives the mobile travel timeline page. On initialize it registers click handlers, counts the
 * current user's travel request bills, and shows either an embedded timeline page or the no-record
 * panel. Button clicks look up a MainPageModel by control key, using the daily table when any
 * ancestor view is er_mainpage_daily, and open that form through ShowPageUtils. When either
 * add-new dialog closes with a FormModel, the chosen form is opened next, or a notice is shown if
 * it carries no form id.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.externalsystem.Base64UrlParameters;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang.StringUtils;

public class TripTimeLineMobileEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(TripTimeLineMobileEdit.class);
    /**
     * Maps control key to target page for the normal case; its keys also serve as the list of
     * controls that get click listeners.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
    /**
     * Uses the same keys as controlMap and differs only in the add-new dialog form used under the
     * daily main page.
     */
    protected final static Map<String, MainPageModel> dailyControlMap = new HashMap<>();

    static {
        controlMap.put("buttonswitch", new MainPageModel("er_trip_report", ResManager.loadKDString("足迹", "TripTimeLineMobileEdit_0", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("buttonshare", new MainPageModel("er_tripshare", ResManager.loadKDString("分享", "TripTimeLineMobileEdit_1", "fi-er-formplugin", new Object[0]), "13"));

        controlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog", ResManager.loadKDString("新增", "TripTimeLineMobileEdit_2", "fi-er-formplugin", new Object[0]), "5", true));

        dailyControlMap.put("buttonswitch", new MainPageModel("er_trip_report", ResManager.loadKDString("足迹", "TripTimeLineMobileEdit_0", "fi-er-formplugin", new Object[0]), "5"));
        dailyControlMap.put("buttonshare", new MainPageModel("er_tripshare", ResManager.loadKDString("分享", "TripTimeLineMobileEdit_1", "fi-er-formplugin", new Object[0]), "13"));
        dailyControlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog_daily", ResManager.loadKDString("新增", "TripTimeLineMobileEdit_2", "fi-er-formplugin", new Object[0]), "5", true));
    }

    @Override
    public void initialize() {
        // Listeners come from controlMap's keys alone, which covers the daily table too because
        // both maps use the same three keys.
        Set<String> controlIdSet = controlMap.keySet();
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        addClickListeners(controlIds);
        IFormView view = getView();
        // 有申请单时显示时间轴，否则显示无记录界面
        Long currentUser = getCurrentUser();
        if (getTripReqBillCount(currentUser) > 0) {
            // 隐藏无记录界面
            view.setVisible(false, "norecordflex");
            // 显示时间轴主体区域
            view.setVisible(true, "timelineflex");
            setHtmlContent(currentUser);
        } else {
            // 隐藏时间轴主体区域
            view.setVisible(false, "timelineflex");
            // 显示无记录界面
            view.setVisible(true, "norecordflex");
        }
    }

    /**
     * 设置时间轴html页面内容，传入当前用户和base64编码的主机地址
     *
     * @param currentUser
     */
    private void setHtmlContent(Long currentUser) {
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        Base64UrlParameters base64UrlParameters = new Base64UrlParameters();
        // The host address is used twice: plainly as the iframe URL base, and Base64-url encoded
        // as the hosturl value, next to the user id passed as name.
        String base64_host_url = base64UrlParameters.encodeUrl(clientFullContextPath);

        String url = clientFullContextPath + "timeline/timeline.html?name=" + currentUser + "&hosturl=" + base64_host_url;
        String contentStr = getContentStr(url);
        Html htmlap = getControl("htmlap");
        htmlap.setConent(contentStr);
    }

    /**
     * 处理足迹、分享、新增按钮的点击，打开对应页面
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        FormModel formModel = null;
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Resolved on each click from the parent chain, so the daily targets are used whenever
        // this view is hosted under er_mainpage_daily.
        boolean result = isDailyExpense(getView());
        MainPageModel mainPageModel = null;
        if (result) {
            mainPageModel = dailyControlMap.get(key);
        } else {
            mainPageModel = controlMap.get(key);
        }
        if (mainPageModel != null) {
            formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(),
                    mainPageModel.getCallBack().booleanValue(), mainPageModel.getCustomParam());
        }
        // A key found in neither table opens nothing.
        if (formModel == null) {
            return;
        }
        ShowPageUtils.showPage(formModel, this);
    }

    /**
     * Walks up parent views recursively and matches the entity id ignoring case; for example, a
     * view nested two levels under er_mainpage_daily returns true, and reaching a view with no
     * parent returns false.
     */
    private boolean isDailyExpense(IFormView formView) {
        IFormView parentView = formView.getParentView();
        if (parentView == null) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_mainpage_daily")) {
            return true;
        } else {
            return isDailyExpense(parentView);
        }
    }

    /**
     * 将地址嵌入iframe模板代码中
     *
     * @param url
     * @return
     */
    private String getContentStr(String url) {
        String resultStr = "<div style='width:100%;height:auto; overflow: scroll; -webkit-overflow-scrolling: touch;'>" +
                "<iframe name='iframe1' id='iframe1' style='width:100%;height:100%;border:none;' " +
                "src='" + url + "' ></iframe></div>";
        return resultStr;
    }

    /**
     * Throws NumberFormatException if the context user id is not numeric.
     */
    private Long getCurrentUser() throws NumberFormatException {
        RequestContext requestContext = RequestContext.get();
        return Long.parseLong(requestContext.getUserId());
    }

    /**
     * Any query failure is logged and rethrown as a KDException with a localized message, which
     * aborts initialize.
     */
    private int getTripReqBillCount(Long currentUser) {
        int result = 0;
        try {
            IErDao erDao = ErDaoFactory.getInstance("er_tripreqbill");
            QFilter[] qFilters = {new QFilter("applier_Id", "=", currentUser),
                    new QFilter("billstatus", "in", new String[]{"E", "F", "G", "I"})};
            DynamicObject[] dynamicObjects = erDao.query(qFilters);
            result = dynamicObjects.length;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("获取出差申请单错误：%s", "TripTimeLineMobileEdit_3", "fi-er-formplugin", new Object[0]), e.getMessage()));
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the two add-new dialogs are handled, and only when they returned data; closing them
        // without a choice does nothing.
        if (("er_addNew_dialog".equalsIgnoreCase(actionId) || "er_addNew_dialog_daily".equalsIgnoreCase(actionId)) && event.getReturnData() != null) {
            FormModel formModel = (FormModel) event.getReturnData();
            if (formModel == null) {
                return;
            }
            String formId = formModel.getFormId();
            // An empty form id shows the localized "stay tuned" notice instead of opening
            // anything.
            if (StringUtils.isEmpty(formId)) {
                getView().showMessage(ResManager.loadKDString("敬请期待", "TripTimeLineMobileEdit_4", "fi-er-formplugin", new Object[0]));
                return;
            }
            FormShowParameter viewFormShowParameter = getView().getFormShowParameter();
            // The app id is set on this view's show parameters before the selected form is opened.
            viewFormShowParameter.setAppId("18XD+/5EDN8X");
            ShowPageUtils.showPage(formModel, this);
        }
    }
}
