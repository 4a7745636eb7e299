package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.WeaponPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/** Every way a cultivator stands to a weapon path: the accrued points, the
 *  paths they cultivate (several at a time), which of those is the main one,
 *  and the grade of treatise held for each path. */
public record PathLedger(Map<String, Float> points, List<String> cultivated, String main,
                         Map<String, WeaponPath.Grade> treatises) {

    /**
     * The empty main string means no main path is set, and every query treats it that way.
     */
    public static final PathLedger EMPTY = new PathLedger(Map.of(), List.of(), "", Map.of());

    public PathLedger {
        // Keep only finite, positive points.
        var clean = new HashMap<String, Float>();
        points.forEach((k, v) -> {
            // Zero, negative, NaN and infinite points are dropped, so a path with points always
            // has a positive value here.
            if (Float.isFinite(v) && v > 0f) clean.put(k, v);
        });
        // Copies make the record immutable; Map.copyOf rejects null keys and values.
        points = Map.copyOf(clean);
        // The main path is always among the cultivated ones.
        var set = new LinkedHashSet<>(cultivated);
        // The main is added last if it was missing, so it always appears in cultivated.
        if (!main.isEmpty()) set.add(main);
        cultivated = List.copyOf(set);
        treatises = Map.copyOf(treatises);
    }

    /**
     * Every field is optional, so missing data loads as an empty ledger and then passes through
     * the canonical constructor.
     */
    public static final MapCodec<PathLedger> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                    .optionalFieldOf("points", Map.of()).forGetter(PathLedger::points),
            Codec.STRING.listOf().optionalFieldOf("cultivated", List.of()).forGetter(PathLedger::cultivated),
            Codec.STRING.optionalFieldOf("main", "").forGetter(PathLedger::main),
            Codec.unboundedMap(Codec.STRING, WeaponPath.Grade.CODEC)
                    .optionalFieldOf("treatises", Map.of()).forGetter(PathLedger::treatises)
    ).apply(i, PathLedger::new));

    public static final Codec<PathLedger> CODEC = MAP_CODEC.codec();

    /** Grades travel as their ordinal, clamped into range on read. */
    private static final StreamCodec<RegistryFriendlyByteBuf, WeaponPath.Grade> GRADE =
            ByteBufCodecs.VAR_INT.map(n ->
                    WeaponPath.Grade.values()[Math.clamp(n, 0, WeaponPath.Grade.values().length - 1)],
                    Enum::ordinal).cast();

    public static final StreamCodec<RegistryFriendlyByteBuf, PathLedger> SYNC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.FLOAT), l -> new HashMap<>(l.points()),
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), PathLedger::cultivated,
            ByteBufCodecs.STRING_UTF8, PathLedger::main,
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, GRADE), l -> new HashMap<>(l.treatises()),
            PathLedger::new);

    public float points(String path) {
        return points.getOrDefault(path, 0f);
    }

    /** Whether this path is cultivated. */
    public boolean cultivates(String path) {
        return cultivated.contains(path);
    }

    /** Whether this path is the main one. */
    public boolean isMain(String path) {
        return !main.isEmpty() && main.equals(path);
    }

    /** The treatise's grade for this path, or null if none is held. */
    public WeaponPath.@Nullable Grade treatise(String path) {
        return treatises.get(path);
    }

    public PathLedger withPoints(String path, float value) {
        var next = new HashMap<>(points);
        // A non-positive or non-finite value removes the path's points, because the constructor
        // filters it out.
        next.put(path, value);
        return new PathLedger(next, cultivated, main, treatises);
    }

    /** Take up or put down a path; putting down the main path clears the main. */
    public PathLedger cultivate(String path, boolean on) {
        var next = new ArrayList<>(cultivated);
        // Removing first means taking a path up twice never duplicates it, and it moves to the end
        // of the list.
        next.remove(path);
        if (on) next.add(path);
        // The main is cleared before construction; otherwise the constructor would add it back to
        // cultivated.
        return new PathLedger(points, next, !on && main.equals(path) ? "" : main, treatises);
    }

    /** Forget a path entirely: its points, its cultivation, the main if it was
     *  this path, and its treatise. */
    public PathLedger without(String path) {
        var p = new HashMap<>(points);
        p.remove(path);
        var c = new ArrayList<>(cultivated);
        c.remove(path);
        var t = new HashMap<>(treatises);
        t.remove(path);
        // The main is cleared together with the path so the constructor cannot add it back.
        return new PathLedger(p, c, main.equals(path) ? "" : main, t);
    }

    /** Whether the path has points, is cultivated, or has a treatise. */
    public boolean knows(String path) {
        return points.containsKey(path)
                || cultivated.contains(path)
                || treatises.containsKey(path);
    }

    /** Make this path the main one. */
    public PathLedger withMain(String path) {
        // The constructor also adds the path to cultivated if it is missing.
        return new PathLedger(points, cultivated, path, treatises);
    }

    /** Makes the path main only when nothing is cultivated yet; otherwise
     *  the ledger is left as it is. */
    public PathLedger focusedOr(String path) {
        return cultivated.isEmpty() ? withMain(path) : this;
    }

    /** Record a treatise for a path. Only a higher grade replaces the one
     *  already held; an equal or lower grade leaves the ledger unchanged. */
    public PathLedger withTreatise(String path, WeaponPath.Grade grade) {
        WeaponPath.Grade had = treatises.get(path);
        // Grades compare by enum declaration order, so a later constant counts as higher.
        if (had != null && had.compareTo(grade) >= 0) return this;
        var next = new HashMap<>(treatises);
        next.put(path, grade);
        return new PathLedger(points, cultivated, main, next);
    }
}
