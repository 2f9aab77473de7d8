/*
 * Each constant pairs the code stored on a vehicle bill with a display name that is loaded in the
 * user's language.
 */
package kd.fi.er.common;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * Vehicle use types of a vehicle bill ("vehicletype").
 */
public enum CarTypeEnum {
    DAILY("1", new MultiLangEnumBridge("日常用车", "CarTypeEnum_0", "fi-er-common")),
    OVERTIME("2", new MultiLangEnumBridge("加班用车", "CarTypeEnum_1", "fi-er-common")),
    HOVERTIME("3", new MultiLangEnumBridge("节假日加班用车", "CarTypeEnum_2", "fi-er-common")),
    TRAVEL("4", new MultiLangEnumBridge("差旅用车", "CarTypeEnum_3", "fi-er-common"));

    /**
     * Codes run from "1" to "4" in the order DAILY, OVERTIME, HOVERTIME, TRAVEL.
     */
    private final String code;
    private final MultiLangEnumBridge value;

    CarTypeEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getValue() {
        return value;
    }
}
