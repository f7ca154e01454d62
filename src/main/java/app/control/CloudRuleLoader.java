/*
 * Installs three bundled asset files into the engine at most once per process. loadCloudRules
 * reads each asset fully with readAsset and passes all three to Engine.installCloudRuleResources.
 * Success is recorded in the volatile rulesLoaded flag, which is set under rulesLock.
 */
package app.control;

import android.content.Context;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CloudRuleLoader {
    public static final Object rulesLock = new Object();
    public static volatile boolean rulesLoaded = false;

    /**
     * Installs local cloud rule resources once per process.
     */
    public static void loadCloudRules(Context context) {
        // Fast path without the lock once loaded; a null context returns without touching the
        // flag, so a later call can still load.
        if (rulesLoaded || context == null) {
            return;
        }
        synchronized (rulesLock) {
            if (rulesLoaded) {
                return;
            }
            // Read and install failures are swallowed; rulesLoaded then stays false, so the next
            // call reads and installs everything again.
            try {
                String result = Engine.installCloudRuleResources(
                        readAsset(context, "GeoLite2-Country-v2.mmdb"),
                        readAsset(context, "connection-rules-v2.bin"),
                        readAsset(context, "android-rules-v1.bin")
                );
                // A non-empty result is an error message; leave it unloaded
                if (result != null && !result.isEmpty()) {
                    return;
                }
                rulesLoaded = true;
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    /**
     * Copies the asset in 32 KiB chunks until read returns -1; both streams close through
     * try-with-resources, and an IOException propagates.
     */
    public static byte[] readAsset(Context context, String name) throws IOException {
        Context appContext = context.getApplicationContext();
        try (InputStream input = appContext.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
