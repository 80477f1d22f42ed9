// Stand-in for the Flutter host's activity: the engine that runs the Dart side is not served here.
// It keeps the messenger that the Dart side talks through; a test or the start plays that side.
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    public Registrar registrarFor(String pluginKey) {
        return () -> messenger;
    }
}
