/*
 * Stands in for the notification methods of a form view. Each overload keeps only the message and
 * stores it in the framework cache under the view's page id with the key "synTipMessage", so
 * nothing is shown on screen. The overloads match the form view's signatures so that
 * SynInvoiceViewProxy can find them by name and parameter types.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.fi.er.business.cache.ErCloudFrameworkCache;

public class InvoiceFormView {
    private IFormView view;

    public InvoiceFormView(IFormView view) {
        this.view = view;
    }

    public void showErrorNotification(String msg) {
        putMessageToCache(msg);
    }

    /**
     * The links and the callback are dropped, so no confirm callback fires from this path.
     */
    public void showErrorNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
        putMessageToCache(msg);
    }
    public void showTipNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
        putMessageToCache(msg);
    }
    public void showTipNotification(String msg, Integer duration) {
        putMessageToCache(msg);
    }
    public void showTipNotification(String msg, Integer duration, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
        putMessageToCache(msg);
    }
    public void showTipNotification(String msg) {
        putMessageToCache(msg);
    }

    private void putMessageToCache(String msg) {
        ErCloudFrameworkCache.putValueByPageId(view.getPageCache().getPageId(), "synTipMessage", msg);
    }

}
