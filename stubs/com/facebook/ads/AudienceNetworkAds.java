// Stand-in for the Audience Network SDK (not served by Maven Central): no ads service is reached.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
