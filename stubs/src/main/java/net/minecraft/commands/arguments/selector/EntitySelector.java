// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A parsed target: a player name, a UUID, or @s, @p, @a, @e, @r (without [..] filters). */
public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));

    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    public String text() {
        return text;
    }

    /**
     * This stub checks no permission. The game refuses @ selectors to a source below the
     * gamemaster level.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getEntity() != null) out.add(source.getEntity());
            }
            case "@p" -> {
                findPlayers(source).stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                        .ifPresent(out::add);
            }
            case "@a" -> out.addAll(source.getServer().getPlayerList().getPlayers());
            case "@r" -> {
                List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
                if (!all.isEmpty()) out.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
            }
            case "@e" -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity e : level.getAllEntities()) if (!playersOnly || e instanceof ServerPlayer) out.add(e);
                }
            }
            default -> {
                ServerPlayer byName = source.getServer().getPlayerList().getPlayerByName(text);
                if (byName != null) {
                    out.add(byName);
                } else {
                    try {
                        UUID id = UUID.fromString(text);
                        for (ServerLevel level : source.getServer().getAllLevels()) {
                            Entity e = level.getEntity(id);
                            if (e != null) out.add(e);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // neither a name nor a UUID: nothing matches
                    }
                }
            }
        }
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> all = findEntities(source);
        if (all.isEmpty()) throw NO_ENTITIES.create();
        if (all.size() > 1) throw TOO_MANY.create();
        return all.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (text.equals("@p")) {
            List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> out = new ArrayList<>(all);
            out.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())));
            return out.isEmpty() ? out : List.of(out.get(0));
        }
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = findPlayers(source);
        if (all.isEmpty()) throw NO_PLAYERS.create();
        if (all.size() > 1) throw TOO_MANY.create();
        return all.get(0);
    }
}
