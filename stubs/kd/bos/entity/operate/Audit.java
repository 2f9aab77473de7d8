// Stand-in for the host platform: the audit operation.
package kd.bos.entity.operate;

public class Audit extends DefaultEntityOperate {
}
