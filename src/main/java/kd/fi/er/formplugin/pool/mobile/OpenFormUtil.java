package kd.fi.er.formplugin.pool.mobile;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * Opens the mobile pages of the expense pool.
 */
public class OpenFormUtil {

    /**
     * Every page opened here is shown under this one app id.
     */
    private static final String APP_ID = "18X6P1ZSXS44";

    private OpenFormUtil() {
    }

    /**
     * Opens a mobile form page with the caption, show type, parameters and callback given.
     */
    public static void openMobileFormPage(IFormView view, String caption, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        view.showForm(buildParameter(caption, formId, showType, customParams, closeCallBack));
    }

    /**
     * Opens a page that works on the data of the page it is opened from: it takes over that
     * page's status, so a record opened to be viewed is viewed there too.
     */
    public static void openMobileDynamicPage(IFormView view, String caption, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = buildParameter(caption, formId, showType, customParams, closeCallBack);
        // Only this method copies the opener's status; openMobileFormPage leaves the parameter's
        // own default.
        parameter.setStatus(view.getFormShowParameter().getStatus());
        view.showForm(parameter);
    }

    private static MobileFormShowParameter buildParameter(String caption, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setAppId(APP_ID);
        // The show type goes on the open style and is passed on as given, null included.
        parameter.getOpenStyle().setShowType(showType);
        // Null parameters or a null callback leave those parts unset; neither is required.
        if (customParams != null) {
            for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
