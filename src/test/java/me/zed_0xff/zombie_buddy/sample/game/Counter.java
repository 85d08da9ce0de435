package me.zed_0xff.zombie_buddy.sample.game;

/** Stand-in target, loaded before the loader runs (retransformed). */
public class Counter {
    public int count;

    public void add(int n) {
        // Has no guard of its own. Negative values are stopped only by SkipNegative.
        count += n;
    }

    public int twice(int n) {
        return 2 * n;
    }

    public int twice(String s) {
        // "ab" gives 4.
        return 2 * s.length();
    }
}
