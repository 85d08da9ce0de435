// Stand-in for the renderer's viewpoint.platform.CrashReport: where the renderer reports its own failures.
package viewpoint.platform;

public class CrashReport {
    public static volatile String lastOrigin;
    public static volatile Throwable lastThrown;

    /** Records and prints one failure of the renderer; the renderer goes on. */
    public static void report(String origin, Throwable thrown) {
        lastOrigin = origin;
        lastThrown = thrown;
        System.err.println("[viewpoint] crash in " + origin + ": " + thrown);
    }
}
