// Stand-in for the host platform: evaluates a calculation expression on the data of a form.
package kd.bos.entity.formula;

import kd.bos.formula.FormulaEngine;

public class CalcExprParser {

    /** The value of the expression (null for an empty expression). */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        String expr = parameter.getExpr();
        if (expr == null || expr.trim().isEmpty()) {
            return null;
        }
        RowDataModel data = parameter.getRowDataModel();
        return FormulaEngine.execute(expr, name -> data == null ? null : data.getValue(name));
    }
}
