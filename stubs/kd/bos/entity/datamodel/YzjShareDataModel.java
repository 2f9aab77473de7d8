// Stand-in for the host platform.
package kd.bos.entity.datamodel;

public class YzjShareDataModel {
}
