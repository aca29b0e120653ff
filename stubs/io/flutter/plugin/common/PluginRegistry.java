/*
 * Stand-in for the Flutter engine's v1 plugin registry (io.flutter.plugin.common.PluginRegistry).
 */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        /**
         * Returns true when the result was handled, so no other listener gets it.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
