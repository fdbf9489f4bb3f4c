/*
 * Runs speed tests end to end from the storage list: a row tap opens a confirm dialog, its
 * positive button makes the app enqueue work for SpeedTestService, and runWork plays the job
 * scheduler by calling onHandleWork with the dialog's arguments on one service kept for the whole
 * test. Outcomes are read from the row texts and progress bar, the speed record file in the tested
 * folder, HistoryDbHelper records, the application's testing flags and the service's log lines.
 * setUp resets JobIntentService's static enqueuer map and saves a 4 MiB test size so every run is
 * short; SdCardPhone adds a second external folder for the SD-card case.
 */
package sam.sdcardtester.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import sam.sdcardtester.MainActivity;
import sam.sdcardtester.MainApplication;
import sam.sdcardtester.Phone;
import sam.sdcardtester.R;
import sam.sdcardtester.common.Ndk;
import sam.sdcardtester.db.HistoryDbHelper;
import sam.sdcardtester.db.TestRecord;

/** Speed tests started from the storage list; running the enqueued work is the phone's part. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestServiceTest {
    /**
     * 4L << 20 = 4,194,304 bytes.
     */
    private static final long TEST_SIZE = 4L << 20;
    private Application app;
    private File phoneDir;
    /**
     * Rebuilt by each start call; the helpers below always read the latest activity.
     */
    private MainActivity activity;
    /** The phone's job scheduler hands each job of a test to one live service. */
    private SpeedTestService service;

    /** A phone with an SD card: a second app-specific external directory. */
    public static class SdCardPhone extends MainApplication {
        /**
         * Static because the application is built by Robolectric; the test sets it before the
         * activity reads the folders.
         */
        static File sdDir;

        @Override
        public File[] getExternalFilesDirs(String type) {
            // Keeps the phone folder first and puts the SD folder second, matching rows 0 and 1.
            return new File[] {super.getExternalFilesDirs(type)[0], sdDir};
        }
    }

    @Before
    public void setUp() throws Exception {
        // a new process: JobIntentService keeps the first job scheduler it met in a static map
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The private field is reached by name, so if JobIntentService has no field of that name,
        // setUp throws and every test fails.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        phoneDir = Phone.phoneDir(app);
        Phone.registerStorage(phoneDir, 3L << 30);
        // Saved as a string with commit, which writes at once, so the activity sees the size when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("test_size_key", String.valueOf(TEST_SIZE)).commit();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An extra idle after setup so the rows are bound before row or progress reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.sdcard_list);
    }

    private List<String> row(int index) {
        return Phone.texts(list().getChildAt(index));
    }

    private int progress(int index) {
        return ((ProgressBar) list().getChildAt(index).findViewById(R.id.test_progress)).getProgress();
    }

    /** Taps the row and presses the confirm dialog's positive button; returns the dialog's extras. */
    private Intent tapAndConfirm(int index, String tag) {
        list().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's arguments are copied into a new Intent and used as the work's extras, such
        // as StoragePath.
        return new Intent().putExtras(dialog.getArguments());
    }

    /** Runs the work that SpeedTestService.start enqueued, as the phone's job scheduler would. */
    private void runWork(Intent work) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1000 must be pending, proving the confirm really enqueued the work before it is
        // run by hand.
        assertNotNull(scheduler.getPendingJob(1000));
        if (service == null) {
            // Created once and reused, so a later run sees what an earlier run left in the same
            // service.
            service = Robolectric.buildService(SpeedTestService.class).create().get();
        }
        // onHandleWork runs on the test thread, so the whole test finishes before this returns.
        service.onHandleWork(work);
        // The job is never run by the scheduler; cancelling it means the next runWork's check
        // needs a new enqueue.
        scheduler.cancelAll();
        // Delivers what the service posted to the main thread so the row is updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeedTestService")) {
            // Matches by prefix only, among messages logged under the tag SpeedTestService.
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private int recordCount() {
        // Integer.MAX_VALUE as limit loads every record.
        return HistoryDbHelper.getInstance(app).loadRecords(Integer.MAX_VALUE).size();
    }

    private String snackbarText() {
        List<String> texts = Phone.texts(activity.findViewById(R.id.main_layout));
        // The snackbar's text is taken as the last visible text under main_layout.
        return texts.get(texts.size() - 1);
    }

    @Test
    public void finishedTestShowsSpeedsWritesResultAndRecord() throws Exception {
        start();
        Intent work = tapAndConfirm(0, "start_test_confirm");
        // Testing is flagged for type 0 at confirm time, before any work has run.
        assertTrue(((MainApplication) app).isTesting(0));
        assertEquals(phoneDir.getCanonicalPath(), work.getStringExtra("StoragePath"));

        runWork(work);

        String speed = row(0).get(2);
        assertTrue(speed, speed.matches("Write: .+B/s, Read: .+B/s"));
        // Three texts means the status line is hidden once the test has finished.
        assertEquals(3, row(0).size()); // no status line
        assertEquals(100, progress(0));
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(phoneDir, "SdCardTester_speedrecord")))) {
            // The record file's first line is the same text the row shows.
            assertEquals(speed, reader.readLine());
        }
        TestRecord record = HistoryDbHelper.getInstance(app).loadRecords(1).get(0);
        assertEquals(0, record.storageType);
        assertEquals(TEST_SIZE, record.testDataSize);
        assertTrue(record.writeSpeed > 0 && record.readSpeed > 0);
        // The service's test file is gone after a finished run.
        assertFalse(new File(phoneDir, "_speedtest").exists());
        assertFalse(((MainApplication) app).isTesting(0));
        // native clearing ran, no dummy-file fallback
        assertTrue(logged("Test file page works: true"));
        assertFalse(logged("Dummy file size"));

        start();
        // A new activity shows the saved speed of the last test.
        assertEquals(speed, row(0).get(2));
        tapAndConfirm(0, "start_test_confirm");
        // The finished test cleared the flag, so a second one can start.
        assertTrue(((MainApplication) app).isTesting(0));
    }

    @Test
    @Config(application = SdCardPhone.class)
    public void sdCardTestRunsWhileOtherStorageIsRefused() throws Exception {
        // addExternalDir adds another external storage root; the app's own folder path sits under
        // it.
        File sdDir = new File(ShadowEnvironment.addExternalDir("sdcard1"), "Android/data/sam.sdcardtester/files");
        sdDir.mkdirs();
        SdCardPhone.sdDir = sdDir;
        // 2 GiB free for the SD card.
        Phone.registerStorage(sdDir, 2L << 30);
        start();
        assertEquals("SD card", row(1).get(0));

        Intent phoneWork = tapAndConfirm(0, "start_test_confirm");
        // The phone test is confirmed but not yet run, so tapping the SD row shows the refusal
        // snackbar instead of a dialog.
        list().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Another storage is being tested", snackbarText());
        // Finishing the phone test frees the way for the SD-card test.
        runWork(phoneWork);

        Intent work = tapAndConfirm(1, "start_test_confirm");
        assertEquals(sdDir.getCanonicalPath(), work.getStringExtra("StoragePath"));
        runWork(work);
        assertTrue(row(1).get(2).startsWith("Write: "));
        assertTrue(new File(sdDir, "SdCardTester_speedrecord").exists());
        // The newest record belongs to the SD card, storage type 1.
        assertEquals(1, HistoryDbHelper.getInstance(app).loadRecords(1).get(0).storageType);
    }

    @Test
    public void stoppedTestRestoresRowAndSavesNoRecord() throws Exception {
        start();
        Intent work = tapAndConfirm(0, "start_test_confirm");
        // Stopped before its work runs; the work is then run with the stop in effect and saves
        // nothing.
        tapAndConfirm(0, "stop_test_confirm");
        assertFalse(SpeedTestService.running);
        int records = recordCount();

        runWork(work);

        // The row returns to its start state: empty speed text and progress 0.
        assertEquals("", row(0).get(2));
        assertEquals(0, progress(0));
        assertEquals(records, recordCount());
        assertFalse(new File(phoneDir, "_speedtest").exists());
        assertFalse(((MainApplication) app).isTesting(0));
    }

    @Test
    public void tooLittleFreeSpaceRefusesStart() {
        // Free space exactly equal to the test size is already too little.
        Phone.registerStorage(phoneDir, TEST_SIZE);
        start();
        tapAndConfirm(0, "start_test_confirm");
        assertEquals("Not enough free space for the test size", snackbarText());
        assertFalse(((MainApplication) app).isTesting(0));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A refused start enqueues no job.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void progressBroadcastsReachTheRow() throws Exception {
        start();
        MainApplication application = (MainApplication) app;
        // a test larger than 9.2 GB still gives a sound speed
        application.testSize = 20L << 30;
        // Half the test written during phase 1 puts the bar at 25, checked below.
        application.bytesWritten = 10L << 30;
        application.writeStartTime = System.nanoTime();
        application.testPhase = 1;
        application.testRunning = true;
        SpeedUpdateService service = Robolectric.buildService(SpeedUpdateService.class).create().get();
        // onHandleWork keeps updating while testRunning holds, so it runs on its own thread while
        // the test thread drives the looper.
        Thread updater = new Thread(() -> service.onHandleWork(new Intent().putExtra("StorageType", 0)));
        updater.start();
        // Four texts means the status line has appeared.
        Phone.idleUntil(() -> row(0).size() == 4);
        // Clearing the flag ends the updater's loop; join waits for it before the checks.
        application.testRunning = false;
        updater.join();

        assertEquals("Testing write speed", row(0).get(3));
        // Nothing has been read yet, so the read speed is 0 B/s.
        assertTrue(row(0).get(2), row(0).get(2).matches("Write: [0-9.]+[KMG]B/s, Read: 0 B/s"));
        assertEquals(25, progress(0));

        // while the cache is cleared, the status cycles its dots
        application.testPhase = 2;
        String[] expected = {"Clearing cache", "Clearing cache.", "Clearing cache..", "Clearing cache...", "Clearing cache."};
        for (String status : expected) {
            // Each broadcast in phase 2 adds one dot to the status: it starts with none, then
            // cycles one, two, three dots and back to one.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UpdateProgress").putExtra("StorageType", 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(status, row(0).get(3));
        }
    }

    @Test
    public void cacheClearingFallsBackToDummyFilesOrIsSkipped() throws Exception {
        start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1L << 30;
        memory.availMem = 256L << 20;
        // 1 GiB total and 256 MiB available memory, the case the log below ties to 128 MB dummy
        // files.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        long[] largest = {0};
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                // Polls the file's length on its own thread to catch its peak size, since the file
                // is deleted by the end; the one-element array lets the lambda write the result.
                largest[0] = Math.max(largest[0], new File(phoneDir, "_dummy1").length());
            }
        });
        // With native loading off the service uses dummy files; the finally block turns it back on
        // for later tests.
        Ndk.nativeLoaded = false;
        try {
            Intent work = tapAndConfirm(0, "start_test_confirm");
            watcher.start();
            runWork(work);
            // the same service fills the cache again with new dummy files
            ShadowLog.clear();
            runWork(tapAndConfirm(0, "start_test_confirm"));
            assertTrue(logged("Delete file ok: _dummy2"));
        } finally {
            watcher.interrupt();
            Ndk.nativeLoaded = true;
        }
        watcher.join();
        // phones with at most 2 GiB get 128 MB dummy files
        assertTrue(logged("Dummy file size: 128, file num: 2"));
        // The peak size seen was 128L << 20 = 134,217,728 bytes.
        assertEquals(128L << 20, largest[0]);
        assertFalse(new File(phoneDir, "_dummy1").exists());
        assertFalse(new File(phoneDir, "_dummy2").exists());
        assertTrue(row(0).get(2).startsWith("Write: "));

        ShadowLog.clear();
        // With clear_cache off, neither the native nor the dummy-file path logs, yet the test
        // still finishes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clear_cache", false).commit();
        runWork(tapAndConfirm(0, "start_test_confirm"));
        assertFalse(logged("Test file page works"));
        assertFalse(logged("Dummy file size"));
        assertTrue(logged("Test finish"));
    }
}
