package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved quest-board claims: one player per key, for the day it was claimed. */
public final class QuestBoardClaims extends SavedData {
    public record Claim(UUID player, long day) {
        static final Codec<Claim> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(Claim::player),
            Codec.LONG.fieldOf("day").forGetter(Claim::day)
        ).apply(i, Claim::new));
    }

    /**
     * Saving takes an immutable snapshot of the map.
     */
    public static final Codec<QuestBoardClaims> CODEC = Codec.unboundedMap(Codec.STRING, Claim.CODEC)
        .fieldOf("claims").codec().xmap(QuestBoardClaims::new, c -> Map.copyOf(c.claims));

    public static final SavedDataType<QuestBoardClaims> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("murimcraft", "quest_board_claims"),
        QuestBoardClaims::new, CODEC);

    private final Map<String, Claim> claims = new HashMap<>();

    public QuestBoardClaims() {}

    private QuestBoardClaims(Map<String, Claim> saved) { claims.putAll(saved); }

    public static QuestBoardClaims get(MinecraftServer server) {
        // Stored on the overworld only, so all dimensions share one set of claims.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player who holds this key for {@code day}, if any. */
    public Optional<UUID> taken(String key, long day) {
        Claim c = claims.get(key);
        // A claim from another day counts as free, even before it has been swept.
        return c != null && c.day == day ? Optional.of(c.player) : Optional.empty();
    }

    /** Record the claim — claims from earlier days are swept here rather
     *  than left to grow.
     */
    public void claim(String key, UUID player, long day) {
        // Sweeps only older days; a claim from a later day than the one given is kept.
        claims.values().removeIf(c -> c.day < day);
        // Overwrites any current holder of the key without checking who held it.
        claims.put(key, new Claim(player, day));
        setDirty();
    }

    /** Drop exactly this player's claim on this key. */
    public boolean release(String key, UUID player) {
        // Only the holder can release, and the day is not checked.
        Claim c = claims.get(key);
        if (c != null && c.player.equals(player)) {
            claims.remove(key);
            setDirty();
            return true;
        }
        return false;
    }

    public int size() { return claims.size(); }

    /** Replaces all claims with the loaded ones. */
    public void replaceWith(QuestBoardClaims loaded) {
        // Marks dirty so the replaced set is written back at the next save.
        claims.clear();
        claims.putAll(loaded.claims);
        setDirty();
    }
}
