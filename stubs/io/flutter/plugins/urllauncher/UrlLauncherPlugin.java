// Stand-in for the url_launcher Flutter plugin's Android class: the plugin is not served here,
// so its channel answers every call as not implemented.
package io.flutter.plugins.urllauncher;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class UrlLauncherPlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new MethodChannel(registrar.messenger(), "plugins.flutter.io/url_launcher")
                .setMethodCallHandler((call, result) -> result.notImplemented());
    }
}
