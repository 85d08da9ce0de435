// Stand-in for the game's model: a named mesh.
package zombie.core.skinnedmodel.model;

public class Model {
    public String name;

    public Model(String name) {
        this.name = name;
    }
}
