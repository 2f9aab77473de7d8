package kd.fi.er.business.externalsystem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Values carried in an address: base64 in its URL-safe form.
 */
public class Base64UrlParameters {

    public String encodeUrl(String value) {
        // Null becomes an empty string, not an encoding of the text "null".
        if (value == null) {
            return "";
        }
        // The encoder keeps '=' padding: "ab" gives "YWI=".
        return Base64.getUrlEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
