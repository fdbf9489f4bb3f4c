/*
 * Process-wide state shared by the screens: the progress and timing of the current speed test, the
 * list of storage paths, per-storage testing flags, and one ad banner that activities attach and
 * release. On startup it skips all setup inside LeakCanary's analyzer process; otherwise it
 * installs LeakCanary and starts the banner.
 */
package sam.sdcardtester;

import android.app.Application;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.squareup.leakcanary.LeakCanary;

import sam.sdcardtester.common.TestState;
import sam.sdcardtester.util.AdBanner;

public class MainApplication extends Application {

    public int testPhase;
    public long testSize;
    public long writeStartTime;
    public long writeEndTime;
    public long bytesRead;
    /**
     * Index 0 is the path MainActivity writes dummy files to, so the list must not be empty when
     * that menu item is used.
     */
    public ArrayList<String> storagePaths = new ArrayList<String>();
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    public volatile boolean testRunning;

    public long readStartTime;
    public long bytesWritten;
    public long readEndTime;

    private AdBanner manager;
    private boolean phoneTesting;
    private boolean sdCardTesting;

    public void releaseAdBanner() {
        manager.destroy();
    }

    public int getAdHeight() {
        return manager.getAdHeight();
    }

    /**
     * Two slots only: the value equal to TestState.phoneType selects phoneTesting, and any other
     * value selects sdCardTesting.
     */
    public boolean isTesting(int pathType) {
        if ( pathType == TestState.phoneType ) {
            return phoneTesting;
        } else {
            return sdCardTesting;
        }
    }

    public void attachAdBanner( ViewGroup layout ) {
        manager.attachTo( layout );
    }

    /**
     * Follows the same two-slot rule as isTesting.
     */
    public void setTesting(int pathType, boolean enabled) {
        if ( pathType == TestState.phoneType ) {
            phoneTesting = enabled;
        } else {
            sdCardTesting = enabled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // When this returns true, manager stays null, so releaseAdBanner, getAdHeight and
        // attachAdBanner must not be called afterwards.
        if ( LeakCanary.isInAnalyzerProcess(this) ) {
            return;
        }
        LeakCanary.install(this);
        manager = new AdBanner(this);
        manager.start();
    }

}
