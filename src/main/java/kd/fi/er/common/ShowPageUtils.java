package kd.fi.er.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.model.FormModel;

/**
 * Opens the forms that the plug-ins name, through the plug-in's view.
 * <p>
 * The map-based methods read these keys: "formId" (the form to open), "formName" (caption),
 * "formType" (see {@link FormModel}), "showType" (a {@link ShowType}), "needCallBack" (Boolean),
 * "customParam" (the form's custom parameters), "appId", and for lists "templateId" and
 * "listFilterParameter". When a callback is asked for, its action id is the opened form's id, so
 * the opener's closedCallBack sees that id.
 */
public class ShowPageUtils {

    public static final String FORM_ID = "formId";
    public static final String FORM_NAME = "formName";
    public static final String FORM_TYPE = "formType";
    public static final String SHOW_TYPE = "showType";
    public static final String NEED_CALLBACK = "needCallBack";
    public static final String CUSTOM_PARAM = "customParam";
    public static final String APP_ID = "appId";
    public static final String TEMPLATE_ID = "templateId";
    public static final String LIST_FILTER_PARAMETER = "listFilterParameter";

    /** Custom parameter under which an opener hands its own status to the child page. */
    public static final String FORM_STATUS = "formstatus";

    private ShowPageUtils() {
    }

    public static void showPage(FormModel formModel, AbstractFormPlugin plugin) {
        showPage(formModel, plugin, null);
    }

    /**
     * Opens the form of the model. The given callback is used when there is one; without it a
     * callback keyed by the form id is made if the model asks for one.
     */
    public static void showPage(FormModel formModel, AbstractFormPlugin plugin, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        // A callback passed in wins over the model's flag. With neither, the opened form reports
        // back to no one.
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        } else if (Boolean.TRUE.equals(formModel.getCallBack())) {
            // The action id is the form id, so the opener's closedCallBack must match on that id.
            parameter.setCloseCallBack(new CloseCallBack(plugin, formModel.getFormId()));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * A blank formType falls back to FormModel.TYPE_FORM. A "showType" that is not a ShowType is
     * ignored, and the model keeps its own.
     */
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formType = (String) paramMap.get(FORM_TYPE);
        FormModel formModel = new FormModel((String) paramMap.get(FORM_ID), (String) paramMap.get(FORM_NAME),
                StringUtils.isBlank(formType) ? FormModel.TYPE_FORM : formType, needCallBack(paramMap),
                customParam(paramMap));
        Object showType = paramMap.get(SHOW_TYPE);
        if (showType instanceof ShowType) {
            formModel.setShowType((ShowType) showType);
        }
        String appId = (String) paramMap.get(APP_ID);
        if (appId != null) {
            formModel.getFormShowParameter().setAppId(appId);
        }
        showPage(formModel, plugin);
    }

    /**
     * Mobile forms and bills default to floating and PC forms to modal. A ShowType under
     * "showType" overrides the default.
     */
    public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        show(new MobileFormShowParameter(), paramMap, plugin, ShowType.Floating);
    }

    public static void showMobileBill(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        show(new MobileBillShowParameter(), paramMap, plugin, ShowType.Floating);
    }

    /**
     * Opens the mobile list of the bill named by "formId", in the list template "templateId"
     * (the plain mobile list when none is given).
     */
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        String billFormId = (String) paramMap.get(FORM_ID);
        parameter.setBillFormId(billFormId);
        String templateId = (String) paramMap.get(TEMPLATE_ID);
        // fill sets the form id to the bill's id and keys any callback by that bill id, not by the
        // list template.
        fill(parameter, paramMap, plugin, ShowType.Floating);
        // This must come after fill, which has just set the form id to the bill's id. Set here,
        // the template, or bos_moblist, becomes the form that opens.
        parameter.setFormId(StringUtils.isBlank(templateId) ? "bos_moblist" : templateId);
        plugin.getView().showForm(parameter);
    }

    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        show(new FormShowParameter(), paramMap, plugin, ShowType.Modal);
    }

    /** Opens a PC dynamic form as a modal dialog. */
    public static void showWebModel(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        fill(parameter, paramMap, plugin, ShowType.Modal);
        // This overrides whatever fill took from the map, so "showType" has no effect for this
        // method.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(parameter);
    }

    /** Opens the PC list of the bill named by "formId", filtered by "listFilterParameter". */
    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId((String) paramMap.get(FORM_ID));
        fill(parameter, paramMap, plugin, ShowType.MainNewTabPage);
        // Set after fill for the same reason as the mobile list. The callback action id stays the
        // bill form id, not "bos_list".
        parameter.setFormId("bos_list");
        Object listFilter = paramMap.get(LIST_FILTER_PARAMETER);
        // Any other object under "listFilterParameter" is dropped silently, and the list then
        // opens without a filter.
        if (listFilter instanceof ListFilterParameter) {
            parameter.setListFilterParameter((ListFilterParameter) listFilter);
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens a bill in view status in a new tab. */
    public static void openLinkedForm(Object pkValue, String formId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkValue);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * A blank caption leaves the form's own caption. A null params or callBack is skipped.
     */
    public static void openDynamicPage(IFormView view, String caption, String formId, ShowType showType,
            Map<String, Object> params, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        view.showForm(parameter);
    }

    /**
     * Puts the status of the opening page into the custom parameters of the child page it is
     * about to open, so that the child shows in the same status.
     */
    public static void setFormStatusToCustomParam(Map<String, Object> customParam, IFormView view) {
        // Nothing is added when the opener has no status. setMobilePageFormStatus then falls back
        // on the parent view's status.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (status != null) {
            customParam.put(FORM_STATUS, status);
        }
    }

    /**
     * Gives a mobile child page the status of its opener: the status handed over in the custom
     * parameters, or else the parent view's status. A page opened from a page in view status is
     * shown in view status too.
     */
    public static void setMobilePageFormStatus(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object status = parameter.getCustomParam(FORM_STATUS);
        // A missing value, or one that is not an OperationStatus, is treated as not handed over.
        if (!(status instanceof OperationStatus)) {
            IFormView parentView = view.getParentView();
            status = parentView == null ? null : parentView.getFormShowParameter().getStatus();
        }
        // Only VIEW is passed on. Any other status leaves the child in the status it was opened
        // with.
        if (OperationStatus.VIEW.equals(status)) {
            parameter.setStatus(OperationStatus.VIEW);
            view.setStatus(OperationStatus.VIEW);
        }
    }

    private static void show(FormShowParameter parameter, Map<String, Object> paramMap,
            AbstractFormPlugin plugin, ShowType defaultShowType) {
        fill(parameter, paramMap, plugin, defaultShowType);
        plugin.getView().showForm(parameter);
    }

    /**
     * Shared by the map-based openers. formId is set as given, even when null, while caption and
     * appId are set only when present.
     */
    private static void fill(FormShowParameter parameter, Map<String, Object> paramMap,
            AbstractFormPlugin plugin, ShowType defaultShowType) {
        String formId = (String) paramMap.get(FORM_ID);
        parameter.setFormId(formId);
        String formName = (String) paramMap.get(FORM_NAME);
        if (formName != null) {
            parameter.setCaption(formName);
        }
        Object showType = paramMap.get(SHOW_TYPE);
        parameter.getOpenStyle().setShowType(showType instanceof ShowType ? (ShowType) showType : defaultShowType);
        String appId = (String) paramMap.get(APP_ID);
        if (appId != null) {
            parameter.setAppId(appId);
        }
        for (Map.Entry<String, Object> entry : customParam(paramMap).entrySet()) {
            parameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        // Keyed by the map's formId. For the lists this is the bill form id, not the list form
        // that opens.
        if (needCallBack(paramMap)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
    }

    private static Boolean needCallBack(Map<String, Object> paramMap) {
        Object needCallBack = paramMap.get(NEED_CALLBACK);
        // Only a real Boolean counts. A missing key or the string "true" gives false.
        return needCallBack instanceof Boolean ? (Boolean) needCallBack : Boolean.FALSE;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> customParam(Map<String, Object> paramMap) {
        Object customParam = paramMap.get(CUSTOM_PARAM);
        // Any Map is taken as Map<String, Object> without checking. A missing or non-map value
        // gives a new empty map, so callers can iterate without a null check.
        return customParam instanceof Map ? (Map<String, Object>) customParam : new HashMap<String, Object>();
    }
}
