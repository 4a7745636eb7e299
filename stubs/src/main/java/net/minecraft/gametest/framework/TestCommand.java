// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The game tests outside production: what the mods register on {@link RegisterGameTestsEvent}, and {@code /test run
 * <name>} and {@code /test runall}, which run each test on the source's level (one after another, each 64 blocks
 * east of the last), ticking the server until it passes, fails or runs out of ticks (the client's player gets what
 * the server sent it after each tick), and tell its outcome; then the mock players the test made that are still in
 * log out.
 */
public final class TestCommand {
    private static final Map<Identifier, GameTestInstance> TESTS = new LinkedHashMap<>();
    private static final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> ENVIRONMENTS = new HashMap<>();

    private TestCommand() {
    }

    /** The event that collects the mods' tests (the start posts it on the mod buses). */
    public static RegisterGameTestsEvent registerTests() {
        return new RegisterGameTestsEvent(name -> ENVIRONMENTS.computeIfAbsent(name,
                n -> Holder.direct(new TestEnvironmentDefinition<Object>() {
                })), TESTS::put);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test")
                .then(Commands.literal("run").then(Commands.argument("name", IdentifierArgument.id())
                        .executes(c -> run(c.getSource(), List.of(IdentifierArgument.getId(c, "name"))))))
                .then(Commands.literal("runall").executes(c -> run(c.getSource(), List.copyOf(TESTS.keySet())))));
    }

    private static int run(CommandSourceStack source, List<Identifier> names) {
        int passed = 0;
        BlockPos at = BlockPos.containing(source.getPosition());
        for (int i = 0; i < names.size(); i++) {
            Identifier name = names.get(i);
            GameTestInstance test = TESTS.get(name);
            if (test == null) {
                source.sendFailure(Component.literal("No test named " + name));
                continue;
            }
            GameTestInfo info = new GameTestInfo(name.toString(), test, source.getLevel(), at.east(64 * i));
            GameTestRunner runner = new GameTestRunner(List.of(info));
            runner.start();
            // The server is ticked inside the command until the test ends; in Minecraft the
            // command returns at once and the test runs on later server ticks.
            while (!info.isDone()) {
                source.getServer().tickServer(() -> true);
                NetworkRegistry.deliverSent();
                runner.tick();
            }
            if (info.hasSucceeded()) {
                passed++;
                source.sendSuccess(() -> Component.literal(name + " passed"), false);
            } else {
                source.sendFailure(Component.literal(name + " failed: " + info.getError().getMessage()));
            }
            info.helper().mockPlayers.forEach(source.getServer().getPlayerList()::remove);
        }
        int done = passed;
        if (names.size() > 1) {
            source.sendSuccess(() -> Component.literal(done + " of " + names.size() + " tests passed"), false);
        }
        return passed;
    }
}
