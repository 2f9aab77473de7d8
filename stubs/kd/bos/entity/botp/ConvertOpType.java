// Stand-in for the host platform: how a conversion was started (pushed from the source or drawn into the target).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push,
    Draw
}
