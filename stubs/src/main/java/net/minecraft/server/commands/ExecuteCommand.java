// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * /execute with the forms the mod runs: {@code as <targets>}, {@code positioned <x> <y> <z>},
 * {@code positioned as <targets>} and {@code in <dimension>}, chained, then {@code run <command>}.
 * Each form changes the source and goes back to the execute node; run goes on at the root.
 */
public class ExecuteCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> execute = dispatcher.register(
                Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)));
        // The positioned form reads three plain doubles, so relative ~ and local ^ coordinates,
        // which the game's own position argument accepts, fail to parse here.
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("run").redirect(dispatcher.getRoot()))
                .then(Commands.literal("as").then(Commands.argument("targets", EntityArgument.entities())
                        .fork(execute, c -> {
                            List<CommandSourceStack> sources = new ArrayList<>();
                            for (Entity e : EntityArgument.getEntities(c, "targets")) {
                                sources.add(c.getSource().withEntity(e));
                            }
                            return sources;
                        })))
                .then(Commands.literal("positioned")
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .redirect(execute, c -> c.getSource().withPosition(new Vec3(
                                                        DoubleArgumentType.getDouble(c, "x"),
                                                        DoubleArgumentType.getDouble(c, "y"),
                                                        DoubleArgumentType.getDouble(c, "z")))))))
                        .then(Commands.literal("as").then(Commands.argument("targets", EntityArgument.entities())
                                .fork(execute, c -> {
                                    List<CommandSourceStack> sources = new ArrayList<>();
                                    for (Entity e : EntityArgument.getEntities(c, "targets")) {
                                        sources.add(c.getSource().withPosition(e.position()));
                                    }
                                    return sources;
                                }))))
                .then(Commands.literal("in").then(Commands.argument("dimension", IdentifierArgument.id())
                        .redirect(execute, c -> {
                            Identifier id = IdentifierArgument.getId(c, "dimension");
                            ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
                            if (level == null) {
                                throw new SimpleCommandExceptionType(
                                        Component.translatable("argument.dimension.invalid", id.toString())).create();
                            }
                            return c.getSource().withLevel(level);
                        }))));
    }
}
