package com.syrobex.murimcraft.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * A player's reputation across the murim: a record of notable deeds, and the
 * title earned from it. Titles are awarded as counters cross thresholds.
 */
public record Renown(Map<String, Integer> counts, Optional<Identifier> epithet) {
    public static final Renown EMPTY = new Renown(Map.of(), Optional.empty());

    public Renown {
        // Sorting before copying leaves a stable key order for the codec, and the immutable copy
        // stops callers from changing a shared record.
        counts = Map.copyOf(new TreeMap<>(counts));
    }

    public static final MapCodec<Renown> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counts", Map.of()).forGetter(Renown::counts),
            Identifier.CODEC.optionalFieldOf("epithet").forGetter(Renown::epithet)
    ).apply(i, Renown::new));

    /** The counter key for an Act. Faction-aimed Acts count both generally and per target. */
    public static String counter(String act, @Nullable Identifier target) {
        // With an act "kill" and target murimcraft:wudang, the key is "kill@murimcraft:wudang";
        // with no target it is just "kill".
        return target == null ? act : act + "@" + target;
    }

    /** How many of a kind of deed this player has done. */
    public int count(String counter) {
        return counts.getOrDefault(counter, 0);
    }

    public static Renown get(Player player) {
        return player.getData(Factions.RENOWN);
    }

    public static @Nullable Component name(Player player) {
        return get(player).epithet().map(Renown::name).orElse(null);
    }

    public static Component name(Identifier epithet) {
        return Component.translatable("epithet." + epithet.getNamespace() + "." + epithet.getPath());
    }

    /** A copy with this Act counted (a faction-aimed Act also counts against its target). */
    public Renown counted(String act, @Nullable Identifier target) {
        Map<String, Integer> next = new TreeMap<>(counts);
        // The general counter always goes up, so a targeted Act adds one to two keys.
        next.merge(counter(act, null), 1, Integer::sum);
        if (target != null) {
            next.merge(counter(act, target), 1, Integer::sum);
        }
        return new Renown(next, epithet);
    }

    /** The title this record has earned: the highest-ranked one its counters qualify for. */
    public Optional<Identifier> best(Map<Identifier, Epithet> epithets) {
        Identifier best = null;
        int rank = Integer.MIN_VALUE;
        // Iterating in sorted key order means that when ranks tie, the first qualifying id wins,
        // because a later one needs a strictly higher rank.
        for (var e : new TreeMap<>(epithets).entrySet()) {
            // A threshold of zero or less qualifies even before any deed has been counted, since a
            // missing counter reads as 0.
            if (count(e.getValue().counter()) >= e.getValue().count() && e.getValue().rank() > rank) {
                best = e.getKey();
                rank = e.getValue().rank();
            }
        }
        return Optional.ofNullable(best);
    }

    static void onDeed(ServerPlayer player, String act, @Nullable Identifier target) {
        Map<Identifier, Epithet> epithets = new TreeMap<>();
        // Without the epithet registry the map stays empty, so best() finds nothing and an earned
        // title is dropped.
        player.level().registryAccess().lookup(MurimRegistries.EPITHET)
                .ifPresent(r -> r.entrySet().forEach(e -> epithets.put(e.getKey().identifier(), e.getValue())));

        Renown before = get(player);
        Renown after = before.counted(act, target);
        var best = after.best(epithets);
        // The stored title follows best() in both directions, so it can also be lost when the
        // registry no longer qualifies it.
        if (!best.equals(before.epithet())) {
            after = new Renown(after.counts(), best);
        }
        player.setData(Factions.RENOWN, after);
        // The message is sent only when a title is gained or changes, never when it is lost.
        if (best.isPresent() && !best.equals(before.epithet())) {
            player.sendSystemMessage(Component.translatable("murimcraft.renown.earned", name(best.get())).withStyle(ChatFormatting.GOLD));
        }
    }
}
