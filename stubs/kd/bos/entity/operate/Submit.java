// Stand-in for the host platform: the submit operation.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
