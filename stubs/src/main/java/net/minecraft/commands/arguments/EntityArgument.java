// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** An entity or player target, resolved against the source when the command runs. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSingleEntity(ctx.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> all = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (all.isEmpty()) throw EntitySelector.NO_ENTITIES.create();
        return all;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        Collection<ServerPlayer> all = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (all.isEmpty()) throw EntitySelector.NO_PLAYERS.create();
        return all;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw reader.error("Expected a player or selector");
        // The text up to the next space is taken unchecked in this stub. The game's parser also
        // reads [..] options. It rejects a selector that can match several entities for a single
        // argument, and @e for a players-only one. This stub filters @e down to players instead.
        return new EntitySelector(text, playersOnly);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        if (ctx.getSource() instanceof SharedSuggestionProvider p) {
            java.util.List<String> names = new java.util.ArrayList<>(p.getOnlinePlayerNames());
            // The game also suggests selector options.
            names.addAll(java.util.List.of("@p", "@a", "@r", "@s"));
            if (!playersOnly) names.add("@e");
            return SharedSuggestionProvider.suggest(names, builder);
        }
        return Suggestions.empty();
    }

    public boolean single() {
        return single;
    }
}
