// Stand-in for the host platform: the functions an expression may call beyond the built-in ones (none registered here).
package kd.bos.entity.function;

public class FunctionManage {
}
