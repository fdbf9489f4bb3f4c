package sam.sdcardtester.ui;

import android.os.Bundle;
import android.view.View;

import androidx.preference.g;

import sam.sdcardtester.R;

/**
 * Settings screen built from the R.xml.preferences resource, with rootKey passed through
 * unchanged.
 */
public class SettingsFragment
extends g {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void y1(Bundle bundle, String rootKey) {
        this.G1(R.xml.preferences, rootKey);
    }

    @Override
    public void D0(View view, Bundle bundle) {
        super.D0(view, bundle);
        this.D1(null);
    }

}
