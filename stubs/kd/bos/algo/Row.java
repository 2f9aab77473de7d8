// Stand-in for the host platform.
package kd.bos.algo;

public class Row {
}
