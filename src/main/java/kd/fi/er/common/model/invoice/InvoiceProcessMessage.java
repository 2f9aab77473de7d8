/*
 * Pairs a level string with message text; neither is checked or defaulted, so both read null until
 * set, and matching the level is left to the caller.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票处理（校验）中产生的一条消息，level 为 error 时阻止导入
 */
public class InvoiceProcessMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String level;
    private String message;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
