// Stand-in for the host platform: the design-time description of a container and the controls in it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    /** The runtime container with the runtime controls of its items. */
    protected T fill(T container) {
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
