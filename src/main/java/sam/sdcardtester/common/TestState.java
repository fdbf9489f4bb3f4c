package sam.sdcardtester.common;

public class TestState {
    /**
     * Process-wide statics; lastResult starts at 0, defaultValue at 1.
     */
    public static int lastResult;
    public static int defaultValue = 1;
}
