// Stand-in for the shared_preferences Flutter plugin's Android class: the plugin is not served here,
// so its channel answers every call as not implemented.
package io.flutter.plugins.sharedpreferences;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class SharedPreferencesPlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new MethodChannel(registrar.messenger(), "plugins.flutter.io/shared_preferences")
                .setMethodCallHandler((call, result) -> result.notImplemented());
    }
}
