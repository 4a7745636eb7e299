// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.Structure;

/** /locate; the mod's mixin answers for its own structures, the stand-in finds no others. */
public class LocateCommand {
    /** {@code /locate structure <id>}, for game masters. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("locate").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("structure").then(Commands.argument("structure", IdentifierArgument.id())
                        .executes(c -> locateStructure(c.getSource(), new ResourceOrTagKeyArgument.ResourceResult<>(
                                ResourceKey.create(Registries.STRUCTURE, IdentifierArgument.getId(c, "structure"))))))));
    }

    public static int locateStructure(CommandSourceStack source, ResourceOrTagKeyArgument.Result<Structure> target)
            throws CommandSyntaxException {
        // Always reports not found and returns 0, unlike Minecraft, which searches for the nearest
        // matching structure.
        source.sendFailure(Component.translatable("commands.locate.structure.not_found", target.asPrintable()));
        return 0;
    }
}
