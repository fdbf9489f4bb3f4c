/*
 * Starts MainActivity under Robolectric with storage stats taken from the real disk, waits for the
 * storage list to fill, and prints the toolbar title, tab labels and each row's visible texts. The
 * whole decor view is then drawn into a bitmap and saved as a PNG, so the layout can be checked by
 * eye without a device.
 */
package sam.sdcardtester;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the phone does (README: the start command). Robolectric is the phone; its
 * only other part is StatFs reporting the storage folder's real sizes. Prints what the main
 * screen shows and writes its picture to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        File dir = Phone.phoneDir(RuntimeEnvironment.getApplication());
        // Registered before the activity is built, so the rows it loads read these stats; the free
        // size shown is the real disk's usable space.
        Phone.registerStorage(dir, dir.getUsableSpace());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.sdcard_list);
        // The rows are filled after setup returns, by background work, so one idle of the looper
        // is not enough and the list is polled instead.
        Phone.idleUntil(() -> rows.getChildCount() > 0);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Storage row " + (i + 1) + ": " + String.join(" | ", Phone.texts(rows.getChildAt(i))));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which setup has already laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, so the target folder must
        // already exist or FileOutputStream throws.
        File picture = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
