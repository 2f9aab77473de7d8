// Stand-in for the host platform.
package kd.bos.data;

public class BusinessDataWriter {
}
