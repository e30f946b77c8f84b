// Stand-in for the ads consent library (not served by Maven Central): no consent server is asked.
// The status is kept in the app's preferences, UNKNOWN until the consent form is closed with a
// choice, and the request's location counts as unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private static final String STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers at once from the stored status and ignores publisherIds; the library asks its
        // server asynchronously.
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(prefs.getString(STATUS, ConsentStatus.UNKNOWN.name())));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * Package-private here, unlike the library's public setConsentStatus.
     */
    void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(STATUS, status.name()).apply();
    }

    public void reset() {
        prefs.edit().remove(STATUS).apply();
    }
}
