/*
 * Checks MainActivity's first screen and how it survives a configuration change, always with 3 GiB
 * free registered for the phone folder before the activity is built. The start-up test expects
 * three tabs, one phone-storage row, the ad banner as last child of main_layout with the scroll
 * view padded by its height, and the release-notes dialog on the first start only. The rotation
 * test sends one progress broadcast, recreates the activity in landscape and expects the new row
 * to show the same speeds, status and progress, and a new banner to replace the old one.
 */
package sam.sdcardtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import sam.sdcardtester.ui.MessageDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives null when the last child is not an AdView, so a missing banner fails where it is used.
     */
    private static AdView banner(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.main_layout);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof AdView ? (AdView) last : null;
    }

    @Test
    public void startShowsTabsPhoneStorageAndReleaseNotesOnce() throws Exception {
        Phone.registerStorage(Phone.phoneDir(RuntimeEnvironment.getApplication()), 3L << 30);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Storage", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        assertEquals("Settings", tabs.getTabAt(2).getText().toString());

        Phone.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.sdcard_list)).getChildCount() == 1);
        List<String> row = Phone.texts(((RecyclerView) activity.findViewById(R.id.sdcard_list)).getChildAt(0));
        assertEquals("Phone storage", row.get(0));
        // 3L << 30 free bytes show as 3.0GB; the row text is the failure message.
        assertTrue(row.get(1), row.get(1).endsWith("/ 3.0GB free"));

        AdView banner = banner(activity);
        assertTrue(banner.getHeight() > 0);
        // The scroll view's bottom padding equals the banner's height, so the last rows are not
        // hidden behind the banner.
        assertEquals(banner.getHeight(), activity.findViewById(R.id.scroll_view).getPaddingBottom());

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()));
        // The first activity is fully destroyed before the second is built in the same
        // application.
        first.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shown state outlives the first activity, so a second start shows no notes.
        assertNull(next.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()));
    }

    @Test
    public void rotationKeepsRowsAndReattachesBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.registerStorage(Phone.phoneDir(app), 3L << 30);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((MainApplication) app).testPhase = 0;
        // Progress 60 with 2048 and 1024 B/s, later shown as 2.0KB/s and 1.0KB/s.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UpdateProgress")
                .putExtra("StorageType", 0).putExtra("Progress", 60).putExtra("WriteSpeed", 2048L).putExtra("ReadSpeed", 1024L));
        shadowOf(Looper.getMainLooper()).idle();
        AdView banner = banner(controller.get());

        // Adding the landscape qualifier and recreating rebuilds the activity as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        MainActivity rotated = controller.get();
        RecyclerView rows = rotated.findViewById(R.id.sdcard_list);
        // Rows are reloaded after recreation, so they are polled for.
        Phone.idleUntil(() -> rows.getChildCount() == 1);
        List<String> row = Phone.texts(rows.getChildAt(0));
        // The new activity never received the broadcast, so these values come from state held
        // outside it.
        assertEquals("Write: 2.0KB/s, Read: 1.0KB/s", row.get(2));
        assertEquals("Testing read speed", row.get(3));
        assertEquals(60, ((ProgressBar) rows.getChildAt(0).findViewById(R.id.test_progress)).getProgress());

        // The old banner is detached; the new activity built its own.
        assertNull(banner.getParent());
        assertNotNull(banner(rotated));
        assertNotSame(banner, banner(rotated));
    }
}
