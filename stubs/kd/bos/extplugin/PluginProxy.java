// Stand-in for the host platform: calls the extension plug-ins of an extension point (the registry's "extension POINT INTERFACE classes..." lines).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Registry;

public class PluginProxy<T> {

    /** The registry kind of extension plug-ins; the key is the extension point and the interface name. */
    public static final String EXTENSION = "extension";

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(null, type, extPointName);
    }

    /**
     * @param defaultPlugin the plug-in that runs when no extension is registered (may be null)
     * @param filter        not used by the stand-in (every registered extension runs)
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointName);
    }

    /** The registered extensions of the point, created anew for each call. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (String className : Registry.plugins(EXTENSION, extPointName, type.getName())) {
            try {
                plugins.add(type.cast(Class.forName(className).newInstance()));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create extension " + className + " of " + extPointName, e);
            }
        }
        return plugins;
    }

    /**
     * Calls every registered extension (they replace the default); with none registered, the default
     * plug-in when there is one. Answers the results in call order (empty when nothing was called).
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> plugins = getPlugins();
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
