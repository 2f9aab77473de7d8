// Stand-in for the host platform.
package kd.bos.entity.function;

public class FunctionManage {
}
