// Stand-in for the Audience Network SDK (not served by Maven Central): a banner that is a plain,
// empty view, shown once loaded with a placement id.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setVisibility(GONE);
    }

    public void loadAd() {
        setVisibility(placementId == null || placementId.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    /**
     * Does nothing here, whereas the SDK's destroy releases the banner's resources.
     */
    public void destroy() {
    }
}
