package me.zed_0xff.zombie_buddy.sample;

/** The sample mod's entry; the loader calls it after weaving. */
public class Main {
    public static int runs;

    public static void main(String[] args) {
        // Counts calls, so a test can prove the loader ran main exactly once.
        runs++;
    }
}
