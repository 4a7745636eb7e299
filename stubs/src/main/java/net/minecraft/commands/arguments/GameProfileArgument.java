// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/** Players by name or selector, as name and id (online ones; a plain name of an offline player gives no id). */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Plain names also go through the selector in this stub, so only online players are found.
        // The game looks a plain name up among known profiles, offline players included.
        EntitySelector selector = new EntitySelector(reader.getString().substring(start, reader.getCursor()), true);
        return source -> {
            List<NameAndId> out = new ArrayList<>();
            for (ServerPlayer p : selector.findPlayers(source)) out.add(new NameAndId(p.getGameProfile()));
            if (out.isEmpty()) throw ERROR_UNKNOWN_PLAYER.create();
            return out;
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<NameAndId> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
