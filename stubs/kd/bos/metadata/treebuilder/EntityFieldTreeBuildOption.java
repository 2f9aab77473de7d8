// Stand-in for the host platform: what a field tree of an entity shows.
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption extends PropTreeBuildOption {
}
