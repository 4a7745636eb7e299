package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.spy.SpyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Deep-cover spies in the war. Tracks which cell each sect's agents stand in,
 * how much cover they have left, and whether they have been caught.
 * Placing one costs taels, never troops.
 */
public final class WarSpies {

    /** At most this many deep-cover spies per sect. */
    public static final int MAX_PER_SECT = 3;

    /** Taels it costs to place one. */
    public static final int COST_TAELS = 50;

    /** A fresh agent's cover. */
    public static final int COVER_START = 80;

    /** A spy sees its own cell and this many around it. */
    public static final int REVEAL_RING = 1;

    private WarSpies() {}

    /** A spy placement, the piece that is saved. */
    public record Saved(String id, String sect, int x, int z, int cover) {

        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Saved::id),
                Codec.STRING.fieldOf("sect").forGetter(Saved::sect),
                Codec.INT.fieldOf("x").forGetter(Saved::x),
                Codec.INT.fieldOf("z").forGetter(Saved::z),
                Codec.INT.optionalFieldOf("cover", COVER_START).forGetter(Saved::cover)
        ).apply(instance, Saved::new));

        static Saved of(Spy spy) {
            // The exposed flag is not saved. A loaded spy starts unexposed until its next step.
            return new Saved(spy.id, spy.sect, spy.x, spy.z, spy.cover);
        }

        Spy spy() {
            // Cover read from a save is clamped to the model's range. A hand-edited or stale value
            // cannot reach the risk roll unchecked.
            return new Spy(id, sect, x, z, SpyModel.clamp(cover));
        }
    }

    /**
     * One spy placement.
     *
     * <p>The risk model lives in {@link com.syrobex.murimcraft.spy.SpyModel}.
     *
     * <p>{@code cover} is saved. {@code exposed} is not: it is refreshed on
     * every step from the latest verdict.
     */
    public static final class Spy {

        final String id;
        final String sect;
        /** The grid cell the spy stands in. */
        final int x;
        final int z;
        /** How hidden. Decays by one each step. */
        int cover;
        /** Whether the last step noticed the spy; refreshed every step. */
        boolean exposed;

        public Spy(String id, String sect, int x, int z, int cover) {
            this.id = id;
            this.sect = sect;
            this.x = x;
            this.z = z;
            this.cover = cover;
        }

        public String id() {
            return id;
        }

        public String sect() {
            return sect;
        }

        public int x() {
            return x;
        }

        public int z() {
            return z;
        }

        public int cover() {
            return cover;
        }

        public boolean exposed() {
            return exposed;
        }
    }

    /**
     * Whether any spy of {@code sect} stands within {@link #REVEAL_RING} cells
     * of {@code x,z}.
     */
    public static boolean reveals(List<Spy> spies, String sect, int x, int z) {
        for (Spy spy : spies) {
            // The ring is a square, not a diamond. With REVEAL_RING 1 a spy covers a 3 by 3 block
            // of cells, diagonals included.
            if (spy.sect.equals(sect)
                    && Math.abs(spy.x - x) <= REVEAL_RING
                    && Math.abs(spy.z - z) <= REVEAL_RING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an agent of {@code sect} is stationed at this exact cell.
     */
    public static boolean inCell(List<Spy> spies, String sect, int x, int z) {
        for (Spy spy : spies) {
            if (spy.sect.equals(sect) && spy.x == x && spy.z == z) return true;
        }
        return false;
    }

    /**
     * The risk for one spy, with the reasons.
     * Every hostile non-commander unit with troops in its cell adds one.
     */
    public static WarSim.Breakdown risk(Spy spy, List<WarCampaign.Unit> units, WarState state) {
        int onSite = 0;
        for (WarCampaign.Unit unit : units) {
            // Commanders and units with no troops never count toward the on-site number.
            if (unit.commander || unit.troops() <= 0) continue;
            if (unit.cellX != spy.x || unit.cellZ != spy.z) continue;
            // Only units whose sect is hostile to the spy's sect add risk. Allied or neutral units
            // standing in the cell add nothing.
            if (!WarSim.hostile(state, spy.sect, unit.sect)) continue;
            onSite += 1;
        }
        // This is the risk with exposure forced off. The exposed factor below is the difference
        // between the real risk and this baseline.
        int before = SpyModel.risk(spy.cover, onSite, false);
        List<WarSim.Factor> factors = new ArrayList<>();
        // Lower cover means a larger factor. For example, cover 80 gives 20.
        factors.add(new WarSim.Factor("spy.cover", 100 - spy.cover));
        if (onSite > 0) factors.add(new WarSim.Factor("spy.armies", onSite));
        int risk = SpyModel.risk(spy.cover, onSite, spy.exposed);
        if (spy.exposed) factors.add(new WarSim.Factor("spy.exposed", risk - before));
        return new WarSim.Breakdown(risk, factors);
    }

    /**
     * One minute for every standing placement. Cover decays, the verdict is
     * read, and any spy that falls is returned so the caller can report it.
     *
     * <p>Caught spies leave the list.
     */
    public static List<Spy> step(List<Spy> spies, List<WarCampaign.Unit> units,
            WarState state, long minute) {
        List<Spy> caught = new ArrayList<>();
        for (Spy spy : spies) {
            // Cover drops by one per step but never below zero, so a spy at 0 stays at 0. Decay
            // happens before the risk is read, so this step's verdict already sees the lower
            // cover.
            spy.cover = Math.max(0, spy.cover - 1);
            // The risk is computed with last step's exposed flag, since that flag is only
            // overwritten below. A spy noticed last minute therefore carries the extra exposure
            // risk into this minute's verdict.
            SpyModel.Verdict verdict = SpyModel.judge(spy.id, minute, risk(spy, units, state).value());
            if (verdict.caught()) caught.add(spy);
            // A spy caught this step still gets its flag written, but it is removed from the list
            // right after.
            spy.exposed = verdict == SpyModel.Verdict.NOTICED;
        }
        // Caught spies are collected first and removed after the loop. Removing them inside the
        // for-each would throw ConcurrentModificationException.
        spies.removeAll(caught);
        return caught;
    }

    /** The roll behind every verdict. */
    static long roll(String id, long minute) {
        return SpyModel.roll(id, minute);
    }

    /** How many spies one sect has standing. */
    public static int count(List<Spy> spies, String sect) {
        int n = 0;
        for (Spy spy : spies) {
            if (spy.sect.equals(sect)) n += 1;
        }
        return n;
    }
}
