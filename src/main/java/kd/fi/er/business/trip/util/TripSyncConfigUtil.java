/*
 * Reads the travel integration settings from trip.properties on the classpath. The file is loaded
 * once, on first use, into one Properties object that all threads share. A JVM system property of
 * the same key wins over the file, and every value comes back trimmed; getBoolean and getIntValue
 * both read through getString.
 */
package kd.fi.er.business.trip.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads the settings of the travel supplier integration from trip.properties: the switches the
 * plug-ins ask for and the suppliers' addresses.
 */
public class TripSyncConfigUtil {

    private static final Log logger = LogFactory.getLog(TripSyncConfigUtil.class);

    private static final String CONFIG_FILE = "trip.properties";

    /**
     * Volatile, so the double-checked locking in getProperties never hands another thread a
     * half-loaded object.
     */
    private static volatile Properties properties;

    private TripSyncConfigUtil() {
    }

    private static Properties getProperties() {
        if (properties == null) {
            synchronized (TripSyncConfigUtil.class) {
                if (properties == null) {
                    Properties loaded = new Properties();
                    try (InputStream in = TripSyncConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                        // A missing file leaves the settings empty, so every key reads as null.
                        if (in != null) {
                            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        logger.error("商旅集成,读取配置失败：" + CONFIG_FILE, e);
                    }
                    // Set even after a read error, so the file is never read twice.
                    properties = loaded;
                }
            }
        }
        return properties;
    }

    public static String getString(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = getProperties().getProperty(key);
        }
        return value == null ? null : value.trim();
    }

    public static boolean getBoolean(String key) {
        String value = getString(key);
        // For example, " TRUE " passes; "yes" or a missing key gives false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getIntValue(String key, int defaultValue) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A value such as "abc" falls back to the default.
            return defaultValue;
        }
    }

    /** Address of a travel supplier, by its number. */
    public static String getSupplierUrl(String supplier) {
        return getString("trip.supplier." + supplier + ".url");
    }
}
