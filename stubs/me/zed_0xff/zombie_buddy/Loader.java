// Stand-in for the game's patch loader: weaves a mod's @Patch classes with ByteBuddy, then runs its Main.
package me.zed_0xff.zombie_buddy;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.annotation.AnnotationList;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.Type;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.JavaModule;

/**
 * Loads a mod: {@link #load(String)} finds the {@code @Patch} classes of a package, inlines each
 * one as ByteBuddy {@link Advice} into every fitting overload of its target method (already loaded
 * targets are retransformed, the others are woven when they load), then calls the package's
 * {@code Main.main}.
 */
public final class Loader {
    private static final String PATCH = "Lme/zed_0xff/zombie_buddy/Patch$";
    private static final String ADVICE = "Lnet/bytebuddy/asm/Advice$";
    private static final String TYPING = "Lnet/bytebuddy/implementation/bytecode/assign/Assigner$Typing;";
    private static final Set<String> LOADED = new HashSet<>();

    private Loader() {
    }

    /**
     * Weaves the patches of {@code pkg} (with the context class loader) and runs {@code pkg.Main.main};
     * later calls for the same package do nothing.
     */
    public static synchronized void load(String pkg) {
        if (!LOADED.add(pkg)) {
            return;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Loader.class.getClassLoader();
        }
        try {
            // Group the patches by target class, so one transformation applies all of a class's patches.
            Map<String, List<Class<?>>> byTarget = new LinkedHashMap<>();
            for (Class<?> patch : patchClasses(pkg, cl)) {
                String target = patch.getAnnotation(Patch.class).className();
                byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(patch);
            }
            AgentBuilder agent = new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    // Describe targets from their class files: describing a loaded one by reflection loads the
                    // types of its signatures during its transformation, and those would then load unwoven.
                    .with(AgentBuilder.DescriptionStrategy.Default.POOL_FIRST)
                    .with(new AgentBuilder.Listener.Adapter() {
                        @Override
                        public void onError(String name, ClassLoader loader, JavaModule module, boolean loaded,
                                Throwable t) {
                            System.err.println("[Loader] cannot patch " + name + ": " + t);
                        }
                    });
            for (Map.Entry<String, List<Class<?>>> e : byTarget.entrySet()) {
                List<Woven> woven = new ArrayList<>();
                for (Class<?> patch : e.getValue()) {
                    woven.add(woven(patch, cl));
                }
                agent = agent.type(ElementMatchers.named(e.getKey())).transform(
                        (builder, type, loader, module, domain) -> weave(builder, type, woven));
            }
            agent.installOn(ByteBuddyAgent.install());
            runMain(pkg, cl);
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot load " + pkg, e);
        }
    }

    /** One patch class: its name, its rewritten description and the advice made from it. */
    private record Woven(String name, TypeDescription type, Advice advice) {
    }

    /** Adds every patch of one target class to its builder; each applies to the methods its bindings fit. */
    private static DynamicType.Builder<?> weave(
            DynamicType.Builder<?> builder, TypeDescription type, List<Woven> woven) {
        for (Woven patch : woven) {
            ElementMatcher<MethodDescription> fits = fits(patch.type());
            if (type.getDeclaredMethods().filter(fits).isEmpty()) {
                System.err.println("[Loader] no method of " + type.getName() + " fits " + patch.name());
            }
            builder = builder.visit(patch.advice().on(fits));
        }
        return builder;
    }

    /**
     * The patch class's advice, read from its bytes with the Patch annotations rewritten to ByteBuddy's.
     * Its description comes from a type pool, not reflection, so describing it loads no class
     * (loading a target from inside its own transformation would define it twice).
     */
    private static Woven woven(Class<?> patch, ClassLoader cl) {
        byte[] bytes = rewrite(ClassFileLocator.ForClassLoader.read(patch));
        ClassFileLocator locator = new ClassFileLocator.Compound(
                ClassFileLocator.Simple.of(patch.getName(), bytes),
                ClassFileLocator.ForClassLoader.of(cl),
                ClassFileLocator.ForClassLoader.of(Advice.class.getClassLoader()));
        TypeDescription type = TypePool.Default.of(locator).describe(patch.getName()).resolve();
        return new Woven(patch.getName(), type, Advice.to(type, locator));
    }

    /**
     * Matches the overloads of the patch's method that its bindings fit: {@code This} needs an
     * instance method, {@code Argument(n)} an argument n of a fitting type, {@code Return} a non-void
     * return of a fitting type.
     */
    private static ElementMatcher<MethodDescription> fits(TypeDescription patch) {
        String name = patch.getDeclaredAnnotations().ofType(Patch.class).load().methodName();
        return m -> {
            if (!m.getName().equals(name) || m.isAbstract() || m.isNative()) {
                return false;
            }
            for (MethodDescription advice : patch.getDeclaredMethods()) {
                for (ParameterDescription p : advice.getParameters()) {
                    TypeDescription wanted = p.getType().asErasure();
                    AnnotationList notes = p.getDeclaredAnnotations();
                    AnnotationDescription.Loadable<Advice.Argument> arg = notes.ofType(Advice.Argument.class);
                    AnnotationDescription.Loadable<Advice.Return> ret = notes.ofType(Advice.Return.class);
                    if (notes.isAnnotationPresent(Advice.This.class)
                            && (m.isStatic() || !fit(m.getDeclaringType().asErasure(), wanted, false))) {
                        return false;
                    }
                    int n = arg == null ? -1 : arg.load().value();
                    if (n >= 0 && (n >= m.getParameters().size()
                            || !fit(m.getParameters().get(n).getType().asErasure(), wanted, false))) {
                        return false;
                    }
                    if (ret != null && (m.getReturnType().represents(void.class)
                            || !fit(m.getReturnType().asErasure(), wanted, !ret.load().readOnly()))) {
                        return false;
                    }
                }
            }
            return true;
        };
    }

    /** Whether a target type fits an advice parameter: Object takes anything (dynamic typing), writable is exact. */
    private static boolean fit(TypeDescription actual, TypeDescription wanted, boolean writable) {
        if (wanted.represents(Object.class)) {
            return true;
        }
        if (writable || wanted.isPrimitive()) {
            return actual.equals(wanted);
        }
        return actual.isAssignableTo(wanted);
    }

    /**
     * Maps Patch annotations onto ByteBuddy's: OnEnter becomes OnMethodEnter (skipOn = true becomes
     * skipOn = OnNonDefaultValue), OnExit becomes OnMethodExit (onThrowable kept), and This,
     * Argument, Return, Thrown keep their names and values, with dynamic typing on Object parameters.
     */
    static byte[] rewrite(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] throwing) {
                Type[] params = Type.getArgumentTypes(desc);
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, throwing)) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String note, boolean visible) {
                        if (note.equals(PATCH + "OnExit;")) {
                            return super.visitAnnotation(ADVICE + "OnMethodExit;", true);
                        }
                        if (!note.equals(PATCH + "OnEnter;")) {
                            return super.visitAnnotation(note, visible);
                        }
                        AnnotationVisitor enter = super.visitAnnotation(ADVICE + "OnMethodEnter;", true);
                        return new AnnotationVisitor(Opcodes.ASM9, enter) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("skipOn") && Boolean.TRUE.equals(value)) {
                                    super.visit(key, Type.getType(ADVICE + "OnNonDefaultValue;"));
                                }
                            }
                        };
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int param, String note, boolean visible) {
                        if (!note.startsWith(PATCH)) {
                            return super.visitParameterAnnotation(param, note, visible);
                        }
                        // This, Argument, Return and Thrown have the same simple names in Advice.
                        String kind = note.substring(PATCH.length());
                        AnnotationVisitor av = super.visitParameterAnnotation(param, ADVICE + kind, true);
                        if (params[param].getDescriptor().equals("Ljava/lang/Object;")) {
                            av.visitEnum("typing", TYPING, "DYNAMIC");
                        }
                        return av;
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /** The @Patch classes of a package, nested ones included, from its directories and jars on the class path. */
    private static List<Class<?>> patchClasses(String pkg, ClassLoader cl)
            throws IOException, URISyntaxException, ClassNotFoundException {
        String path = pkg.replace('.', '/');
        Set<String> files = new TreeSet<>();
        for (URL url : Collections.list(cl.getResources(path))) {
            if (url.getProtocol().equals("file")) {
                String[] names = new File(url.toURI()).list();
                Collections.addAll(files, names == null ? new String[0] : names);
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                            files.add(name.substring(path.length() + 1));
                        }
                    }
                }
            }
        }
        List<Class<?>> patches = new ArrayList<>();
        for (String file : files) {
            // Top-level classes only; nested ones are reached through getDeclaredClasses.
            if (file.endsWith(".class") && !file.contains("$") && !file.contains("-")) {
                collect(Class.forName(pkg + "." + file.substring(0, file.length() - 6), false, cl), patches);
            }
        }
        return patches;
    }

    private static void collect(Class<?> type, List<Class<?>> patches) {
        if (type.isAnnotationPresent(Patch.class)) {
            patches.add(type);
        }
        for (Class<?> nested : type.getDeclaredClasses()) {
            collect(nested, patches);
        }
    }

    /** Calls pkg.Main.main(new String[0]) if the package has a Main. */
    private static void runMain(String pkg, ClassLoader cl) throws ReflectiveOperationException {
        Class<?> main;
        try {
            main = Class.forName(pkg + ".Main", true, cl);
        } catch (ClassNotFoundException e) {
            return;
        }
        main.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
