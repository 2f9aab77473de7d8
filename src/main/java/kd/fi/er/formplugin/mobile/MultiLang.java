package kd.fi.er.formplugin.mobile;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text shown to the user in his language: the default text with its resource id and project,
 * resolved each time it is read.
 */
public class MultiLang {

    private final String defaultText;
    private final String resourceId;
    private final String project;

    public MultiLang(String defaultText, String resourceId, String project) {
        this.defaultText = defaultText;
        this.resourceId = resourceId;
        this.project = project;
    }

    /**
     * Resolved on every call, not stored, so the text follows the language of the current request.
     */
    public String getValue() {
        return ResManager.loadKDString(defaultText, resourceId, project);
    }

    @Override
    public String toString() {
        // Lets the object be joined straight into text as its resolved value.
        return getValue();
    }
}
