// Stand-in for the host platform: the default value of a field (a value, or a function with its JSON parameter).
package kd.bos.entity.property;

public class FieldDefValue {

    private String funcId;
    private String funcParameter;

    public FieldDefValue() {
    }

    public FieldDefValue(String funcId, String funcParameter) {
        this.funcId = funcId;
        this.funcParameter = funcParameter;
    }

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public String getFuncParameter() {
        return funcParameter;
    }

    public void setFuncParameter(String funcParameter) {
        this.funcParameter = funcParameter;
    }
}
