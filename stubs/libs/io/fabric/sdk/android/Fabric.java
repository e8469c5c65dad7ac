// Stands in for io.fabric.sdk.android.Fabric (the Fabric SDK, shut down and not served): with()
// accepts the kits and starts nothing, so the app runs without crash reporting.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        // Nothing to start: no crash report leaves the device.
    }
}
