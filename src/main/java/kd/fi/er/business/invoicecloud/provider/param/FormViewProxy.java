/*
 * Exposes only the entity id and page id of a form view, so a validator can tell which bill form
 * it runs on without holding the view.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.IFormView;

/**
 * 发票校验器读取界面信息的只读代理
 */
public class FormViewProxy {

    private final IFormView view;

    public FormViewProxy(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public String getPageId() {
        return view.getPageId();
    }
}
