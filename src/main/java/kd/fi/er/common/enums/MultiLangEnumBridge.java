package kd.fi.er.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Carries the default text of an enum caption with its resource id and system type, and loads the
 * text in the current language only when it is asked for.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Loads on every call, so the text follows the current language. The description is the
     * default text passed to ResManager.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
