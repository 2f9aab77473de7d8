// Stand-in for the host platform.
package kd.bos.dataentity;

public class RefObject<T> {
}
