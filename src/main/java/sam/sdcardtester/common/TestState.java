package sam.sdcardtester.common;

public class TestState {
    /**
     * Storage types, process-wide statics: phoneType is 0, sdCardType is 1.
     */
    public static int phoneType;
    public static int sdCardType = 1;
}
