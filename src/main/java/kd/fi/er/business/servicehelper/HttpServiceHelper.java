package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Downloads from the outside servers that bills link to (invoice images of trip suppliers).
 */
public class HttpServiceHelper {

    private static final Log log = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * The content behind an address: "in" the stream of its bytes, "size" their number,
     * "contentType" its type; null when it cannot be fetched.
     */
    public static Map<String, Object> doGetInputStream(String url) {
        // The client and response close when the try ends, so the body is read fully into memory
        // first. The returned stream does not depend on the connection.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            // Any status but 200 gives null, with the status logged.
            if (response.getStatusLine().getStatusCode() != 200) {
                log.info("download " + url + " answered " + response.getStatusLine().getStatusCode());
                return null;
            }
            HttpEntity entity = response.getEntity();
            // A response without a body gives an empty stream and size 0.
            byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            Map<String, Object> data = new HashMap<>(4);
            data.put("in", new ByteArrayInputStream(bytes));
            data.put("size", bytes.length);
            data.put("contentType", entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue());
            return data;
        } catch (IOException | IllegalArgumentException e) {
            log.error("download " + url + " failed", e);
            return null;
        }
    }
}
