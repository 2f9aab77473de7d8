// Stand-in for the host platform.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/** The form configurations the host has met: set when a form opens, else made from the entity shape and the form's plug-ins. */
public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = CONFIGS.get(formId);
        if (config == null) {
            config = new FormConfig(formId, new LocaleString(captionOf(formId)), FormKinds.modelType(formId));
            CONFIGS.put(formId, config);
        }
        return config;
    }

    /** Remembers the configuration of a form the host opened. */
    public static void putFormConfig(FormConfig config) {
        CONFIGS.put(config.getFormId(), config);
    }

    static String captionOf(String formId) {
        try {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
            if (type != null && type.getDisplayName() != null) {
                return type.getDisplayName().toString();
            }
        } catch (RuntimeException e) {
            // no shape ships for this form: its id stands for its caption
        }
        return formId;
    }
}
