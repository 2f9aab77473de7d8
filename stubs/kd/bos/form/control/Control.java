// Stand-in for the host platform: a control of a form.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/**
 * A control: its key, its view, the click listeners it has, and the client-side properties a
 * plug-in set on it (text, url, colour ...), kept so a caller can read them.
 */
public class Control {
    protected String key;
    protected IFormView view;
    private String entryKey;
    private String operationKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Clicks the control: beforeClick to each listener (any may cancel), then click; then the operation it is bound to runs. */
    public void click() {
        if (fireClick() && operationKey != null && view != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** beforeClick to each listener, then click; false when a listener cancelled the click. */
    protected boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
        return true;
    }

    /** Records a client-side property a plug-in set. */
    protected void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** The client-side properties plug-ins set on this control. */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisible(visible, key);
        }
    }

    public void setEnable(boolean enable) {
        if (view != null) {
            view.setEnable(enable, key);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")" + (properties.isEmpty() ? "" : properties);
    }
}
