package com.syrobex.murimcraft.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

/**
 * An NPC's persisted standing: its {@link NpcTier}, identity, realm and potential, the progress toward the
 * next realm, its home anchor and the game time it was last grown.
 *
 * @param tier          {@link NpcTier#ESSENTIAL} or {@link NpcTier#MISCELLANEOUS}.
 * @param identity      the identity; {@code ""} for miscellaneous NPCs.
 * @param realm         the current realm, kept within {@code [0, potential]}.
 * @param potential     the highest realm this NPC can reach, normalized by {@link NpcPotential#clamp}.
 * @param progress      progress beneath the next realm, kept within {@code [0, 0.999]}; zero once
 *                      {@code realm} reaches {@code potential}.
 * @param homeX         the home anchor's x.
 * @param homeY         the home anchor's y.
 * @param homeZ         the home anchor's z.
 * @param homeDimension the home dimension's registry name; {@code "minecraft:overworld"} when missing.
 * @param grownAt       the game time stamped by {@link #withGrownAt}; never negative.
 */
public record NpcStanding(
        NpcTier tier,
        String identity,
        int realm,
        int potential,
        float progress,
        int homeX,
        int homeY,
        int homeZ,
        String homeDimension,
        long grownAt
) {
    /** The NPC growth-pulse period, in ticks. */
    public static final int PULSE_TICKS = 1200;

    /** The per-pulse step handed to {@link NpcGrowth#advance}. */
    public static final float STEP = 0.02f;

    /**
     * Every field is optional with a default, so a partial or older saved compound still decodes;
     * the tier is stored as its string id and read back leniently through NpcTier.parse.
     */
    public static final MapCodec<NpcStanding> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("tier", "miscellaneous").forGetter(s -> s.tier().id()),
            Codec.STRING.optionalFieldOf("identity", "").forGetter(NpcStanding::identity),
            Codec.INT.optionalFieldOf("realm", 0).forGetter(NpcStanding::realm),
            Codec.INT.optionalFieldOf("potential", 0).forGetter(NpcStanding::potential),
            Codec.FLOAT.optionalFieldOf("progress", 0f).forGetter(NpcStanding::progress),
            Codec.INT.optionalFieldOf("home_x", 0).forGetter(NpcStanding::homeX),
            Codec.INT.optionalFieldOf("home_y", 0).forGetter(NpcStanding::homeY),
            Codec.INT.optionalFieldOf("home_z", 0).forGetter(NpcStanding::homeZ),
            Codec.STRING.optionalFieldOf("home_dimension", "minecraft:overworld")
                    .forGetter(NpcStanding::homeDimension),
            Codec.LONG.optionalFieldOf("grown_at", 0L).forGetter(NpcStanding::grownAt))
            .apply(i, NpcStanding::fromCodec));

    private static NpcStanding fromCodec(String tier, String identity, int realm, int potential,
                                         float progress, int homeX, int homeY, int homeZ,
                                         String homeDimension, long grownAt) {
        // Goes through the canonical constructor, so decoded values get the same clamping as
        // freshly built ones.
        return new NpcStanding(NpcTier.parse(tier), identity, realm, potential, progress, homeX, homeY, homeZ,
                homeDimension, grownAt);
    }

    public NpcStanding {
        if (identity == null) {
            identity = "";
        }
        if (homeDimension == null || homeDimension.isEmpty()) {
            homeDimension = "minecraft:overworld";
        }
        // Normalize a stored standing rather than trust it: potential, realm and progress are clamped,
        // and progress is zeroed once the realm sits at the ceiling.
        potential = NpcPotential.clamp(potential);
        // Realm is clamped against the already clamped potential, so a stored realm of 9 with
        // potential 5 reads back as realm 5.
        realm = Math.clamp(realm, 0, potential);
        // At the ceiling there is no next realm to progress toward, so any stored progress is
        // discarded.
        if (realm >= potential) {
            progress = 0f;
        } else {
            // The cap of 0.999 keeps progress strictly below a full realm; reaching the next realm
            // is left to the growth step rather than to a stored value.
            progress = Math.clamp(progress, 0f, 0.999f);
        }
        // Negative stamps are floored to zero, matching the codec default of 0.
        if (grownAt < 0) {
            grownAt = 0;
        }
    }

    /**
     * New standings start with grownAt 0; the caller stamps the real time with withGrownAt.
     */
    public static NpcStanding essential(String identity, int realm, int potential, float progress, BlockPos home,
                                        String dimension) {
        return new NpcStanding(NpcTier.ESSENTIAL, identity, realm, potential, progress,
                home.getX(), home.getY(), home.getZ(), dimension, 0L);
    }

    public static NpcStanding miscellaneous(int realm, int potential, float progress, BlockPos home, String dimension) {
        // Miscellaneous NPCs always get the empty identity, whatever the caller has.
        return new NpcStanding(NpcTier.MISCELLANEOUS, "", realm, potential, progress,
                home.getX(), home.getY(), home.getZ(), dimension, 0L);
    }

    public BlockPos home() {
        // A new BlockPos on each call, built from the three stored coordinates.
        return new BlockPos(homeX, homeY, homeZ);
    }

    /**
     * Potential is kept, and the new realm and progress pass through the constructor's clamping,
     * so an overshoot of realm lands on potential with progress zero.
     */
    public NpcStanding withProgress(int realm, float progress) {
        return new NpcStanding(tier, identity, realm, potential, progress, homeX, homeY, homeZ, homeDimension,
                grownAt);
    }

    /** The standing with its identity replaced. */
    public NpcStanding withIdentity(String identity) {
        return new NpcStanding(tier, identity, realm, potential, progress, homeX, homeY, homeZ, homeDimension,
                grownAt);
    }

    /** The standing stamped with the given game time as {@link #grownAt}. */
    public NpcStanding withGrownAt(long grownAt) {
        return new NpcStanding(tier, identity, realm, potential, progress, homeX, homeY, homeZ, homeDimension,
                grownAt);
    }

    /** One growth pulse, applied through {@link NpcGrowth#advance}. */
    public NpcStanding advance() {
        return NpcGrowth.advance(this, 1, STEP);
    }

    /** {@code pulses} growth pulses applied in one step through {@link NpcGrowth#advance}. */
    public NpcStanding advance(int pulses) {
        return NpcGrowth.advance(this, pulses, STEP);
    }
}
