// Stand-in for the Audience Network SDK (not served by Maven Central): any ad.
package com.facebook.ads;

/**
 * Declares no methods here, unlike the SDK's Ad, which has loadAd, destroy and getPlacementId.
 */
public interface Ad {
}
