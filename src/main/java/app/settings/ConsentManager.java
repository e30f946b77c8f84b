/*
 * Checks ad-consent status and, when the consent library reports it as unknown for a request
 * located in the EEA or an unknown region, builds and loads a consent form offering personalized
 * and non-personalized ads. Control runs from requestConsent to showConsentForm to the load
 * callback that shows the form. The form is kept in a field because that callback needs it after
 * build returns.
 */
package app.settings;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private final Context context;
    private ConsentForm form;

    public ConsentManager(Context context) {
        this.context = context;
    }

    private void showConsentForm() {
        // The form is assigned before load() is called, so the loaded callback can reach it
        // through the field when loading finishes.
        form = new ConsentForm.Builder(context,getPrivacyPolicyUrl())
                .withListener(new ConsentFormListener () {
                    @Override
                    public void onConsentFormLoaded() {
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        if (userPrefersAdFree){
                            onConsentAgreed();
                        }
                    }

                    @Override
                    public void onConsentFormError(String error) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    /**
     * Returns null if the fixed address fails to parse; the exception is only printed.
     */
    private URL getPrivacyPolicyUrl(){
        URL url=null;
        try {
            url = new URL("https://news-app.example/privacy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private void onConsentAgreed() {

    }

    public void requestConsent() {
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Any other status, or a location outside the EEA, leaves the form unshown; a
                // failed update is ignored.
                if (consentStatus == ConsentStatus.UNKNOWN && consentInformation.isRequestLocationInEeaOrUnknown()) {
                    showConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * Clears the consent library's stored state for this context, so the next requestConsent
     * starts from a fresh status.
     */
    public void resetConsent() {
        ConsentInformation.getInstance(context).reset();
    }
}
