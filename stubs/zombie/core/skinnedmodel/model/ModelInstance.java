// Stand-in for the game's zombie.core.skinnedmodel.model.ModelInstance: one use of a model.
package zombie.core.skinnedmodel.model;

public class ModelInstance {
    public Model model;

    public ModelInstance(Model model) {
        this.model = model;
    }
}
