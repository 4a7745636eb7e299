// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/** /gamerule: tells a registered game rule's value, or sets it to a value read as the rule's own argument reads it. */
public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every rule shares one identifier argument and one greedy string value here, unlike
        // Minecraft, which registers a literal for each rule with an argument of that rule's own
        // type.
        dispatcher.register(Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("rule", IdentifierArgument.id())
                        .executes(c -> query(c.getSource(), IdentifierArgument.getId(c, "rule"), rule(c)))
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(c -> set(c.getSource(), IdentifierArgument.getId(c, "rule"), rule(c),
                                        StringArgumentType.getString(c, "value"))))));
    }

    private static GameRule<?> rule(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "rule");
        GameRule<?> rule = BuiltInRegistries.GAME_RULE.getValue(id);
        if (rule == null) {
            throw new SimpleCommandExceptionType(Component.literal("Unknown game rule: " + id)).create();
        }
        return rule;
    }

    private static <T> int query(CommandSourceStack source, Identifier id, GameRule<T> rule) {
        T value = source.getServer().getGameRules().get(rule);
        source.sendSuccess(() -> Component.translatable("commands.gamerule.query", id.toString(), rule.serialize(value)), false);
        return rule.getCommandResult(value);
    }

    private static <T> int set(CommandSourceStack source, Identifier id, GameRule<T> rule, String text)
            throws CommandSyntaxException {
        T value = rule.deserialize(text).getOrThrow(
                error -> new SimpleCommandExceptionType(Component.literal(error)).create());
        GameRules rules = source.getServer().getGameRules();
        rules.set(rule, value, source.getServer());
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", id.toString(), rule.serialize(value)), true);
        return rule.getCommandResult(value);
    }
}
