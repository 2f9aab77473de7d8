// Stand-in for the host platform: what an expression is evaluated with (the expression, its data, the functions).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {

    private final String expr;
    private final RowDataModel rowDataModel;
    private final FunctionManage functionManage;

    public ExpressionParameter(String expr, RowDataModel rowDataModel, FunctionManage functionManage) {
        this.expr = expr;
        this.rowDataModel = rowDataModel;
        this.functionManage = functionManage;
    }

    public String getExpr() {
        return expr;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public FunctionManage getFunctionManage() {
        return functionManage;
    }

    /** The entry row whose fields the expression reads. */
    public void setActiveRow(DynamicObject row) {
        rowDataModel.setRowContext(row);
    }
}
