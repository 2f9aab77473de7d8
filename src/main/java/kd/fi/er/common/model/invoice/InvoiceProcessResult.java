/*
 * Wraps a message list that starts as an empty ArrayList, so callers can add through the getter at
 * once; setProcessResult swaps the whole list, null included.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个校验器对本次导入的处理结果
 */
public class InvoiceProcessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<InvoiceProcessMessage> processResult = new ArrayList<>();

    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }

    public void setProcessResult(List<InvoiceProcessMessage> processResult) {
        this.processResult = processResult;
    }
}
