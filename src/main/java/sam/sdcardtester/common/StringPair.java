/*
 * Mutable holder for two strings, exposed as public fields.
 */
package sam.sdcardtester.common;

public class StringPair {
    public String first;
    public String second;
}
