package sam.sdcardtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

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
        assertTrue(row.get(1), row.get(1).endsWith("/ 3.0GB free"));

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()));
        first.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()));
    }
}
