// Stand-in for the host platform.
package kd.bos.print.core.data.field;

public class TextField {
}
