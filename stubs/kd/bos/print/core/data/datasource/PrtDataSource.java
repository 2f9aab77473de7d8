// Stand-in for the host platform.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
}
