/*
 * Main screen: a toolbar, a tab strip and a ViewPager with three pages (SD card list, history,
 * settings), plus a menu of test helpers. The helpers act on the _speedTest file in every
 * app-specific external files directory and on dummy files written in the background. The window
 * is kept on while it is shown. The orientation is saved with the instance state and compared on
 * recreation, and onStart uses the result to decide whether to release the application's ad banner
 * before attaching it to the new layout. A release-notes dialog appears once per stored version
 * number.
 */
package sam.sdcardtester;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sam.sdcardtester.common.FileIoUtils;
import sam.sdcardtester.common.Ndk;
import sam.sdcardtester.common.TaggedLogger;
import sam.sdcardtester.ui.HistoryFragment;
import sam.sdcardtester.ui.MessageDialogFragment;
import sam.sdcardtester.ui.SettingsFragment;
import sam.sdcardtester.ui.SdCardListFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Its bottom padding is reset in each onResume to the ad height reported by the application.
     */
    private NestedScrollView scrollView;
    private TaggedLogger log = new TaggedLogger("MainActivity");

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Set in onCreate only when the restored orientation differs from the current one; nothing
     * clears it, so every onStart of this instance releases the banner first.
     */
    private boolean orientationChanged;
    /**
     * Orientation at creation time, saved in onSaveInstanceState so the next instance can tell
     * that a rotation happened.
     */
    private int orientation;

    /**
     * Paths of dummy files, appended from a background task in writeDummyFile and iterated on the
     * main thread in deleteTestFiles, which the copy-on-write list allows without locking. Paths
     * stay in the list after deletion, so its size keeps growing and later files get higher
     * indexes.
     */
    private List<String> createdFiles = new CopyOnWriteArrayList<String>();

    /**
     * Supplies the three tab pages; the titles array is read by position, so it needs at least
     * three entries.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        private String[] titles;


        public TabPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // Fixed page count matching the three cases in getItem, so the null default is not
            // reached while this stays 3.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch ( position ) {
                case 0:
                    return SdCardListFragment.newInstance();
                case 1:
                    return HistoryFragment.newInstance();
                case 2:
                    return SettingsFragment.newInstance();
                default:
                    break;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Runs the native cache-clearing call on the _speedTest file of each external files directory,
     * passing the file's current length and the advice code chosen by the menu (0 or 1).
     * Directories without that file are skipped. If a canonical path can't be resolved, the
     * failure is logged and the loop moves on to the next directory.
     */
    private void clearStorageCache(int advice) {
        File[] paths = getExternalFilesDirs(null);
        for ( File dir: paths ) {
            try {
                File file = new File(dir.getCanonicalPath(), "_speedTest");
                if ( file.exists() ) {
                    Ndk.clearStorageCache(file.getCanonicalPath(), file.length(), advice);
                }
            } catch ( IOException e ) {
                log.logDebug("Get storage path fail: %s", e.getMessage());
            }
        }
    }

    private void throwTestCrash() {
        throw new RuntimeException("Crash Test");
    }

    /**
     * Deletes the _speedTest file in every external files directory, then every dummy file
     * recorded in createdFiles; each success or failure is logged and the loop continues either
     * way.
     */
    private void deleteTestFiles() {
        File[] paths = getExternalFilesDirs(null);
        for ( File dir: paths ) {
            try {
                File file = new File(dir.getCanonicalPath(), "_speedTest");
                String filePath = file.getCanonicalPath();
                if ( file.exists() ) {
                    if ( file.delete() ) {
                        log.logDebug("Delete file ok: %s", filePath);
                    } else {
                        log.logError("Delete file fail: %s", filePath);
                    }
                }
            } catch ( IOException e ) {
                log.logDebug("Get storage path fail: %s", e.getMessage());
            }
        }

        for ( String file: createdFiles ) {
            if ( new File(file).delete() ) {
                log.logDebug("Delete file ok: %s", file);
            } else {
                log.logError("Delete file fail: %s", file);
            }
        }
    }

    /**
     * For each directory that holds a _speedTest file, hands that file's path and full length to
     * the native page-cache check.
     */
    private void checkFilesInCache() {
        File[] paths = getExternalFilesDirs(null);
        for ( File dir: paths ) {
            try {
                File file = new File(dir.getCanonicalPath(), "_speedTest");
                if ( file.exists() ) {
                    Ndk.testFilePagesInCache(file.getCanonicalPath(), file.length());
                }
            } catch ( IOException e ) {
                log.logDebug("Get storage path fail: %s", e.getMessage());
            }
        }
    }

    /**
     * The dialog class name is used as the fragment tag.
     */
    private void showReleaseNotesDialog() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.release_notes_title, R.string.release_notes_message);
        dialog.show( getSupportFragmentManager(), dialog.getClass().getName() );
    }

    /**
     * Shows the notes whenever the stored "ver.code" is not 5, which includes the first run, when
     * the key is absent and -1 comes back. It then stores 5, so the dialog stays hidden on later
     * launches until that number changes. commit writes synchronously, so the value is saved
     * before this returns.
     */
    private void showReleaseNotesIfUpdated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        int versionCode = prefs.getInt("ver.code", -1);
        if ( versionCode == -1 || versionCode != 5 ) {
            showReleaseNotesDialog();
            prefs.edit().putInt("ver.code", 5).commit();
        }
    }

    /**
     * Writes into the first storage path only, off the main thread, one write after another; the
     * index is the current list size, so successive calls use 0, 1, 2 and so on.
     */
    private void writeDummyFile() {
        MainApplication app = (MainApplication) getApplication();
        AsyncTask.execute(() -> {
            String fileName = FileIoUtils.createDummyFile(app.storagePaths.get(0), 256, createdFiles.size(), false);
            createdFiles.add(fileName);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_release, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, including ids not listed, so the menu event is always
        // consumed here; the two cache items share clearStorageCache and differ only in the advice
        // code.
        switch ( item.getItemId() ) {
            case R.id.clear_cache_fadvise:
                clearStorageCache(0);
                break;
            case R.id.clear_cache_madvise:
                clearStorageCache(1);
                break;
            case R.id.crash_test:
                throwTestCrash();
            case R.id.delete_test_file:
                deleteTestFiles();
                break;
            case R.id.is_test_file_in_cache:
                checkFilesInCache();
                break;
            case R.id.write_dummy_file:
                writeDummyFile();
                break;
            case R.id.show_release_notes:
                showReleaseNotesDialog();
                break;
        }
        return true;
    }

    // ----------------------------------------------------------------
    // UI Event handling
    // ----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        Toolbar toolbar = (Toolbar) this.findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        // Titles are resolved here because the static adapter has no Context; their order must
        // match getItem's positions.
        pagerAdapter = new TabPagerAdapter( getSupportFragmentManager(), new String[] {
                getString( R.string.fragment_title_1 ),
                getString( R.string.fragment_title_2 ),
                getString( R.string.fragment_title_3 ),
            } );

        viewPager = (ViewPager) findViewById( R.id.container );
        viewPager.setAdapter( pagerAdapter );

        TabLayout tabLayout = (TabLayout) findViewById( R.id.tabs );
        // Creates one tab per adapter page and keeps tab selection and swiping in step.
        tabLayout.setupWithViewPager( viewPager );
        scrollView = (NestedScrollView) findViewById( R.id.scroll_view );

        orientation = getResources().getConfiguration().orientation;
        // Only a recreated activity has saved state; a fresh start leaves orientationChanged
        // false.
        if ( savedInstanceState != null  ) {
            int oldOrientation = savedInstanceState.getInt("orientation");
            if ( oldOrientation != orientation ) {
                orientationChanged = true;
            }
        }
        showReleaseNotesIfUpdated();
    }

    /**
     * instantiateItem on a FragmentPagerAdapter returns the fragment already added for that
     * position when there is one, so this yields the page on screen rather than a new copy; the
     * confirm dialog relies on this to reach its listener.
     */
    public Fragment getCurrentFragment() {
         return (Fragment) pagerAdapter.instantiateItem( viewPager, viewPager.getCurrentItem() );
    }

    @Override
    protected void onDestroy() {
        MainApplication app = (MainApplication) getApplication();
        app.releaseAdBanner();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApplication app = (MainApplication) getApplication();
        // Reserves bottom space equal to the banner height from the application, keeping the other
        // three padding values.
        scrollView.setPadding( scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
                               scrollView.getPaddingRight(), app.getAdHeight() );
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate of the recreated activity to detect a rotation.
        outState.putInt("orientation", orientation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        MainApplication app = (MainApplication) getApplication();
        // Cleared only after a rotation, before attachAdBanner attaches again to the new layout.
        if ( orientationChanged ) {
            app.releaseAdBanner();
        }
        app.attachAdBanner( (ViewGroup) this.findViewById(R.id.main_layout) );
    }
}
