/*
 * Checks the weaving loader against the sample mod. Counter is loaded before weaving and Late only
 * after it, so both ways of applying patches get used. The tests then call the patched targets and
 * compare the results with the patch classes in sample.Hooks. Each test depends on load() having
 * run first.
 */
package me.zed_0xff.zombie_buddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import me.zed_0xff.zombie_buddy.sample.Hooks;
import me.zed_0xff.zombie_buddy.sample.Main;
import me.zed_0xff.zombie_buddy.sample.game.Counter;
import me.zed_0xff.zombie_buddy.sample.game.Late;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The loader weaves the sample mod's patches into the sample.game targets; the tests call the targets. */
class LoaderTest {
    @BeforeAll
    static void load() {
        // Constructing Counter loads its class now, so its patches must be applied by
        // retransforming a class that is already loaded.
        new Counter(); // loaded before weaving: retransformed
        // install() returns the agent's Instrumentation, whose loaded-class list must not yet hold
        // Late.
        assertFalse(Arrays.stream(ByteBuddyAgent.install().getAllLoadedClasses())
                .anyMatch(c -> c.getName().endsWith("sample.game.Late")), "Late not loaded yet: woven on load");
        Loader.load("me.zed_0xff.zombie_buddy.sample");
        // A repeated load must neither weave again nor rerun Main; mainRanOnce checks that runs is
        // 1.
        Loader.load("me.zed_0xff.zombie_buddy.sample"); // second call does nothing
    }

    @Test
    void mainRanOnce() {
        assertEquals(1, Main.runs);
    }

    @Test
    void skipOnTrueSkipsTheBody() {
        Counter counter = new Counter();
        // SkipNegative returns true for -5 and skipOn = true skips the body, so count stays 0; 3
        // gives false and is added.
        counter.add(-5);
        assertEquals(0, counter.count);
        counter.add(3);
        assertEquals(3, counter.count);
    }

    @Test
    void writableReturnOnFittingOverloadsOnly() {
        // seen is shared static state; clearing it keeps calls from other tests out of the list
        // comparison.
        Hooks.seen.clear();
        Counter counter = new Counter();
        // 2 * 3 = 6, plus one through PlusOne's writable return, gives 7.
        assertEquals(7, counter.twice(3));    // PlusOne fits twice(int)
        assertEquals(4, counter.twice("ab")); // but not twice(String)
        assertEquals(List.of(3, "ab"), Hooks.seen); // SeeTwice fits both
        assertEquals("late2!", new Late().name(2)); // woven on load, Object return
    }

    @Test
    void exitOnThrowClearsOrReplacesTheException() {
        // Catch sees "clear", stores the IllegalStateException in Hooks.thrown and nulls it, so
        // the call returns normally.
        new Late().build("clear");
        assertInstanceOf(IllegalStateException.class, Hooks.thrown);
        Throwable t = assertThrows(UnsupportedOperationException.class, () -> new Late().build("replace"));
        assertEquals("replace", t.getMessage());
        assertTrue(Hooks.thrown instanceof IllegalStateException);
    }
}
