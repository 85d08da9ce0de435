// Stand-in for the renderer's viewpoint.core.View: whether the 3D view is on, and in third person.
package viewpoint.core;

public class View {
    public static volatile boolean enabled;
    public static volatile boolean thirdPerson;
}
