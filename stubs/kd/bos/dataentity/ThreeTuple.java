// Stand-in for the host platform.
package kd.bos.dataentity;

public class ThreeTuple<T, U, V> {
}
