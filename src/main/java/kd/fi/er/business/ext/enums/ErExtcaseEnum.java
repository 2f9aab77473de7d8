package kd.fi.er.business.ext.enums;

/**
 * The cases where extension plug-ins of the expense bills are called; each names the entity
 * that lists the plug-ins of the case.
 */
public enum ErExtcaseEnum {

    /** a bill has been created and initialised */
    ER_EXTCASE_BILLINIT("er_extcase_billinit"),
    /** before an entry page is shown; a plug-in may return false to keep it closed */
    ER_EXTCASE_SUPERBEFORESHOWFORM("er_extcase_beforeshowform"),
    /** before the return data of a closed page is taken */
    ER_EXTCASE_BEFORECLOSEDCALLBACK("er_extcase_beforeclosedcallback"),
    /** after the return data of a closed page is taken */
    ER_EXTCASE_AFTERCLOSEDCALLBACK("er_extcase_afterclosedcallback");

    /**
     * Matched exactly against the extcase column of er_extplugin. Changing a number detaches the
     * plug-ins already registered under it.
     */
    private final String number;

    ErExtcaseEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
