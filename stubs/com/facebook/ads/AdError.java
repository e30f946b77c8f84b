// Stand-in for the Audience Network SDK (not served by Maven Central): why an ad did not load.
package com.facebook.ads;

/**
 * Has no getErrorMessage or getErrorCode here, unlike the SDK's AdError.
 */
public class AdError {

    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
