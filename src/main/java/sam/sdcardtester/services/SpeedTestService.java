/*
 * Runs one storage speed test as background work. It writes a test file of random 8 KiB blocks,
 * optionally pushes the file out of the page cache, reads it back and then reports the result.
 * Byte counts, timestamps and the current phase live in fields of the shared MainApplication,
 * which SpeedUpdateService polls to broadcast progress while this work runs. The static running
 * flag is checked in the write, read and cache-filling loops; once it is cleared, the remaining
 * work is cut short and TestCancel is broadcast instead of results. Cache eviction first tries the
 * native library and falls back to filling memory with dummy files.
 */
package sam.sdcardtester.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import sam.sdcardtester.MainApplication;
import sam.sdcardtester.R;
import sam.sdcardtester.common.FileIoUtils;
import sam.sdcardtester.common.Ndk;
import sam.sdcardtester.common.TaggedLogger;
import sam.sdcardtester.db.HistoryDbHelper;
import sam.sdcardtester.db.TestRecord;
import sam.sdcardtester.util.TestUtils;

public class SpeedTestService extends JobIntentService {

    /**
     * Cancellation flag read here and by FileIoUtils.createDummyFile; this class never assigns it.
     */
    public volatile static boolean running;

    private TaggedLogger logger = new TaggedLogger("SpeedTestService");
    private MainApplication application;
    private LocalBroadcastManager broadcaster;
    private long readSpeed;
    private long writeSpeed;
    /**
     * Canonical paths of the dummy files made by fillCache. The list is emptied after every fill,
     * once the files are deleted.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * One StatFs per entry of application.storagePaths, with the same index. It is built on the
     * first findFreePath call and refreshed with restat on later calls.
     */
    private StatFs[] mountStats;
    private int dummyFileSizeMb;
    private int fileCount;

    public static void start(Context context, Intent intent) {
        // Job id 1000 identifies this work; SpeedUpdateService enqueues under 1001.
        SpeedTestService.enqueueWork(context, SpeedTestService.class, 1000, intent);
    }

    /**
     * If the native probe shows that page residency can be measured, this asks native code to
     * clear the cache and then verifies. The dummy-file fallback runs when the probe fails or when
     * clearing or verification fails.
     */
    private void clearPageCache(String filePath, long fileSize) {
        boolean nativeWorks = probeNativeCache();

        if (nativeWorks) {
            if (clearCacheAndTest(filePath, fileSize)) {
                return;
            }
        }

        fillCache(filePath, fileSize, nativeWorks);
    }

    // Fills memory with dummy files so the test file's pages are pushed out of the page cache
    private void fillCache(String filePath, long fileSize, boolean nativeWorks) {
        // Dummy file size and count are recomputed from current memory on every fill.
        computeMemoryLimits();

        // testResult starts non-zero so the loop is entered. With native support, the loop stops
        // once the residency test returns 0, the value clearCacheAndTest counts as success.
        // Without native support it stays 1, so only cancellation, no free storage or reaching
        // fileCount files ends the loop.
        int testResult = 1;
        try {
            while (running && testResult != 0) {
                String storagePath = findFreePath();
                // Stops when no mount has more than 1 GiB free or when fileCount files already
                // exist.
                if (storagePath == null || paths.size() >= fileCount) {
                    break;
                }

                // paths.size() serves as the counter, so files are named _dummy1, _dummy2 and so
                // on in order.
                String currentPath = FileIoUtils.createDummyFile(storagePath, dummyFileSizeMb, paths.size(), true);
                paths.add(currentPath);

                if (nativeWorks) {
                    testResult = Ndk.testFilePagesInCache(filePath, fileSize);
                }
            }
        } finally {
            // Deletion sits in finally, so dummy files are removed even if the loop exits through
            // an exception.
            for (String path : paths) {
                File file = new File(path);
                if (file.delete()) {
                    logger.logDebug("Delete file ok: %s", file.getName());
                } else {
                    logger.logError("Delete file fail: %s", file.getName());
                }
            }
            paths.clear();
        }
    }

    /**
     * Success needs a zero return from both clearStorageCache and the residency test; any non-zero
     * clear result skips the test.
     */
    private boolean clearCacheAndTest(String filePath, long fileSize) {
        int clearResult = Ndk.clearStorageCache(filePath, fileSize, 0);
        if (clearResult != 0) {
            return false;
        }

        int testResult = Ndk.testFilePagesInCache(filePath, fileSize);
        return testResult == 0;
    }

    private void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.logError("Close test file stream fail: %s", e.getMessage());
            }
        }
    }

    /**
     * Speeds are in bytes per second: bytes times 1e9 divided by elapsed nanoseconds. For example,
     * 1073741824 bytes in 4e9 ns gives 268435456 B/s.
     */
    private void computeSpeeds(MainApplication application) {
        writeSpeed = (long) (application.bytesWritten * 1e9 / (application.writeEndTime - application.writeStartTime));
        readSpeed = (long) (application.bytesRead * 1e9 / (application.readEndTime - application.readStartTime));
    }

    private void computeMemoryLimits() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager service = (ActivityManager) getApplication().getSystemService(ACTIVITY_SERVICE);
        service.getMemoryInfo(memoryInfo);

        logger.logDebug("total: %d, available: %d", memoryInfo.totalMem / 1024, memoryInfo.availMem / 1024);

        // Devices with at most 2 GiB of total RAM use 128 MB dummy files; the rest use 256 MB.
        dummyFileSizeMb = memoryInfo.totalMem <= 2 * 1024 * 1024 * 1024L ? 128 : 256;
        // This is how many dummy files fit in available memory. For example, 3 GiB available with
        // 256 MB files gives 3072 / 256 = 12.
        fileCount = (int) (memoryInfo.availMem / (dummyFileSizeMb * 1024 * 1024));

        logger.logDebug("Dummy file size: %d, file num: %d", dummyFileSizeMb, fileCount);
    }

    private String findFreePath() {
        if (mountStats != null) {
            for (int i = 0; i < mountStats.length; i++) {
                mountStats[i].restat(application.storagePaths.get(i));
            }
        } else {
            mountStats = new StatFs[application.storagePaths.size()];
            for (int i = 0; i < application.storagePaths.size(); i++) {
                mountStats[i] = new StatFs(application.storagePaths.get(i));
            }
        }

        // Returns the first path, in list order, with more than 1 GiB free, or null if none has
        // that much.
        for (int i = 0; i < mountStats.length; i++) {
            if (mountStats[i].getFreeBytes() > 1024 * 1024 * 1024L) {
                return application.storagePaths.get(i);
            }
        }

        return null;
    }

    private void saveRecord(int storageType, long writeSpeed, long readSpeed, long storageSize, long testSize) {
        HistoryDbHelper db = HistoryDbHelper.getInstance(getApplicationContext());

        TestRecord entity = new TestRecord();
        entity.storageType = storageType;
        entity.writeSpeed = writeSpeed;
        entity.readSpeed = readSpeed;
        entity.storageSize = storageSize;
        entity.testDataSize = testSize;
        db.insertRecord(entity);
    }

    private boolean probeNativeCache() {
        // Writes and reads back a 1 MB probe file, _dummy1, in the first storage path, ignoring
        // the running flag. A non-zero residency result for this freshly used file is taken to
        // mean the native test works.
        String worksFile = FileIoUtils.createDummyFile(application.storagePaths.get(0), 1, 0, false);

        int testResult = Ndk.testFilePagesInCache(worksFile, 1048576);
        boolean nativeWorks = testResult != 0;

        if (!new File(worksFile).delete()) {
            logger.logError("Delete file fail: %s", worksFile);
        }

        logger.logDebug("Test file page works: %b", nativeWorks);

        return nativeWorks;
    }

    private void broadcastFinish(int storageType) {
        // Progress 100 marks completion; the speeds are the ones computeSpeeds just stored.
        Intent intent = new Intent("TestFinish")
                .putExtra("Progress", 100)
                .putExtra("StorageType", storageType)
                .putExtra("WriteSpeed", writeSpeed)
                .putExtra("ReadSpeed", readSpeed);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancel(int storageType) {
        Intent intent = new Intent("TestCancel")
                .putExtra("StorageType", storageType);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * readEndTime must be set before computeSpeeds uses it. The result file and finish broadcast
     * come before the history record, so a failure writing the file skips both later steps.
     */
    private void runAndReport(String storagePath, int storageType, long storageSize, long testSize) throws IOException {
        if (running) {
            application.readEndTime = System.nanoTime();

            computeSpeeds(application);

            writeResultFile(storagePath);

            broadcastFinish(storageType);

            saveRecord(storageType, writeSpeed, readSpeed, storageSize, testSize);
        } else {
            broadcastCancel(storageType);
        }
    }

    private void writeResultFile(String storagePath) throws IOException {
        // The result file sits in the tested storage path and is named from the app name plus
        // _speedrecord; FileWriter overwrites it each run.
        File recordFile = TestUtils.getResultFile(storagePath, this);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(recordFile);
            String speedString = getString(
                    R.string.speed,
                    TestUtils.formatSize(writeSpeed),
                    TestUtils.formatSize(readSpeed)
            );
            fileWriter.write(speedString);
        } finally {
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
    }

    /**
     * Phases, as read by SpeedUpdateService: 1 while writing, 2 while clearing the cache, 0 while
     * reading. Both streams are closed again in finally, which is harmless after the earlier close
     * because closeStream logs any error.
     */
    private void runSpeedTest(File testFile, long testSize, long storageSize, String storagePath, int storageType) throws IOException {
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            int blockSize = 8 * 1024;
            out = new FileOutputStream(testFile, false); // false: overwrite if file exist
            final byte[] bytes = new byte[blockSize];
            final Random random = new Random();
            random.nextBytes(bytes);

            application.writeStartTime = System.nanoTime();
            logger.logDebug("Start write test");
            // Whole 8 KiB blocks are written until testSize is reached, so bytesWritten can pass
            // testSize when it is not a multiple of 8192.
            while (running && application.bytesWritten < testSize) {
                out.write(bytes);
                application.bytesWritten += blockSize;
            }
            out.flush();
            // Flush and sync make the write timing include the device, not only buffering.
            out.getFD().sync();
            closeStream(out); // Close output stream before opening input stream
            logger.logDebug("Close output stream");

            // bytesWritten is set to exactly testSize here, whether the loop overshot or stopped
            // early.
            application.bytesWritten = testSize;
            application.writeEndTime = System.nanoTime();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The clear_cache preference defaults to true; when it is false the cache step is
            // skipped entirely.
            boolean clearCacheKey = sharedPreferences.getBoolean("clear_cache", true);
            if (clearCacheKey) {
                application.testPhase = 2; // clearing the cache
                // Without the native library, fillCache runs with no residency check, so it keeps
                // writing dummy files until it hits a limit or is cancelled.
                if (Ndk.nativeLoaded) {
                    clearPageCache(testFile.getCanonicalPath(), testSize);
                } else {
                    fillCache(testFile.getCanonicalPath(), testSize, false);
                }
            }

            application.testPhase = 0; // reading
            // The read timer starts after the cache step, so eviction time is not counted in the
            // read speed.
            application.readStartTime = System.nanoTime();
            logger.logDebug("Start read test");

            in = new FileInputStream(testFile);
            while (running && application.bytesRead < testSize) {
                int read = in.read(bytes);
                application.bytesRead += read;
            }
            // Clearing testRunning ends SpeedUpdateService's polling loop when it next wakes.
            application.testRunning = false;

            runAndReport(storagePath, storageType, storageSize, testSize);

            logger.logDebug("Test finish");
        } finally {
            closeStream(out);
            closeStream(in);
            logger.logDebug("Close the test file stream");
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Missing extras give -1 for the type and size; storagePath must be present for the test
        // file to be built.
        int storageType = intent.getIntExtra("StorageType", -1);
        String storagePath = intent.getStringExtra("StoragePath");

        broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        // The file under test is _speedtest in the chosen storage path. It is deleted in finally
        // whatever the outcome.
        File testFile = new File(storagePath, "_speedtest");
        long testSize = TestUtils.getTestSize(getApplicationContext());
        long storageSize = intent.getLongExtra("StorageSize", -1);
        logger.logDebug("Test size: %d", testSize);

        application = (MainApplication) getApplication();
        // Shared counters are reset before SpeedUpdateService starts, so its polls never see
        // values from a previous run.
        application.testSize = testSize;
        application.bytesWritten = 0;
        application.bytesRead = 0;
        application.testPhase = 1; // writing
        application.testRunning = true;
        SpeedUpdateService.start(getApplicationContext(), intent);

        try {
            runSpeedTest(testFile, testSize, storageSize, storagePath, storageType);
        } catch (Exception e) {
            application.testRunning = false;
            logger.logError("Speed test fail: %s", e.getMessage());
        } finally {
            if (!testFile.delete()) {
                logger.logError("Delete test file fail");
            }
            logger.logDebug("Delete the test file");
            application.setTesting(storageType, false);
        }
    }
}
