// Stand-in for the host platform: builds the tree of an entity's fields (the entity, its fields, its entries and their fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * The root is the entity (id = its number); a header field's node id is the field key, an entry
     * field's node id is "entry.field" (the key an expression uses).
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), caption(type.getDisplayName(), type.getName()));
        addFields(root, type, null, option);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            String key = prefix == null ? p.getName() : prefix + "." + p.getName();
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                if (!option.isIncludeEntries()) {
                    continue;
                }
                TreeNode entry = new TreeNode(parent.getId(), key, caption(p.getDisplayName(), p.getName()));
                addFields(entry, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), key, option);
                parent.addChild(entry);
                continue;
            }
            boolean primaryKey = p.getName().equals(type.getPrimaryKeyName());
            boolean field = type instanceof EntityType ? ((EntityType) type).isField(p) : !primaryKey;
            if (primaryKey ? !option.isIncludePKField() : !field) {
                continue;
            }
            parent.addChild(new TreeNode(parent.getId(), key, caption(p.getDisplayName(), p.getName())));
        }
    }

    private static String caption(kd.bos.dataentity.entity.LocaleString name, String fallback) {
        String text = name == null ? null : name.getLocaleValue();
        return text == null || text.isEmpty() ? fallback : text;
    }
}
