/*
 * Lets a user build a custom condition on a rule settings form and stores it in three model
 * fields. A click on the userdefineruledisplay text field opens the er_userdefinerule page,
 * passing as JSON the entity named by the subclass, all of its field keys and the condition saved
 * before. When that page closes under the same callback id, its reply is parsed and the filter
 * rows are turned into a script. The script is always written, but the description and filter JSON
 * are kept only when the script is non-blank; otherwise all three fields end up blank.
 */
package kd.fi.er.formplugin.invoicecloud.offset;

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
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the invoice rule settings with a user-defined condition: clicking the condition opens
 * the filter page over the fields of getUserDefineFieldEntityName(); the condition comes back as
 * a description (userdefineruledisplay), its filter JSON (userdefinerule) and the script that
 * evaluates it (js).
 */
public abstract class InvoiceCustomRulePlugin extends AbstractFormPlugin {

    /**
     * Model field keys for the readable description, the filter JSON that is handed back to the
     * page on reopening, and the generated script.
     */
    private static final String RULE_DISPLAY = "userdefineruledisplay";
    private static final String RULE_JSON = "userdefinerule";
    private static final String RULE_JS = "js";
    /**
     * Links the closing of the filter page to closedCallBack, so both sides must use this same id.
     */
    private static final String CALLBACK_ID = "showUserDefineRule";

    /**
     * The entity whose fields the user-defined condition may use.
     */
    protected abstract String getUserDefineFieldEntityName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never fires for the description field.
        addClickListeners(RULE_DISPLAY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Clicks on any other control of the form pass through with no effect.
        if (!(source instanceof TextEdit) || !StringUtils.equals(((TextEdit) source).getKey(), RULE_DISPLAY)) {
            return;
        }
        String entityName = getUserDefineFieldEntityName();
        // Offers every field key of the entity, copied into a list for the parameter object.
        List<String> fields = new ArrayList<>(MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet());
        ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
        param.setEntityName(entityName);
        // The stored filter JSON, so the page can show the condition saved before; it is null when
        // nothing has been stored yet.
        param.setFilterValue((String) this.getModel().getValue(RULE_JSON));
        param.setFields(fields);
        Map<String, Object> customParam = new HashMap<>();
        // The page reads the whole parameter object from this one key as a JSON string.
        customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
        FormModel formModel = new FormModel("er_userdefinerule", "", "14", true, customParam);
        ShowPageUtils.showPage(formModel, this, new CloseCallBack(this, CALLBACK_ID));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A close for another callback, or a close with no reply, changes nothing.
        if (!StringUtils.equals(closedCallBackEvent.getActionId(), CALLBACK_ID) || closedCallBackEvent.getReturnData() == null) {
            return;
        }
        UserDefineFilterReturnBO returnBO = JSON.parseObject(closedCallBackEvent.getReturnData().toString(), UserDefineFilterReturnBO.class);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
        // The script is written even when it is blank, so a condition that gives no script also
        // clears the old script.
        String js = translateFilterToJs(filterCondition);
        this.getModel().setValue(RULE_JS, js);
        // A condition is kept only when it gives a script.
        if (filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)) {
            this.getModel().setValue(RULE_DISPLAY, "");
            this.getModel().setValue(RULE_JSON, "");
        } else {
            this.getModel().setValue(RULE_DISPLAY, returnBO.getDesc());
            this.getModel().setValue(RULE_JSON, returnBO.getFilterConJson());
        }
    }

    /**
     * The script of the filter rows, e.g. "a == 'x' && b == 'y'"; empty when a row compares in a
     * way the script does not support.
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpress = new StringBuilder();
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            String compareType = filterRow.getCompareType();
            // One unsupported comparison throws away everything built so far and stops the loop,
            // so the whole condition yields "".
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                jsExpress.setLength(0);
                break;
            }
            // Comparisons that the enum neither lists nor rejects are skipped, and the remaining
            // rows are still joined.
            if (!CompareTypeEnum.containById(compareType)) {
                continue;
            }
            List<FilterValue> values = filterRow.getValue();
            // All values of the row become a comma-separated list of quoted, escaped literals; for
            // example, values x and y give 'x','y'.
            String value = values.stream()
                    .map(val -> "'" + escapeJsString(val.getValue().toString()) + "'")
                    .collect(Collectors.joining(","));
            String js = CompareTypeEnum.of(compareType).getJs(filterRow.getFieldName(), value);
            // The row's brackets are copied as they are, so grouping such as (a || b) && c
            // survives.
            jsExpress.append(filterRow.getLeftBracket());
            jsExpress.append(js);
            jsExpress.append(filterRow.getRightBracket());
            jsExpress.append(" ");
            // Logic "1" joins the next row with ||, and any other value joins it with &&; the
            // connector after the last row is trimmed below.
            jsExpress.append("1".equals(filterRow.getLogic()) ? "||" : "&& ");
        }
        // drops the connector after the last row (three characters either way)
        return jsExpress.length() > 0 ? jsExpress.substring(0, jsExpress.length() - 3) : "";
    }

    private static String escapeJsString(String text) {
        // Backslashes are doubled first and quotes escaped second; in the other order, the
        // backslash added before a quote would itself be doubled. For example, O'Brien becomes
        // O\'Brien.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }
}
