// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.Structure;

/** /locate; the mod's mixin answers for its own structures, the stand-in finds no others. */
public class LocateCommand {
    public static int locateStructure(CommandSourceStack source, ResourceOrTagKeyArgument.Result<Structure> target)
            throws CommandSyntaxException {
        source.sendFailure(Component.translatable("commands.locate.structure.not_found", target.asPrintable()));
        return 0;
    }
}
