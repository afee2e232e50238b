/*
 * Drives the whole game from a command script inside a single Robolectric test, in the NATIVE
 * graphics mode that Device needs. The script text is read first, then Device starts MainActivity
 * and runs the script one line at a time.
 */
package com.ixlelor.mysterycastle.device;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the game and plays the script named by -Dscript=path (default: src/test/resources/start.txt). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class StartGame {

    @Test
    public void play() throws Exception {
        String path = System.getProperty("script");
        String script;
        if (path != null) {
            // A relative path is resolved against the working directory; the fallback reads from
            // the classpath root.
            script = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StartGame.class.getResourceAsStream("/start.txt")) {
                script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Device device = Device.start();
        try {
            device.run(script);
        } finally {
            // Runs even when a command throws, so the game thread ends before the test reports.
            device.close();
        }
    }
}
