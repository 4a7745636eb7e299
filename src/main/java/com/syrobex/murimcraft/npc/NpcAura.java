/*
 * Makes mobs at realm 5 or higher project an intent aura on nearby players. pulse sends it to each
 * living player within the server view distance who has line of sight to the mob.
 */
package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.IntentAura;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class NpcAura {
	public static final int MIN_REALM = 5;
	public static final int PERIOD = 10;

	private NpcAura() {
	}

	public static boolean shows(Mob mob) {
		return Cultivators.realm(mob) >= MIN_REALM;
	}

	public static void pulse(ServerLevel level, Mob mob) {
		if (!shows(mob) || !mob.isAlive()) {
			return;
		}

		// View distance is in chunks of 16 blocks, so 10 chunks gives 160 blocks, compared as
		// 25600 against squared distances; a player exactly at the limit still counts.
		int chunks = level.getServer().getPlayerList().getViewDistance();
		double reach = chunks * 16.0;
		double reachSqr = reach * reach;

		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !(player.distanceToSqr(mob) > reachSqr)) {
				if (player.hasLineOfSight(mob)) {
					IntentAura.presence(level, mob, player);
				}
			}
		}
	}
}
