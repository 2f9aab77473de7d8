// Stand-in for the host platform: an operation that only raises the operation events (the plug-ins do the work).
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
