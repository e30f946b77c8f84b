// Stand-in for the AdMob SDK (not served by Maven Central): a full-screen ad's callbacks.
package com.google.android.gms.ads;

/**
 * Only the dismiss callback here; the SDK's class also has onAdShowedFullScreenContent and
 * onAdFailedToShowFullScreenContent.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
