/*
 * History tab: a pull-to-refresh list of past test results, loaded from HistoryDbHelper ten at a
 * time. The first page loads in onViewCreated and a swipe reloads it, both through
 * LoadRecordsTask, which replaces the adapter's list. Binding the last row starts LoadMoreTask,
 * which appends rows with ids below lastRecordId. The background tasks hold the fragment weakly
 * and do nothing if it has been collected. With the sampleRecords flag set, thirty made-up rows
 * are inserted on creation.
 */
package sam.sdcardtester.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import sam.sdcardtester.R;
import sam.sdcardtester.common.AppFlags;
import sam.sdcardtester.common.TaggedLogger;
import sam.sdcardtester.common.TestState;
import sam.sdcardtester.db.HistoryDbHelper;
import sam.sdcardtester.db.TestRecord;
import sam.sdcardtester.util.TestUtils;

// This fragment is also a SwipeRefreshLayout.OnRefreshListener instance.

public class HistoryFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Holds the rows shown and drives paging; it reads and writes loadMoreTask and lastRecordId on
     * the owning fragment directly.
     */
    private static class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

        private ArrayList<TestRecord> records;
        private HistoryFragment fragment;
        /**
         * Record dates are stored as epoch milliseconds, which format accepts as a Long.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd" );

        public static class RecordViewHolder extends RecyclerView.ViewHolder {

            public AppCompatTextView storageTypeView;
            public AppCompatTextView dateView;
            public AppCompatTextView sizeView;
            public AppCompatTextView speedView;

            public RecordViewHolder(View view) {
                super(view);
                storageTypeView = (AppCompatTextView) view.findViewById( R.id.record_storage_type );
                dateView = (AppCompatTextView) view.findViewById( R.id.record_date );
                sizeView = (AppCompatTextView) view.findViewById( R.id.record_test_size );
                speedView = (AppCompatTextView) view.findViewById( R.id.record_speed );
            }
        }

        public RecordAdapter(HistoryFragment fragment) {
            super();
            this.fragment = fragment;
            this.records = new ArrayList<TestRecord>();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from( parent.getContext() )
                        .inflate(R.layout.test_record_row, parent, false);

            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            TestRecord record = this.records.get(position);
            // Records whose type equals TestState.phoneType are labelled phone storage, and all
            // others SD card.
            if ( record.storageType == TestState.phoneType ) {
                holder.storageTypeView.setText( fragment.getString(R.string.phone_storage) );
            } else {
                holder.storageTypeView.setText( fragment.getString(R.string.sdcard_storage) );
            }
            holder.sizeView.setText( fragment.getString(
                    R.string.record_test_size, TestUtils.formatSize( record.testDataSize ) ) );
            holder.dateView.setText( fragment.getString(
                    R.string.record_date, dateFormat.format( record.testDate ) ) );
            holder.speedView.setText( fragment.getString(
                    R.string.record_speed,
                    TestUtils.formatSize( record.writeSpeed ),
                    TestUtils.formatSize( record.readSpeed ) ) );

            // Reaching the last row asks for the next page, starting below lastRecordId. It does
            // so only when no earlier load-more task is pending or running, so a fast scroll
            // starts at most one query at a time.
            if ( position == this.records.size() - 1 ) {
                if ( fragment.loadMoreTask == null ||
                     fragment.loadMoreTask.getStatus() == AsyncTask.Status.FINISHED )
                {
                    fragment.loadMoreTask = new LoadMoreTask(fragment.lastRecordId, fragment);
                    fragment.loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.records.size();
        }

        /**
         * Appends a page from LoadMoreTask after the existing rows.
         */
        public void addRecords(ArrayList<TestRecord> newRecords) {
            this.records.addAll( newRecords );
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole list with a first page, dropping any rows that paging appended
         * earlier.
         */
        public void setRecords(ArrayList<TestRecord> newRecords) {
            this.records.clear();
            this.records = newRecords;
            notifyDataSetChanged();
        }
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private TaggedLogger log = new TaggedLogger("HistoryFragment");
    private SwipeRefreshLayout refreshLayout;
    private RecordAdapter adapter;
    /**
     * loadTask serves the first load and reloadTask the swipe refresh; both use the same task
     * class.
     */
    private LoadRecordsTask loadTask, reloadTask;
    private LoadMoreTask loadMoreTask;
    /**
     * Smallest id loaded so far, used as the cut-off for the next LoadMoreTask; it stays 0 until
     * the first non-empty page arrives.
     */
    private int lastRecordId;

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // Started after the view exists, because onPostExecute may use refreshLayout, which
        // onCreateView has set by then.
        loadTask = new LoadRecordsTask(this, false);
        loadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        log.logDebug( "Start load test record" );
    }

    @Override
    public void onRefresh() {
        // Runs the same ten-row query as the first load and replaces the list, so the newest rows
        // appear at the top.
        reloadTask = new LoadRecordsTask(this, true);
        reloadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Created in onCreate, before any view, so a recreated view reattaches the same adapter
        // and data while this fragment instance lives.
        adapter = new RecordAdapter(this);

        // The sample rows are written on the main thread, before the first load starts.
        if ( AppFlags.sampleRecords ) {
            insertSampleRecords();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.record_list_refresh );
        refreshLayout.setColorSchemeColors( getResources().getColor(R.color.colorAccent) );
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recordList = (RecyclerView) view.findViewById( R.id.test_record_list );
        recordList.setHasFixedSize(true);
        recordList.setLayoutManager( new LinearLayoutManager(getActivity()) );
        recordList.setAdapter(adapter);

        return view;
    }

    // Load records

    private static class LoadRecordsTask extends AsyncTask<Void, Void, ArrayList<TestRecord> > {

        /**
         * Weak, so a pending query does not keep a destroyed fragment in memory.
         */
        private WeakReference<HistoryFragment> fragmentRef;
        private boolean refreshing;
        private HistoryDbHelper db;

        public LoadRecordsTask(HistoryFragment fragment, boolean refresh) {
            fragmentRef = new WeakReference<HistoryFragment>(fragment);
            // Needs the fragment attached when the task is built; after that the query uses only
            // the helper.
            db = HistoryDbHelper.getInstance( fragment.getActivity().getApplicationContext() );
            refreshing = refresh;
        }

        @Override
        protected ArrayList<TestRecord> doInBackground(Void... params) {
            ArrayList<TestRecord> records = db.loadRecords(10);
            return records;
        }

        @Override
        protected void onPostExecute(ArrayList<TestRecord> records) {

            HistoryFragment fragment = fragmentRef.get();
            if ( fragment == null ) {
                return;
            }

            // An empty result keeps the current list and only stops the refresh spinner.
            if ( records.size() == 0 ) {
                fragment.refreshLayout.setRefreshing(false);
                return;
            }

            fragment.log.logDebug( "Read test records count: %d", records.size() );
            // Rows arrive highest id first, so the last one has the smallest id and paging
            // continues below it.
            fragment.lastRecordId = records.get( records.size() - 1 ).id;
            fragment.adapter.setRecords( records );

            // Only a swipe reload stops the spinner here; the first load never starts it.
            if ( refreshing ) {
                fragment.refreshLayout.setRefreshing(false);
            }
        }
    }

    private static class LoadMoreTask extends AsyncTask<Void, Void, ArrayList<TestRecord> > {

        private WeakReference<HistoryFragment> fragmentRef;
        private HistoryDbHelper db;
        private int beforeId;

        public LoadMoreTask(int lastId, HistoryFragment fragment) {
            beforeId = lastId;
            fragmentRef = new WeakReference<HistoryFragment>(fragment);
            db = HistoryDbHelper.getInstance( fragment.getActivity().getApplicationContext() );
        }

        @Override
        protected ArrayList<TestRecord> doInBackground(Void... params) {
            return db.loadRecordsBefore(beforeId, 10);
        }

        @Override
        protected void onPostExecute(ArrayList<TestRecord> records) {
            // An empty page means no older rows. lastRecordId stays as it is, so binding the last
            // row again queries the same range.
            if ( records.size() == 0 ) {
                return;
            }

            HistoryFragment fragment = fragmentRef.get();
            if ( fragment == null ) {
                return;
            }

            // Moves the cut-off down, for example from 21 to 11 after rows 20 down to 11 arrive.
            fragment.lastRecordId = records.get( records.size() - 1 ).id;
            fragment.adapter.addRecords( records );
        }
    }

    /**
     * Writes thirty rows with storageType alternating 0 and 1, write speed i and read speed 2i.
     * Both sizes are 1024*1024*1024 = 1073741824, which still fits in an int before it is widened
     * to long.
     */
    private void insertSampleRecords() {
        HistoryDbHelper db = HistoryDbHelper.getInstance( getActivity().getApplicationContext() );
        TestRecord record;
        for ( int i = 0; i < 30; ++i ) {
            record = new TestRecord();
            record.storageType = i % 2;
            record.writeSpeed = i;
            record.readSpeed = i*2;
            record.storageSize = 1024 *1024 * 1024;
            record.testDataSize = 1024 *1024 * 1024;
            db.insertRecord( record );
        }
    }
}
