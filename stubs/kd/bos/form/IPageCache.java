// Stand-in for the host platform.
package kd.bos.form;

import java.util.Map;

/** Strings a page keeps between requests. */
public interface IPageCache {
    void put(String key, String value);

    void put(Map<String, String> values);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();
}
