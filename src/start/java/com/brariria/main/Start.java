/*
 * Runs the whole capture flow once under Robolectric. It asks the platform whether capture is
 * supported, then requests a front-face black-and-white capture with MICR. It drives the capture
 * screen until it finishes, then prints every call the platform made back on the Dart side. Any
 * image in those calls is also written to disk under target.
 */
package com.brariria.main;

import android.util.Base64;

import com.lordevel.checkcapture.PhoneCamera;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs MainActivity under Robolectric and plays Dart's part on the "uft_md" channel,
 * printing what Dart receives. The camera shows the camera stand-in's scene (the system property
 * checkcapture.camera.scene, or its sample), on a phone's 1920 x 1080 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class Start {

    @Test
    public void run() throws IOException {
        PhoneCamera.install(true);
        DartSide dart = new DartSide();
        // DartSide.call returns only what the platform answered before callPlatform returned; an
        // answer that comes later leaves the result null.
        System.out.println("isSupported -> " + dart.call("isSupported", null));

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("documentFace", "FrontFace");
        arguments.put("outputColor", "BW");
        arguments.put("torchMode", "AUTO");
        arguments.put("borderPercent", 0);
        arguments.put("documentWidth", 1200);
        arguments.put("performMicr", true);
        arguments.put("useJpeg", false);
        System.out.println("capture " + arguments + " -> " + dart.call("capture", arguments));
        // Waits up to 120000 ms, two minutes, for the capture screen to finish.
        dart.runCapture(120000);

        for (MethodCall call : dart.received) {
            System.out.println("Dart received " + call.method);
            if (call.arguments instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) call.arguments).entrySet()) {
                    Object value = entry.getValue();
                    if ("imageData".equals(entry.getKey())) {
                        String uri = (String) value;
                        // imageData is a data URI, and its prefix picks the extension:
                        // data:image/jpeg;base64,... gives captured.jpg, and anything else gives
                        // captured.png.
                        File image = new File("target", "captured." + (uri.startsWith("data:image/jpeg") ? "jpg" : "png"));
                        try (FileOutputStream out = new FileOutputStream(image)) {
                            // The Base64 payload starts after the first comma.
                            out.write(Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT));
                        }
                        // Prints only the head of the URI and its length; a 300000-character URI
                        // shows its first 60 characters and the count.
                        value = uri.substring(0, Math.min(60, uri.length())) + "… (" + uri.length()
                                + " characters; decoded image written to " + image.getAbsolutePath() + ")";
                    }
                    System.out.println("  " + entry.getKey() + ": " + value);
                }
            }
        }
    }
}
