package me.zed_0xff.zombie_buddy.sample.game;

/** Stand-in target, first loaded after the loader runs (woven on load). */
public class Late {
    public String name(int n) {
        // With n = 2 this returns "late2".
        return "late" + n;
    }

    public void build(String what) {
        // Always throws, so build returns normally only when the exit patch clears the exception.
        throw new IllegalStateException(what);
    }
}
