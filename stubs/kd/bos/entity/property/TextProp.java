// Stand-in for the host platform: a text field with its maximum length (0: none).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
