// Stand-in for the host platform: path helpers of the file service.
package kd.bos.fileservice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileServiceExt {

    static String decode(String path) {
        try {
            return path == null ? "" : URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored path that a (URL-encoded) file address names. */
    public String getRealPath(String path) {
        String p = decode(path);
        int q = p.indexOf("path=");
        if (q >= 0) {
            p = p.substring(q + 5);
            int amp = p.indexOf('&');
            if (amp >= 0) {
                p = p.substring(0, amp);
            }
        }
        return p;
    }
}
