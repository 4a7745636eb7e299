package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Turns the sects the players see into the sides the war engine fights: alliance
 * members fight under the alliance while it is at war, and realm holdings turn a
 * declaration into a war between realms.
 */
public final class WarSides {

	private WarSides() {
	}

	/**
	 * The side an action against {@code defender} counts for: the actor's own war if
	 * one is active, else the alliance's war when the actor is a member, else the actor.
	 */
	public static Identifier resolve(WarState wars, Identifier actor, Identifier defender) {
		// When actor is null the result is null, and a null defender leaves the actor unchanged.
		if (actor == null || defender == null) {
			return actor;
		}
		if (wars.activeBetween(actor, defender).isPresent()) {
			return actor;
		}
		// The alliance is never chosen as its own target, so a member acting against the alliance
		// counts for itself.
		if (MurimAlliance.member(actor) && !MurimAlliance.ID.equals(defender)
				&& wars.activeBetween(MurimAlliance.ID, defender).isPresent()) {
			return MurimAlliance.ID;
		}
		return actor;
	}

	/**
	 * The side a sect acts for: herself while she has a war of her own, the alliance
	 * while only the alliance is at war, and herself otherwise.
	 */
	public static Identifier side(WarState wars, Identifier sect) {
		if (sect == null || !MurimAlliance.member(sect)) {
			return sect;
		}
		// A sect's own active war wins over the alliance's, so one sect can be at war alone and on
		// the alliance side at the same time.
		return atWar(wars, sect) ? sect : atWar(wars, MurimAlliance.ID) ? MurimAlliance.ID : sect;
	}

	private static boolean atWar(WarState wars, Identifier side) {
		for (WarState.War war : wars.wars()) {
			// Only ACTIVE wars count, so an ended war leaves a sect free to act for the alliance
			// again.
			if (war.end() == com.syrobex.murimcraft.war.WarEnd.ACTIVE
					&& (war.attacker().equals(side) || war.defender().equals(side))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The realm a sect fights as: an alliance party resolves to the alliance, the
	 * cult is its own realm, and everyone else stands for nothing.
	 */
	public static Optional<Identifier> realmOf(@Nullable Identifier sect) {
		if (sect == null) {
			return Optional.empty();
		}
		if (MurimAlliance.party(sect)) {
			return Optional.of(MurimAlliance.ID);
		}
		if (sect.toString().equals(RealmFactions.CULT_ID)) {
			return Optional.of(sect);
		}
		return Optional.empty();
	}

	/** Whether an id is one of the realm factions. */
	public static boolean realmSide(@Nullable Identifier sect) {
		return sect != null && RealmFactions.get(sect.toString()).isPresent();
	}

	/** The holding whose post sits at a territory cell, if any. */
	public static Optional<Holding> holdingAt(
			MinecraftServer server, int cellX, int cellZ) {
		for (var holding : RealmLedger.get(server).holdings()) {
			// Holding positions are turned into cells first, so any position inside a cell matches
			// it; the first matching holding is returned.
			if (com.syrobex.murimcraft.war.WarSurface.cellOf(holding.x) == cellX
					&& com.syrobex.murimcraft.war.WarSurface.cellOf(holding.z) == cellZ) {
				return Optional.of(holding);
			}
		}
		return Optional.empty();
	}

	/**
	 * Whose war a declaration by {@code player} starts: a realm case — a realm
	 * target other than the player's sect, or a cell holding a realm post — is
	 * fought by the sect's realm, and anything else by the sect itself.
	 */
	public static @Nullable Identifier actor(MinecraftServer server, ServerPlayer player,
			@Nullable Identifier defender, boolean hasCell, int cellX, int cellZ) {
		Identifier sect = MurimAttachments.get(player).sect().orElse(null);
		if (sect == null) {
			return null;
		}
		// && binds tighter than ||, so this is a realm target that is not the player's own sect,
		// or a cell that holds a post.
		boolean realmWar = realmSide(defender) && !defender.equals(sect)
				|| hasCell && holdingAt(server, cellX, cellZ).isPresent();
		// A sect with no realm keeps fighting as itself even in a realm case.
		return !realmWar ? sect : realmOf(sect).orElse(sect);
	}
}
