// Stand-in for the renderer's viewpoint.render.SceneData: sun, sky, fog, relief and origin of the scene.
package viewpoint.render;

public class SceneData {
    /** Direction toward the sun, its colour and strength. */
    public float sunX, sunY = 1f, sunZ;
    public float sunR = 1f, sunG = 1f, sunB = 1f, sunStrength = 1f;
    public float skyR = 0.5f, skyG = 0.6f, skyB = 0.8f;
    public float fogR = 0.6f, fogG = 0.6f, fogB = 0.6f;
    /** Far relief under the scene, or null. */
    public FarRelief.Lift relief;
    /** Scene origin: the camera's world position is (-originX, -originZ, originY / 2.4494896). */
    public double originX, originY, originZ;
}
