package com.syrobex.murimcraft.buff;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The buffs a person carries from techniques, timed or toggled and keyed by the source technique,
 * plus an optional avatar.
 *
 * <p>Expiry is tick-driven ({@link BuffManager}): a buff with {@code until == 0} is a toggle and
 * never expires by time.
 */
public record Buffs(List<Buff> buffs, Optional<Avatar> avatar) {
    public static final Buffs EMPTY = new Buffs(List.of(), Optional.empty());

    public Buffs {
        // Defensive copy makes the lists immutable, so with, without and expired must always build
        // new instances.
        buffs = List.copyOf(buffs);
    }

    public record Buff(Identifier source, Identifier sect, long until, float costMult, float regenMult,
            float drain, int lookTier, float outgoing, float incoming, float speed) {
        /**
         * Field names and defaults define the saved and synced format; renaming one drops that
         * value from existing saves.
         */
        public static final Codec<Buff> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("source").forGetter(Buff::source),
                Identifier.CODEC.fieldOf("sect").forGetter(Buff::sect),
                Codec.LONG.optionalFieldOf("until", 0L).forGetter(Buff::until),
                Codec.FLOAT.optionalFieldOf("cost_mult", 1f).forGetter(Buff::costMult),
                Codec.FLOAT.optionalFieldOf("regen_mult", 1f).forGetter(Buff::regenMult),
                Codec.FLOAT.optionalFieldOf("drain_years_per_s", 0f).forGetter(Buff::drain),
                // Read-only legacy field: a buff loaded with a positive value comes back already
                // expired and without drain; it is never written back out.
                Codec.FLOAT.optionalFieldOf("drain_per_s").forGetter(b -> Optional.<Float>empty()),
                Codec.intRange(0, 3).optionalFieldOf("look_tier_bonus", 0).forGetter(Buff::lookTier),
                Codec.FLOAT.optionalFieldOf("outgoing_mult", 1f).forGetter(Buff::outgoing),
                Codec.FLOAT.optionalFieldOf("incoming_mult", 1f).forGetter(Buff::incoming),
                Codec.FLOAT.optionalFieldOf("speed_mult", 1f).forGetter(Buff::speed)
        ).apply(i, Buff::load));

        /**
         * The legacy value is ignored apart from its sign; a positive one sets until to 1, a time
         * that is always already past, so the next tick drops the buff.
         */
        private static Buff load(Identifier source, Identifier sect, long until, float costMult, float regenMult,
                                 float drain, Optional<Float> legacyPercent, int lookTier,
                                 float outgoing, float incoming, float speed) {
            boolean stale = legacyPercent.filter(p -> p > 0).isPresent();
            return new Buff(source, sect, stale ? 1L : until, costMult, regenMult,
                    stale ? 0f : drain, lookTier, outgoing, incoming, speed);
        }

        /** Toggles have no end time and run until they are removed. */
        public boolean toggle() {
            return until == 0L;
        }
    }

    /**
     * The riding avatar: its source, end time and scale.
     */
    public record Avatar(Identifier source, long until, float scale) {
        public static final Codec<Avatar> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("source").forGetter(Avatar::source),
                Codec.LONG.fieldOf("until").forGetter(Avatar::until),
                Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(Avatar::scale)
        ).apply(i, Avatar::new));
    }

    /**
     * A missing buffs list loads as empty, and a missing avatar as none.
     */
    public static final MapCodec<Buffs> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Buff.CODEC.listOf().optionalFieldOf("buffs", List.of()).forGetter(Buffs::buffs),
            Avatar.CODEC.optionalFieldOf("avatar").forGetter(Buffs::avatar)
    ).apply(i, Buffs::new));
    public static final Codec<Buffs> CODEC = MAP_CODEC.codec();

    public Optional<Buff> get(Identifier source) {
        // Returns the first match; with keeps at most one buff per source, so there is at most
        // one.
        return buffs.stream().filter(b -> b.source.equals(source)).findFirst();
    }

    /** Apply, replacing any buff from the same source — re-casting refreshes, never stacks. */
    public Buffs with(Buff buff) {
        List<Buff> next = new ArrayList<>(buffs.size() + 1);
        for (Buff b : buffs) if (!b.source.equals(buff.source)) next.add(b);
        // The replacing buff goes to the end of the list.
        next.add(buff);
        return new Buffs(next, avatar);
    }

    public Buffs without(Identifier source) {
        return new Buffs(buffs.stream().filter(b -> !b.source.equals(source)).toList(), avatar);
    }

    public Buffs withAvatar(Optional<Avatar> a) {
        return new Buffs(buffs, a);
    }

    /** Drop whatever has run out at the given game time. */
    public Buffs expired(long now) {
        // An ending buff is gone at the tick its until is reached, not the one after: until 100 is
        // dropped at time 100.
        List<Buff> live = buffs.stream().filter(b -> b.toggle() || b.until > now).toList();
        Optional<Avatar> a = avatar.filter(x -> x.until > now);
        // Returns this when nothing expired, so update's equals check sees no change and skips
        // writing.
        return live.size() == buffs.size() && a.equals(avatar) ? this : new Buffs(live, a);
    }

    public boolean empty() {
        return buffs.isEmpty() && avatar.isEmpty();
    }

    /** The combined multiplier every outgoing hit of the owner pays. */
    public float outgoing() {
        float f = 1f;
        // Multipliers compound: two buffs at 1.5 give 2.25, and an empty set gives 1.
        for (Buff b : buffs) f *= b.outgoing;
        return f;
    }

    /** The combined multiplier every incoming hit pays. */
    public float incoming() {
        float f = 1f;
        for (Buff b : buffs) f *= b.incoming;
        return f;
    }

    public float regen() {
        float f = 1f;
        for (Buff b : buffs) f *= b.regenMult;
        return f;
    }

    public float speed() {
        float f = 1f;
        for (Buff b : buffs) f *= b.speed;
        return f;
    }

    /** The combined cost multiplier of the buffs from the given sect. */
    public float cost(Identifier sect) {
        float f = 1f;
        // Only buffs of the matching sect count; others leave the cost at 1.
        for (Buff b : buffs) if (b.sect.equals(sect)) f *= b.costMult;
        return f;
    }

    /** Total years of qi a second this set costs to keep up. */
    public float drain() {
        float f = 0f;
        // Drains are added, not multiplied; an empty set costs 0.
        for (Buff b : buffs) f += b.drain;
        return f;
    }

    /**
     * How many grades the sword's look is raised, across the set (max, never summed).
     */
    public int lookTier() {
        int t = 0;
        // The largest bonus wins, so two buffs of 2 still raise the look by 2.
        for (Buff b : buffs) t = Math.max(t, b.lookTier);
        return t;
    }
}
