// Stand-in for the Google Mobile Ads SDK, which is not served: the banner is a plain grey view
// of its ad size, and loading shows nothing else.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        // no ad server here: the unit id selects nothing
    }

    /**
     * The real SDK requests an ad from its server here; this stub only relayouts to its ad size.
     */
    public void loadAd(AdRequest request) {
        requestLayout();
    }

    public void destroy() {
        adSize = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.getWidth() == AdSize.FULL_WIDTH
                ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.getWidth() * density + 0.5f);
        setMeasuredDimension(width, adSize.getHeightInPixels(getContext()));
    }
}
