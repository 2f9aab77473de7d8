// Stand-in for the host platform.
package kd.bos.entity.operate;

public class Save {
}
