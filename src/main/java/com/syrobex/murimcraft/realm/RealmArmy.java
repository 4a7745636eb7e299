package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.war.UnitType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.jspecify.annotations.Nullable;

/**
 * One army of a realm: where it stands or marches, its men by unit type, and its supply, gear,
 * morale, siege, general and unpaid days. Kept in the {@link RealmLedger}.
 */
public final class RealmArmy {
    /**
     * These are the upper bounds that morale and supply are clamped or defaulted to.
     */
    public static final int MAX_MORALE = 100;
    public static final int MAX_SUPPLY = 100;

    /**
     * A missing field reads as full supply and morale, no gear, siege, order or general, and no
     * unpaid days.
     */
    public static final Codec<RealmArmy> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(a -> a.id),
            Codec.STRING.fieldOf("faction").forGetter(a -> a.faction),
            Codec.INT.fieldOf("x").forGetter(a -> a.x),
            Codec.INT.fieldOf("z").forGetter(a -> a.z),
            Codec.STRING.optionalFieldOf("at", "").forGetter(a -> a.at),
            Codec.STRING.optionalFieldOf("home", "").forGetter(a -> a.home),
            Codec.INT.listOf().optionalFieldOf("men", List.of()).forGetter(a -> toList(a.men)),
            Codec.INT.optionalFieldOf("supply", MAX_SUPPLY).forGetter(a -> a.supply),
            Codec.INT.optionalFieldOf("gear", 0).forGetter(a -> a.gear),
            Codec.INT.optionalFieldOf("morale", MAX_MORALE).forGetter(a -> a.morale),
            RealmMarch.Order.CODEC.optionalFieldOf("order").forGetter(RealmArmy::order),
            Codec.INT.optionalFieldOf("siege", 0).forGetter(a -> a.siege),
            UUIDUtil.CODEC.optionalFieldOf("general").forGetter(RealmArmy::general),
            Codec.INT.optionalFieldOf("unpaid_days", 0).forGetter(a -> a.unpaidDays)
    ).apply(i, (id, faction, x, z, at, home, men, supply, gear, morale, order, siege, general, unpaid) -> {
        RealmArmy a = new RealmArmy(id, faction, x, z, at, home);
        // A longer list is cut to COUNT entries, a shorter one leaves the remaining types at zero,
        // and negative counts become zero.
        for (int k = 0; k < Math.min(men.size(), UnitType.COUNT); k++) a.men[k] = Math.max(0, men.get(k));
        // Supply, gear and morale are taken as stored, without clamping.
        a.supply = supply;
        a.gear = gear;
        a.morale = morale;
        a.order = order.orElse(null);
        a.siege = siege;
        a.general = general.orElse(null);
        a.unpaidDays = unpaid;
        return a;
    }));

    public final String id;
    public final String faction;
    public int x, z;
    /** The key of the holding it stands in; empty in the field. */
    public String at;
    /** The key of the holding it was raised in. */
    public final String home;
    /** Men by {@link UnitType} ordinal. */
    public final int[] men = new int[UnitType.COUNT];
    public int supply = MAX_SUPPLY;
    public int gear;
    public int morale = MAX_MORALE;
    /** The march under way, or null. */
    public RealmMarch.@Nullable Order order;
    /** Minutes spent besieging the holding it stands before. */
    int siege;
    private @Nullable UUID general;
    int unpaidDays;

    public RealmArmy(String id, String faction, int x, int z, String at, String home) {
        this.id = id;
        this.faction = faction;
        this.x = x;
        this.z = z;
        // A null at or home is kept as an empty string, so the codec always has a string to write.
        this.at = at == null ? "" : at;
        this.home = home == null ? "" : home;
    }

    private static List<Integer> toList(int[] men) {
        List<Integer> out = new ArrayList<>(men.length);
        for (int n : men) out.add(n);
        return out;
    }

    public int x() { return x; }

    public int z() { return z; }

    public String at() { return at; }

    /**
     * This returns a copy; writes to it do not reach the army.
     */
    public int[] men() { return men.clone(); }

    public int supply() { return supply; }

    public int gear() { return gear; }

    public int morale() { return morale; }

    public Optional<RealmMarch.Order> order() { return Optional.ofNullable(order); }

    /** Whether its march has stopped on the road. */
    public boolean halted() { return order != null && order.halted(); }

    /** All its men. */
    public int size() {
        int n = 0;
        for (int m : men) n += m;
        return n;
    }

    public int siege() { return siege; }

    /**
     * Negative minutes are stored as zero.
     */
    public void besiege(int minutes) { siege = Math.max(0, minutes); }

    /** The player appointed to lead it, if any. */
    public Optional<UUID> general() { return Optional.ofNullable(general); }

    /** Appoints a player as its general; null hands it back to an NPC commander. */
    public void appoint(@Nullable UUID player) { general = player; }

    public int unpaidDays() { return unpaidDays; }

    /** The men and morale it has after a battle. */
    public void fought(int[] after, int morale) {
        // Types past the end of after are set to zero, extra entries are ignored, and negatives
        // become zero.
        for (int i = 0; i < men.length; i++) men[i] = i < after.length ? Math.max(0, after[i]) : 0;
        this.morale = Math.clamp(morale, 0, MAX_MORALE);
    }

    /** Its men by type, e.g. "12 infantry, 3 archers". */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (UnitType t : UnitType.values()) {
            int n = men[t.ordinal()];
            if (n <= 0) continue;
            if (!out.isEmpty()) out.append(", ");
            out.append(n).append(' ').append(t.id());
        }
        // "no men" is shown when every count is zero or below.
        return out.isEmpty() ? "no men" : out.toString();
    }
}
