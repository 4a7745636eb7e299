package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.TechniqueBook;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Baihui opening levels: a stored level granted from outside plus a natural level that
 * follows the realm, and the factors for reading manuals above one's realm.
 */
public final class Baihui {

    /** The highest opening level. */
    public static final int LEVELS = 10;

    /**
     * A grant can set these keys but never clear them.
     */
    public static final int BREAD = 2;
    public static final int CHICKEN = 5;

    private Baihui() {}

    /**
     * The stored opening: the granted level and the two keys. Missing fields decode as
     * 0 / false.
     */
    public record Opening(int level, boolean bread, boolean chicken) {
        public static final Opening NONE = new Opening(0, false, false);

        public static final MapCodec<Opening> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("level", 0).forGetter(Opening::level),
                Codec.BOOL.optionalFieldOf("bread", false).forGetter(Opening::bread),
                Codec.BOOL.optionalFieldOf("chicken", false).forGetter(Opening::chicken)
        ).apply(i, Opening::new));
        public static final Codec<Opening> CODEC = MAP_CODEC.codec();

        public Opening {
            // Decoded and constructed levels are clamped to 0..10, so out-of-range saved data
            // never fails decoding.
            level = Math.clamp(level, 0, LEVELS);
        }
    }

    /**
     * Multipliers for a realm gap: power, cost and deviation risk.
     */
    public record Factors(float power, float cost, float risk) {}

    /** The level opened by realm alone: none below realm 5, rising to the full level at realm 8. */
    public static int natural(int realm) {
        if (realm < 5) return 0;
        // Integer division: realm 5 gives 2, 6 gives 5, 7 gives 7, 8 and above 10.
        return Math.min(LEVELS, (realm - 4) * LEVELS / 4);
    }

    /** The level granted from outside. */
    public static int stored(LivingEntity entity) {
        return entity.getData(MurimAttachments.BAIHUI).level();
    }

    /** The level in force: the larger of the stored and the natural level. */
    public static int effective(LivingEntity entity) {
        // A granted level below the natural one has no effect until the realm drops.
        return Math.max(stored(entity), natural(MurimAttachments.get(entity).realm()));
    }

    /** The effective level as a percentage. */
    public static int percent(LivingEntity entity) {
        return effective(entity) * 10;
    }

    /** Adds levels to the stored opening. Returns the new level. */
    public static int grant(ServerPlayer player, int levels) {
        return grant(player, levels, false, false);
    }

    /** Adds levels (capped at {@link #LEVELS}) and keys; keys are never taken back. Returns the new level. */
    public static int grant(ServerPlayer player, int levels, boolean bread, boolean chicken) {
        Opening now = player.getData(MurimAttachments.BAIHUI);
        // Negative levels add nothing, so a grant never lowers the stored level.
        int stored = Math.min(LEVELS, now.level() + Math.max(0, levels));
        player.setData(MurimAttachments.BAIHUI,
                new Opening(stored, now.bread() || bread, now.chicken() || chicken));
        return stored;
    }

    /**
     * How many realms the book's teachings lie above the player's realm; 0 when the player
     * is at or above it.
     */
    public static int gap(ServerPlayer player, TechniqueBook book) {
        return Math.max(0, book.teachings().realm() - MurimAttachments.get(player).realm());
    }

    /**
     * The factors for a realm gap, or null for gaps other than 0, 1 and 2.
     */
    public static @Nullable Factors factors(int gap) {
        return switch (gap) {
            case 0 -> new Factors(1.0f, 1.0f, 0.0f);
            case 1 -> new Factors(0.6f, 1.5f, 0.1f);
            case 2 -> new Factors(0.35f, 2.5f, 0.3f);
            // Gaps of 3 or more have no row; callers must handle null.
            default -> null;
        };
    }

    /** The deviation risk for a realm gap; 0.99 when there is no row for it. */
    public static float deviation(int gap) {
        Factors row = factors(gap);
        // A missing row means a gap beyond 2, treated as almost certain deviation.
        return row == null ? 0.99f : row.risk();
    }

    /**
     * The phase of the player's method element; empty when there is none or it has no phase.
     */
    public static Optional<ElementTable.Element> colour(LivingEntity player) {
        return TechniqueBooks.methodElement(player).flatMap(ArtManuals::phase);
    }
}
