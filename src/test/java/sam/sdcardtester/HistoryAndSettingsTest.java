/*
 * Checks the History tab's paged list of saved test records and the Settings tab's test-size
 * choice, each on a new MainActivity moved to its tab by showTab. Records go straight into
 * HistoryDbHelper, and a refresh is triggered by calling the History fragment as the
 * SwipeRefreshLayout listener, then polling until the adapter reaches the expected count. The list
 * shows the newest records first, ten at a time, and loads the next ten when the last loaded row
 * is scrolled to. The Settings test picks a size in the preference dialog and reads it back
 * through TestUtils.getTestSize.
 */
package sam.sdcardtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sam.sdcardtester.db.HistoryDbHelper;
import sam.sdcardtester.db.TestRecord;
import sam.sdcardtester.util.TestUtils;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndSettingsTest {

    /**
     * Storage is registered before the activity is built; after setCurrentItem the looper is
     * drained so the chosen tab's fragment is attached and getCurrentFragment returns it.
     */
    private MainActivity showTab(int tab) {
        Application app = RuntimeEnvironment.getApplication();
        Phone.registerStorage(Phone.phoneDir(app), 3L << 30);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The read speed is always twice the write speed and the size 4 MiB, which is why rows read
     * "Test size: 4.0MB".
     */
    private static void insert(HistoryDbHelper db, int storageType, long writeSpeed) {
        TestRecord record = new TestRecord();
        record.storageType = storageType;
        record.writeSpeed = writeSpeed;
        record.readSpeed = 2 * writeSpeed;
        record.testDataSize = 4L << 20;
        db.insertRecord(record);
    }

    @Test
    public void historyShowsNewestTenPagesOnAndRefreshes() throws Exception {
        HistoryDbHelper db = HistoryDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Emptying the table makes the counts below start from zero.
        db.getWritableDatabase().delete("test_record", null, null);
        MainActivity activity = showTab(1);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.record_list_refresh);
        RecyclerView list = activity.findViewById(R.id.test_record_list);
        // The History fragment is itself the refresh listener, so calling it stands in for a
        // swipe.
        SwipeRefreshLayout.OnRefreshListener history = (SwipeRefreshLayout.OnRefreshListener) activity.getCurrentFragment();

        // an empty history only stops the spinner
        refresh.setRefreshing(true);
        history.onRefresh();
        Phone.idleUntil(() -> !refresh.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());

        for (int i = 1; i <= 25; i++) {
            // Odd i gives storage type 1 and even i type 0; the newest, i = 25, is type 1 with 25
            // × 1024 = 25,600 B/s write and 51,200 B/s read, shown as 25.0KB/s and 50.0KB/s.
            insert(db, i % 2, i * 1024);
        }
        refresh.setRefreshing(true);
        history.onRefresh();
        // Only the first ten of the 25 records are loaded after a refresh.
        Phone.idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertFalse(refresh.isRefreshing());
        java.util.List<String> newest = Phone.texts(list.getChildAt(0));
        assertEquals("SD card", newest.get(0));
        assertTrue(newest.get(1).startsWith("Date: "));
        assertEquals("Test size: 4.0MB", newest.get(2));
        assertEquals("Write: 25.0KB/s, Read: 50.0KB/s", newest.get(3));

        // Scrolling to position 9, the last loaded row, loads the next ten (20); at 19 the last
        // five follow (25).
        list.scrollToPosition(9);
        Phone.idleUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        Phone.idleUntil(() -> list.getAdapter().getItemCount() == 25);

        // 1000 B/s stays below 1024 and shows in bytes, while its read of 2000 B/s is 2000 / 1024
        // ≈ 1.95, shown as 2.0KB/s.
        insert(db, 0, 1000);
        refresh.setRefreshing(true);
        history.onRefresh();
        // The refresh starts over at one page of ten, with the new record on top.
        Phone.idleUntil(() -> list.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
        // The list was left at position 19, so it is scrolled back and the top row is polled until
        // it is rebound to the new record.
        list.scrollToPosition(0);
        Phone.idleUntil(() -> Phone.texts(list.getChildAt(0)).get(3).equals("Write: 1000 B/s, Read: 2.0KB/s"));
        // Storage type 0 shows as phone storage.
        assertEquals("Phone storage", Phone.texts(list.getChildAt(0)).get(0));
    }

    @Test
    public void sizeChosenInSettingsIsTheTestSize() throws Exception {
        MainActivity activity = showTab(2);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getCurrentFragment();
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("clear_cache")).isChecked());
        ListPreference size = settings.findPreference("test_size_key");
        // Default is 1 GB, that is 1L << 30 = 1,073,741,824 bytes.
        assertEquals("1 GB", size.getSummary().toString());
        assertEquals(1L << 30, TestUtils.getTestSize(activity));

        size.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag under which PreferenceFragmentCompat shows its preference dialogs.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // The first choice in the list is 256 MB; clicking it saves the choice and closes the
        // dialog, and the idle lets that finish.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("256 MB", size.getSummary().toString());
        // 256L << 20 = 268,435,456 bytes, read back from the saved preference.
        assertEquals(256L << 20, TestUtils.getTestSize(activity));
    }
}
