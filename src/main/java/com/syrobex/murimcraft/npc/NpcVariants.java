/*
 * Builds the whole spawn-variant table once, at class load, into ALL. For each master sect taken
 * from the catalog, build() adds either a hermit's pair (master and disciple) or a full set:
 * master, disciple, two combat classes and one villager per remaining profession, plus the
 * cult-only extras. Three variants outside the sect loop follow: the alliance leader and the two
 * bandits. sectName and title turn paths into the English labels each variant carries.
 */
package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.npc.NpcVariant.Body;
import com.syrobex.murimcraft.npc.NpcVariant.Kind;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every sect NPC spawn variant: masters, disciples, warriors and villagers per sect,
 * the Divine Cult's city guard captain, ranks and black market, the Murim Alliance
 * leader, and the Green Forest bandits.
 */
public final class NpcVariants {
    /** Sect paths of the catalog's masters, in catalog order. */
    public static final List<String> SECTS = EssentialCatalog.ORDER.stream()
            .filter(EssentialCatalog::master)
            .map(EssentialCatalog::sectPath).distinct().toList();

    /**
     * Both a sect path and the top cult rank; build() compares against it to switch the cult to
     * illager bodies and add its extras.
     */
    private static final String CULT = "heavenly_demon";

    /** Display names that are not simply the path title-cased. */
    private static final Map<String, String> SECT_NAMES = Map.of(
            "mount_hua", "Mount Hua", "shaolin", "Shaolin", "wudang", "Wudang",
            "namgung", "Namgung", "emei", "Emei", "qingcheng", "Qingcheng", "kunlun", "Kunlun",
            "green_forest", "Green Forest",
            CULT, "Divine Cult", "murim_alliance", "Murim Alliance");

    /** Cult ranks, each with its own variant. */
    private static final List<String> CULT_RANKS = List.of(CULT,
            "left_guardian", "right_guardian", "council_elder", "demonic_king",
            "elder", "hall_master", "high_grade_demonic_soldier",
            "middle_grade_demonic_soldier", "low_grade_demonic_soldier");

    /**
     * Must stay below SECTS, SECT_NAMES and CULT_RANKS, since static fields initialise in order
     * and build() reads them.
     */
    public static final List<NpcVariant> ALL = build();

    private NpcVariants() {}

    /**
     * An override wins, otherwise the path is title-cased: "heavenly_demon" gives "Divine Cult",
     * not "Heavenly Demon".
     */
    public static String sectName(String sect) {
        return SECT_NAMES.getOrDefault(sect, title(sect));
    }

    /**
     * Capitalises each underscore-separated word: "low_grade_demonic_soldier" becomes "Low Grade
     * Demonic Soldier". Every word must be non-empty, as substring(0, 1) throws on an empty one.
     */
    public static String title(String id) {
        return Arrays.stream(id.split("_"))
                .map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1))
                .collect(Collectors.joining(" "));
    }

    private static List<NpcVariant> build() {
        List<NpcVariant> out = new ArrayList<>();
        for (String sect : SECTS) {
            boolean cult = sect.equals(CULT);
            String name = sectName(sect);
            // A hermit's sect has only its master and a disciple.
            if (EssentialCatalog.HERMITS.stream().anyMatch(c -> c.sectPath().equals(sect))) {
                // A hermit's labels use the bare sect name, with "'s Disciple" for the disciple;
                // the continue below skips every other variant for that sect.
                out.add(new NpcVariant(sect + "_master", Kind.MASTER, sect, "", "", "",
                        List.of(), name, Body.VILLAGER));
                out.add(new NpcVariant(sect + "_disciple", Kind.DISCIPLE, sect, "", "", "",
                        List.of(), name + "'s Disciple", Body.VILLAGER));
                continue;
            }
            // The cult's master is labelled "Divine Cult Instructor" and drawn as an evoker; other
            // masters are "<Name> Master" on a villager body.
            out.add(new NpcVariant(sect + "_master", Kind.MASTER, sect, "", "", "",
                    List.of(), cult ? "Divine Cult Instructor" : name + " Master",
                    cult ? Body.EVOKER : Body.VILLAGER));
            out.add(new NpcVariant(sect + "_disciple", Kind.DISCIPLE, sect, "", "", "",
                    List.of(), name + " Disciple", cult ? Body.PILLAGER : Body.VILLAGER));

            out.add(new NpcVariant(sect + "_warrior", Kind.WARRIOR, sect, "",
                    VillageProfession.SOLDIER.id(), "", List.of(), name + " Warrior",
                    cult ? Body.VINDICATOR : Body.VILLAGER));
            out.add(new NpcVariant(sect + "_martial_artist", Kind.WARRIOR, sect, "",
                    VillageProfession.MARTIAL_ARTIST.id(), "", List.of(),
                    name + " Martial Artist", cult ? Body.VINDICATOR : Body.VILLAGER));

            // Every daily profession except the two combat classes above.
            for (VillageProfession p : VillageProfession.values()) {
                if (p == VillageProfession.SOLDIER || p == VillageProfession.MARTIAL_ARTIST) continue;
                out.add(new NpcVariant(sect + "_villager_" + p.id(), Kind.VILLAGER, sect, "",
                        p.id(), "", List.of(), name + " " + title(p.id()),
                        cult ? Body.PILLAGER : Body.VILLAGER));
            }

            // Divine Cult only: city guard captain, ranks and black market.
            if (cult) {
                // The "guard_captain" city role is written into the entity data, and
                // NpcTiers.onJoin turns that role into the city captain's Essential identity.
                out.add(new NpcVariant(sect + "_city_guard_captain", Kind.WARRIOR, sect, "",
                        VillageProfession.SOLDIER.id(), "guard_captain", List.of(),
                        "Divine Cult City Guard Captain", Body.VINDICATOR));
                for (String rank : CULT_RANKS) {
                    // The top rank is labelled by its title alone; every other rank gets a "Divine
                    // Cult " prefix. The rank goes into the entity data, where onJoin looks it up
                    // with CultHierarchy.roleRealm.
                    out.add(new NpcVariant(sect + "_rank_" + rank, Kind.WARRIOR, sect, rank,
                            VillageProfession.SOLDIER.id(), "", List.of(),
                            (rank.equals(CULT) ? "" : "Divine Cult ") + title(rank),
                            Body.VINDICATOR));
                }
                // Both black market variants are merchants told apart by entity tags; the buyer
                // carries an extra buyer tag.
                out.add(new NpcVariant(sect + "_black_market_dealer", Kind.VILLAGER, sect, "",
                        VillageProfession.MERCHANT.id(), "", List.of("murimcraft.black_market"),
                        "Black Market Dealer", Body.PILLAGER));
                out.add(new NpcVariant(sect + "_black_market_buyer", Kind.VILLAGER, sect, "",
                        VillageProfession.MERCHANT.id(), "",
                        List.of("murimcraft.black_market", "murimcraft.black_market.buyer"),
                        "Hooded Buyer", Body.PILLAGER));
            }
        }

        // Added once, outside the sect loop; its rank matches PlayerBody.ALLIANCE_LEADER, which
        // gives it the Steve skin.
        out.add(new NpcVariant("murim_alliance_leader", Kind.WARRIOR, "murim_alliance",
                "alliance_leader", VillageProfession.SOLDIER.id(), "", List.of(),
                "Murim Alliance Leader", Body.VILLAGER));

        // Green Forest bandits and their captain.
        out.add(new NpcVariant("green_forest_bandit", Kind.BANDIT, "green_forest", "", "", "",
                List.of(), "Green Forest Bandit", Body.VILLAGER));
        // As BANDIT kinds, neither bandit writes a sect key into its entity data, even though both
        // name green_forest.
        out.add(new NpcVariant("green_forest_bandit_captain", Kind.BANDIT, "green_forest", "", "", "",
                List.of("murimcraft.bandit_captain"), "Green Forest Bandit Captain", Body.VINDICATOR));
        // The copy is unmodifiable, so ALL cannot be changed after class load.
        return List.copyOf(out);
    }
}
