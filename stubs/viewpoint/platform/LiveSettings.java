// Stand-in for the renderer's viewpoint.platform.LiveSettings: live-tunable numbers (tuning is off).
package viewpoint.platform;

public class LiveSettings {
    /** Registers a number setting; it starts at its default. */
    public static Number number(String key, String label, String group, float min, float max, float step,
            float value) {
        return new Number(key, label, group, min, max, step, value);
    }

    public static class Number {
        public final String key, label, group;
        public final float min, max, step;
        private volatile float value;
        private volatile String help;

        Number(String key, String label, String group, float min, float max, float step, float value) {
            this.key = key;
            this.label = label;
            this.group = group;
            this.min = min;
            this.max = max;
            this.step = step;
            this.value = value;
        }

        public float get() {
            return value;
        }

        public void set(float value) {
            this.value = Math.max(min, Math.min(max, value));
        }

        /** Sets the help text shown with the setting. */
        public Number describe(String help) {
            this.help = help;
            return this;
        }
    }
}
