// Stand-in for the host platform.
package kd.bos.form;

/** A close call-back to be handed on, with the page that gave it and the data returned. */
public class CloseCallBackWraper {
    private final String pageId;
    private final CloseCallBack closeCallBack;
    private final Object returnData;
    private final boolean refreshParent;

    public CloseCallBackWraper(String pageId, CloseCallBack closeCallBack, Object returnData, boolean refreshParent) {
        this.pageId = pageId;
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
        this.refreshParent = refreshParent;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isRefreshParent() {
        return refreshParent;
    }
}
