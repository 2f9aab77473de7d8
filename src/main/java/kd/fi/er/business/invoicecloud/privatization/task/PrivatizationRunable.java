/*
 * Sends one image notification for a bill in the background and records its result. The
 * constructor snapshots the bill into a ReqParamBean; run then calls imageNotify and
 * updateErrorInfo with the same executor label.
 */
package kd.fi.er.business.invoicecloud.privatization.task;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.privatization.bean.ErrorInfoBean;
import kd.fi.er.business.invoicecloud.privatization.bean.ReqParamBean;
import kd.fi.er.business.invoicecloud.privatization.utils.PrivatizationUtils;

/**
 * 后台通知影像系统拉取单据的发票；失败时记入错误日志
 */
public class PrivatizationRunable implements Runnable {

    private static final Log log = LogFactory.getLog(PrivatizationRunable.class);

    private final ReqParamBean reqParamBean;
    /** 由单据操作触发（true），或由按钮触发（false） */
    private final boolean fromOperation;

    public PrivatizationRunable(DynamicObject bill, String operation, boolean fromOperation) {
        // The bill is read here, on the thread that builds the task, so later changes to it do not
        // reach the notification.
        this.reqParamBean = PrivatizationUtils.buildReqParam(bill, operation);
        this.fromOperation = fromOperation;
    }

    @Override
    public void run() {
        // This label is sent in the request and saved in the log row.
        String executor = fromOperation ? "操作" : "按钮";
        ErrorInfoBean result = PrivatizationUtils.imageNotify(reqParamBean, executor);
        if (!result.isSuccess()) {
            log.info("【影像通知】" + reqParamBean.getBillno() + " 失败：" + result.getMessage());
        }
        // Also called for successes; since the bean has no log id, a success writes nothing and a
        // failure adds a new log row.
        PrivatizationUtils.updateErrorInfo(Collections.singletonList(result), executor);
    }
}
