/*
 * Stores speed-test results in one SQLite table and reads them back newest first, in pages. One
 * shared helper is created lazily per process. Callers add a row with insertRecord and page
 * through rows with loadRecords followed by repeated loadRecordsBefore, each call passing the
 * smallest id seen so far. Ids come from SQLite's integer primary key, so larger ids belong to
 * newer rows.
 */
package sam.sdcardtester.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import sam.sdcardtester.common.TaggedLogger;

public class HistoryDbHelper extends SQLiteOpenHelper {

    private static final String recordTable = "test_record";
    private TaggedLogger log = new TaggedLogger("DbHelper");

    private static HistoryDbHelper instance;

    /**
     * Column names; both load methods list them in table order, so cursor indexes 0 to 6 match
     * TestRecord's fields.
     */
    public static class TestRecordCol {
        public static final String id = "_id";
        public static final String storageType = "storage_type";
        public static final String writeSpeed = "write_speed";
        public static final String readSpeed = "read_speed";
        public static final String storageSize = "storage_size";
        public static final String testDataSize = "test_data_size";
        public static final String testDate = "test_date";
    }

    /**
     * Synchronized, so two threads calling at once still share one helper; the context argument is
     * ignored once the helper exists.
     */
    public static synchronized HistoryDbHelper getInstance(Context context) {
        if ( instance == null ) {
            instance = new HistoryDbHelper(context);
        }
        return instance;
    }

    private HistoryDbHelper(Context context) {
        // Database version 1; onCreate runs only when the database file does not yet exist.
        super( context, "test_history.db", null, 1 );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + recordTable + " (_id INTEGER PRIMARY KEY," +
                     "storage_type INTEGER,write_speed INTEGER," +
                     "read_speed INTEGER,storage_size INTEGER," +
                     "test_data_size INTEGER,test_date INTEGER)";
        db.execSQL( sql );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The passed record's id and testDate are ignored: SQLite assigns the id, and the date is the
     * current time in milliseconds. Errors are logged, not thrown. endTransaction in finally
     * always closes the transaction, which commits only if setTransactionSuccessful was reached.
     */
    public void insertRecord(TestRecord record) {
        ContentValues values = new ContentValues();

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            long now = System.currentTimeMillis();

            values.put( TestRecordCol.storageType, record.storageType);
            values.put( TestRecordCol.writeSpeed, record.writeSpeed );
            values.put( TestRecordCol.readSpeed, record.readSpeed );
            values.put( TestRecordCol.storageSize, record.storageSize );
            values.put( TestRecordCol.testDataSize, record.testDataSize );
            values.put( TestRecordCol.testDate, now );

            long row = db.insert( recordTable, null, values );
            db.setTransactionSuccessful();

            // insert signals a failed row by returning -1 rather than throwing.
            if ( row == -1 ) {
                log.logDebug( "Insert test record fail" );
            }
        } catch ( Exception e ) {
            log.logError( "Insert test record error: %s", e.getMessage() );
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns at most limit rows, highest id first; an empty table gives an empty list.
     */
    public ArrayList<TestRecord> loadRecords(int limit) {
        String[] cols = new String[] { TestRecordCol.id, TestRecordCol.storageType,
                                       TestRecordCol.writeSpeed, TestRecordCol.readSpeed,
                                       TestRecordCol.storageSize, TestRecordCol.testDataSize,
                                       TestRecordCol.testDate };
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<TestRecord> records = new ArrayList<TestRecord>();

        String order = TestRecordCol.id + " DESC";

        // limit is passed as the text of the LIMIT clause.
        Cursor cur = db.query( recordTable, cols, null, null, null, null, order, String.valueOf( limit ) );
        while ( cur.moveToNext() ) {
            TestRecord record = new TestRecord();
            record.id = cur.getInt(0);
            record.storageType = cur.getInt(1);
            record.writeSpeed = cur.getLong(2);
            record.readSpeed = cur.getLong(3);
            record.storageSize = cur.getLong(4);
            record.testDataSize = cur.getLong(5);
            record.testDate = cur.getLong(6);
            records.add(record);
        }
        cur.close();
        log.logDebug("Read %d records", records.size());

        return records;
    }

    /**
     * Keyset paging that returns only rows whose id is below the given one, highest first. With
     * ids 1 to 30 and a limit of 10, loadRecords gives 30 down to 21, loadRecordsBefore(21, 10)
     * gives 20 down to 11, the next call gives 10 down to 1, and the one after that returns
     * nothing.
     */
    public ArrayList<TestRecord> loadRecordsBefore(int id, int limit) {
        String[] cols = new String[] { TestRecordCol.id, TestRecordCol.storageType,
                                       TestRecordCol.writeSpeed, TestRecordCol.readSpeed,
                                       TestRecordCol.storageSize, TestRecordCol.testDataSize,
                                       TestRecordCol.testDate };
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<TestRecord> records = new ArrayList<TestRecord>();

        String order = TestRecordCol.id + " DESC";

        Cursor cur = db.query( recordTable, cols, TestRecordCol.id + " < ?", new String[] { String.valueOf( id ) }, null, null, order,
                               String.valueOf( limit ) );
        while ( cur.moveToNext() ) {
            TestRecord record = new TestRecord();
            record.id = cur.getInt(0);
            record.storageType = cur.getInt(1);
            record.writeSpeed = cur.getLong(2);
            record.readSpeed = cur.getLong(3);
            record.storageSize = cur.getLong(4);
            record.testDataSize = cur.getLong(5);
            record.testDate = cur.getLong(6);
            records.add(record);
        }
        cur.close();
        return records;
    }
}
