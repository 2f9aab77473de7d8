// Stand-in for the host platform.
package kd.bos.dataentity;

public class Tuple<T, U> {
}
