// Stand-in for the host platform.
package kd.bos.mvc.form;

import kd.bos.form.CloseCallBackWraper;

/** Drives a view: loads its data, and hands a child form's closing to its plug-ins. */
public interface IFormController {
    void loadData();

    void formClosedCallBack(CloseCallBackWraper callBack);
}
