/*
 * Lets the user define a custom manual merge rule in a child filter form and stores the result on
 * this model. Clicking the userdefineruledisplay text field opens the child form and passes it
 * JSON in its custom params: the field entity, the current rule JSON and the field keys.
 * closedCallBack then reads the returned JSON and turns its filter condition into a script
 * expression. It writes the script, the display text and the rule JSON to the model. The display
 * field is made visible once a bill type is set.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class ManualMergeRulePlugin extends AbstractFormPlugin {
    /**
     * Key of the text field that shows the rule description and also opens the editor when
     * clicked.
     */
    private static final String costumerRuleDefineId = "userdefineruledisplay";
    private static final String billType = "billtype";
    // 字段元数据标识
    private static final String fieldMetaEntityId = "er_manualrulefield";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(costumerRuleDefineId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Visibility is only ever set to true here, and only when the bill type has a non-empty
        // string form.
        Object billtype = this.getModel().getValue(billType);
        if (billtype != null && !billtype.toString().isEmpty()) {
            this.getView().setVisible(true,costumerRuleDefineId);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit userDefine = (TextEdit) source;
            String key = userDefine.getKey();
            if (StringUtils.equals(key, costumerRuleDefineId)) {
                // Every field key of er_manualrulefield is collected and handed to the editor as
                // its field list.
                List<String> fields = new ArrayList<>(MetadataServiceHelper.getDataEntityType(fieldMetaEntityId).getAllFields().keySet());
                Map<String, Object> customParam = new HashMap<>();
                ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
                // 字段元数据标识
                param.setEntityName(fieldMetaEntityId);
                //查询已选的字段
                param.setFilterValue((String) this.getModel().getValue("userdefinerule"));
                // 一些要过滤的字段
                param.setFields(fields);
                // 构建customParam
                customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
                // The callback id "showUserDefineRule" is what closedCallBack matches to pick up
                // the child form's result.
                FormModel formModel = new FormModel("er_userdefinerule", "", "14", true, customParam);
                CloseCallBack callBack = new CloseCallBack(this, "showUserDefineRule");
                ShowPageUtils.showPage(formModel, this, callBack);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "showUserDefineRule")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return leaves the script, description and rule JSON on the model unchanged.
            if (returnData != null) {
                UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(), UserDefineFilterReturnBO.class);
                FilterCondition filterCondition = SerializationUtils.fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
                // The script is always written, even when empty. If there are no rows or the
                // script is blank, the description and rule JSON are blanked too, so no rule is
                // stored without its script. This happens, for example, when any row used a type
                // that CompareTypeEnum.isNotSupportType reports.
                String js = translateFilterToJs(filterCondition);
                this.getModel().setValue("js", js);
                if (filterCondition.getFilterRow()
                        .isEmpty() || StringUtils.isBlank(js)) {
                    this.getModel().setValue(costumerRuleDefineId, "");
                    this.getModel().setValue("userdefinerule", "");
                } else {
                    this.getModel().setValue(costumerRuleDefineId, returnBO.getDesc());
                    this.getModel().setValue("userdefinerule", returnBO.getFilterConJson());
                }
            }
        }
    }



    /**
     * For each row whose compare type CompareTypeEnum.containById accepts, emits the left bracket,
     * CompareTypeEnum's script for the field and the quoted values, the right bracket, a space and
     * a connector. Other rows are skipped. Logic "1" gives "||" and any other value gives "&& ".
     * One unsupported type empties the whole result.
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                jsExpressSb.setLength(0);
                break;
            }
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                List<FilterValue> values = filterRow.getValue();
                // One value becomes a single quoted literal, and several become quoted literals
                // joined by commas, e.g. a and b give 'a','b'. An empty value list gives an empty
                // string.
                if (values.size() == 1) {
                    value = "'" + escapeJsString(values.get(0)
                            .getValue()
                            .toString()) + "'";
                } else {
                    value = values.stream()
                            .map(val -> "'" + escapeJsString(val.getValue()
                                    .toString()) + "'")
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
        // Dropping the last three characters removes the connector after the final row: "(x) && "
        // ends in "&& " and "(x) ||" ends in " ||". If no row was kept, the result stays empty.
        if (jsExpressSb.length() > 0) {
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }

        return jsExpress;
    }

    // 转义单引号字符串字面量中的反斜杠和单引号
    private static String escapeJsString(String text) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again. For
        // example, a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }
}
