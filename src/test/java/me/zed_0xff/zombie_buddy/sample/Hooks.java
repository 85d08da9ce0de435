package me.zed_0xff.zombie_buddy.sample;

import java.util.ArrayList;
import java.util.List;

import me.zed_0xff.zombie_buddy.Patch;
import me.zed_0xff.zombie_buddy.sample.game.Late;

/** The sample mod's patches on the stand-in targets of sample.game. */
public class Hooks {
    /**
     * Static, so it is shared by every test. Tests that read it clear it first.
     */
    public static final List<Object> seen = new ArrayList<>();
    public static Throwable thrown;

    /** A negative add is skipped. */
    @Patch(className = "me.zed_0xff.zombie_buddy.sample.game.Counter", methodName = "add")
    public static class SkipNegative {
        /**
         * With skipOn = true, a true return from enter skips the target's body.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) int n) {
            return n < 0;
        }
    }

    /** twice(int) returns one more; twice(String) does not fit @Argument(0) int and is left alone. */
    @Patch(className = "me.zed_0xff.zombie_buddy.sample.game.Counter", methodName = "twice")
    public static class PlusOne {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) int n, @Patch.Return(readOnly = false) int r) {
            // With readOnly = false, the value assigned to r becomes the method's return value, as
            // the 7 for twice(3) in LoaderTest shows.
            r = r + 1;
        }
    }

    /** A second patch on twice; Object arguments fit both overloads. */
    @Patch(className = "me.zed_0xff.zombie_buddy.sample.game.Counter", methodName = "twice")
    public static class SeeTwice {
        @Patch.OnEnter
        public static void enter(@Patch.This Object self, @Patch.Argument(0) Object arg) {
            seen.add(arg);
        }
    }

    /** A writable Object return on a String method. */
    @Patch(className = "me.zed_0xff.zombie_buddy.sample.game.Late", methodName = "name")
    public static class Shout {
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) Object r) {
            // String concatenation on the returned Object: "late2" becomes "late2!".
            r = r + "!";
        }
    }

    /**
     * Runs on a throw too; clears the exception, or replaces it when asked to. Binding the target's
     * own type (Late) checks that describing the patch does not load Late from inside its weaving.
     */
    @Patch(className = "me.zed_0xff.zombie_buddy.sample.game.Late", methodName = "build")
    public static class Catch {
        /**
         * onThrowable makes exit run when build throws as well as when it returns.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.This Late self, @Patch.Argument(0) String what,
                @Patch.Thrown(readOnly = false) Throwable t) {
            // Recorded before t is changed, so tests see the exception build threw.
            thrown = t;
            // null clears the exception. A new one is thrown in place of the original.
            t = "replace".equals(what) ? new UnsupportedOperationException(what) : null;
        }
    }
}
