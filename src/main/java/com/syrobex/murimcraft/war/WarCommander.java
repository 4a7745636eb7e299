package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

/**
 * An army's commander: name, rank, trait and realm, generated
 * deterministically from the war, the sect and a generation number.
 */
public record WarCommander(String name, String rank, Trait trait, int realm, int generation) {
    /**
     * The empty name marks no commander; see present.
     */
    public static final WarCommander NONE = new WarCommander("", "", Trait.CAUTIOUS, 0, 0);

    public static final Codec<WarCommander> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("name", "").forGetter(WarCommander::name),
            Codec.STRING.optionalFieldOf("rank", "").forGetter(WarCommander::rank),
            Codec.STRING.optionalFieldOf("trait", "cautious")
                    .xmap(Trait::byId, Trait::id).forGetter(WarCommander::trait),
            Codec.INT.optionalFieldOf("realm", 0).forGetter(WarCommander::realm),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WarCommander::generation)
    ).apply(i, WarCommander::new));

    public enum Trait {
        AGGRESSIVE, CAUTIOUS, SIEGE_MASTER, CAVALRY_LORD, QUARTERMASTER, INSPIRING;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Trait byId(String id) {
            for (Trait t : values()) {
                if (t.id().equals(id)) {
                    return t;
                }
            }
            // Unknown ids fall back to CAUTIOUS rather than failing.
            return CAUTIOUS;
        }
    }

    private static final String[] SURNAMES = {"Baek", "Cheon", "Dokgo", "Hwang", "Jegal", "Jin", "Ma", "Mo",
            "Namgung", "Seo", "Wang", "Yeon", "Hong", "Ju", "Gu", "Sa", "Yun", "Byeok", "Ha", "Pyo"};
    private static final String[] FIRST = {"Mu", "Jin", "Cheol", "Seong", "Hyeok", "Ryeong", "Un", "Gang",
            "Hwa", "Do", "Tae", "Ye", "Baek", "Wol", "Ho", "Seol"};
    private static final String[] SECOND = {"jin", "hyuk", "seong", "ryong", "cheon", "hwan", "won", "gyeom",
            "un", "ho", "ak", "pung", "yeol", "rim", "geom", "san"};
    private static final String[] EPITHETS = {"Blood Blade", "Iron Wall", "Thousand Arrows", "Black Wind",
            "Jade Spear", "Frost Palm", "Crimson Sabre", "Mountain Breaker", "Silent Step", "Thunder Fist",
            "Grey Crane", "Nine Dragons"};

    /** The commander of one side: a name with an epithet, a trait (a cult
     *  commander leans aggressive) and a realm and rank set by the war's
     *  size and doctrine. */
    public static WarCommander generate(String warId, String sect, WarSize size, Doctrine doctrine, int generation) {
        // Same war, sect and generation always yield the same commander, so it can be rebuilt
        // instead of stored; a new generation gives a new one.
        int h = mix((warId + "|" + sect + "|" + generation).hashCode());
        // Each field reads different shifted bits of the hash; floorMod keeps the index valid when
        // h is negative.
        String surname = SURNAMES[Math.floorMod(h, SURNAMES.length)];
        String given = FIRST[Math.floorMod(h >>> 5, FIRST.length)] + "-" + SECOND[Math.floorMod(h >>> 9, SECOND.length)];
        String epithet = EPITHETS[Math.floorMod(h >>> 13, EPITHETS.length)];
        Trait[] traits = Trait.values();
        Trait trait = traits[Math.floorMod(h >>> 17, traits.length)];
        // This replaces the drawn trait about half the time.
        if (doctrine == Doctrine.CULT && Math.floorMod(h >>> 21, 2) == 0) {
            trait = Trait.AGGRESSIVE;
        }
        // Realm grows with the war's size; a cult commander is one realm higher.
        int realm = switch (size) {
            case LARGE -> 6;
            case MEDIUM -> 5;
            case SMALL -> 4;
        } + (doctrine == Doctrine.CULT ? 1 : 0);
        return new WarCommander(surname + " " + given + " \"" + epithet + "\"", rank(size, doctrine), trait, realm, generation);
    }

    /** An officer's name without epithet, drawn from the same name lists and
     *  deterministic for a seed and generation. */
    public static String officerName(String seed, int generation) {
        // Uses the same bit layout as generate, so an equal seed string gives the same name as a
        // commander's first parts.
        int h = mix((seed + "|" + generation).hashCode());
        return SURNAMES[Math.floorMod(h, SURNAMES.length)]
                + " " + FIRST[Math.floorMod(h >>> 5, FIRST.length)]
                + "-" + SECOND[Math.floorMod(h >>> 9, SECOND.length)];
    }

    /** The wartime title for a war size — demonic under {@link Doctrine#CULT}. */
    public static String rank(WarSize size, Doctrine doctrine) {
        boolean cult = doctrine == Doctrine.CULT;
        return switch (size) {
            case LARGE -> cult ? "Demonic King" : "Sect Master's Envoy";
            case MEDIUM -> cult ? "Demonic Grand Elder" : "Grand Elder";
            case SMALL -> cult ? "Demonic Elder" : "Elder";
        };
    }

    public boolean present() {
        return !name.isEmpty();
    }

    /**
     * Scatters the bits of String.hashCode so that nearby inputs give unrelated picks.
     */
    static int mix(int x) {
        x ^= (x >>> 16);
        x *= 0x7feb352d;
        x ^= (x >>> 15);
        x *= 0x846ca68b;
        x ^= (x >>> 16);
        return x;
    }
}
