/*
 * Picks the debug menu items on a live MainActivity through Robolectric's activity shadow and
 * checks what each one did: pages of the test file in the page cache (read through Ndk), files in
 * the app's external folder, a thrown crash, and the release-notes dialog in the fragment manager.
 * setUp gives each test a new activity and registers 3 GiB free for its folder. pick drains the
 * main looper after each click, but work that an item hands to background tasks is not awaited,
 * which is why the dummy-file test holds and then drains the serial AsyncTask queue itself.
 */
package sam.sdcardtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import sam.sdcardtester.common.Ndk;
import sam.sdcardtester.ui.MessageDialogFragment;

/** The items of main_menu_release, picked on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
    /**
     * Both are rebuilt by setUp before every test.
     */
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() {
        dir = Phone.phoneDir(RuntimeEnvironment.getApplication());
        // 3L << 30 is 3 GiB free.
        Phone.registerStorage(dir, 3L << 30);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void pick(int item) {
        shadowOf(activity).clickMenuItem(item);
        // Only work posted to the main thread has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the test file, syncs it and reads it back, so its pages are in the page cache. */
    private File writeTestFile() throws IOException {
        // The same name that delete_test_file is checked to remove.
        File file = new File(dir, "_speedTest");
        // One random 1 MiB block written four times gives a 4 MiB file.
        byte[] block = new byte[1 << 20];
        new Random().nextBytes(block);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 4; i++) {
                out.write(block);
            }
            // The sync writes the data out so its pages are clean; reading the file back then
            // makes sure they are resident before the cache check.
            out.getFD().sync();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // read returns -1 at the end of the file, which ends the loop.
            while (in.read(block) > 0) {
                // read back
            }
        }
        return file;
    }

    @Test
    public void clearCacheDropsTestFilePagesInBothModes() throws Exception {
        // writeTestFile rewrites the file each round, so the second mode also starts with its
        // pages cached.
        for (int item : new int[] {R.id.clear_cache_fadvise, R.id.clear_cache_madvise}) {
            File file = writeTestFile();
            String path = file.getCanonicalPath();
            // testFilePagesInCache gives the number of cached pages: above 0 here, 0 after a
            // clear, and -1 for a file that does not exist.
            assertTrue(Ndk.testFilePagesInCache(path, file.length()) > 0);
            // Only checked to run without throwing; nothing reads its result.
            pick(R.id.is_test_file_in_cache);
            pick(item);
            assertEquals(0, Ndk.testFilePagesInCache(path, file.length()));
        }
        // A missing file gives -1, kept apart from 0 cached pages.
        assertEquals(-1, Ndk.testFilePagesInCache(new File(dir, "missing").getPath(), 4096));
    }

    @Test
    public void writeDummyFilesThenDeleteThemWithTheTestFile() throws Exception {
        // the writes queue behind a held background task: the menu returns before they run
        Semaphore gate = new Semaphore(0);
        // AsyncTask.execute uses the default serial executor, so this blocked acquire holds back
        // every later task on it until release.
        AsyncTask.execute(gate::acquireUninterruptibly);
        pick(R.id.write_dummy_file);
        pick(R.id.write_dummy_file);
        // Two picks have returned, yet no file exists, so the menu did not write on the main
        // thread.
        assertFalse(new File(dir, "_dummy1").exists());
        gate.release();
        CountDownLatch written = new CountDownLatch(1);
        // Queued after both writes on the same serial executor, so its countdown proves both
        // writes have finished.
        AsyncTask.execute(written::countDown);
        written.await();
        // Each dummy file is 256L << 20 = 268,435,456 bytes; the second pick made _dummy2 rather
        // than rewriting _dummy1.
        assertEquals(256L << 20, new File(dir, "_dummy1").length());
        assertEquals(256L << 20, new File(dir, "_dummy2").length());
        writeTestFile();

        // The one item removes the test file and every dummy file before pick returns.
        pick(R.id.delete_test_file);
        assertFalse(new File(dir, "_speedTest").exists());
        assertFalse(new File(dir, "_dummy1").exists());
        assertFalse(new File(dir, "_dummy2").exists());
    }

    @Test
    public void crashTestThrowsAndReleaseNotesShowAgain() {
        // The exception thrown by the item comes out of the click in pick, so assertThrows catches
        // it on the test thread.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> pick(R.id.crash_test));
        assertEquals("Crash Test", crash.getMessage());

        // The release-notes dialog shown at start-up is tagged with this class name and is still
        // open from setup.
        String tag = MessageDialogFragment.class.getName();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        // dismiss commits its removal asynchronously, so the looper is drained before checking
        // that the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        // Unlike the start-up showing, the menu item shows the notes again after they were
        // dismissed.
        pick(R.id.show_release_notes);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
    }
}
