/*
 * Holds one process-wide mutable static flag, which starts out false.
 */
package sam.sdcardtester.common;

public class AppFlags {
    public static boolean sampleRecords;
}
