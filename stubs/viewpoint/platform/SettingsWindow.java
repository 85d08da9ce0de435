// Stand-in for the renderer's viewpoint.platform.SettingsWindow: the settings window (tuning is off).
package viewpoint.platform;

public class SettingsWindow {
    public static class Button {
        public final String label;
        private volatile boolean pressed;

        public Button(String label) {
            this.label = label;
        }

        public void press() {
            pressed = true;
        }

        /** True once per press. */
        public boolean take() {
            boolean was = pressed;
            pressed = false;
            return was;
        }
    }
}
