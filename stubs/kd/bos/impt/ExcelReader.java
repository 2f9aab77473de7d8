// Stand-in for the host platform.
package kd.bos.impt;

public class ExcelReader {
}
