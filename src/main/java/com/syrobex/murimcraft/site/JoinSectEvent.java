package com.syrobex.murimcraft.site;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * A player asking a sect master to join a sect. Cancelling this refuses the player; an event not
 * cancelled by anyone is an accepted join. {@link #refuse} cancels with a spoken reason.
 */
public final class JoinSectEvent extends Event implements ICancellableEvent {
	private final ServerPlayer player;
	private final Identifier sect;
	private final SectMaster master;
	/**
	 * Stays the default reason unless refuse is called.
	 */
	private Component refusal = Component.translatable("murimcraft.master.refused");

	public JoinSectEvent(ServerPlayer player, Identifier sect, SectMaster master) {
		this.player = player;
		this.sect = sect;
		this.master = master;
	}

	public ServerPlayer player() {
		return player;
	}

	public Identifier sect() {
		return sect;
	}

	public SectMaster master() {
		return master;
	}

	public Component refusal() {
		return refusal;
	}

	/** Refuse with the given reason. A later refusal replaces an earlier one. */
	public void refuse(Component reason) {
		this.refusal = reason;
		// Cancellation is what callers check; refuse is the only way here to set both a reason and
		// the cancel, and the reason alone leaves the join accepted.
		setCanceled(true);
	}
}
