// Stand-in for the host platform: the translatable description of an enum item (text, resource id, resource group).
package kd.bos.multilang;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The description in the current language. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return loadKDString();
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
