/*
 * Helpers the tests share: they make Robolectric's StatFs report chosen sizes for a folder, give
 * the app's first external files folder, run the main looper until a condition holds, and collect
 * visible texts in layout order. registerStorage must run before an activity reads storage sizes
 * for the values to show.
 */
package sam.sdcardtester;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The phone's part in tests: what StatFs reports, and time for the main looper and tasks. */
public class Phone {
    /** Makes StatFs report the folder's real size, with the given free bytes. */
    public static void registerStorage(File dir, long freeBytes) {
        long block = ShadowStatFs.BLOCK_SIZE;
        // Free bytes are turned into whole blocks; a remainder below one block is dropped.
        int free = (int) (freeBytes / block);
        // The block count is at least the free count, so a free size above the real disk's total
        // still yields free no greater than total; free and available blocks are set alike.
        ShadowStatFs.registerStats(dir, (int) Math.max(dir.getTotalSpace() / block, free), free, free);
    }

    public static File phoneDir(Context context) {
        File dir = context.getExternalFilesDirs(null)[0];
        // The folder may not exist yet; it is created so stats can be registered and files written
        // in it.
        dir.mkdirs();
        return dir;
    }

    /** Runs the main looper until the condition holds, waiting for background tasks. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds: 500 × 20 ms = 10 s of looper time, and at least 500 × 10 ms = 5 s of
        // real sleep, which lets background threads make progress between rounds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** The texts of all shown text views below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false for a view that is gone or invisible, or has such an ancestor, so
        // hidden lines are skipped; a TextView has no children to visit.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
