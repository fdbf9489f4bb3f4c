/*
 * Loads the storage-cache native library on API 21 and above and declares its two native entry
 * points. nativeLoaded records whether the load succeeded.
 */
package sam.sdcardtester.common;

import android.os.Build;
import android.util.Log;

public class Ndk {
    public volatile static boolean nativeLoaded = false;

    static {
        try {
            // Below API 21 nothing is loaded and nativeLoaded stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                System.loadLibrary("storage-cache");
                nativeLoaded = true;
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("SpeedTestService", e.getMessage());
            nativeLoaded = false;
        }
    }

    public static native int testFilePagesInCache(final String filePath, final long testSize);
    public static native int clearStorageCache(final String storagePath, final long blockSize, final int mode);
}
