// Stand-in for the AdMob SDK (not served by Maven Central): why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    /**
     * Package-private here, so only check builds one; the SDK's error also offers getCause and
     * getResponseInfo.
     */
    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return "com.google.android.gms.ads";
    }

    public String getMessage() {
        return message;
    }

    /**
     * The answer to a load: null when the ad unit id is set, else the error.
     */
    public static LoadAdError check(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError(1, "Missing ad unit id") : null;
    }
}
