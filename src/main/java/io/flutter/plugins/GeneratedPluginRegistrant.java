/*
 * Registers each of the three plugins' Android classes with a registrar looked up by that class's
 * full name, so each plugin binds its channel handlers on the messenger that registrar gives.
 */
package io.flutter.plugins;

import com.tekartik.sqflite.SqflitePlugin;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin;
import io.flutter.plugins.urllauncher.UrlLauncherPlugin;

// 注册flutter生成的plugin (the registrant that Flutter's tool generates)
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        SharedPreferencesPlugin.registerWith(registry.registrarFor("io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin"));
        UrlLauncherPlugin.registerWith(registry.registrarFor("io.flutter.plugins.urllauncher.UrlLauncherPlugin"));
        SqflitePlugin.registerWith(registry.registrarFor("com.tekartik.sqflite.SqflitePlugin"));
    }
}
