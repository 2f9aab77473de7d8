/*
 * Lists the invoice cloud's invoice type codes, each with a display name and three flags: whether
 * it is a VAT invoice, a deductible special invoice or a vehicle sales invoice. getByValue turns a
 * code from a reply into a constant, so callers can branch on the flags instead of on raw codes.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云发票类型：value 为发票云的发票类型编码，key 为名称
 */
public enum InvoiceTypeEnum {

    /**
     * The flags in each constant are in the order vat, special, vehicle; every constant with
     * special set also has vat set, and vehicle is set only for codes 12 and 13.
     */
    key_1("1", "增值税电子普通发票", true, false, false),
    key_2("2", "增值税电子专用发票", true, true, false),
    key_3("3", "增值税普通发票", true, false, false),
    key_4("4", "增值税专用发票", true, true, false),
    key_5("5", "增值税普通发票(卷票)", true, false, false),
    key_7("7", "通用机打发票", false, false, false),
    key_8("8", "的士票", false, false, false),
    key_9("9", "火车票", false, false, false),
    key_10("10", "飞机行程单", false, false, false),
    key_11("11", "其他发票", false, false, false),
    key_12("12", "机动车销售统一发票", true, true, true),
    key_13("13", "二手车销售统一发票", true, false, true),
    key_14("14", "定额发票", false, false, false),
    key_15("15", "增值税电子普通发票(通行费)", true, false, false),
    key_16("16", "客运汽车", false, false, false),
    key_17("17", "过路费发票", false, false, false),
    key_19("19", "完税证明", false, false, false),
    key_20("20", "轮船票", false, false, false),
    key_21("21", "海外发票", false, false, false),
    key_23("23", "通用(电子)发票", false, false, false),
    key_24("24", "火车票退票凭证", false, false, false),
    key_25("25", "财政电子票据", false, false, false),
    key_26("26", "全电发票(增值税专用发票)", true, true, false),
    key_27("27", "全电发票(普通发票)", true, false, false),
    key_28("28", "电子发票(铁路电子客票)", false, false, false),
    key_29("29", "电子发票(航空运输电子客票行程单)", false, false, false),
    key_30("30", "境外发票", false, false, false);

    private final String value;
    private final String key;
    private final boolean vat;
    private final boolean special;
    private final boolean vehicle;

    InvoiceTypeEnum(String value, String key, boolean vat, boolean special, boolean vehicle) {
        this.value = value;
        this.key = key;
        this.vat = vat;
        this.special = special;
        this.vehicle = vehicle;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /** 增值税发票 */
    public boolean isVat() {
        return vat;
    }

    /** 可抵扣的专用发票 */
    public boolean isSpecial() {
        return special;
    }

    /** 机动车类发票 */
    public boolean isVehicle() {
        return vehicle;
    }

    /**
     * 按发票类型编码取枚举，未知编码按其他发票处理
     */
    public static InvoiceTypeEnum getByValue(String value) {
        // A linear scan compares each stored code with equals, so a null argument matches nothing.
        for (InvoiceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Any unmatched code, such as "6" or null, falls back to key_11 rather than null, so the
        // result never needs a null check.
        return key_11;
    }
}
