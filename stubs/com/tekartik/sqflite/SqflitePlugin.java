// Stand-in for the sqflite Flutter plugin's Android class: the plugin is not served here,
// so its channel answers every call as not implemented.
package com.tekartik.sqflite;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class SqflitePlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new MethodChannel(registrar.messenger(), "com.tekartik.sqflite")
                .setMethodCallHandler((call, result) -> result.notImplemented());
    }
}
