/*
 * Holds the full state of one expanding domain. An immutable Spec carries who cast it, where, its
 * element and its timing, and Combat carries its damage and upkeep settings. Package-private
 * progress fields and lists sit beside them for the other domain classes to update. The codec
 * saves the spec, combat, shell/row, restores, planted, growth step, biome flag, permanence and
 * no-blocks flag. Tips, credits, suppression, sent radius/center, lastNanos and limit are not
 * saved and restart at their defaults after a load. Every time query takes the current game tick.
 */
package com.syrobex.murimcraft.domain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** One expanding domain: live until {@code spec.liveUntil}, then lingers for {@link #LINGER_TICKS}. */
public final class ActiveDomain {

    /**
     * The eight saved core fields go through the constructor; permanent and noBlocks are not
     * constructor arguments, so they are set on the built object afterwards.
     */
    public static final Codec<ActiveDomain> CODEC = RecordCodecBuilder.create(i -> i.group(
            Spec.CODEC.fieldOf("spec").forGetter(d -> d.spec),
            Combat.CODEC.fieldOf("combat").forGetter(d -> d.combat),
            Codec.INT.fieldOf("shell").forGetter(d -> d.shell),
            Codec.INT.fieldOf("row").forGetter(d -> d.row),
            Restore.CODEC.listOf().fieldOf("restores").forGetter(d -> d.restores),
            BlockPos.CODEC.listOf().fieldOf("planted").forGetter(d -> d.planted),
            Codec.INT.fieldOf("growth_step").forGetter(d -> d.growthStep),
            Codec.BOOL.fieldOf("biome_done").forGetter(d -> d.biomeDone),
            Codec.BOOL.optionalFieldOf("permanent").forGetter(d -> Optional.of(d.permanent)),
            Codec.BOOL.optionalFieldOf("no_blocks", false).forGetter(d -> d.noBlocks))
            .apply(i, (spec, combat, shell, row, restores, planted, growthStep, biomeDone, permanent, noBlocks) -> {
                var d = new ActiveDomain(spec, combat, shell, row, restores, planted, growthStep, biomeDone);
                // Example: a saved tier-3 spec with no "permanent" key decodes as permanent, while
                // tier 1 or 2 decodes as not permanent.
                d.permanent = permanent.orElse(spec.tier == 3); // field absent: tier-3 domains stay
                d.noBlocks = noBlocks;
                return d;
            }));

    /** Where/who/what of the domain. */
    public record Spec(
            UUID id,
            Identifier style,
            Identifier technique,
            UUID owner,
            Optional<Identifier> sect,
            ElementTable.Element element,
            Vec3 center,
            float maxRadius,
            float speed, // blocks per tick
            long start,
            long liveUntil,
            int tier,
            float strength, // 0..1
            Vec3 wind) {
        /**
         * Tier is decoded through intRange(1, 3), so a saved tier outside 1..3 fails to decode;
         * sect is the only optional field.
         */
        static final Codec<Spec> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Spec::id),
                Identifier.CODEC.fieldOf("style").forGetter(Spec::style),
                Identifier.CODEC.fieldOf("technique").forGetter(Spec::technique),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Spec::owner),
                Identifier.CODEC.optionalFieldOf("sect").forGetter(Spec::sect),
                ElementTable.Element.CODEC.fieldOf("element").forGetter(Spec::element),
                Vec3.CODEC.fieldOf("center").forGetter(Spec::center),
                Codec.FLOAT.fieldOf("max_radius").forGetter(Spec::maxRadius),
                Codec.FLOAT.fieldOf("speed").forGetter(Spec::speed),
                Codec.LONG.fieldOf("start").forGetter(Spec::start),
                Codec.LONG.fieldOf("live_until").forGetter(Spec::liveUntil),
                Codec.intRange(1, 3).fieldOf("tier").forGetter(Spec::tier),
                Codec.FLOAT.fieldOf("strength").forGetter(Spec::strength),
                Vec3.CODEC.fieldOf("wind").forGetter(Spec::wind))
                .apply(i, Spec::new));

        /**
         * Spec is immutable, so changing the end tick means building a copy with only liveUntil
         * replaced; the non-final spec field can then be reassigned.
         */
        Spec until(long tick) {
            return new Spec(
                    id, style, technique, owner, sect, element, center, maxRadius, speed, start, tick, tier,
                    strength, wind);
        }

        /**
         * Copy with only the center replaced; every other component, including start and
         * liveUntil, is kept.
         */
        Spec at(Vec3 c) {
            return new Spec(
                    id, style, technique, owner, sect, element, c, maxRadius, speed, start, liveUntil, tier,
                    strength, wind);
        }
    }

    /** Damage and upkeep settings, resolved once at open. */
    public record Combat(
            float base,
            int interval,
            float ramp,
            float costMult,
            /** Qi burned per second to keep this open (0 = free). */
            float drain,
            /** Set from the {@code nonlethal} param. */
            boolean nonLethal,
            float allyBonus,
            /** Cap on the ally bonus. */
            int allyCap) {
        /** Free upkeep: drain 0. */
        public Combat(float base, int interval, float ramp, float costMult) {
            // Delegates with drain 0, which means free upkeep.
            this(base, interval, ramp, costMult, 0f);
        }

        public Combat(float base, int interval, float ramp, float costMult, float drain) {
            // The extra fields default to lethal, no ally bonus and an ally cap of 0.
            this(base, interval, ramp, costMult, drain, false, 0f, 0);
        }

        /**
         * The first four fields are required, so a save missing any of them fails to decode.
         */
        static final Codec<Combat> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("base").forGetter(Combat::base),
                Codec.INT.fieldOf("interval").forGetter(Combat::interval),
                Codec.FLOAT.fieldOf("ramp").forGetter(Combat::ramp),
                Codec.FLOAT.fieldOf("cost_mult").forGetter(Combat::costMult),
                // Optional fields default so saves without them still load.
                Codec.FLOAT.optionalFieldOf("drain", 0f).forGetter(Combat::drain),
                Codec.BOOL.optionalFieldOf("non_lethal", false).forGetter(Combat::nonLethal),
                Codec.FLOAT.optionalFieldOf("ally_bonus", 0f).forGetter(Combat::allyBonus),
                Codec.INT.optionalFieldOf("ally_cap", 0).forGetter(Combat::allyCap))
                .apply(i, Combat::new));
    }

    /** One block the domain replaced, remembered for reversal. */
    public record Restore(BlockPos pos, BlockState original, BlockState placed) {
        /**
         * Both the original and the placed block state are stored in full for each position.
         */
        static final Codec<Restore> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Restore::pos),
                BlockState.CODEC.fieldOf("original").forGetter(Restore::original),
                BlockState.CODEC.fieldOf("placed").forGetter(Restore::placed))
                .apply(i, Restore::new));
    }

    /**
     * Not final, so until()/at() copies can replace it.
     */
    Spec spec;
    final Combat combat;
    /** Ticks a finished domain keeps lingering. */
    public static final int LINGER_TICKS = 200;

    /**
     * Saved progress counters; a fresh domain starts both at 0.
     */
    int shell;
    int row;
    /**
     * Not saved, so a reloaded domain starts with no tips.
     */
    final List<DomainWorld.Tip> tips = new ArrayList<>();

    float tipCredit;
    final Map<UUID, Long> suppressed = new HashMap<>();
    static final int MASTERY_CREDITS = 6;

    /**
     * As sets, they hold each entity UUID at most once, so adding the same UUID again changes
     * nothing.
     */
    final Set<UUID> hitCredited = new HashSet<>();
    final Set<UUID> killCredited = new HashSet<>();
    int masteryCredits;
    /**
     * A mutable copy made in the constructor; restores() hands out only snapshots of it.
     */
    final List<Restore> restores;

    final List<BlockPos> planted;
    int growthStep;
    boolean biomeDone;
    boolean permanent;
    /** Domain places no blocks. */
    boolean noBlocks;
    /**
     * Starts at -1 and, like sentCenter and lastNanos, is not saved.
     */
    int sentRadius = -1;
    Vec3 sentCenter;
    long lastNanos;
    /** Radius cap, or MAX_VALUE when uncapped. */
    float limit = Float.MAX_VALUE;

    public boolean permanent() {
        return permanent;
    }

    public boolean noBlocks() {
        return noBlocks;
    }

    public long lastNanos() {
        return lastNanos;
    }

    /**
     * The lists are copied into ArrayLists because callers pass immutable lists (List.of below,
     * and lists built by the codec), and the domain must be able to add to them.
     */
    ActiveDomain(
            Spec spec,
            Combat combat,
            int shell,
            int row,
            List<Restore> restores,
            List<BlockPos> planted,
            int growthStep,
            boolean biomeDone) {
        this.spec = spec;
        this.combat = combat;
        this.shell = shell;
        this.row = row;
        this.restores = new ArrayList<>(restores);
        this.planted = new ArrayList<>(planted);
        this.growthStep = growthStep;
        this.biomeDone = biomeDone;
    }

    ActiveDomain(Spec spec, Combat combat) {
        // A fresh domain: no progress and no remembered blocks. Permanent and noBlocks stay false.
        this(spec, combat, 0, 0, List.of(), List.of(), 0, false);
    }

    public Spec spec() {
        return spec;
    }

    /**
     * Example: with liveUntil 1000, the domain is live up to tick 999.
     */
    public boolean live(long now) {
        return now < spec.liveUntil;
    }

    /**
     * Continuing the example, ticks 1000..1199 are lingering and tick 1200 onward is settled.
     */
    public boolean lingering(long now) {
        return !live(now) && now < spec.liveUntil + LINGER_TICKS;
    }

    /** Expanding radius: speed × age, capped at {@code maxRadius} and {@link #limit}. */
    public float radius(long now) {
        return Math.min(grown(now), limit);
    }

    float grown(long now) {
        // Age is measured from start to min(now, liveUntil), so growth freezes once the domain is
        // no longer live, and a tick before start counts as age 0. Example: speed 0.2, start 100,
        // maxRadius 16: at tick 150 the radius is 0.2 × 50 = 10; at tick 300 it is 0.2 × 200 = 40,
        // capped to 16.
        return Math.min(spec.maxRadius, spec.speed * Math.max(0, Math.min(now, spec.liveUntil) - spec.start));
    }

    float power() {
        // Strength times tier; strength is meant to stay in 0..1 and tier in 1..3, giving 0..3.
        return spec.strength * spec.tier;
    }

    public boolean inside(Vec3 p, long now) {
        float r = radius(now);
        // Compares squared distances, which avoids a square root; a point exactly at the radius
        // counts as inside.
        return p.distanceToSqr(spec.center) <= r * r;
    }

    /** Finished and no longer lingering. */
    boolean settled(long now) {
        return !live(now) && !lingering(now);
    }

    /** Map key: hash of the domain's id. */
    int key() {
        // Distinct ids can share a hash, so this key is not guaranteed unique.
        return spec.id.hashCode();
    }

    /** Immutable snapshot. */
    public List<Restore> restores() {
        // List.copyOf gives an unmodifiable copy, so later changes to the domain do not show in
        // it.
        return List.copyOf(restores);
    }

    public List<BlockPos> planted() {
        return List.copyOf(planted);
    }
}
