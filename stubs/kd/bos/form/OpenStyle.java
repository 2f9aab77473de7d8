// Stand-in for the host platform.
package kd.bos.form;

/** How and where a form opens. */
public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;
    private String inlineStyleCss;
    private java.util.Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(String css) {
        this.inlineStyleCss = css;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css == null ? null : "width:" + css.getWidth() + ";height:" + css.getHeight();
    }

    public String getInlineStyleCss() {
        return inlineStyleCss;
    }

    public java.util.Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(java.util.Map<String, String> custParam) {
        this.custParam = custParam;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey);
    }
}
