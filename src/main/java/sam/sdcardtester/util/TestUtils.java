/*
 * Static helpers for the speed test: where the result file goes, the configured test size and
 * human-readable byte sizes.
 */
package sam.sdcardtester.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

import sam.sdcardtester.R;

public class TestUtils {

    public static File getResultFile(String storagePath, Context context) {
        String resultFileName = context.getString(R.string.app_name) + "_speedrecord";
        return new File(storagePath, resultFileName);
    }

    public static long getTestSize(Context context) {
        // The default is 1 GiB. The preference is stored as a string, so a non-numeric value makes
        // parseLong throw NumberFormatException.
        long ret = 1073741824;
        String key = "test_size_key";
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, ret + "");

        return Long.parseLong(value);
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // exp is the power of 1024 that fits. For example, 1572864 gives exp 2, prefix M, and the
        // text 1.5MB.
        int exp = (int) (Math.log(size) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f%sB", size / Math.pow(1024, exp), String.valueOf(pre));
    }
}
