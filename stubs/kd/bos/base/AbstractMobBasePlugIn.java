// Stand-in for the host platform.
package kd.bos.base;

public class AbstractMobBasePlugIn {
}
