/*
 * Pairs the request parameters of one notification with whether it succeeded and, if not, why.
 */
package kd.fi.er.business.invoicecloud.privatization.bean;

import java.io.Serializable;

/**
 * 一次影像通知的结果
 */
public class ErrorInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReqParamBean reqParamBean;
    /**
     * Defaults to false; imageNotify sets it only after a call without error, and message stays
     * null on success.
     */
    private boolean success;
    private String message;

    public ReqParamBean getReqParamBean() {
        return reqParamBean;
    }

    public void setReqParamBean(ReqParamBean reqParamBean) {
        this.reqParamBean = reqParamBean;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
