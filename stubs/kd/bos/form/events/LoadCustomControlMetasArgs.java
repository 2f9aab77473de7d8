// Stand-in for the host platform.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The view loads control metadata a plug-in may add to. */
public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
