/*
 * Backs the child filter form used to edit a custom rule. Before binding it reads the JSON
 * parameter stored under showUserDefineFilterCustomParaBO and points the filter grid at the given
 * entity and field keys. After binding it loads any existing rule JSON into the grid. On btnok it
 * walks the grid rows to build a readable description and stops on any compare type that
 * CompareTypeEnum.of does not resolve. Otherwise it returns the description and the serialized
 * condition as JSON to the parent, then closes.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class UserDefineRulePlugin extends AbstractFormPlugin {

    /**
     * Key of the filter grid control, used by all three event handlers.
     */
    public static final String USER_DEFINE_FILTER = "userdefinefilter";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 设置filtergrid的entitynumber(构造filtergrid的时候不能传entitynumber)
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(USER_DEFINE_FILTER);
        // Without the custom parameter nothing is configured, and the grid keeps the defaults from
        // the form.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        if (customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO")
                    .toString(), ShowUserDefineFilterCustomParaBO.class);
            filterGrid.setEntityNumber(defineParam.getEntityName());
            filterGrid.setFilterFieldKeys(defineParam.getFields());
        }
    }

    // 已选的字段
    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        if (customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO")
                    .toString(), ShowUserDefineFilterCustomParaBO.class);
            // A blank rule string leaves the grid empty. Otherwise the stored JSON is deserialized
            // and shown.
            if (StringUtils.isNotBlank(defineParam.getFilterValue())) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(defineParam.getFilterValue(), FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "btnok")) {
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl(USER_DEFINE_FILTER);
                // 首先判断值是否合理
                String entityNumber = filterGrid.getEntityNumber();
                // The entity number set in beforeBindData is used here to look up field metadata
                // for display names.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                StringBuilder descriptionSB = new StringBuilder();
                for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    IDataEntityProperty property = dataEntityType.getAllFields()
                            .get(filterRow.getFieldName());
                    String displayName = "";
                    // A name containing a dot that has no direct match falls back to the part
                    // before the first dot, e.g. "a.b" is looked up as "a". If that also misses,
                    // the display name stays empty.
                    if (property == null) {
                        if (filterRow.getFieldName()
                                .contains(".")) {
                            property = dataEntityType.getAllFields()
                                    .get(filterRow.getFieldName()
                                            .split("\\.")[0]);

                        }
                    }
                    if (property != null) {
                        displayName = property.getDisplayName()
                                .getLocaleValue();
                    }
                    descriptionSB.append(filterRow.getLeftBracket());
                    descriptionSB.append(displayName)
                            .append(" ");

                    CompareTypeEnum compareType = CompareTypeEnum.of(filterRow.getCompareType());
                    // An unresolved compare type halts the whole confirmation. A message is shown,
                    // and nothing is returned or closed, so the user can pick another operator.
                    if (compareType == null) {
                        this.getView()
                                .showConfirm(ResManager.loadKDString("未支持的比较符类型,请重新选择", "UserDefineRulePlugin_NotSuppportType", "fi-er-formplugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }
                    descriptionSB.append(compareType.getShowName());
                    String value = "";
                    String valueStr = null;
                    // One value is shown with a leading space, several are joined inside
                    // parentheses such as " (1,2)", and no values leave the value empty.
                    if (filterRow.getValue()
                            .size() == 1) {
                        value = " " + filterRow.getValue()
                                .get(0)
                                .getValue();
                    } else if (filterRow.getValue()
                            .size() > 1) {
                        String values = filterRow.getValue()
                                .stream()
                                .map(fv -> {
                                    return fv.getValue()
                                            .toString();
                                })
                                .collect(Collectors.joining(","));
                        value = " (" + values + ")";
                    }
                    // For combo fields the trimmed single value is matched against the combo item
                    // values and replaced by the item's name. If several items match, the last one
                    // wins. A multi-value string such as "(1,2)" matches none, so the raw list is
                    // shown.
                    if (property instanceof ComboProp) {
                        ComboProp comboProp = (ComboProp)property;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        for (ValueMapItem item : comboItems) {
                            if (value.trim()
                                    .equals(item.getValue())) {
                                valueStr = item.getName()
                                        .getLocaleValue();
                            }
                        }
                    }
                    if (valueStr != null) {
                        descriptionSB.append(valueStr);
                    } else {
                        descriptionSB.append(value);
                    }
                    descriptionSB.append(filterRow.getRightBracket());
                    // Logic "0" appends the "and" text, and any other value appends the "or" text.
                    descriptionSB.append("0".equals(filterRow.getLogic()) ? ResManager.loadKDString(" 并且 ", "UserDefineRulePlugin_2", "fi-er-formplugin", new Object[0]) : ResManager.loadKDString(" 或者 ", "UserDefineRulePlugin_3", "fi-er-formplugin", new Object[0]));
                }
                String desc = "";
                // For a non-empty grid, the last three characters of the connector after the final
                // row are dropped.
                if (!filterCondition.getFilterRow()
                        .isEmpty()) {
                    desc = descriptionSB.substring(0, descriptionSB.length() - 3);
                }
                UserDefineFilterReturnBO userDefineFilterReturnBO = new UserDefineFilterReturnBO();
                userDefineFilterReturnBO.setDesc(desc);
                // The raw condition goes back as JSON along with the description. The parent
                // builds its script from this JSON, not from the description.
                userDefineFilterReturnBO.setFilterConJson(SerializationUtils.toJsonString(filterCondition));
                this.getView()
                        .returnDataToParent(JSON.toJSONString(userDefineFilterReturnBO));
                this.getView()
                        .close();
            }
        }
    }
}
