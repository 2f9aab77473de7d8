// Stand-in for the host platform.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.list.ListFilterParameter;

/** What a form is opened with: its id, page, parent, custom parameters, open style and close call-back. */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean multiSelect;
    private FormConfig formConfig;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public int getStatusValue() {
        return status == null ? 0 : status.getValue();
    }

    /**
     * Makes the show parameter of a form from a map: "formId" names the form (a bill form, list or
     * mobile form gets its kind of parameter, by the plug-ins the registry joins to it), "pkId" its
     * record, "caption" its caption; every other entry is a custom parameter.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        String formId = (String) map.get("formId");
        FormShowParameter p = FormKinds.newShowParameter(formId);
        p.setFormId(formId);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            if ("formId".equals(k)) {
                continue;
            }
            if ("caption".equals(k)) {
                p.setCaption(e.getValue() == null ? null : e.getValue().toString());
            } else if (("pkId".equalsIgnoreCase(k)) && p instanceof kd.bos.bill.BillShowParameter) {
                ((kd.bos.bill.BillShowParameter) p).setPkId(e.getValue());
            } else {
                p.setCustomParam(k, e.getValue());
            }
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, ?> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public FormConfig getFormConfig() {
        return formConfig != null ? formConfig : FormMetadataCache.getFormConfig(formId);
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Adds a plug-in class the opened form runs beside its registered ones. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(getClass().getSimpleName()).append('{').append("formId=").append(formId);
        if (caption != null) {
            s.append(", caption=").append(caption);
        }
        s.append(", status=").append(status).append(", open=").append(openStyle);
        if (!customParams.isEmpty()) {
            s.append(", params=").append(customParams);
        }
        if (closeCallBack != null) {
            s.append(", callBack=").append(closeCallBack.getActionId());
        }
        describe(s);
        return s.append('}').toString();
    }

    /** Adds what a kind of show parameter holds beside the common ones. */
    protected void describe(StringBuilder s) {
    }
}
