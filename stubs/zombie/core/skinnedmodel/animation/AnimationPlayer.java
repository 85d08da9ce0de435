// Stand-in for the game's zombie.core.skinnedmodel.animation.AnimationPlayer: a skeleton's bones and their model-space transforms.
package zombie.core.skinnedmodel.animation;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;

public class AnimationPlayer {
    private final List<String> bones = new ArrayList<>();
    private final List<Matrix4f> transforms = new ArrayList<>();

    /** Adds a bone (or replaces its transform); returns its index. */
    public int setBone(String name, Matrix4f modelTransform) {
        int i = bones.indexOf(name);
        if (i < 0) {
            bones.add(name);
            transforms.add(modelTransform);
            return bones.size() - 1;
        }
        transforms.set(i, modelTransform);
        return i;
    }

    /** The index of the named bone, or {@code missing}. */
    public int getSkinningBoneIndex(String name, int missing) {
        int i = bones.indexOf(name);
        return i < 0 ? missing : i;
    }

    /** The bone's transform in model space (translation in m03, m13, m23), or null. */
    public Matrix4f getModelTransformAt(int index) {
        return index >= 0 && index < transforms.size() ? transforms.get(index) : null;
    }
}
