// Stand-in for the host platform.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down list. */
public class ComboItem {
    private LocaleString caption;
    private String value;
    private String imageKey;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
