package sylevex;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

/**
 * Impact and crack marks on the ice, kept in a small ring and uploaded to
 * the shader as {x, y, age, size} relative to a camera origin. A mark fades
 * out after LIFE seconds.
 */
final class IceMarks {

	/** Capacity; the oldest mark is overwritten. */
	static final int MAX = 16;
	/**
	 * Lifetime, in seconds; the mark disappears after this time.
	 */
	static final float LIFE = 10.0f;

	/** Mark position and birth time (0 = empty slot). */
	private static final double[] mx = new double[MAX];
	private static final double[] my = new double[MAX];
	private static final long[] born = new long[MAX];
	/**
	 * Size: positive = impact, negative = crack.
	 */
	private static final float[] size = new float[MAX];
	/**
	 * Next slot to be overwritten.
	 */
	private static int next;
	private static FloatBuffer buf;

	private IceMarks() {}

	/**
	 * Marks an impact at xy; the strength scales the size. */
	static synchronized void add(float x, float y, float strength) {
		int i = next;
		// The ring wraps, so the seventeenth mark replaces the first.
		next = (next + 1) % MAX;
		mx[i] = x; my[i] = y;
		born[i] = System.currentTimeMillis();
		// Strength is clamped to 0.3..2.4, giving sizes from 0.216 to 0.468.
		size[i] = 0.18f + 0.12f * Math.max(0.3f, Math.min(strength, 2.4f));
	}

	/** Marks a crack at xy. */
	static synchronized void addCrack(float x, float y, float strength) {
		int i = next;
		next = (next + 1) % MAX;
		mx[i] = x; my[i] = y;
		born[i] = System.currentTimeMillis();
		// Negative size marks a crack; strength is clamped to 0.1..1.6.
		size[i] = -Math.max(0.1f, Math.min(strength, 1.6f));
	}

	/**
	 * Uploads the live marks, relative to (cx, cy), and their count; expired marks are cleared.
	 */
	static synchronized void bind(int locMarks, int locCount, double cx, double cy) {
		if (locCount < 0) return; /* no count uniform: nothing to write into */
		// Native buffer allocated once and reused on every bind.
		if (buf == null) buf = MemoryUtil.memAllocFloat(MAX * 4);
		buf.clear();
		long t = System.currentTimeMillis();
		int n = 0;
		for (int i = 0; i < MAX; i++) {
			if (born[i] == 0L) continue;
			float age = (t - born[i]) / 1000f;
			// Expired slots are marked empty here, so they are skipped from then on.
			if (age > LIFE) { born[i] = 0L; continue; } /* expired */
			buf.put((float) (mx[i] - cx)).put((float) (my[i] - cy)).put(age).put(size[i]);
			n++;
		}
		// Unused slots are zero-filled so the shader reads no stale marks.
		for (int i = n; i < MAX; i++) buf.put(0f).put(0f).put(0f).put(0f);
		buf.flip();
		/* the marks uniform may be missing; the count is always set */
		if (locMarks >= 0) GL20.glUniform4fv(locMarks, buf);
		GL20.glUniform1i(locCount, n);
	}
}
