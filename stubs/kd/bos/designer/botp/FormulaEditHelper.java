// Stand-in for the host platform.
package kd.bos.designer.botp;

public class FormulaEditHelper {
}
