/*
 * Stand-in for Fabric (a crash-report service, not served here): with() takes the kits and sends
 * nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
