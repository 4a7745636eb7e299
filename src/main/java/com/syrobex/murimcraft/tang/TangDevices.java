package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * The player's tagged devices: poison traps, caltrops (a capped pool) and their one turret.
 *
 * @param traps       poison traps
 * @param trapKinds   per trap, the device kind
 * @param caltrops    laid caltrops
 * @param caltropPoison per caltrop, the poison it carries
 * @param dimension   the dimension where devices stand
 * @param turret      the standing turret's id, when staked out
 * @param turretUntil when the turret's time ends
 */
public record TangDevices(List<Long> traps, List<Integer> trapKinds, List<Long> caltrops, List<Integer> caltropPoison, String dimension, Optional<UUID> turret, long turretUntil) {

    /**
     * The empty record: no devices, an empty dimension string and no turret, with its end time at
     * 0.
     */
    public static final TangDevices EMPTY = new TangDevices(List.of(), List.of(), List.of(), List.of(), "", Optional.empty(), 0L);

    /** At most this many poison traps. */
    public static final int TRAP_CAP = 3;

    /** At most this many caltrop patches laid. */
    public static final int CALTROP_CAP = 13;

    /**
     * Every field is optional with an empty default, so data missing any key still decodes, and an
     * absent turret stays Optional.empty.
     */
    public static final MapCodec<TangDevices> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.listOf().optionalFieldOf("traps", List.of()).forGetter(TangDevices::traps),
            Codec.INT.listOf().optionalFieldOf("trap_kinds", List.of()).forGetter(TangDevices::trapKinds),
            Codec.LONG.listOf().optionalFieldOf("caltrops", List.of()).forGetter(TangDevices::caltrops),
            Codec.INT.listOf().optionalFieldOf("caltrop_poison", List.of()).forGetter(TangDevices::caltropPoison),
            Codec.STRING.optionalFieldOf("dimension", "").forGetter(TangDevices::dimension),
            UUIDUtil.CODEC.optionalFieldOf("turret").forGetter(TangDevices::turret),
            Codec.LONG.optionalFieldOf("turret_until", 0L).forGetter(TangDevices::turretUntil)
    ).apply(i, TangDevices::new));

    /**
     * Every list is copied, so a record never shares or exposes a mutable list; a null dimension
     * becomes the empty string.
     */
    public TangDevices(List<Long> traps, List<Integer> trapKinds, List<Long> caltrops, List<Integer> caltropPoison, String dimension, Optional<UUID> turret, long turretUntil) {
        this.traps = List.copyOf(traps);
        this.trapKinds = List.copyOf(trapKinds);
        this.caltrops = List.copyOf(caltrops);
        this.caltropPoison = List.copyOf(caltropPoison);
        this.dimension = dimension == null ? "" : dimension;
        this.turret = turret;
        this.turretUntil = turretUntil;
    }

    /** The tagged trap count. */
    public int trapCount() {
        // Traps and kinds are parallel lists; a decoded record may carry lists of different
        // lengths, so only the paired prefix counts as tagged traps.
        return Math.min(traps.size(), trapKinds.size());
    }

    /** A trap with the given device kind tagged in. */
    public TangDevices withTrap(BlockPos pos, int kind, String dimension) {
        // The trap cap is not checked here; callers must hold traps to TRAP_CAP. The given
        // dimension replaces the stored one.
        List<Long> next = new ArrayList<>(traps);
        List<Integer> kinds = new ArrayList<>(trapKinds);
        next.add(pos.asLong());
        kinds.add(kind);
        return new TangDevices(next, kinds, caltrops, caltropPoison, dimension, turret, turretUntil);
    }

    /** Without any trap at the given position. */
    public TangDevices withoutTrap(long pos) {
        List<Long> next = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        // Only the paired prefix is walked, so a stray kind or position without a partner is
        // dropped on any removal.
        for (int i = 0; i < trapCount(); i++) {
            // The unboxed long is compared by value. Every trap at that position goes, not just
            // the first.
            if (traps.get(i) != pos) {
                next.add(traps.get(i));
                kinds.add(trapKinds.get(i));
            }
        }
        return new TangDevices(next, kinds, caltrops, caltropPoison, dimension, turret, turretUntil);
    }

    /** A caltrop laid with its poison charge. At the cap the oldest gives way. */
    public TangDevices withCaltrop(BlockPos pos, int poison, String dimension) {
        List<Long> next = new ArrayList<>(caltrops);
        List<Integer> poisons = new ArrayList<>(caltropPoison);
        // At the cap the front entry, the oldest, is dropped, so the pool never grows past 13. The
        // poison list is trimmed only if it has an entry, since the lists may differ in length.
        if (next.size() >= CALTROP_CAP) {
            next.remove(0);
            if (!poisons.isEmpty()) poisons.remove(0);
        }
        next.add(pos.asLong());
        poisons.add(poison);
        return new TangDevices(traps, trapKinds, next, poisons, dimension, turret, turretUntil);
    }

    /** Without any caltrop at the given position. */
    public TangDevices withoutCaltrop(long pos) {
        List<Long> next = new ArrayList<>();
        List<Integer> poisons = new ArrayList<>();
        // As with traps, only positions paired with a poison survive a removal.
        int n = Math.min(caltrops.size(), caltropPoison.size());
        for (int i = 0; i < n; i++) {
            if (caltrops.get(i) != pos) {
                next.add(caltrops.get(i));
                poisons.add(caltropPoison.get(i));
            }
        }
        return new TangDevices(traps, trapKinds, next, poisons, dimension, turret, turretUntil);
    }

    /** The turret staked out until the given time. */
    public TangDevices withTurret(UUID id, long until) {
        // Replaces any earlier turret id and end time.
        return new TangDevices(traps, trapKinds, caltrops, caltropPoison, dimension, Optional.of(id), until);
    }

    /** The turret cleared. */
    public TangDevices clearTurret() {
        // The end time resets to 0 along with the id, matching the decoded default.
        return new TangDevices(traps, trapKinds, caltrops, caltropPoison, dimension, Optional.empty(), 0L);
    }

}
