/*
 * Turns a list of conversion results into one error notification on the page. Failed results that
 * carry a non-blank message are gathered in order, with repeats dropped, and shown joined by line
 * breaks. When none carry a message, a fixed fallback text is shown instead.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.form.IFormView;

/**
 * Tells the user why drawing source bills failed.
 */
public class ErEnhancedConvertReportUtil {

    private ErEnhancedConvertReportUtil() {
    }

    /** Shows the messages of the failed draws, each once. */
    public static void showEnhancedConvertReport(List<ConvertOperationResult> results, DrawArgs failArgs, IFormView view) {
        if (view == null) {
            return;
        }
        // Insertion order keeps messages in the order of the results, and a message repeated by
        // two failed results is shown once.
        Set<String> messages = new LinkedHashSet<>();
        if (results != null) {
            for (ConvertOperationResult result : results) {
                if (result != null && !result.isSuccess() && StringUtils.isNotBlank(result.getMessage())) {
                    messages.add(result.getMessage());
                }
            }
        }
        if (messages.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("选单失败，没有符合转换规则的源单数据。", "ErEnhancedConvertReportUtil_0",
                "fi-er-business"));
            return;
        }
        view.showErrorNotification(StringUtils.join(messages, "\n"));
    }
}
