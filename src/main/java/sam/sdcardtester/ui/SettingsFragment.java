/*
 * Shows the app's preference screen, built from the preferences XML resource, and removes the
 * divider between preference rows after the view is created.
 */
package sam.sdcardtester.ui;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import sam.sdcardtester.R;

public class SettingsFragment
extends PreferenceFragmentCompat {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        this.setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.setDivider(null);
    }

}
