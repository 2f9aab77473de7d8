// Stand-in for the host platform: an amount field (a decimal in a currency).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
