// Stand-in for the AdMob SDK (not served by Maven Central): a load with an ad unit id gives an
// empty interstitial, one without fails, each told afterwards on the main thread; show() ends at
// once as dismissed, and writes that it was shown to the Android log.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = LoadAdError.check(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null)
                    loadCallback.onAdLoaded(new InterstitialAd());
                else
                    loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("Ads", "AdMob interstitial shown");
        // No show callback runs first, unlike the SDK, which calls onAdShowedFullScreenContent
        // before the dismissal.
        callback.onAdDismissedFullScreenContent();
    }
}
