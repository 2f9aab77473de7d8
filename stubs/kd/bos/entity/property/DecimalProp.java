// Stand-in for the host platform: a decimal field with its scale.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
        setDefaultValue(java.math.BigDecimal.ZERO);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
