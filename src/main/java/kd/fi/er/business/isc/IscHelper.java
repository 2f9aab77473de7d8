package kd.fi.er.business.isc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * The budget system outside (EAS), reached through the integration platform (a flow named by
 * its number) or directly through its facade. Addresses, flow numbers and switches are the
 * settings of er-isc.properties, a system property of a setting's name first: eas_url (the
 * facade), isc_url (the integration platform), eas_query_bg_flownum, is_query_eas_budget_now,
 * eas_bg_isc.&lt;bill&gt;, eas_sharebg_isc, eas_import_contract_flownum.
 */
public class IscHelper {

    private static final String SETTINGS = "er-isc.properties";
    private static final String SHARE_BILL = "er_expensesharebill";
    private static final String EXCEPTION_MARK = "BgControlException:";

    private static Properties settings;

    /**
     * Loaded once on first use and kept for the life of the class. It is synchronized so that
     * concurrent first calls read the file only once. A missing file gives empty settings, and a
     * read error fails with a KDBizException. Later edits to the file are not seen.
     */
    private static synchronized Properties settings() {
        if (settings == null) {
            Properties loaded = new Properties();
            try (InputStream in = IscHelper.class.getClassLoader().getResourceAsStream(SETTINGS)) {
                if (in != null) {
                    loaded.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new KDBizException("er-isc.properties: " + e.getMessage());
            }
            settings = loaded;
        }
        return settings;
    }

    /** a setting of the integration: the system property of its name, else the file's; null when it is not set */
    public static String getISCSettingValue(String key) {
        // A system property overrides the file. Blank values count as unset, and other values are
        // trimmed.
        String value = System.getProperty(key, settings().getProperty(key));
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    // ---------------------------------------------------------------- schemes

    /**
     * The integration scheme that carries a bill's budget: the share scheme when a share bill
     * shares its cost, else the one set for the bill, else the bill itself.
     */
    public static String getEasBgIscNumber(DynamicObject bill) {
        // The share scheme comes first, even when a scheme is set for the bill's own type.
        String shareNumber = getEasShareBgIscNumber(bill);
        if (shareNumber != null) {
            return shareNumber;
        }
        String entityName = bill.getDataEntityType().getName();
        String number = getISCSettingValue("eas_bg_isc." + entityName);
        // With no eas_bg_isc.<entity> setting, the entity name itself serves as the number.
        return number == null ? entityName : number;
    }

    /** the share scheme when the bill's cost is shared by a share bill after it; else null */
    public static String getEasShareBgIscNumber(DynamicObject bill) {
        Object pk = bill.getPkValue();
        // A bill whose key is not a non-zero Long is not looked up.
        if (!(pk instanceof Long) || (Long) pk == 0L) {
            return null;
        }
        // Any er_expensesharebill among this bill's target bills means its cost is shared.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(bill.getDataEntityType().getName(),
            new Long[]{(Long) pk});
        if (targets == null || targets.get(SHARE_BILL) == null || targets.get(SHARE_BILL).isEmpty()) {
            return null;
        }
        String number = getISCSettingValue("eas_sharebg_isc");
        return number == null ? SHARE_BILL : number;
    }

    public static boolean isEasShareBudget(String iscNumber) {
        String shareNumber = getISCSettingValue("eas_sharebg_isc");
        // Uses the same default as getEasShareBgIscNumber, so a number returned there compares
        // equal here.
        return iscNumber != null && iscNumber.equals(shareNumber == null ? SHARE_BILL : shareNumber);
    }

    // ---------------------------------------------------------------- requests

    private static String number(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // Objects with a number field are sent by number. Others are sent by their primary key
            // as text.
            return object.getDataEntityType().getProperties().containsKey("number") ? object.getString("number")
                : String.valueOf(object.getPkValue());
        }
        return value == null ? null : value.toString();
    }

    /**
     * The bill as the budget system reads it: the bill and its expense rows (item, cost
     * department and company, amount, currency).
     */
    public static String buildTargetBillJson(DynamicObject bill, String iscNumber) {
        Map<String, Object> target = new LinkedHashMap<>();
        target.put("iscNumber", iscNumber);
        target.put("billType", bill.getDataEntityType().getName());
        target.put("billId", bill.getPkValue());
        target.put("billNo", bill.getString("billno"));
        target.put("company", number(bill.get("company")));
        // costcompany is sent only when the bill type has that field. Otherwise it is null.
        target.put("costCompany", bill.getDataEntityType().getProperties().containsKey("costcompany") ? number(bill.get("costcompany")) : null);
        List<Map<String, Object>> entries = new ArrayList<>();
        if (bill.getDataEntityType().getProperties().containsKey("expenseentryentity")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("expenseItem", number(row.get("expenseitem")));
                entry.put("costDept", number(row.get("entrycostdept")));
                entry.put("costCompany", number(row.get("entrycostcompany")));
                Object amount = row.get("expeapprovecurramount");
                // A BigDecimal is sent as plain text, so 1E+3 goes out as "1000" with no exponent.
                entry.put("amount", amount instanceof BigDecimal ? ((BigDecimal) amount).toPlainString() : amount);
                entry.put("currency", number(row.get("entrycurrency")));
                entries.add(entry);
            }
        }
        target.put("entries", entries);
        return JSON.toJSONString(target);
    }

    private static String post(String url, String body) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException("集成地址未设置。");
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        // A new client is created per call. Both the client and the response are closed on every
        // path.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status other than 200 fails, with the response body as the message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException(answer);
            }
            return answer;
        } catch (IOException e) {
            // I/O failures become unchecked, so callers see IllegalStateException for both network
            // and status errors.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs a flow of the integration platform with the bill.
     */
    public static Object execBudgetService(String flowNumber, String method, String targetJson) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("flowNumber", flowNumber);
        request.put("method", method);
        // The bill json is nested as a string value, so it is encoded twice.
        request.put("data", targetJson);
        return post(getISCSettingValue("isc_url"), JSON.toJSONString(request));
    }

    /**
     * Calls a method of the budget system's facade with the bill.
     */
    public static Object doEASFacade(String method, String targetJson) {
        String url = getISCSettingValue("eas_url");
        // A trailing slash is dropped before the method is appended: "base/" and "m" give
        // "base/m". An unset eas_url stays null, so post fails with the not-set message.
        return post(url == null ? null : StringUtils.removeEnd(url, "/") + "/" + method, targetJson);
    }

    /** the budget system's own message inside a failure's stack trace */
    public static String getExceptionDescription(String detail) {
        if (detail == null) {
            return "";
        }
        // The last mark wins. The message runs to the end of that line: "...BgControlException:
        // over budget\n at ..." gives "over budget". Without the mark, the whole detail is
        // returned.
        int start = detail.lastIndexOf(EXCEPTION_MARK);
        if (start < 0) {
            return detail;
        }
        String message = detail.substring(start + EXCEPTION_MARK.length());
        int end = message.indexOf('\n');
        return (end < 0 ? message : message.substring(0, end)).trim();
    }

    // ---------------------------------------------------------------- contract import

    /**
     * Before contracts are imported from the budget system: the user confirms the import
     * (answered in importConfirmCallBack).
     */
    public static void checkExistBefore(IFormView view, boolean confirm) {
        String flowNumber = getISCSettingValue("eas_import_contract_flownum");
        if (flowNumber == null) {
            view.showTipNotification("未设置合同导入的集成方案。");
            return;
        }
        if (confirm) {
            // The flow number is kept in the page cache for importConfirmCallBack, which reads it
            // and clears it.
            view.getPageCache().put("er_isc_importdts", flowNumber);
            view.showConfirm("是否从外部系统导入合同？", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdts"));
        } else {
            runImport(view, flowNumber);
        }
    }

    /**
     * The user's answer to the import: a yes runs the import flow, and the list shows the contracts it brought in.
     */
    public static void importConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) throws IOException {
        String flowNumber = view.getPageCache().get("er_isc_importdts");
        // The import runs only for the importdts callback, answered Yes, with a cached flow
        // number.
        if (flowNumber == null || !"importdts".equals(evt.getCallBackId()) || evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The cache entry is removed before the import runs, so a repeated callback finds nothing
        // and does not import twice.
        view.getPageCache().remove("er_isc_importdts");
        runImport(view, flowNumber);
    }

    private static void runImport(IFormView view, String flowNumber) {
        Object answer = execBudgetService(flowNumber, "importContract", "{}");
        // The refresh runs before the message, so the list already shows the imported contracts.
        view.invokeOperation("refresh");
        view.showSuccessNotification(String.format("导入完成：%s", answer));
    }
}
