/*
 * Provides stream closing that logs failures instead of throwing them. It also writes a file of
 * random blocks into a storage directory, syncs it to the device, reads it back and returns the
 * file's canonical path.
 */
package sam.sdcardtester.common;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import sam.sdcardtester.services.SpeedTestService;

public class FileIoUtils {
    /**
     * A null argument does nothing. An IOException from close is logged and swallowed, so calling
     * this from a finally block never hides an earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("IoHelper", String.format("Close test file stream fail: %s", e.getMessage()));
            }
        }
    }

    /**
     * The path is set as soon as it is resolved, so it is returned even if a later write or read
     * fails. Null comes back only when resolving the path throws.
     */
    public static String createDummyFile(String storagePath, int sizeMB, int counter, boolean checkRunningBeforeWrite) {
        int blockSize = 8 * 1024;
        String dummyFilePath = null;
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            // counter is zero-based, so counter 0 creates _dummy1 and counter 1 creates _dummy2.
            File dummyFile = new File(storagePath, "_dummy" + (counter + 1));
            dummyFilePath = dummyFile.getCanonicalPath();
            Log.d("IoHelper", String.format("Write dummy file: %s", dummyFile.getName()));
            out = new FileOutputStream(dummyFile, false); // false: overwrite if file exist
            final byte[] bytes = new byte[blockSize];
            final Random random = new Random();
            random.nextBytes(bytes);
            int fileSize = 0;
            // The file grows in whole 8 KiB blocks of the same random data. For example, 128 MB is
            // 134217728 bytes, which is exactly 16384 writes.
            int size = sizeMB * 1024 * 1024;
            // With checkRunningBeforeWrite set, clearing SpeedTestService.running stops the loop
            // early and leaves a shorter file. The read loop below checks the flag the same way.
            while (fileSize < size && (!checkRunningBeforeWrite || SpeedTestService.running)) {
                out.write(bytes);
                fileSize += blockSize;
            }
            // Syncing forces the data onto the device before the file is read back.
            out.getFD().sync();
            Log.d("IoHelper", "Write dummy file ok");
            closeQuietly(out); // Close output stream before opening input stream
            // Read the file back, one block per step
            in = new FileInputStream(dummyFile);
            fileSize = 0;
            while (fileSize < size && (!checkRunningBeforeWrite || SpeedTestService.running)) {
                in.read(bytes);
                fileSize += blockSize;
            }
            Log.d("IoHelper", "Read dummy file ok");
        } catch (IOException e) {
            Log.e("IoHelper", String.format("Write dummy file fail: %s", e.getMessage()));
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        return dummyFilePath;
    }
}
