package com.syrobex.murimcraft.war;

import java.util.Map;
import java.util.Optional;

/**
 * The default {@link WarCommanderGate}: a rank may command a war if its rung
 * on the ladder reaches the one the war's size requires - a small war needs
 * an ELDER, a medium one a GRAND ELDER, a large one a MASTER. Unknown or
 * missing ranks stand at NONE.
 */
public final class HierarchyCommanderGate implements WarCommanderGate {

    public static final HierarchyCommanderGate INSTANCE = new HierarchyCommanderGate();

    private HierarchyCommanderGate() {}

    public static Ladder ladder(Optional<String> rankId) {
        // An empty rank or an id missing from RANKS stands at NONE, which no war size accepts.
        return rankId.map(id -> RANKS.getOrDefault(id, Ladder.NONE)).orElse(Ladder.NONE);
    }

    public static Ladder required(WarSize size) {
        // The switch has no default, so a new WarSize fails to compile until it is given a rung.
        return switch (size) {
            case SMALL -> Ladder.ELDER;
            case MEDIUM -> Ladder.GRAND_ELDER;
            case LARGE -> Ladder.MASTER;
        };
    }

    @Override
    public boolean mayCommand(Optional<String> rankId, WarSize size) {
        // Compares by enum order, so the Ladder constants must stay listed lowest first.
        return ladder(rankId).ordinal() >= required(size).ordinal();
    }

    /** The command rungs, lowest first; a higher rung covers the lower ones. */
    public enum Ladder { NONE, ELDER, GRAND_ELDER, MASTER }

    /**
     * Rank ids and their rungs, for sects, families and alliances alike.
     */
    static final Map<String, Ladder> RANKS = Map.ofEntries(
            Map.entry("elder", Ladder.ELDER),
            Map.entry("clan_elder", Ladder.ELDER),
            Map.entry("temple_hall_master", Ladder.ELDER),
            Map.entry("grandmaster", Ladder.GRAND_ELDER),
            Map.entry("grand_elder", Ladder.GRAND_ELDER),
            Map.entry("vice_sect_master", Ladder.GRAND_ELDER),
            Map.entry("demonic_king", Ladder.GRAND_ELDER),
            Map.entry("demonic_supreme", Ladder.MASTER),
            Map.entry("heavenly_demon_seat", Ladder.MASTER),
            Map.entry("heavenly_demon", Ladder.MASTER),
            Map.entry("sect_master", Ladder.MASTER),
            Map.entry("sect_leader", Ladder.MASTER),
            Map.entry("abbot", Ladder.MASTER),
            Map.entry("clan_master", Ladder.MASTER),
            Map.entry("family_head", Ladder.MASTER),
            // Family ranks below the head.
            Map.entry("heir", Ladder.GRAND_ELDER),
            Map.entry("elder_council", Ladder.GRAND_ELDER),
            // Alliance ranks.
            Map.entry("military_advisor", Ladder.ELDER),
            Map.entry("alliance_officer", Ladder.ELDER),
            Map.entry("alliance_elder", Ladder.GRAND_ELDER),
            Map.entry("vice_leader", Ladder.MASTER),
            Map.entry("alliance_leader", Ladder.MASTER));
}
