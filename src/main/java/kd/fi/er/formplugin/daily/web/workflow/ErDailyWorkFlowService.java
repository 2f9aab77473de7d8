package kd.fi.er.formplugin.daily.web.workflow;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Workflow data of daily bills that lies outside this system: the approval records of bills
 * taken over from EAS are kept by EAS and read from its approval record service (address in
 * er-eas.properties; a system property of a setting's name is taken first).
 */
public class ErDailyWorkFlowService {

    private static final Log logger = LogFactory.getLog(ErDailyWorkFlowService.class);
    private static final String SETTINGS = "/er-eas.properties";

    private ErDailyWorkFlowService() {
    }

    /**
     * The approval records EAS keeps for the bill: one map per record (activity, result, message,
     * user, time, and possibly children). Empty when EAS has none or cannot be reached.
     */
    public static List<Map<String, Object>> getEASApprovalRecordItems(String formId, String businessKey) {
        Properties settings = loadSettings();
        // A system property of the same name takes precedence over the file.
        String url = System.getProperty("eas.approvalrecord.url", settings.getProperty("eas.approvalrecord.url"));
        if (url == null || url.trim().isEmpty()) {
            logger.info("ErDailyWorkFlowService>>>未配置EAS审批记录服务地址");
            return Collections.emptyList();
        }
        // This runs before the try, so a timeout value that is not an integer throws
        // NumberFormatException to the caller. The default is 5000 ms.
        int timeout = Integer.parseInt(System.getProperty("eas.timeout.ms", settings.getProperty("eas.timeout.ms", "5000")));
        // The same limit applies to connecting and to waiting for data.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
        // A new client is built per call and closed with the try.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            HttpGet get = new HttpGet(new URIBuilder(url.trim())
                    .addParameter("formId", formId)
                    .addParameter("billId", businessKey)
                    .build());
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                // UTF-8 is used when the response names no charset.
                String body = response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // Only status 200 with a non-blank body is parsed; everything else gives an empty
                // list.
                if (status != 200 || body == null || body.trim().isEmpty()) {
                    logger.info("ErDailyWorkFlowService>>>EAS审批记录服务返回状态：" + status);
                    return Collections.emptyList();
                }
                return parseRecords(body);
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            logger.error("ErDailyWorkFlowService>>>获取EAS审批记录失败", e);
            return Collections.emptyList();
        }
    }

    /**
     * The answer is a list of records, or an object holding it under "data".
     */
    private static List<Map<String, Object>> parseRecords(String body) {
        Object parsed = JSON.parse(body);
        JSONArray array = null;
        if (parsed instanceof JSONArray) {
            array = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            array = ((JSONObject) parsed).getJSONArray("data");
        }
        List<Map<String, Object>> records = new ArrayList<>();
        // A scalar answer, or an object without "data", gives no records.
        if (array == null) {
            return records;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject record = array.getJSONObject(i);
            // Null elements of the list are skipped.
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = ErDailyWorkFlowService.class.getResourceAsStream(SETTINGS)) {
            // A missing settings file leaves the properties empty, so only system properties
            // apply.
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            logger.error("ErDailyWorkFlowService>>>读取EAS配置失败", e);
        }
        return settings;
    }
}
