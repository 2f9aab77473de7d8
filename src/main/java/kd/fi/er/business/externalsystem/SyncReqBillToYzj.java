/*
 * Reads trip request rows in status E, limited when asked to trips whose start date lies between
 * the two dates. Each row becomes a small map, and all of them are posted as one JSON array to the
 * address from the ISC settings. Nothing is sent when the address is missing or no rows match. The
 * answer is only logged, and failures while posting are logged rather than thrown, so the caller
 * gets no result either way.
 */
package kd.fi.er.business.externalsystem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;

/**
 * Sends approved trip requests to the collaboration platform (its address is the setting
 * yzj_url of er-isc.properties), which shows the trips in its calendar.
 */
public class SyncReqBillToYzj {

    private static final Log log = LogFactory.getLog(SyncReqBillToYzj.class);

    /**
     * Sends the approved trip requests whose trips start in the range, in one request.
     */
    public static void SyncBatchReqBillToYzjOneTime(java.util.Date startDate, java.util.Date endDate) {
        // A null setting ends the call before any query is made.
        String url = IscHelper.getISCSettingValue("yzj_url");
        if (url == null) {
            log.info("yzj_url is not set, trip requests are not sent");
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "E"));
        // Either bound may be null to leave that side open, and with both null every row in status
        // E is read. Both bounds are inclusive.
        if (startDate != null) {
            filters.add(new QFilter("tripentry.startdate", ">=", startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("tripentry.startdate", "<=", endDate));
        }
        List<Map<String, Object>> trips = new ArrayList<>();
        // The select aliases name the fields read below. Rows come one per trip entry, so a
        // request with two trips yields two maps with the same billNo.
        for (DynamicObject row : QueryServiceHelper.query("er_tripreqbill",
            "id,billno,applier.number applier,tripentry.from.name fromcity,tripentry.to.name tocity,tripentry.startdate startdate,"
                + "tripentry.enddate enddate", filters.toArray(new QFilter[0]))) {
            // LinkedHashMap keeps the keys in insertion order in the JSON.
            Map<String, Object> trip = new LinkedHashMap<>();
            trip.put("billNo", row.getString("billno"));
            trip.put("applier", row.getString("applier"));
            trip.put("from", row.getString("fromcity"));
            trip.put("to", row.getString("tocity"));
            // The dates go to fastjson as java.util.Date and are written in its default form for
            // dates.
            trip.put("startDate", row.getDate("startdate"));
            trip.put("endDate", row.getDate("enddate"));
            trips.add(trip);
        }
        if (trips.isEmpty()) {
            return;
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(JSON.toJSONString(trips), ContentType.APPLICATION_JSON));
        // try-with-resources closes the response and then the client, also when reading the answer
        // fails.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            // A response without a body is logged as an empty answer. Any status code counts as
            // sent, and only the body text is logged.
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            log.info("trip requests sent: " + trips.size() + ", answer: " + answer);
        } catch (java.io.IOException e) {
            log.error("sending trip requests failed", e);
        }
    }
}
