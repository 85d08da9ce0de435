// Stand-in for the game's patch loader annotation: @Patch and the bindings its hook methods use.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a patch class: its {@link OnEnter} / {@link OnExit} methods are inlined into every method
 * named {@link #methodName()} of {@link #className()} whose arguments and return fit the patch's
 * bindings. {@link Loader} does the weaving.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    /** Binary name of the target class, e.g. {@code zombie.iso.IsoWorld}. */
    String className();

    /** Name of the target method; every overload that fits the patch's bindings is woven. */
    String methodName();

    /** Runs on entry; with {@code skipOn = true} a {@code true} return skips the target's body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
        boolean skipOn() default false;
    }

    /** Runs on normal exit, and also on a throw of {@code onThrowable} when one is given. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
        Class<? extends Throwable> onThrowable() default NoThrowable.class;
    }

    /** The target's {@code this}. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface This {
    }

    /** The target's argument at this index (0-based). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();
    }

    /** The target's return value (on exit); with {@code readOnly = false} an assignment replaces it. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
        boolean readOnly() default true;
    }

    /** The exception the target threw, or null; with {@code readOnly = false} an assignment replaces/clears it. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Thrown {
        boolean readOnly() default true;
    }

    /** Default of {@link OnExit#onThrowable()}: the exit does not run on a throw. Never thrown. */
    final class NoThrowable extends Throwable {
        private NoThrowable() {
        }
    }
}
