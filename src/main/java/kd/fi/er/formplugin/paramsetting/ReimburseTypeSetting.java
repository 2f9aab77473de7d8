/*
 * Drives a settings form whose "group" base data names a bill entity, whose metadata is looked up
 * once and cached in billMainType. That metadata fills the reimbursement-type combo, checks fields
 * picked for entry rows, and supplies the fields offered when building a row's lock condition.
 * Clicks on the field name, the lock condition and the image each open a modal picker, and
 * closedCallBack sends each result back to the current entry row by matching its action id. A lock
 * condition comes back as a filter, is turned into a JS-style boolean expression by
 * translateFilterToJs, and is stored cut to 255 characters, with the full text kept in "_tag"
 * fields. propertyChanged also blocks hiding fields that metadata marks as required, and copies a
 * chosen bizitem's number into reimbursetype.
 */
package kd.fi.er.formplugin.paramsetting;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.fi.er.model.FormModel;

public class ReimburseTypeSetting extends AbstractFormPlugin {

    private static final String FIELDNAME = "fieldname";
    private static final String FIELDNUMBER = "fieldnumber";
    private static final String LOCKCONDITION = "lockcondition";
    /**
     * Filled by the first getBillMainType call that finds a non-blank group number, and reused
     * after that.
     */
    private MainEntityType billMainType = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {FIELDNAME, LOCKCONDITION, "imageap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The group's controlfield decides which input becomes mandatory: the standard type makes
        // bizitem required, the reimburse type makes the reimbursetype combo required, and with no
        // group or any other value neither is.
        DynamicObject entityNumber = (DynamicObject)this.getModel().getValue("group");
        if (entityNumber != null && BillSettingControlFieldEnum.STANDARD_TYPE.getValue()
            .equals(entityNumber.getString("controlfield"))) {
            BasedataEdit bizitem = (BasedataEdit)this.getControl("bizitem");
            bizitem.setMustInput(true);
        } else if (entityNumber != null && BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue()
            .equals(entityNumber.getString("controlfield"))) {
            ComboEdit bizitem = (ComboEdit)this.getControl("reimbursetype");
            bizitem.setMustInput(true);
        }
    }

    // 根据单据元数据初始化报销类型下拉选项
    private void setReimburseTypeCombo() {
        if (getBillMainType() != null) {
            ComboProp property = (ComboProp)getBillMainType().getProperty("reimbursetype");
            ComboEdit comboEdit = (ComboEdit)this.getControl("reimbursetype");
            if (property != null && comboEdit != null) {
                // Each metadata combo item's caption, value and visibility are copied, so the
                // form's combo offers exactly the bill's options.
                List<ValueMapItem> valueItems = property.getComboItems();
                List<ComboItem> comboItems =
                    Lists.newArrayListWithExpectedSize(valueItems.size());
                for (ValueMapItem item : valueItems) {
                    ComboItem comboitem = new ComboItem();
                    comboitem.setCaption(item.getName());
                    comboitem.setValue(item.getValue());
                    comboitem.setItemVisible(item.isItemVisible());
                    comboItems.add(comboitem);
                }
                comboEdit.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind, so the combo follows the current bill and a stored picture path is
        // shown as a full image URL.
        setReimburseTypeCombo();
        String val = (String)this.getModel().getValue("picturefield");
        setImageUrl(val);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of hidden to true is checked: the row's field number is mapped to the real
        // field name and looked up in the bill's metadata.
        if ("hidden".equals(e.getProperty().getName())
            && Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())
            && getBillMainType() != null) {
            String fieldkey =
                (String)this.getModel().getValue(FIELDNUMBER, e.getChangeSet()[0].getRowIndex());
            IDataEntityProperty iDataEntityProperty = getBillMainType().getAllFields()
                .get(BillSettingRuleUtil.getRealFieldName(fieldkey));
            if ((iDataEntityProperty instanceof FieldProp
                && ((FieldProp)iDataEntityProperty).isMustInput())
                || (iDataEntityProperty instanceof BasedataProp
                    && ((BasedataProp)iDataEntityProperty).isMustInput())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("元数据上已设置为必录的字段，不支持隐藏。",
                        "ReimburseTypeSetting_2", "fi-er-formplugin", new Object[0]));
                // Reverting to false fires propertyChanged again, but the TRUE check then fails,
                // so the revert does not loop.
                this.getModel().setValue("hidden", Boolean.valueOf(false),
                    e.getChangeSet()[0].getRowIndex());
            }
        } else if (LOCKCONDITION.equals(e.getProperty().getName()) && StringUtils
            .isBlank(e.getChangeSet()[0].getNewValue())) {
            // Clearing the description clears the row's stored filter JSON and expression as well;
            // those writes come back through the block below and set the "_tag" fields to "".
            this.getModel().setValue("lockconditionjson", "", e.getChangeSet()[0].getRowIndex());
            this.getModel().setValue("lockconditionexpr", "", e.getChangeSet()[0].getRowIndex());
        } else if ("bizitem".equals(e.getProperty().getName())) {
            // A cleared bizitem arrives as null and leaves reimbursetype unchanged.
            DynamicObject dynamicObject = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (dynamicObject != null) {
                // 通过bizitem给reimbursetype赋值
                String num = dynamicObject.getString("number");
                this.getModel().setValue("reimbursetype", num);
            }
        }
        // A separate if, so it also handles the writes made by the branches above and by
        // closedCallBack.
        if ("lockconditionjson".equals(e.getProperty().getName())
            || "lockconditionexpr".equals(e.getProperty().getName())) {
            int index = e.getChangeSet()[0].getRowIndex();
            String val = (String)e.getChangeSet()[0].getNewValue();
            // 当 json值大于 255时，截取到 255位，放入数据库, 前台用临时属性赋值。
            subStr(e.getProperty().getName(), val, index);
            // 前台赋值
            this.getModel().setValue(e.getProperty().getName() + "_tag", val, index);
        }
    }

    // 截取大于 255的字符串
    private void subStr(String property, String val, int i) {
        // Values of 255 characters or fewer are left as they are; the cut is written in init mode
        // so it does not come back through propertyChanged.
        if (StringUtils.isNotEmpty(val) && val.length() > 255) {
            this.getModel().beginInit();
            this.getModel().setValue(property, val.substring(0, 255), i);
            this.getModel().endInit();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (FIELDNAME.equals(key)) {
            DynamicObject entityNumber = (DynamicObject)this.getModel().getValue("group");
            // With no group chosen, the field picker does not open.
            if (entityNumber != null) {
                showSelectFieldForm(FIELDNAME, entityNumber.getString("number"));
            }
        } else if (LOCKCONDITION.equals(key)) {
            showEditRulePage();
        } else if ("imageap".equals(((Control)evt.getSource()).getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_pictureselector");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setParentFormId(this.getView().getEntityId());
            showParameter.setHasRight(true);
            // Passes this form's bizappid open parameter on to the picture picker.
            String bizappid =
                (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
            showParameter.setCustomParam("bizappid", bizappid);
            // The picker's form id doubles as the action id that closedCallBack matches.
            CloseCallBack closeCallBack = new CloseCallBack(this, "ide_pictureselector");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    // 锁定条件
    private void showEditRulePage() {
        // With no bill metadata resolved there are no fields to offer, so the editor does not
        // open.
        String entityName = getBillMainType() == null ? null : getBillMainType().getName();
        if (StringUtils.isBlank(entityName)) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Edits the entry's current row, preloading its full filter from lockconditionjson_tag
        // rather than the stored JSON, which may be cut short.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        String fieldnumber = (String)this.getModel().getValue(FIELDNUMBER, rowIndex);
        List<String> fields = getFields(entityType, fieldnumber);
        Map<String, Object> customParam = new HashMap<>();
        ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
        param.setEntityName(entityName);
        param.setFilterValue((String)this.getModel().getValue("lockconditionjson_tag", rowIndex));
        param.setFields(fields);
        customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
        FormModel formModel = new FormModel("er_userdefinerule", "", "14", true, customParam);
        // The returned filter comes back to closedCallBack under the lock-condition action id.
        CloseCallBack callBack = new CloseCallBack(this, LOCKCONDITION);
        ShowPageUtils.showPage(formModel, this, callBack);
    }

    /*
     * 根据型态取得可以选择的字段
     */
    private List<String> getFields(MainEntityType entityType, String fieldnumber) {

        // Header fields are always offered; a row whose field number's text before the first dot
        // names an entry also gets that entry's fields. For "e.f", "e" is looked up, and its
        // fields are added only if it is an entry.
        List<String> fields = Lists.newArrayListWithExpectedSize(128);
        fields.addAll(entityType.getFields().keySet());

        // A row with no field chosen yet gets only the header fields.
        if (StringUtils.isBlank(fieldnumber)) {
            return fields;
        }
        // A number without a dot is used whole, so a row that picked an entire entry is offered
        // that entry's fields too.
        String entryName = fieldnumber.split("\\.")[0];
        DynamicProperty property = entityType.getProperty(entryName);
        if (property instanceof EntryProp) {
            // 单据体字段
            fields.addAll(entityType.getAllEntities().get(entryName).getFields()
                .keySet());
        }
        return fields;
    }

    /**
     * 选择字段
     * 
     * @param sourceCtrlKey
     * @param entitynumber
     */
    private void showSelectFieldForm(String sourceCtrlKey, String entitynumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_selectfield");
        //过滤参数(单据编号)
        showParameter.getCustomParams().put("entitynumber", entitynumber);
        // The control key becomes the action id, so the choice comes back to closedCallBack under
        // FIELDNAME.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("treeBuildOption.IncludeBDRefProp", false);
        showParameter.setCustomParam("treeBuildOption.IncludePKField", false);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (FIELDNAME.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String fieldnumber = returnData.toString();
                // A field already used in any row is rejected first, then one whose type is
                // unsupported; each case shows its own tip and leaves the row unchanged.
                if (notExist(fieldnumber)) {
                    String type = checkFieldType(fieldnumber);
                    if (type != null) {
                        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                        this.getModel().setValue(FIELDNUMBER, fieldnumber, rowIndex);
                        this.getModel().setValue("fieldtype", type, rowIndex);
                        String returnPropName = returnData.toString();
                        String fieldCaption =
                            EntityParseHelper.buildPropFullCaption(getBillMainType(),
                                returnPropName.substring(returnPropName.lastIndexOf(".") + 1));
                        this.getModel().setValue(FIELDNAME, fieldCaption, rowIndex);

                        // Rows that pick a whole entry get diyname cleared.
                        if ("entry".equals(type)) {
                            this.getModel().setValue("diyname", null, rowIndex);
                        }
                    }
                }
            }
        } else if (LOCKCONDITION.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(),
                    UserDefineFilterReturnBO.class);
                FilterCondition filterCondition = SerializationUtils
                    .fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
                OutValue<String> errorMsg = new OutValue<>();
                String js = translateFilterToJs(errorMsg, filterCondition);
                // On a translation error nothing is written, so the row keeps its previous
                // condition.
                if (StringUtils.isNotEmpty(errorMsg.get())) {
                    this.getView().showErrorNotification(errorMsg.get());
                    return;
                }
                // The expression is written before the emptiness check; an empty filter or blank
                // expression clears the description and JSON, and otherwise both are stored. Each
                // write goes through propertyChanged, where truncation and the "_tag" copies
                // happen.
                this.getModel().setValue("lockconditionexpr", js, rowIndex);
                if (filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)) {
                    this.getModel().setValue(LOCKCONDITION, "", rowIndex);
                    this.getModel().setValue("lockconditionjson", "", rowIndex);
                } else {
                    this.getModel().setValue(LOCKCONDITION, returnBO.getDesc(), rowIndex);
                    this.getModel().setValue("lockconditionjson", returnBO.getFilterConJson(),
                        rowIndex);
                }
            }
        } else if ("ide_pictureselector".equals(closedCallBackEvent.getActionId())) {
            // The picture picker returns a map whose "value" entry is the stored path; it is saved
            // and shown at once.
            Map map = (Map)closedCallBackEvent.getReturnData();
            if (map != null) {
                String val = (String)map.get("value");
                this.getModel().setValue("picturefield", val);
                setImageUrl(val);
            }
        }
    }

    /**
     * An empty value leaves the image as it is. A domain URL ending in "/" loses that slash before
     * val is appended.
     */
    private void setImageUrl(String val) {
        if (StringUtils.isNotEmpty(val)) {
            Image image = (Image)this.getControl("imageap");
            if (image == null) {
                return;
            }
            String rootUrl = UrlService.getDomainContextUrl();
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            image.setUrl(rootUrl + val);
        }
    }

    /**
     * 检查字段是否与可用
     * 
     * @param fieldnumber
     * @return
     */
    private String checkFieldType(String fieldnumber) {
        // Returns "entry" for entry properties and "field" for other field handles; with no
        // metadata or any other kind of property, the user gets a tip and null is returned.
        if (getBillMainType() != null) {
            String propertyName = BillSettingRuleUtil.getRealFieldName(fieldnumber);
            IDataEntityProperty property =
                getBillMainType().getAllFields().get(propertyName);
            if (property instanceof EntryProp) {
                return "entry";
            } else if (property instanceof IFieldHandle) {
                return "field";
            }
        }
        this.getView().showTipNotification(
            ResManager.loadKDString("此字段不支持选择。", "ReimburseTypeSetting_4", "fi-er-formplugin", new Object[0]));
        return null;
    }

    /**
     * 检查选择的字段是否存在
     *
     * @param fieldnumber
     * @return true 不存在
     */
    private boolean notExist(String fieldnumber) {
        // Scans every row, including the current one, and stops at the first row whose field
        // number equals the pick; rows with no number never match.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            if (fieldnumber.equals(this.getModel().getValue(FIELDNUMBER, rowIndex))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("字段已存在", "ReimburseTypeSetting_3", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    public MainEntityType getBillMainType() {
        // Stays null while no group is set, so later calls try the lookup again.
        if (billMainType == null) {
            DynamicObject entityNumber = (DynamicObject)this.getModel().getValue("group");
            if (entityNumber != null) {
                String tgtEntityNumber = entityNumber.getString("number");
                if (StringUtils.isNotBlank(tgtEntityNumber)) {
                    billMainType = EntityMetadataCache.getDataEntityType(tgtEntityNumber);
                }
            }
        }
        return this.billMainType;
    }


    /**
     * Supported rows become "(js) op" pieces joined in order, where op is "||" for logic "1" and
     * "&&" otherwise; compare types that are neither unsupported nor known are skipped. For A with
     * logic 0 and B with logic 1, "(A) && (B) ||" loses its last three characters, giving "(A) &&
     * (B)".
     */
    public static String translateFilterToJs(OutValue errorMsg, FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                //控制字段值规则不支持以下日期类型,单独处理
                errorMsg.set(ResManager.loadKDString(
                    "不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请重新设置。",
                    "ReimburseTypeSetting_1", "fi-er-formplugin", new Object[0]));
                // Discards pieces already built, so any unsupported row makes the whole result ""
                // while errorMsg tells why.
                jsExpressSb.setLength(0);
                break;
            }
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                List<FilterValue> values = filterRow.getValue();
                // A single value becomes one quoted string; other counts are quoted and joined
                // with commas, and an empty list yields "".
                if (values.size() == 1) {
                    value = "\'" + values.get(0).getValue().toString() + "\'";
                } else {
                    value = values.stream()
                        .map(val -> ("\'" + val.getValue().toString() + "\'"))
                        .collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);
                String logic = filterRow.getLogic();
                String logicSymbol = logic.equals("1") ? "||" : "&& ";

                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // Removes the last three characters, which drops the last row's trailing operator;
            // after "&&" one trailing space remains.
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }
        return jsExpress;
    }

}
