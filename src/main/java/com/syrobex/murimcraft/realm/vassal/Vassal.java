/*
 * Holds one vassal: who it is, where it sits, and the overlord it serves, alongside loyalty, tax
 * rate, rebel state, pact start, tribute paid and the last reason loyalty moved. Identity,
 * position, strength and tribute are final. The other state fields are package-private and
 * mutable, so only code in this package can change them, while anyone may read them through the
 * accessors. The codec writes every field and rebuilds a vassal through the constructor plus
 * create, which restores the mutable state.
 */
package com.syrobex.murimcraft.realm.vassal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A set sworn to an overlord faction.
 *
 * {@code strength} and {@code tribute} are fixed when the vassal is created;
 * loyalty, rate and rebel state change over its life.
 */
public final class Vassal {
    /**
     * The last five fields are optional, so a saved entry without them loads as a NORMAL-rate,
     * non-rebel vassal with zero since and paid and an empty reason.
     */
    public static final Codec<Vassal> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("key").forGetter(v -> v.key),
            Codec.STRING.fieldOf("set").forGetter(v -> v.set),
            Codec.STRING.fieldOf("sect").forGetter(v -> v.sect),
            Codec.STRING.fieldOf("name").forGetter(v -> v.name),
            Codec.STRING.fieldOf("overlord").forGetter(v -> v.overlord),
            Codec.INT.fieldOf("x").forGetter(v -> v.x),
            Codec.INT.fieldOf("z").forGetter(v -> v.z),
            Codec.INT.fieldOf("strength").forGetter(v -> v.strength),
            Codec.INT.fieldOf("tribute").forGetter(v -> v.tribute),
            Codec.INT.fieldOf("loyalty").forGetter(v -> v.loyalty),
            VassalRules.Rate.CODEC.optionalFieldOf("rate", VassalRules.Rate.NORMAL).forGetter(v -> v.rate),
            Codec.BOOL.optionalFieldOf("rebel", false).forGetter(v -> v.rebel),
            Codec.LONG.optionalFieldOf("since", 0L).forGetter(v -> v.since),
            Codec.LONG.optionalFieldOf("paid", 0L).forGetter(v -> v.paidMilli),
            Codec.STRING.optionalFieldOf("why", "").forGetter(v -> v.why)
    ).apply(i, Vassal::create));

    public final String key;
    public final String set;
    public final String sect;
    public final String name;
    public final String overlord;
    public final int x;
    public final int z;
    /**
     * Package-private with public accessors below, so outside code can read these but not reach
     * the fields directly.
     */
    final int strength;
    final int tribute;
    /** 0..100. */
    int loyalty;
    /**
     * Constructor-built vassals start at NORMAL; only create sets a different rate.
     */
    VassalRules.Rate rate = VassalRules.Rate.NORMAL;
    boolean rebel;
    /** When the pact began. */
    long since;
    /** Tribute paid, in milli-taels. */
    long paidMilli;
    /** Reason for the latest loyalty change. */
    String why = "";

    public int strength() { return strength; }
    public int tribute() { return tribute; }
    public int loyalty() { return loyalty; }
    public VassalRules.Rate rate() { return rate; }
    public boolean rebel() { return rebel; }
    public long since() { return since; }
    public long paidMilli() { return paidMilli; }
    public String why() { return why; }

    /**
     * Stores the ten values as given, with no range check on loyalty, and leaves rate NORMAL,
     * rebel false, since and paidMilli zero and why empty.
     */
    public Vassal(String key, String set, String sect, String name, String overlord,
                  int x, int z, int strength, int tribute, int loyalty) {
        this.key = key;
        this.set = set;
        this.sect = sect;
        this.name = name;
        this.overlord = overlord;
        this.x = x;
        this.z = z;
        this.strength = strength;
        this.tribute = tribute;
        this.loyalty = loyalty;
    }

    /**
     * Takes boxed types because the codec passes decoded values that way. It builds through the
     * constructor, then overwrites the five mutable fields so a reloaded vassal keeps its rebel
     * state, rate and payments.
     */
    private static Vassal create(String key, String set, String sect, String name, String overlord,
                                 Integer x, Integer z, Integer strength, Integer tribute, Integer loyalty,
                                 VassalRules.Rate rate, Boolean rebel, Long since, Long paid, String why) {
        Vassal v = new Vassal(key, set, sect, name, overlord, x, z, strength, tribute, loyalty);
        v.rate = rate;
        v.rebel = rebel;
        v.since = since;
        v.paidMilli = paid;
        v.why = why;
        return v;
    }
}
