// Stand-in for the AdMob SDK (not served by Maven Central): no ads service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    /**
     * Ignored here; the SDK applies the mute and the volume to its video ads.
     */
    public static void setAppMuted(boolean muted) {
    }

    public static void setAppVolume(float volume) {
    }
}
