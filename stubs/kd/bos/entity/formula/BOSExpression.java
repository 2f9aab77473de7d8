// Stand-in for the host platform: an expression text with the variables it uses.
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    /** The variable names the expression uses (none for an empty expression). */
    public Set<String> getVars() {
        if (expr == null || expr.trim().isEmpty()) {
            return new java.util.LinkedHashSet<>();
        }
        return FormulaEngine.getVariables(expr);
    }

    @Override
    public String toString() {
        return expr;
    }
}
