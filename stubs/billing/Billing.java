package billing;

/**
 * Stand-in for the app store's billing service, which this machine cannot reach: nothing can be
 * bought, and every question about a purchase answers unpaid. Only a test's own call may mark the
 * pro version as owned.
 */
public final class Billing {
    private static boolean owned;

    private Billing() {
    }

    public static boolean isOwned() {
        return owned;
    }

    /** Starts a purchase; the store is not there, so it never completes. */
    public static boolean purchase() {
        return false;
    }

    /** For tests only. */
    public static void setOwnedForTest(boolean value) {
        owned = value;
    }
}
