package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * One kind of settlement event: what it is about, the phases it runs through, the sides that can
 * take part, the factions on each side and what triggers it.
 *
 * @param objective  what the settlement is being attacked for
 * @param phases     the engagements, in the order they unfold
 * @param sides      who can take part
 * @param attackerFaction faction of the attackers, or empty; a blank name counts as empty
 * @param defenderFaction faction of the defenders, or empty; a blank name counts as empty
 */
public record SettlementEventType(
        Identifier id,
        ObjectiveKind objective,
        List<EventPhase> phases,
        Set<ParticipantSide> sides,
        Optional<String> attackerFaction,
        Optional<String> defenderFaction,
        EventTrigger trigger
) {
    /**
     * Copies the lists so later changes to the caller's collections cannot reach the type; a blank
     * faction name is folded into empty here, so readers only need to test isPresent.
     */
    public SettlementEventType {
        phases = List.copyOf(phases);
        sides = Set.copyOf(sides);
        attackerFaction = attackerFaction.filter(s -> !s.isBlank());
        defenderFaction = defenderFaction.filter(s -> !s.isBlank());
    }
}
