// Stand-in for the host platform: one row of a filter condition: (field compare values) and how it joins the next row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String rightBracket = "";
    /** "0": and, "1": or. */
    private String logic = "0";

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
