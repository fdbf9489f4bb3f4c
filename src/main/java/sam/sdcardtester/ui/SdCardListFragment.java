/*
 * Lists the device's app-specific storage directories (the first one as phone storage and, when
 * present, a second one as the SD card) as rows showing size, free space, last speed and test
 * progress, and lets a tap start or stop a speed test through a confirmation dialog. onCreate
 * takes the row list and two label/path pairs from a view model so they outlive recreation, reads
 * the storages once and builds a broadcast receiver; onStart and onStop register and unregister
 * that receiver with the local broadcast manager. The receiver applies "UpdateProgress",
 * "TestCancel" and "TestFinish" broadcasts to the adapter's entries, and the dialog's positive
 * listener either starts SpeedTestService or clears its running flag.
 */
package sam.sdcardtester.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import sam.sdcardtester.MainApplication;
import sam.sdcardtester.R;
import sam.sdcardtester.common.TaggedLogger;
import sam.sdcardtester.common.StringPair;
import sam.sdcardtester.common.TestState;
import sam.sdcardtester.services.SpeedTestService;
import sam.sdcardtester.util.TestUtils;

public class SdCardListFragment extends Fragment
implements ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * Rebuilt by loadStorages on every onCreate, but it wraps the view model's list, so the
     * entries themselves carry over.
     */
    private SdCardAdapter adapter;
    private BroadcastReceiver receiver;
    /**
     * Shared with the view model: first is the text shown on the row when no test runs
     * (result-file line or last finished speed), second is the canonical path used for free-space
     * checks.
     */
    private StringPair phoneStorage;
    private StringPair sdCardStorage;
    private RecyclerView recyclerView;
    private TaggedLogger log = new TaggedLogger("SdCardListFragment");

    /**
     * Builds the adapter over the given list and, only if that list is empty, fills it from
     * getExternalFilesDirs: index 0 becomes the phone entry and index 1, if any, the SD card
     * entry. The phone entry is always added first, so it sits at position 0, and each path is
     * also added to the application's storagePaths.
     */
    private void loadStorages(ArrayList<StorageEntry> list) {
        this.adapter = new SdCardAdapter(list, this);
        // Entries are kept in the view model, so the storages are only read once
        if (!list.isEmpty()) {
            return;
        }
        // Android returns one directory per storage volume here, and an element can be null when
        // its volume is not available.
        File[] dirs = this.getActivity().getApplicationContext().getExternalFilesDirs(null);
        if (dirs != null && dirs.length != 0) {
            // With no primary directory nothing is added, so the view model's list stays empty and
            // the next onCreate tries again.
            if (dirs[0] == null) {
                return;
            }
            try {
                // getCanonicalPath and StatFs can throw; the catch below then keeps any entry
                // already added.
                String phonePath = dirs[0].getCanonicalPath();
                StatFs phoneStat = new StatFs(phonePath);
                long phoneTotal = phoneStat.getTotalBytes();
                long phoneFree = phoneStat.getFreeBytes();
                // The label starts as the first line of the storage's result file, or null if it
                // can't be read.
                this.phoneStorage.first = this.readStorageLabel(phonePath);
                this.phoneStorage.second = phonePath;
                // The size label is formatted from total and free bytes; the speed slot starts as
                // the result-file label, which may be null and then shows as empty text.
                this.adapter.addEntry(new StorageEntry(TestState.phoneType, this.getString(R.string.storage_size, TestUtils.formatSize(phoneTotal), TestUtils.formatSize(phoneFree)), this.phoneStorage.first, phonePath, phoneTotal, phoneFree, phoneStat.getBlockSizeLong()));
                MainApplication application = (MainApplication)this.getActivity().getApplication();
                application.storagePaths.add(phonePath);
                // A second storage is used only when the array has more than one element and that
                // element is non-null.
                if (dirs.length != 1 && dirs[1] != null) {
                    String sdPath = dirs[1].getCanonicalPath();
                    StatFs sdStat = new StatFs(sdPath);
                    long sdTotal = sdStat.getTotalBytes();
                    long sdFree = sdStat.getFreeBytes();
                    this.log.logDebug("SD card block size: %d", sdStat.getBlockSizeLong());
                    this.sdCardStorage.first = this.readStorageLabel(sdPath);
                    this.sdCardStorage.second = sdPath;
                    this.adapter.addEntry(new StorageEntry(TestState.sdCardType, this.getString(R.string.storage_size, TestUtils.formatSize(sdTotal), TestUtils.formatSize(sdFree)), this.sdCardStorage.first, sdPath, sdTotal, sdFree, sdStat.getBlockSizeLong()));
                    application.storagePaths.add(sdPath);
                }
            }
            catch (Exception exception) {
                // keep whatever storages were added before the failure
            }
        }
    }

    public static SdCardListFragment newInstance() {
        return new SdCardListFragment();
    }

    /**
     * Reads progress (default -1) and write/read speeds (default 0) from the broadcast, writes the
     * formatted speed, progress and phase into the entry of the given storage type, then rebinds
     * all rows. The formatted speed is returned so TestFinish can keep it as the row's label.
     */
    private String updateProgress(Intent intent, int storageType, int testPhase) {
        int progress = intent.getIntExtra("Progress", -1);
        long writeSpeed = intent.getLongExtra("WriteSpeed", 0L);
        long readSpeed = intent.getLongExtra("ReadSpeed", 0L);
        String speed = this.getString(R.string.speed, TestUtils.formatSize(writeSpeed), TestUtils.formatSize(readSpeed));
        this.adapter.setSpeed(storageType, speed);
        this.adapter.setProgress(storageType, progress);
        int previousPhase = this.adapter.setTestState(storageType, testPhase);
        // animate when the status line appears or disappears
        if (previousPhase == -1 && testPhase != -1 || previousPhase != -1 && testPhase == -1) {
            TransitionManager.beginDelayedTransition(this.recyclerView);
        }
        this.adapter.notifyDataSetChanged();
        return speed;
    }

    /**
     * Queries free bytes again instead of using the value stored at load time, and treats free
     * space equal to the test size as too low.
     */
    private boolean isSpaceLow(int storageType) {
        long freeBytes;
        if (storageType == TestState.phoneType) {
            freeBytes = new StatFs(this.phoneStorage.second).getFreeBytes();
        } else {
            freeBytes = new StatFs(this.sdCardStorage.second).getFreeBytes();
        }
        return freeBytes <= TestUtils.getTestSize(this.getActivity().getApplicationContext());
    }

    /**
     * Returns the first line of the storage's result file. It returns null when the file is missing,
     * unreadable or empty.
     */
    private String readStorageLabel(String path) {
        // The file location for a storage path comes from TestUtils.getResultFile.
        File file = TestUtils.getResultFile(path, this.getActivity());
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            return bufferedReader.readLine();
        }
        catch (Exception exception) {
            return null;
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException iOException) {
                    // ignored
                }
            }
        }
    }

    /**
     * The receiver looks up the application through getActivity, so it relies on being registered
     * only between onStart and onStop.
     */
    private void createReceiver() {
        this.receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                int storageType = intent.getIntExtra("StorageType", -1);
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Progress broadcasts don't carry the phase; it is read from the application's
                // testPhase field.
                MainApplication application = (MainApplication)SdCardListFragment.this.getActivity().getApplication();
                switch (action) {
                    case "UpdateProgress": {
                        SdCardListFragment.this.updateProgress(intent, storageType, application.testPhase);
                        break;
                    }
                    case "TestCancel": {
                        // A cancelled test resets progress to 0 and puts back the stored label,
                        // which is either the last finished speed or the result-file line.
                        SdCardListFragment.this.adapter.setProgress(storageType, 0);
                        if (storageType == TestState.phoneType) {
                            SdCardListFragment.this.adapter.setSpeed(storageType, SdCardListFragment.this.phoneStorage.first);
                        } else {
                            SdCardListFragment.this.adapter.setSpeed(storageType, SdCardListFragment.this.sdCardStorage.first);
                        }
                        // setTestState returns the previous phase; the transition runs only if a
                        // status line was showing and is now hidden.
                        if (SdCardListFragment.this.adapter.setTestState(storageType, -1) != -1) {
                            TransitionManager.beginDelayedTransition(SdCardListFragment.this.recyclerView);
                        }
                        SdCardListFragment.this.adapter.notifyDataSetChanged();
                        break;
                    }
                    case "TestFinish": {
                        // Passing -1 hides the status line, and the returned speed becomes the
                        // label that a later cancel restores.
                        String speed = SdCardListFragment.this.updateProgress(intent, storageType, -1);
                        if (storageType == TestState.phoneType) {
                            SdCardListFragment.this.phoneStorage.first = speed;
                        } else {
                            SdCardListFragment.this.sdCardStorage.first = speed;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The lists are indexed by row position. onActivityCreated restores them in the same order.
        bundle.putIntegerArrayList("mProgressKey", this.adapter.getProgressList());
        bundle.putStringArrayList("mSpeedKey", this.adapter.getSpeedList());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("UpdateProgress");
        intentFilter.addAction("TestCancel");
        intentFilter.addAction("TestFinish");
        // The receiver created in onCreate is registered here, and onStop unregisters it before calling
        // super.
        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).unregisterReceiver(this.receiver);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (bundle == null) {
            return;
        }
        this.adapter.restoreProgress(bundle.getIntegerArrayList("mProgressKey"));
        this.adapter.restoreSpeeds(bundle.getStringArrayList("mSpeedKey"));
    }

    /**
     * Dialog 0 confirms starting a test and dialog 1 confirms stopping one; any other id gets no
     * listener. The stop dialog's bundle only holds StorageType, so for it the path and sizes read
     * here are Bundle defaults and go unused.
     */
    @Override
    public DialogInterface.OnClickListener getPositiveListener(final int dialogId, final Bundle bundle) {
        final int storageType = bundle.getInt("StorageType");
        final String path = bundle.getString("StoragePath");
        final long totalBytes = bundle.getLong("StorageSize");
        final long freeBytes = bundle.getLong("StorageFreeSize");
        final long blockSize = bundle.getLong("BlockSize");
        if (dialogId != 0) {
            if (dialogId != 1) {
                return null;
            }
            return new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Stopping only clears the static running flag; nothing here updates the
                        // row.
                        SpeedTestService.running = false;
                    }
                }
            };
        }
        return new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                // The space check runs before anything is marked as testing, so a refused start
                // leaves the application state unchanged.
                if (SdCardListFragment.this.isSpaceLow(storageType)) {
                    Snackbar.make(SdCardListFragment.this.getView(), SdCardListFragment.this.getString(R.string.space_not_enough_prompt), Snackbar.LENGTH_LONG).show();
                    return;
                }
                ((MainApplication)SdCardListFragment.this.getActivity().getApplication()).setTesting(storageType, true);
                Intent intent = new Intent().putExtra("StorageType", storageType).putExtra("StoragePath", path).putExtra("StorageSize", totalBytes).putExtra("StorageFreeSize", freeBytes).putExtra("BlockSize", blockSize);
                SpeedTestService.running = true;
                SpeedTestService.start(SdCardListFragment.this.getActivity().getApplicationContext(), intent);
            }
        };
    }

    @Override
    public DialogInterface.OnCancelListener getCancelListener(int dialogId, Bundle bundle) {
        return null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The pairs are taken from the view model before loadStorages because it writes labels and
        // paths into them; the receiver is created here so onStart always has one to register.
        super.onCreate(bundle);
        StorageViewModel viewModel = ViewModelProviders.of(this).get(StorageViewModel.class);
        this.phoneStorage = viewModel.phoneStorage;
        this.sdCardStorage = viewModel.sdCardStorage;
        this.loadStorages(viewModel.entries);
        this.createReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The adapter built in onCreate is attached here, after its entries are already loaded.
        View view = layoutInflater.inflate(R.layout.fragment_sdcard_list, viewGroup, false);
        this.recyclerView = (RecyclerView)view.findViewById(R.id.sdcard_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        return view;
    }

    /**
     * Holds one row per storage entry, finds an entry by storage type (first match) for updates,
     * and is the click listener for every row view.
     */
    private static class SdCardAdapter
    extends RecyclerView.Adapter<SdCardAdapter.ViewHolder>
    implements View.OnClickListener {
        private ArrayList<StorageEntry> entries;
        private SdCardListFragment fragment;

        public SdCardAdapter(ArrayList<StorageEntry> arrayList, SdCardListFragment sdCardListFragment) {
            this.entries = arrayList;
            this.fragment = sdCardListFragment;
        }

        /**
         * Doesn't notify observers; it is only called while loading, before the adapter is set on
         * the list.
         */
        public void addEntry(StorageEntry storageEntry) {
            this.entries.add(storageEntry);
        }

        /**
         * Copies progress per row in row order, matching the indexes restoreProgress uses.
         */
        public ArrayList<Integer> getProgressList() {
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            for (int i = 0; i < this.entries.size(); ++i) {
                arrayList.add(this.entries.get(i).progress);
            }
            return arrayList;
        }

        public ArrayList<String> getSpeedList() {
            ArrayList<String> arrayList = new ArrayList<String>();
            for (int i = 0; i < this.entries.size(); ++i) {
                arrayList.add(this.entries.get(i).speed);
            }
            return arrayList;
        }

        @Override
        public int getItemCount() {
            return this.entries.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            StorageEntry entry = this.entries.get(position);
            if (entry.type == TestState.phoneType) {
                viewHolder.typeView.setText(this.fragment.getString(R.string.phone_storage));
            } else {
                viewHolder.typeView.setText(this.fragment.getString(R.string.sdcard_storage));
            }
            viewHolder.sizeView.setText(entry.sizeLabel);
            if (entry.speed != null) {
                viewHolder.speedView.setText(entry.speed);
            } else {
                viewHolder.speedView.setText("");
            }
            if (entry.status == null) {
                viewHolder.statusView.setVisibility(View.GONE);
                viewHolder.statusView.setText("");
            } else {
                viewHolder.statusView.setVisibility(View.VISIBLE);
                viewHolder.statusView.setText(entry.status);
            }
            viewHolder.progressBar.setProgress(entry.progress);
            viewHolder.itemView.setTag(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every row view gets this adapter as its click listener, so one onClick serves all
            // rows.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sdcard_row, viewGroup, false);
            view.setOnClickListener(this);
            return new ViewHolder(view);
        }

        @Override
        public void onClick(View view) {
            MainApplication application = (MainApplication)this.fragment.getActivity().getApplication();
            // The tag is the position set in the last onBindViewHolder for this view.
            int position = (Integer)view.getTag();
            StorageEntry storageEntry = this.entries.get(position);
            String typeLabel = ((AppCompatTextView)view.findViewById(R.id.storage_type)).getText().toString();
            Bundle bundle = new Bundle();
            // The type sent to the dialog is derived from the row's displayed label, which onBindViewHolder sets
            // from the entry type.
            int storageType = typeLabel.equals(this.fragment.getString(R.string.phone_storage)) ? TestState.phoneType : TestState.sdCardType;
            if (application.isTesting(TestState.phoneType) && storageEntry.type == TestState.phoneType || application.isTesting(TestState.sdCardType) && storageEntry.type == TestState.sdCardType) {
                bundle.putInt("StorageType", storageType);
                ConfirmDialogFragment.newInstance(1, R.string.confirm_stop_test, bundle).show(this.fragment.getActivity().getSupportFragmentManager(), "stop_test_confirm");
                return;
            }
            if (!application.isTesting(TestState.phoneType) && !application.isTesting(TestState.sdCardType)) {
                bundle.putInt("StorageType", storageType);
                bundle.putString("StoragePath", storageEntry.path);
                bundle.putLong("StorageSize", storageEntry.totalBytes);
                bundle.putLong("StorageFreeSize", storageEntry.freeBytes);
                bundle.putLong("BlockSize", storageEntry.blockSize);
                ConfirmDialogFragment.newInstance(0, R.string.confirm_start_test, bundle).show(this.fragment.getActivity().getSupportFragmentManager(), "start_test_confirm");
                return;
            }
            Snackbar.make(view, this.fragment.getString(R.string.in_test_prompt), Snackbar.LENGTH_LONG).show();
        }

        /**
         * Restores by index, so it depends on the entries being in the same order as when they
         * were saved.
         */
        public void restoreProgress(ArrayList<Integer> arrayList) {
            for (int i = 0; i < arrayList.size(); ++i) {
                this.entries.get(i).progress = arrayList.get(i);
            }
        }

        public void restoreSpeeds(ArrayList<String> arrayList) {
            for (int i = 0; i < arrayList.size(); ++i) {
                this.entries.get(i).speed = arrayList.get(i);
            }
        }

        /**
         * Only the first entry with the given type is changed.
         */
        public void setProgress(int storageType, int progress) {
            for (StorageEntry storageEntry : this.entries) {
                if (storageEntry.type == storageType) {
                    storageEntry.progress = progress;
                    break;
                }
            }
        }

        public void setSpeed(int storageType, String speed) {
            for (StorageEntry storageEntry : this.entries) {
                if (storageEntry.type == storageType) {
                    storageEntry.speed = speed;
                    break;
                }
            }
        }

        /**
         * Stores the new phase in the matching entry and sets its status text: -1 clears it, 0
         * shows the read prompt, 1 the write prompt and 2 the clear-cache prompt. Any other value
         * updates the phase but leaves the status as it was. The previous phase is returned; if no
         * entry has the type, nothing changes and 0 is returned.
         */
        public int setTestState(int storageType, int state) {
            for (int i = 0; i < this.entries.size(); ++i) {
                StorageEntry storageEntry = this.entries.get(i);
                if (storageEntry.type != storageType) continue;
                int previousState = storageEntry.state;
                storageEntry.state = state;
                String status;
                if (state == -1) {
                    status = null;
                } else if (state == 0) {
                    status = this.fragment.getString(R.string.read_test_prompt);
                } else if (state == 1) {
                    status = this.fragment.getString(R.string.write_test_prompt);
                } else if (state == 2) {
                    status = this.fragment.getString(R.string.clear_cache_prompt);
                    // cycle the trailing dots while the cache is being cleared
                    if (storageEntry.status != null && storageEntry.status.startsWith(status)) {
                        if (storageEntry.status.endsWith("...")) {
                            status = storageEntry.status.substring(0, storageEntry.status.length() - 2);
                        } else {
                            status = storageEntry.status + ".";
                        }
                    }
                } else {
                    return previousState;
                }
                storageEntry.status = status;
                return previousState;
            }
            return 0;
        }

        /**
         * Looks up the five row views once per view holder so binding doesn't search the layout
         * again.
         */
        public static class ViewHolder
        extends RecyclerView.ViewHolder {
            public AppCompatTextView typeView;
            public AppCompatTextView sizeView;
            public AppCompatTextView speedView;
            public AppCompatTextView statusView;
            public ProgressBar progressBar;

            public ViewHolder(View view) {
                super(view);
                this.typeView = (AppCompatTextView)view.findViewById(R.id.storage_type);
                this.sizeView = (AppCompatTextView)view.findViewById(R.id.storage_size);
                this.speedView = (AppCompatTextView)view.findViewById(R.id.storage_speed);
                this.progressBar = (ProgressBar)view.findViewById(R.id.test_progress);
                this.statusView = (AppCompatTextView)view.findViewById(R.id.test_status);
            }
        }

    }

    /**
     * One storage row: its type, path and sizes from StatFs, plus the test progress, speed text,
     * phase and status text that the adapter updates.
     */
    private static class StorageEntry {
        public int progress;
        public long blockSize;
        public String status;
        public long freeBytes;
        public String path;
        public String sizeLabel;
        public String speed;
        /**
         * -1 means no test phase, which is the value that keeps the status line hidden.
         */
        public int state = -1;
        public long totalBytes;
        public int type;

        public StorageEntry(int type, String sizeLabel, String speed, String path, long totalBytes, long freeBytes, long blockSize) {
            this.type = type;
            this.sizeLabel = sizeLabel;
            this.speed = speed;
            this.path = path;
            this.totalBytes = totalBytes;
            this.freeBytes = freeBytes;
            this.blockSize = blockSize;
        }
    }

    /**
     * Obtained through ViewModelProviders.of(this), so the same instance, with its entries and
     * label/path pairs, comes back when the fragment is recreated for a configuration change.
     */
    public static class StorageViewModel
    extends ViewModel {
        public ArrayList<StorageEntry> entries = new ArrayList<>();
        public StringPair phoneStorage = new StringPair();
        public StringPair sdCardStorage = new StringPair();
    }

}
