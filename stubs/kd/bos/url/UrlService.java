// Stand-in for the host platform: addresses of this host ("host.url" in host.properties).
package kd.bos.url;

import kd.bos.context.HostSettings;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = HostSettings.get("host.url", "http://localhost:8080/ierp/");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The full address of an image kept in the file service (an address stays as it is). */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + (path.startsWith("/") ? path : "/" + path);
    }
}
