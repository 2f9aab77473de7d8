/*
 * Reply to a voucher push, made of an error code and its description.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;

/**
 * 推送凭证信息到发票云的应答，errcode 为 "0000" 表示成功
 */
public class SaveVoucherResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string, so the success code "0000" keeps its leading zeros and is compared as
     * text.
     */
    private String errcode;
    private String description;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
