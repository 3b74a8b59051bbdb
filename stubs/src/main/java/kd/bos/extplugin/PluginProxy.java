// Stand-in for the host platform's extension-point proxy: the implementations of the extension
// interface that ServiceLoader finds (or the default plug-in when there are none).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** calls every plug-in and gives their results in order */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
