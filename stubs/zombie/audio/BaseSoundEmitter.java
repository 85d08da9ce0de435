// Stand-in for the game's zombie.audio.BaseSoundEmitter: a world sound emitter; records every play and stop.
package zombie.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseSoundEmitter {
    /**
     * Every play and stop of every emitter (world and character ones), in order:
     * {emitter, "playSound", event, id} or {emitter, "stopSound", id}.
     */
    public static final List<Object[]> calls = new ArrayList<>();
    private static long nextId = 1;

    private float x, y, z;
    private final Map<Long, String> playing = new HashMap<>();

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    /** Starts a sound; returns its id (never 0, which means "not started"). */
    public long playSound(String event) {
        return play(this, playing, event);
    }

    public void stopSound(long id) {
        stop(this, playing, id);
    }

    public boolean isPlaying(String event) {
        return playing.containsValue(event);
    }

    /** Shared by world and character emitters. */
    public static synchronized long play(Object emitter, Map<Long, String> playing, String event) {
        long id = nextId++;
        playing.put(id, event);
        calls.add(new Object[] {emitter, "playSound", event, id});
        return id;
    }

    public static synchronized void stop(Object emitter, Map<Long, String> playing, long id) {
        playing.remove(id);
        calls.add(new Object[] {emitter, "stopSound", id});
    }
}
