// Stand-in for Flutter's PluginRegistry: a plugin's key gives its registrar.
package io.flutter.plugin.common;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();
    }
}
