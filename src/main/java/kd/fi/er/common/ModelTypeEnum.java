package kd.fi.er.common;

/**
 * Model types of a form configuration, as FormConfig.getModelType() names them.
 */
public enum ModelTypeEnum {
    /**
     * Compare getType() with the model type, because the constant names differ from those strings.
     */
    PC_BIll("BillFormModel"),
    PC_BASE("BaseFormModel"),
    PC_DYNAMIC("DynamicFormModel"),
    MOB_BILL("MobileBillFormModel"),
    MOB_DYNAMIC("MobileFormModel");

    private final String type;

    ModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
