// Stand-in for the host platform.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
