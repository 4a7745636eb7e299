// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** A registered test: its data, and what it runs. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public abstract void run(GameTestHelper helper);

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    public int maxTicks() {
        return info.maxTicks();
    }

    public boolean required() {
        return info.required();
    }
}
