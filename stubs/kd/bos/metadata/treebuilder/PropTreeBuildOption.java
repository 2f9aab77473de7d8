// Stand-in for the host platform: what a property tree of an entity shows.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includePKField;
    private boolean includeEntries = true;

    public boolean isIncludePKField() {
        return includePKField;
    }

    /** Whether the tree shows the primary key fields (id) too. */
    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeEntries() {
        return includeEntries;
    }

    public void setIncludeEntries(boolean includeEntries) {
        this.includeEntries = includeEntries;
    }
}
