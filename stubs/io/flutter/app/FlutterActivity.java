/*
 * Stand-in for the Flutter engine's v1 activity (io.flutter.app.FlutterActivity); the engine is a
 * host that can't be had here. It is the app's PluginRegistry, holds the messenger that the Dart
 * side talks through, and hands activity results to the registered listeners, as the real one
 * does. There is no Dart VM: the Dart side is whoever holds the messenger.
 */
package io.flutter.app;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                activityResultListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
