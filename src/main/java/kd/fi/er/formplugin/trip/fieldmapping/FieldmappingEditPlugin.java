/*
 * Edits one field-mapping record for travel-data integration. Clicks on field, design and JSON
 * controls open modal pickers: a field selector, a formula designer or a JSON viewer. When a
 * picker closes, its result is written into the current row of the matching entry. The port type
 * ("pull" or "push") decides what each picker is fed (a tree built from the request or response
 * JSON sample, or the entity named by the selected function) and how the returned value is stored.
 * A port-type change is confirmed through a prompt, with the old and new values kept in the page
 * cache until confirmCallBack either clears four entries or restores the old value. The function's
 * main entity type is cached in a field and dropped whenever the function changes.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅数据集成字段映射编辑页面插件
 */
public class FieldmappingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by the background "dotest" task, to log a failed reflective call.
     */
    private static Log logger = LogFactory.getLog(FieldmappingEditPlugin.class);

    /**
     * Lazily filled by getBillMainType and reset to null when FUNCTION changes, so field captions
     * are always built against the currently selected function.
     */
    private MainEntityType billMainType;

    /**
     * Holds the request-parameter JSON sample; when non-empty it must parse as a JSON object and
     * is turned into picker tree nodes.
     */
    private static final String PARAMS_JSON = "paramsjson_tag";

    /**
     * Holds the response-data JSON sample; it has the same JSON-object rule as the request sample
     * and feeds most pull-mode pickers.
     */
    private static final String DATA_JSON = "datajson_tag";

    /**
     * Port-type field; its string value is compared with PULL and PUSH to choose picker sources,
     * write-back methods and panel visibility.
     */
    private static final String PORT_TYPE = "porttype";

    private static final String QUERY_FIELD = "queryfield";

    private static final String FILTER_FIELD = "filterfield";

    private static final String MAP_TARGETFIELD = "maptargetfield";

    private static final String MAP_SOURCEFIELD = "mapsourcefield";

    private static final String MAP_DESIGN = "mapdesign";

    private static final String MAP_SOURCEFIELDEXT = "mapsourcefieldext";

    private static final String MAP_DESIGNEXT = "mapdesignext";

    private static final String PULL = "pull";

    private static final String PUSH = "push";

    private static final String VIEW_QUERY = "viewquery";

    private static final String VIEW_MAP = "viewmap";

    /**
     * Basedata field whose "id" string is used as the entity number for pickers and for resolving
     * billMainType.
     */
    private static final String FUNCTION = "function";

    private static final String EXFIELD = "exfield";

    private static final String DOTEST = "dotest";

    /**
     * Value-type codes for which the formula designer may be opened; click rejects any maptype or
     * maptypeext whose string form is not one of these three.
     */
    private static final List<String> MAPTYPES = Collections.unmodifiableList(Arrays.asList("2", "3", "4"));

    /**
     * Assigned in initialize; carries "newporttype" and "oldporttype" from propertyChanged to
     * confirmCallBack across the confirm prompt.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        super.initialize();
        // Kept in a field so that propertyChanged and confirmCallBack read and write the same page
        // cache.
        this.pageCache = this.getPageCache();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the field and design keys have branches in click. VIEW_QUERY, VIEW_MAP and DOTEST
        // are acted on as operation keys in afterDoOperation, and clicks on the other keys fall to
        // click's default.
        super.registerListener(e);
        //注册按钮点击等事件
        this.addClickListeners(DOTEST, EXFIELD, PARAMS_JSON, DATA_JSON, PORT_TYPE, QUERY_FIELD, FILTER_FIELD, MAP_SOURCEFIELD, MAP_TARGETFIELD, MAP_DESIGN, MAP_SOURCEFIELDEXT, MAP_DESIGNEXT, VIEW_QUERY, VIEW_MAP);
        // The null check lets the plugin run on a layout without a "server" control; when present,
        // its F7 list is adjusted in beforeF7Select.
        BasedataEdit serverEdit = this.getControl("server");
        if (null != serverEdit) {
            serverEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getView().getModel();
        // Sets panel visibility for a new record; porttypeVisible returns at once when no port
        // type is set yet.
        porttypeVisible(view, model.getValue(PORT_TYPE));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Repeats the visibility step after loaded data is bound, so a saved pull or push record
        // shows its own panels.
        porttypeVisible(view, model.getValue(PORT_TYPE));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key also becomes the close-callback id of the opened picker, which is how
        // closedCallBack knows which column to fill.
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (key) {
            case QUERY_FIELD:
            case FILTER_FIELD:
            case MAP_TARGETFIELD:
            case MAP_SOURCEFIELD:
            case MAP_SOURCEFIELDEXT:
            // These six keys share openSelectField, which picks the tree or entity source from the
            // port type and this key.
            case EXFIELD:{
                openSelectField(key);
                break;
            }
            case MAP_DESIGN: {
                // The null check must come before toString below; without a value type the
                // designer is not opened.
                if(null == model.getValue("maptype")){
                    view.showTipNotification(ResManager.loadKDString("请先选择取值方式。", "FieldmappingEditPlugin_09", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // For example, maptype "3" is in MAPTYPES and opens the designer, while a code
                // outside the list only shows a tip and returns.
                if(!MAPTYPES.contains(model.getValue("maptype").toString())){
                    view.showTipNotification(ResManager.loadKDString("取值方式为源单字段与商旅映射编号时，此字段无需赋值。", "FieldmappingEditPlugin_14", "fi-er-formplugin", new Object[0]));
                    return;
                }
                openDesign(key);
                break;
            }
            // Same two checks as MAP_DESIGN, applied to the extension field maptypeext.
            case MAP_DESIGNEXT: {
                if(null == model.getValue("maptypeext")){
                    view.showTipNotification(ResManager.loadKDString("请先选择取值方式。", "FieldmappingEditPlugin_09", "fi-er-formplugin", new Object[0]));
                    return;
                }
                if(!MAPTYPES.contains(model.getValue("maptypeext").toString())){
                    view.showTipNotification(ResManager.loadKDString("取值方式(二开)为源单字段与商旅映射编号时，此字段无需赋值。", "FieldmappingEditPlugin_15", "fi-er-formplugin", new Object[0]));
                    return;
                }
                openDesign(key);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens the formula designer for MAP_DESIGN or MAP_DESIGNEXT. In pull mode it passes a node
     * tree built from the response sample, and in push mode the function's entity number. Either
     * way it also passes the expression already stored in the current fieldmapentry row. For a
     * port type other than pull or push, both sources stay null and the designer still opens.
     */
    private void openDesign(String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (null == model.getValue(PORT_TYPE)) {
            view.showTipNotification(
                    ResManager.loadKDString("接口方式不能为空。", "FieldmappingEditPlugin_02", "fi-er-formplugin",
                            new Object[0]));
            return;
        }
        // Throws KDBizException when a non-empty sample does not parse as a JSON object, which
        // stops the click before any form opens.
        checkJsonType(model);
        String porttype = model.getValue(PORT_TYPE).toString();
        String nodesJson = null;
        String entitynumber = null;
        switch (porttype) {
            case PULL: {
                // An empty response sample is treated like a missing one, since pull-mode
                // expressions are built over response fields.
                if (null == model.getValue(DATA_JSON) || model.getValue(DATA_JSON).toString().isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("返回数据报文示例不能为空。", "FieldmappingEditPlugin_05", "fi-er-formplugin", new Object[0]));
                    return;
                }
                nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                break;
            }
            case PUSH: {
                if (null == model.getValue(FUNCTION)) {
                    view.showTipNotification(ResManager.loadKDString("星瀚对接功能不能为空。", "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Push-mode expressions are built over the entity whose number is the function's
                // "id".
                entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                break;
            }
            default: {
                break;
            }
        }


        // The value of this key in the current fieldmapentry row is handed to the designer as the
        // expression to edit.
        int row = this.getModel().getEntryCurrentRowIndex("fieldmapentry");
        String formula = (String) this.getModel().getValue(key, row);

        showFormulaForm(formula, entitynumber, nodesJson, key);
    }

    /**
     * Each sample is checked on its own, and a null or empty sample is skipped. Text that fastjson
     * cannot parse as an object turns into a business exception with a localized message.
     */
    private void checkJsonType(IDataModel model) {
        if (null != model.getValue(DATA_JSON) && !model.getValue(DATA_JSON).toString().isEmpty()) {
            try {
                JSON.parseObject(model.getValue(DATA_JSON).toString());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("返回数据报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_07", "fi-er-opplugin", new Object[0]));
            }
        }
        if (null != model.getValue(PARAMS_JSON) && !model.getValue(PARAMS_JSON).toString().isEmpty()) {
            try {
                JSON.parseObject(model.getValue(PARAMS_JSON).toString());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("请求参数报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_08", "fi-er-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Opens er_formula modally; using sourceCtrlKey as the callback id makes closedCallBack route
     * the returned expression back to MAP_DESIGN or MAP_DESIGNEXT.
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes,
                                 String sourceCtrlKey) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }

    /**
     * Builds a preview JSON from an entry's rows, using filekey for names and valuekey for values
     * (or "" when valuekey is null). An entry with no rows shows a tip instead of a form.
     */
    private void openViewJson(String entrykey, String filekey, String valuekey, String statuskey) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entrykey);
        if (null != dynamicObjectCollection && !dynamicObjectCollection.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Only rows whose status is "1" take part. For example, rows (a, 1, "1") and (b,
                // 2, "0") give {"a":"1"}. If every row is filtered out, an empty object is still
                // shown.
                if (!"1".equals(dynamicObject.getString(statuskey))) {
                    continue;
                }
                String field = dynamicObject.getString(filekey);
                String value = "";
                // A null valuekey means only names are wanted, as in the pull-mode map preview, so
                // each name maps to an empty string.
                if (null != valuekey) {
                    value = dynamicObject.getString(valuekey);
                }
                // The LinkedHashMap keeps row order. A repeated field name overwrites the earlier
                // value but keeps the earlier position.
                params.put(field, value);
            }
            // The map is turned into a JSONObject by JsonHelper before being handed to the viewer
            // form.
            JSONObject json = JsonHelper.newConvertMapToJson(params);
            showJsonForm(json, entrykey);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置对应分录字段。", "FieldmappingEditPlugin_06", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Opens er_viewjson modally. The callback id is the entry key (such as "queryentry"), which
     * matches no case in closedCallBack, so closing the viewer writes nothing back.
     */
    private void showJsonForm(JSONObject json, String sourceCtrlKey) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_viewjson");
        showParameter.getCustomParams().put("params", json);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }

    /**
     * Chooses what the field selector shows from the port type and the clicked key. In pull mode,
     * QUERY_FIELD uses the request sample, FILTER_FIELD, EXFIELD and the source-field keys use the
     * response sample, and MAP_TARGETFIELD uses the function's entity. In push mode, QUERY_FIELD
     * and the source-field keys use the function's entity, MAP_TARGETFIELD uses the request sample
     * and EXFIELD uses the response sample. Every other combination opens the selector with
     * neither source set.
     */
    private void openSelectField(String sourceCtrlKey) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (null == model.getValue(PORT_TYPE)) {
            view.showTipNotification(
                    ResManager.loadKDString("接口方式不能为空。", "FieldmappingEditPlugin_02", "fi-er-formplugin", new Object[0]));
            return;
        }
        String porttype = model.getValue(PORT_TYPE).toString();
        String nodesJson = null;
        String entitynumber = null;

        // Both samples are checked right after the port-type check, so a malformed sample blocks
        // every selector, even one that reads only the function.
        checkJsonType(model);

        // Reference properties are offered by default; only the pull-mode target-field branch
        // turns them off.
        Boolean includeBDRefProp = Boolean.TRUE;
        switch (porttype) {
            case PULL: {
                switch (sourceCtrlKey) {
                    case QUERY_FIELD: {
                        if (null == model.getValue(PARAMS_JSON) || model.getValue(PARAMS_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("请求参数报文示例不能为空。", "FieldmappingEditPlugin_16", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(PARAMS_JSON).toString());
                        break;
                    }
                    case FILTER_FIELD:
                    case EXFIELD: {
                        if (null == model.getValue(DATA_JSON) || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不能为空。", "FieldmappingEditPlugin_03", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    }
                    case MAP_TARGETFIELD: {
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不能为空。", "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        // The target-field picker over the function's entity is the only case
                        // built with IncludeBDRefProp false.
                        includeBDRefProp = Boolean.FALSE;
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    }
                    case MAP_SOURCEFIELD:
                    case MAP_SOURCEFIELDEXT:{
                        if (null == model.getValue(DATA_JSON) || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不能为空。", "FieldmappingEditPlugin_05", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Reached after every pull branch, including the default one, so an unmatched key
                // still opens the selector with null tree and entity.
                showSelectFieldForm(nodesJson, sourceCtrlKey, entitynumber, includeBDRefProp);
                break;
            }
            case PUSH: {
                switch (sourceCtrlKey) {
                    case QUERY_FIELD: {
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不能为空。", "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    }
                    case MAP_TARGETFIELD: {
                        if (null == model.getValue(PARAMS_JSON) || model.getValue(PARAMS_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("请求参数报文示例不能为空。", "FieldmappingEditPlugin_16", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(PARAMS_JSON).toString());
                        break;
                    }
                    case MAP_SOURCEFIELD:
                    case MAP_SOURCEFIELDEXT:{
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不能为空。", "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    }
                    case EXFIELD: {
                        if (null == model.getValue(DATA_JSON) || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不能为空。", "FieldmappingEditPlugin_03", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // In push mode FILTER_FIELD has no branch of its own, so it reaches this call with
                // both sources null.
                showSelectFieldForm(nodesJson, sourceCtrlKey, entitynumber, includeBDRefProp);
                break;
            }
            default: {
                break;
            }
        }


    }

    /**
     * Opens er_selectfield modally with either tree nodes or an entity number. Primary-key fields
     * are always offered, and the key-based callback id lets closedCallBack store the selection.
     */
    private void showSelectFieldForm(String nodesJson, String sourceCtrlKey, String entitynumber,
                                     Boolean includeBDRefProp) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_selectfield");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entitynumber", entitynumber);
        showParameter.getCustomParams().put("treeBuildOption.IncludeBDRefProp", includeBDRefProp);
        // IncludePKField is set to true for every selector this plugin opens.
        showParameter.setCustomParam("treeBuildOption.IncludePKField", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads only the first entry of the change set. Its row index matters only for entry fields
     * such as mapprimarykey.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // For a port-type change, the new and old values come from here and are stored in the page
        // cache below.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case PORT_TYPE: {
                // Stored as strings, with null as "", so that confirmCallBack can apply the new
                // type or write the old one back.
                this.pageCache.put("newporttype", propValue == null ? "" : propValue.toString());
                this.pageCache.put("oldporttype", oldValue == null ? "" : oldValue.toString());
                String message = ResManager.loadKDString("将清除查询条件、数据过滤、字段映射、可忽略的异常四个信息块的内容。请确认是否切换。", "FieldmappingEditPlugin_01", "fi-er-formplugin", new Object[0]);
                // By the time this prompt shows, the model already holds the new port type;
                // confirmCallBack either keeps it and clears the entries or reverts it.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(PORT_TYPE));
                break;
            }
            case FUNCTION: {
                // Dropping the cached type makes the next getBillMainType call resolve the newly
                // chosen function.
                billMainType = null;
                break;
            }
            case "mapprimarykey": {
                // Keeps at most one row flagged as primary key. For example, with three rows,
                // checking row 1 sets rows 0 and 2 to false. Unchecking a row changes nothing
                // else.
                if ((Boolean) propValue) {
                    DynamicObjectCollection fieldmapentry = model.getEntryEntity("fieldmapentry");
                    if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
                        for (int i = 0; i < fieldmapentry.size(); i++) {
                            if (i != rowIndex) {
                                model.setValue("mapprimarykey", Boolean.FALSE, i);
                            }
                        }
                    }
                }
                break;
            }
            case PARAMS_JSON: {
                // When the hidden request sample gets non-blank text, a fixed "entered" message is
                // written into "paramsjson". Blank text leaves that field as it was.
                if (null != propValue && !propValue.toString().trim().isEmpty()) {
                    model.setValue("paramsjson", ResManager.loadKDString("已录入参数。", "ErBizInfoEdit_02", "fi-er-formplugin", new Object[0]));
                }
                break;
            }
            case DATA_JSON: {
                // Same marker logic for the response sample, shown in "datajson".
                if (null != propValue && !propValue.toString().trim().isEmpty()) {
                    model.setValue("datajson", ResManager.loadKDString("已录入参数。", "ErBizInfoEdit_02", "fi-er-formplugin", new Object[0]));
                }
                break;
            }
            default: {
                break;
            }

        }
    }

    /**
     * Handles the operation keys VIEW_QUERY, VIEW_MAP and DOTEST after the platform has run them.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        switch (objectId) {
            case VIEW_QUERY: {
                openViewJson("queryentry", "queryfield", "queryvalue", "querystatus");
                break;
            }
            case VIEW_MAP: {
                if(null == model.getValue(PORT_TYPE)){
                    view.showTipNotification(
                            ResManager.loadKDString("接口方式不能为空。", "FieldmappingEditPlugin_02", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Pull preview lists the source-field names with empty values.
                if(PULL.equals(model.getValue(PORT_TYPE))){
                    openViewJson("fieldmapentry", MAP_SOURCEFIELD, null, "mapstatus");
                }
                if(PUSH.equals(model.getValue(PORT_TYPE))){
                    // Push preview uses target-field names as keys and the source-field values as
                    // values. Other port types show nothing.
                    openViewJson("fieldmapentry", MAP_TARGETFIELD, MAP_SOURCEFIELD, "mapstatus");
                }

                break;
            }
            case DOTEST: {
                // Passing true to getDataEntity yields the whole record, entries included, which
                // goes to the test method as "fieldmap".
                DynamicObject fieldmapping = model.getDataEntity(true);
                // 前台无需校验签名
                Map<String, Object> params = new HashMap<>();
                params.put("fieldmap", fieldmapping);
                params.put("needVerifySign", Boolean.FALSE);
                String classforname = fieldmapping.getString("classforname");
                // classforname must look like "class#method", split at the last '#'. For example,
                // "a.b.C#run" loads class a.b.C and calls its public run(Map) on a new instance. A
                // value without '#' only shows a format tip.
                if(null != classforname && classforname.contains("#")){
                    // The call runs through ThreadService under the current RequestContext, so
                    // this handler does not wait for its result.
                    ThreadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Class.forName, newInstance and getMethod need a loadable class,
                                // a public no-argument constructor and a public method taking one
                                // Map.
                                Class<?> clazz = Class.forName(classforname.substring(0, classforname.lastIndexOf("#")));
                                Object instance = clazz.newInstance();
                                Method method = clazz.getMethod(classforname.substring(classforname.lastIndexOf("#") + 1), Map.class);
                                method.invoke(instance, params);
                            }catch (Exception e){
                                logger.error(String.format("商旅集成,当前服务商:[%1$s] 接口请求失败:%2$s。", fieldmapping.getDynamicObject("server").getString("name"), ThrowableHelper.toString(e)));
                            }
                        }
                    }, TaskType.ER_LOG_TASK, RequestContext.get());

                    // Shown as soon as the task is submitted, whatever its outcome; failures
                    // appear only in the log written by the runnable.
                    getView().showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPullSelPlugin_0", "fi-er-business", new Object[0]));
                } else {
                    getView().showMessage(ResManager.loadKDString("请填写插件或插件格式不正确。", "FieldmappingEditPlugin_13", "fi-er-formplugin", new Object[0]));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Called with the view after a row is deleted from any entry, before the entry name is
        // examined.
        CommonServiceHelper.getBillCostOrgShowType(getView());
        switch (entryName) {
            case "queryentry": {
                break;
            }
            case "filterentry": {
                break;
            }
            case "fieldmapentry": {
                break;
            }
            case "ignoreexentry": {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // If any selected row is a preset row (its isdefault flag is true), the whole deletion is
        // cancelled, including non-preset rows. Selecting rows 0 and 2 where only row 2 is preset
        // deletes neither. The tip is shown once for each preset row.
        int[] selectedRowIndex = e.getRowIndexs();
        String entityName = e.getEntryProp().getName();
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        switch (entityName) {
            case "queryentry": {
                for (int rowIndex : selectedRowIndex) {
                    // Rows with a null flag count as non-preset and may be deleted.
                    if (null != model.getValue("queryisdefault", rowIndex) && (Boolean) model.getValue("queryisdefault", rowIndex)) {
                        view.showTipNotification(ResManager.loadKDString("系统预置数据，不允许删除。", "FieldmappingEditPlugin_08", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            }
            case "filterentry": {
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("filterisdefault", rowIndex) && (Boolean) model.getValue("filterisdefault", rowIndex)) {
                        view.showTipNotification(ResManager.loadKDString("系统预置数据，不允许删除。", "FieldmappingEditPlugin_08", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            }
            case "fieldmapentry": {
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("mapisdefault", rowIndex) && (Boolean) model.getValue("mapisdefault", rowIndex)) {
                        view.showTipNotification(ResManager.loadKDString("系统预置数据，不允许删除。", "FieldmappingEditPlugin_08", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            }
            case "ignoreexentry": {
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("exisdefault", rowIndex) && (Boolean) model.getValue("exisdefault", rowIndex)) {
                        view.showTipNotification(ResManager.loadKDString("系统预置数据，不允许删除。", "FieldmappingEditPlugin_08", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Completes the port-type switch started in propertyChanged or beforeDoOperation, using the
     * values kept in the page cache.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        String backId = messageBoxClosedEvent.getCallBackId();
        switch (backId) {
            case PORT_TYPE: {
                // On Yes, the new type's panels are shown and the query, filter, field-mapping and
                // ignored-exception entries are all emptied.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Object porttype = this.pageCache.get("newporttype");
                    porttypeVisible(view, porttype);
                    model.deleteEntryData("queryentry");
                    model.deleteEntryData("filterentry");
                    model.deleteEntryData("fieldmapentry");
                    model.deleteEntryData("ignoreexentry");
                } else {
                    // Writing the old value inside beginInit and endInit keeps the revert from
                    // being handled as a new change, which would open the prompt again. A previous
                    // null comes back as "".
                    model.beginInit();
                    this.getModel().setValue(PORT_TYPE, this.pageCache.get("oldporttype"));
                    model.endInit();
                    // Refreshes the control so the reverted value made in init mode is displayed.
                    this.getView().updateView(PORT_TYPE);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Static, so it can be called with any view. A null porttype or any value other than push and
     * pull leaves visibility unchanged.
     */
    public static void porttypeVisible(IFormView view, Object porttype) {
        if (null == porttype) {
            return;
        }
        // Push hides the query preview and the filter panel, and shows the ignored-exception panel
        // and the map preview.
        if (PUSH.equals(porttype.toString())) {
            view.setVisible(Boolean.FALSE, VIEW_QUERY, "filterentryad");
            view.setVisible(Boolean.TRUE, "ignoreexad", VIEW_MAP);
        }
        // Pull shows the query preview, the map preview and the filter panel, and hides the
        // ignored-exception panel.
        if (PULL.equals(porttype.toString())) {
            view.setVisible(Boolean.TRUE, VIEW_QUERY, VIEW_MAP, "filterentryad");
            view.setVisible(Boolean.FALSE, "ignoreexad");
        }
    }

    /**
     * A PORT_TYPE operation shows the same confirmation as a field change. "newfilter" is
     * cancelled when the filter entry already holds three or more rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case PORT_TYPE: {
                String message = ResManager.loadKDString("将清除查询条件、数据过滤、字段映射、可忽略的异常四个信息块的内容。请确认是否切换。", "FieldmappingEditPlugin_01", "fi-er-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(PORT_TYPE));
                break;
            }
            case "newfilter": {
                DynamicObjectCollection filterentry = this.getModel().getEntryEntity("filterentry");
                // For example, with three filter rows the fourth add is cancelled with a tip,
                // while two rows allow one more.
                if (filterentry.size() >= 3) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据过滤暂时仅支持3个条件。", "FieldmappingEditPlugin_19", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resolves the function's entity type on first use and caches it. While no function is
     * selected it returns null and does not cache, so a later call tries again.
     */
    public MainEntityType getBillMainType() {
        if (billMainType == null) {

            DynamicObject tgtEntityNumber = (DynamicObject) this.getModel().getValue(FUNCTION);
            if (null != tgtEntityNumber) {
                // 根据对接功能的实体编码获取主实体
                billMainType = EntityMetadataCache.getDataEntityType(tgtEntityNumber.getString("id"));
            }
        }
        return billMainType;
    }

    /**
     * Writes the picker result back according to the callback id. A null result becomes "", which
     * both receive methods ignore as blank, so closing a picker without choosing leaves values
     * unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();
        Object returnData = event.getReturnData();
        if (null == returnData) {
            returnData = "";
        }
        String porttype = model.getValue(PORT_TYPE).toString();
        switch (actionId) {
            case QUERY_FIELD: {
                // In pull mode the raw result is stored with receiveCondition; in push mode
                // receiveSelectField strips the function prefix and also fills a caption column
                // when one is named.
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "queryentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "queryentry", actionId, "querydesc");
                }
                break;
            }
            case EXFIELD: {
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "ignoreexentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "ignoreexentry", actionId, null);
                }
                break;
            }
            case FILTER_FIELD: {
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "filterentry", actionId);
                }
                break;
            }
            // Target field reverses the usual routing: pull stores an entity field with its
            // caption, while push stores a raw path from the request sample.
            case MAP_TARGETFIELD: {
                if (PULL.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId, "maptargetfielddesc");
                }
                if (PUSH.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                break;
            }
            case MAP_SOURCEFIELD: {
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId, "mapdesc");
                }

                break;
            }
            case MAP_SOURCEFIELDEXT: {
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId, null);
                }

                break;
            }
            case MAP_DESIGN:
            case MAP_DESIGNEXT :{

                // returnData返回的是一个JSONObect格式
                String data = "";
                // Because returnData was replaced by "" above, only the empty-string test matters
                // here. Otherwise the designer's object is serialized and its "expression" member
                // is read.
                if (null != returnData && !returnData.toString().isEmpty()) {
                    data = JSON.parseObject(JSON.toJSONString(returnData)).getString("expression");
                }
                if (PULL.equals(porttype)) {
                    receiveCondition(data, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField(data, "fieldmapentry", actionId, null);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Stores a field chosen from the function's entity and, if descFldKey is given, its caption. A
     * blank returnPropName changes nothing.
     */
    private void receiveSelectField(String returnPropName, String entityKey, String sourceCtrlKey,
                                    String descFldKey) {
        if (!StringUtils.isBlank(returnPropName)) {
            // 返回的字段Key可能带有对接功能的实体编码前缀，需去除
            DynamicObject function = this.getModel().getDataEntity(true).getDynamicObject("function");
            if (null != function) {
                String functionNumber = function.getString("id");
                // For example, with function id "x" and a selection "x.entry.amount", the value
                // becomes "entry.amount" before it is stored.
                if (returnPropName.startsWith(functionNumber + ".")) {
                    returnPropName = returnPropName.replace(functionNumber + ".", "");
                }
            }

            MainEntityType mainType = getBillMainType();
            // The caption is built from the last dotted segment only ("amount" in the example),
            // and it is null when no main type resolves.
            String fieldCaption = null == mainType ? null : EntityParseHelper.buildPropFullCaption(mainType,
                    returnPropName.substring(returnPropName.lastIndexOf(".") + 1));

            // A blank entityKey writes to header fields. Otherwise the current row of that entry
            // is used, and nothing is written when there is no current row (index below zero).
            if (StringUtils.isBlank(entityKey)) {
                if (null != sourceCtrlKey) {
                    this.getModel().setValue(sourceCtrlKey, returnPropName);
                }
                if (null != descFldKey) {
                    this.getModel().setValue(descFldKey, fieldCaption);
                }
            } else {
                // The target row is whichever row of the entry is current when the picker closes.
                int row = this.getModel().getEntryCurrentRowIndex(entityKey);
                if (null != sourceCtrlKey && row >= 0) {
                    this.getModel().setValue(sourceCtrlKey, returnPropName, row);
                }
                if (null != descFldKey && row >= 0) {
                    this.getModel().setValue(descFldKey, fieldCaption, row);
                }
            }

        }

    }

    /**
     * Stores a picker result unchanged: into a header field when entryEntityKey is blank,
     * otherwise into the current row of that entry.
     */
    private void receiveCondition(String filedkey, String entryEntityKey, String conditionFldKey) {

        // Blank input (including "" from a closed picker) is ignored, so existing values are never
        // cleared here.
        if (StringUtils.isNotBlank(filedkey)) {
            if (StringUtils.isBlank(entryEntityKey)) {
                if (!StringUtils.isBlank(conditionFldKey)) {
                    this.getModel().setValue(conditionFldKey, filedkey);
                }
            } else {
                int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                if (!StringUtils.isBlank(conditionFldKey) && row >= 0) {
                    this.getModel().setValue(conditionFldKey, filedkey, row);
                }
            }
        }
    }

    /**
     * Only the "server" control registers this listener, so the change applies to that F7 list
     * alone.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //不限制只显示已审核数据
        showParameter.setShowApproved(false);

    }
}
