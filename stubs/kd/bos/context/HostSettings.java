// Stand-in for the host platform: the host's settings, read from host.properties on the class path.
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class HostSettings {

    private static Properties props;

    private HostSettings() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties");
            if (in != null) {
                try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    throw new IllegalStateException("host.properties cannot be read", e);
                }
            }
            props = p;
        }
        return props;
    }

    /** A setting: a system property of the same name wins over host.properties. */
    public static String get(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (v == null) {
            v = props().getProperty(key);
        }
        return v == null ? defaultValue : v.trim();
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static long getLong(String key, long defaultValue) {
        String v = get(key);
        return v == null || v.isEmpty() ? defaultValue : Long.parseLong(v);
    }
}
