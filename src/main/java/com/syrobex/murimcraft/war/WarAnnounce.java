package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.Broadcast;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * War announcements — chat lines for everyone, war-table notices for subscribers, and a sound for the parties.
 *
 * <p>Messages are translation keys so clients localise. Sounds are fixed per beat: a horn opens a war, a bell
 * closes it, a challenge chime marks a capture.
 */
public final class WarAnnounce {

	private WarAnnounce() {
	}

	public static final String DECLARED = "murimcraft.war.declared";
	public static final String ENDED = "murimcraft.war.ended";
	public static final String CAPTURED = "murimcraft.war.captured";

	/** A new war, with a horn for each party. */
	public static void declared(MinecraftServer server, Identifier attacker, Identifier defender, WarSize size, CasusBelli cb) {
		Component msg = Component.translatable(DECLARED, sectName(attacker),
				Component.translatable("murimcraft.war.size." + size.name().toLowerCase(Locale.ROOT)),
				Component.translatable("murimcraft.war.casus." + cb.name().toLowerCase(Locale.ROOT)),
				sectName(defender));
		tell(server, msg, attacker, defender, SoundEvents.RAID_HORN.value(), 0.9f);
	}

	/** Peace, with a bell for each party. */
	public static void ended(MinecraftServer server, WarState.War w) {
		Component msg = Component.translatable(ENDED, sectName(w.attacker()), sectName(w.defender()),
				Component.translatable("murimcraft.war.end." + WarMath.endName(w.end())));
		tell(server, msg, w.attacker(), w.defender(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f);
	}

	/** A holding changes hands. */
	public static void captured(MinecraftServer server, String name, Identifier taker, Identifier loser) {
		Component msg = Component.translatable(CAPTURED, sectName(taker), name, sectName(loser));
		// Unlike the other two beats this sound is used directly, with no value() call.
		tell(server, msg, taker, loser, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f);
	}

	/**
	 * Everyone reads it in chat; war-table subscribers also get it as a notice; members of either party hear the
	 * sound.
	 */
	private static void tell(MinecraftServer server, Component msg, Identifier a, Identifier b,
							 SoundEvent beat, float pitch) {
		// Every player gets the chat line; the notice and sound depend on subscription and sect.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			p.sendSystemMessage(msg);
			notice(server, p, msg);
			// A player with no sect yields null, which never equals a or b, so they hear no sound.
			Identifier sect = MurimAttachments.get(p).sect().orElse(null);
			if (a.equals(sect) || b.equals(sect)) {
				sound(p, beat, pitch);
			}
		}
	}

	/** A war-ledger subscriber also gets the line as a war-table notice. */
	private static void notice(MinecraftServer server, ServerPlayer p, Component line) {
		// Reads the ledger once per player; the subscriber set is not cached across the loop.
		if (WarLedger.get(server).subscribers().contains(p.getUUID())) {
			Broadcast.send(p, new WarTableNotice(false, line));
		}
	}

	private static void sound(ServerPlayer p, SoundEvent beat, float pitch) {
		p.level().playSound(null, p.blockPosition(), beat, SoundSource.PLAYERS, 1.0f, pitch);
	}

	private static Component sectName(Identifier id) {
		// Key example: sect murimcraft:wudang becomes sect.murimcraft.wudang.
		return Component.translatable("sect." + id.getNamespace() + "." + id.getPath());
	}
}
