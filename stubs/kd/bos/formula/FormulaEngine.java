// Stand-in for the host platform.
package kd.bos.formula;

public class FormulaEngine {
}
