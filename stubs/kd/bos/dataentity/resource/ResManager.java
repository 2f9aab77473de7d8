// Stand-in for the host platform: resource texts; a text is its default (the first argument), formatted with the arguments given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.IllegalFormatException;

import kd.bos.context.HostSettings;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        if (description.contains("%")) {
            try {
                return String.format(description, args);
            } catch (IllegalFormatException e) {
                // not a format string: try the numbered form below
            }
        }
        if (description.contains("{0")) {
            return MessageFormat.format(description.replace("'", "''"), args);
        }
        return description;
    }

    /**
     * Gives back the default text; the platform first looks up resourceId in the current language.
     */
    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }

    /** The current language, from host.properties ("language"). */
    public static String getLanguage() {
        return HostSettings.get("language", "zh_CN");
    }
}
