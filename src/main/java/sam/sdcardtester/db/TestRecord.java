/*
 * Plain holder for one row of the test history table.
 */
package sam.sdcardtester.db;

public class TestRecord {
    public int id;
    public int storageType;
    public long writeSpeed;
    public long readSpeed;
    public long storageSize;
    public long testDataSize;
    public long testDate;
}
