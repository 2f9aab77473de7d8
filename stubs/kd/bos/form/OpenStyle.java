// Stand-in for the host platform.
package kd.bos.form;

/** How and where a form opens. */
public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;
    private String inlineStyleCss;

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

    public String getInlineStyleCss() {
        return inlineStyleCss;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey);
    }
}
