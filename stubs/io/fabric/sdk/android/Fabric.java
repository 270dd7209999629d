// Stand-in for Fabric (crash reporting; not served): with() sets up nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
