// Stand-in for the host platform: a text keyed by language; the current language is the one ResManager names.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(ResManager.getLanguage());
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(ResManager.getLanguage(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
