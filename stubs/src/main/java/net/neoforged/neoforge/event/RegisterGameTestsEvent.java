// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the mod's game tests and their environments; whoever posts it decides where they go. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Function<Identifier, Holder<TestEnvironmentDefinition<?>>> environments;
    private final BiConsumer<Identifier, GameTestInstance> tests;

    public RegisterGameTestsEvent(Function<Identifier, Holder<TestEnvironmentDefinition<?>>> environments,
            BiConsumer<Identifier, GameTestInstance> tests) {
        this.environments = environments;
        this.tests = tests;
    }

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier name) {
        return environments.apply(name);
    }

    public void registerTest(Identifier name, GameTestInstance test) {
        tests.accept(name, test);
    }
}
