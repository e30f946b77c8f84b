// Stand-in for the ads consent library (not served by Maven Central): the form is a plain dialog
// with the offered choices; the chosen one is stored and the listener told.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalized;
    private final boolean nonPersonalized;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalized = builder.personalized;
        nonPersonalized = builder.nonPersonalized;
    }

    /**
     * Reports loaded at once here; the library's load fetches the form and may call
     * onConsentFormError instead.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Ads consent");
        dialog.setMessage("May the ads that you see be chosen for you?");
        dialog.setCancelable(false);
        if (personalized)
            dialog.setPositiveButton("Personalised ads", (d, which) -> close(ConsentStatus.PERSONALIZED));
        if (nonPersonalized)
            dialog.setNegativeButton("Non-personalised ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED));
        dialog.show();
        listener.onConsentFormOpened();
    }

    private void close(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        // userPrefersAdFree is always false here, while the library's form can offer an ad-free
        // choice.
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener = new ConsentFormListener() {
        };
        private boolean personalized;
        private boolean nonPersonalized;

        /**
         * privacyUrl is ignored here; the library's form links to it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
