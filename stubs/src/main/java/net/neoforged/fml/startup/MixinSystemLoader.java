// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.startup;

import java.io.IOException;

/**
 * The host's loader as the JVM's system class loader ({@code -Djava.system.class.loader=} this class, as the tests
 * run): everything but the JDK is loaded by a {@link MixinStart.Loader}, and Mixin starts ({@link MixinStart#start})
 * before the first class of the game or the mod loads, so a start in this JVM applies the mod's mixins.
 */
public final class MixinSystemLoader extends MixinStart.Loader {
    private boolean started;

    public MixinSystemLoader(ClassLoader parent) throws IOException {
        super(MixinStart.classPath());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (transforms(name)) {
            start();
        }
        return super.loadClass(name, resolve);
    }

    private synchronized void start() {
        if (!started) {
            started = true;
            try {
                loadClass(MixinStart.class.getName()).getMethod("start").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
