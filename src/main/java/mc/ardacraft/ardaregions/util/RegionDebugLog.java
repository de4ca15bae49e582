package mc.ardacraft.ardaregions.util;

/**
 * Combined client+server debug logging for region features.
 * Prefix: [ArdaRegions:SRV] server, [ArdaRegions:CLI] client, to disambiguate in shared logs.
 * Set {@link #ENABLED} to false to silence output.
 */
public final class RegionDebugLog {
    /**
     * This field is mutable, public and non-volatile. Changes made from another thread may not be
     * seen immediately.
     */
    public static boolean ENABLED = true;

    private RegionDebugLog() {
    }

    /** Log from server-side. */
    public static void srv(String msg) {
        if (ENABLED) System.out.println("[ArdaRegions:SRV] " + msg);
    }

    /** Log from client-side. */
    public static void cli(String msg) {
        if (ENABLED) System.out.println("[ArdaRegions:CLI] " + msg);
    }

    /** Log from server-side with throwable. */
    public static void srv(String msg, Throwable t) {
        if (ENABLED) {
            System.out.println("[ArdaRegions:SRV] " + msg);
            // The stack trace goes to stdout so it stays interleaved with the prefixed lines.
            if (t != null) t.printStackTrace(System.out);
        }
    }
}
