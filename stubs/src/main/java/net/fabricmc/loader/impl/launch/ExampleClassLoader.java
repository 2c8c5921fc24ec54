// Example host part (stand-in for Fabric Loader's class loader, not served here): loads the game and the mod through the mixin transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the classes of the build's own class folder (the stand-in game, Fabric API and loader API, Mod Menu API,
 * the other stand-ins and replacements, and the mod) itself, after the mixin transformer has run over their bytes.
 * Everything else (the JDK, sponge-mixin, MixinExtras, ASM, the libraries, and this package: the service and this
 * loader) comes from the parent, so both sides share it.
 */
public final class ExampleClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final String own = ExampleClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toString();
    IMixinTransformer transformer;

    ExampleClassLoader(ClassLoader parent) {
        super("example", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = name.startsWith("net.fabricmc.loader.impl.launch.") ? null
                : getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || !url.toString().startsWith(own)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
