package kd.fi.er.business.log;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The log of the exchanges with the invoice cloud (er_invoicelog): what was asked and what came
 * back, by bill.
 */
public class InvoiceLogUtils {

    /** what a log line records */
    public enum InvoiceOpType {
        /** an answer of the invoice cloud pages */
        WEB_REQUEST("1", "发票云请求"),
        /** the invoices as the invoice cloud gave them */
        INVOICE_ORI_INFO("2", "发票原始信息");

        private final String value;
        private final String desc;

        InvoiceOpType(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Content is cut to this many characters before saving.
     */
    private static final int MAX_CONTENT = 4000;

    public static void insertLog(InvoiceOpType opType, String billNo, String title, String content) {
        // Each call saves a single line.
        SaveServiceHelper.save(new DynamicObject[]{newLog(opType, billNo, title, content)});
    }

    /**
     * One line for each invoice.
     */
    public static <T> void insertBatchLog(InvoiceOpType opType, String billNo, String title, List<T> invoices) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // All lines are built first and saved in a single call. A null or empty list saves
        // nothing.
        DynamicObject[] logs = new DynamicObject[invoices.size()];
        for (int i = 0; i < invoices.size(); i++) {
            logs[i] = newLog(opType, billNo, title, JSON.toJSONString(invoices.get(i)));
        }
        SaveServiceHelper.save(logs);
    }

    private static DynamicObject newLog(InvoiceOpType opType, String billNo, String title, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
        log.set("optype", opType.getValue());
        log.set("billno", billNo);
        log.set("title", title);
        String text = content == null ? "" : content;
        // A 5000-character json keeps its first 4000 characters. Null content is stored as an
        // empty string.
        log.set("content", text.length() > MAX_CONTENT ? text.substring(0, MAX_CONTENT) : text);
        // The current user comes from the request context, so a request context must be set.
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return log;
    }
}
