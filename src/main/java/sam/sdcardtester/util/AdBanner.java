/*
 * Builds and manages a bottom-centred banner ad for a CoordinatorLayout using the Google Mobile
 * Ads SDK. start initializes the SDK and loads an ad; attachTo moves the view into a layout,
 * loading an ad first if there is none; destroy detaches and releases it. Screens taller than 720
 * dp get a fixed full-width 60 dp banner, while others get an anchored adaptive banner whose pixel
 * height is kept for getAdHeight.
 */
package sam.sdcardtester.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import sam.sdcardtester.R;

public class AdBanner {
    private Context context;
    private AdView adView;
    private CoordinatorLayout.LayoutParams layoutParams;
    private float screenHeightDp;
    private int adHeight;

    public AdBanner(Context context) {
        layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        this.context = context;
        // The banner sits at the bottom centre of the CoordinatorLayout.
        this.layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Every call creates a new AdView and records the screen height, which getAdHeight depends on.
     */
    private void loadAd() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Height in dp is pixels divided by density. For example, 1920 px at density 2.0 gives 960
        // dp, which is over 720, so the fixed size is used.
        screenHeightDp = metrics.heightPixels / metrics.density;

        adView = new AdView(context);

        if (screenHeightDp > 720) {
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 60));
        } else {
            // The adaptive size needs the width in dp; for example, 1080 px at density 3.0 gives
            // 360.
            int adWidthDp = (int) (metrics.widthPixels / metrics.density);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    adWidthDp
            );
            adView.setAdSize(adSize);

            // adHeight is set only on this branch, so it keeps its previous value when the fixed
            // size is chosen.
            adHeight = adSize.getHeightInPixels(context);
        }

        adView.setAdUnitId(context.getResources().getString(R.string.banner_ad_unit_id));
        adView.loadAd(
                new AdRequest.Builder()
                        .build()
        );
    }

    public void destroy() {
        if (adView == null) {
            return;
        }
        // The view is detached from any parent before it is destroyed, and the field is cleared so
        // a later attachTo loads a new ad.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.destroy();
        adView = null;
    }

    public int getAdHeight() {
        float scale = context.getResources().getDisplayMetrics().density;
        // Returns pixels: the stored adaptive height, or 60 dp scaled by density, e.g. 60 × 2.75 =
        // 165. Before any load screenHeightDp is 0, so adHeight, still 0, is returned.
        return screenHeightDp <= 720 ? adHeight : (int) (scale * 60);
    }

    public void start() {
        MobileAds.initialize(context);
        loadAd();
    }

    public void attachTo(ViewGroup layout) {
        if (adView == null) {
            loadAd();
        }
        // A view can have only one parent, so it is removed from any earlier layout first.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        layout.addView(adView, layoutParams);
    }
}
