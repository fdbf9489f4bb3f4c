/*
 * While a speed test runs, polls the shared MainApplication state every two seconds and broadcasts
 * UpdateProgress with the progress and the current write and read speeds. The write phase maps to
 * 0–50 percent progress and the read phase to 50–100. Polling stops once testRunning is false,
 * which SpeedTestService clears after the read loop or on failure.
 */
package sam.sdcardtester.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sam.sdcardtester.MainApplication;
import sam.sdcardtester.common.TaggedLogger;

public class SpeedUpdateService extends JobIntentService {
    private TaggedLogger logger = new TaggedLogger("SpeedUpdateService");

    public static void start(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, SpeedUpdateService.class, 1001, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int storageType = intent.getIntExtra("StorageType", -1);
        MainApplication application = (MainApplication) getApplication();
        // Set to 1 once the final write speed has been computed from the recorded end time, so
        // that computation happens only once.
        int writeSpeedFinal = 0;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());

        logger.logDebug("storage type: %d, in tested: %b", storageType, application.isTesting(storageType));

        long readSpeed = 0;
        long writeSpeed = 0;
        int progress = 0;

        // The loop exits only through the testRunning check. An exception in any iteration is
        // ignored and polling continues.
        while (true) {
            try {
                // The sleep comes first, so the first update arrives after two seconds, and a test
                // that finishes sooner produces no update.
                Thread.sleep(2000);
                if (!application.testRunning) {
                    break;
                }

                int testPhase = application.testPhase;
                if (testPhase == 2) {
                    // Clearing the cache: write is done, report its final speed once
                    if (writeSpeedFinal == 0) {
                        // Example: 536870912 of 1073741824 bytes written gives 50, halved to 25.
                        // Progress then stays there for the rest of the cache phase.
                        progress = (int) (application.bytesWritten * 100 / application.testSize);
                        progress /= 2;
                        writeSpeed = (long) (application.bytesWritten * 1e9 / (application.writeEndTime - application.writeStartTime));
                        writeSpeedFinal = 1;
                    }
                } else if (testPhase == 1) {
                    progress = (int) (application.bytesWritten * 100 / application.testSize);
                    progress /= 2;
                    // The live write speed uses the current time because writeEndTime is not set
                    // yet.
                    writeSpeed = (long) (application.bytesWritten * 1e9 / (System.nanoTime() - application.writeStartTime));
                } else {
                    // Phase 0 and any other value are treated as reading. For example, 512 MiB
                    // read of 1 GiB gives 50 / 2 + 50 = 75.
                    progress = (int) (application.bytesRead * 100 / application.testSize);
                    progress = progress / 2 + 50;
                    // If the cache phase was skipped or fell between two polls, the final write
                    // speed is computed here instead.
                    if (writeSpeedFinal == 0) {
                        writeSpeed = (long) (application.bytesWritten * 1e9 / (application.writeEndTime - application.writeStartTime));
                        writeSpeedFinal = 1;
                    }
                    readSpeed = (long) (application.bytesRead * 1e9 / (System.nanoTime() - application.readStartTime));
                }

                logger.logDebug("Test type: %d, progress: %d", application.testPhase, progress);
                Intent updateProgress = new Intent("UpdateProgress")
                        .putExtra("Progress", progress)
                        .putExtra("StorageType", storageType)
                        .putExtra("WriteSpeed", writeSpeed)
                        .putExtra("ReadSpeed", readSpeed);
                broadcaster.sendBroadcast(updateProgress);
            } catch (Exception e) {
                // ignore
            }
        }

        logger.logDebug("SpeedUpdateService Finish");
    }
}
