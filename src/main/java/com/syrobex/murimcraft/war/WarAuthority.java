package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.CultMerit;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who may order a war: membership of the side plus a rank that {@link HierarchyCommanderGate} accepts for the
 * war's size.
 */
public final class WarAuthority {

	private WarAuthority() {
	}

	/** True when the player's own sect is the war's side, or the side is the alliance and the player's sect is a
	 * member of it. */
	public static boolean memberOf(ServerPlayer player, Identifier sect) {
		// Operator precedence makes this own == sect, or (side is the alliance and own is a
		// member).
		return MurimAttachments.get(player).sect()
				.filter(own -> own.equals(sect) || MurimAlliance.ID.equals(sect) && MurimAlliance.member(own))
				.isPresent();
	}

	/**
	 * The rank id that governs this player: the sect ladder or the alliance ladder, whichever holds the higher
	 * office.
	 */
	public static Optional<String> rankId(ServerPlayer player) {
		return better(CultMerit.rankId(player), AllianceRanks.rankId(player));
	}

	/** Higher ladder wins, sect on ties. */
	static Optional<String> better(Optional<String> sect, Optional<String> alliance) {
		if (alliance.isEmpty()) {
			return sect;
		}
		// Compares ladder ordinals; on a tie the sect rank is returned.
		return HierarchyCommanderGate.ladder(alliance).ordinal() > HierarchyCommanderGate.ladder(sect).ordinal()
				? alliance : sect;
	}

	/** May {@code player} declare a war for {@code side} at {@code size}? Membership alone is not enough. */
	public static boolean mayDeclare(ServerPlayer player, Identifier side, WarSize size) {
		// Rank is only consulted once membership passes, so a high rank in another side grants
		// nothing.
		if (!memberOf(player, side)) {
			return false;
		}
		return HierarchyCommanderGate.INSTANCE.mayCommand(rankId(player), size);
	}
}
