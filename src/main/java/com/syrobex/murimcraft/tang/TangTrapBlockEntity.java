/*
 * Stores one trap's data on the server and writes it to disk and reads it back. Fields hold
 * defaults until init sets them all at placement, and arm later flips the armed flag; both call
 * setChanged so the change is saved. Loading falls back to defaults for any missing or malformed
 * value.
 */
package com.syrobex.murimcraft.tang;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One trap: its owner, kind, placement time, arming state, poison and power.
 */
public final class TangTrapBlockEntity extends BlockEntity {
	public enum Kind {
		NEEDLE, CLAW, CALTROP;
		/**
		 * floorMod wraps any int, negatives included, into range: with three kinds, 4 gives CLAW
		 * and -1 gives CALTROP. Since kinds are saved by ordinal, reordering the constants changes
		 * what saved traps load as.
		 */
		public static Kind of(int ordinal) {
			Kind[] all = values();
			return all[Math.floorMod(ordinal, all.length)];
		}
	}

	/**
	 * The same default is restored when a saved owner is missing or cannot be parsed.
	 */
	private UUID owner = new UUID(0, 0);
	private Kind kind = Kind.NEEDLE;
	private long placed;
	// Caltrops are armed on placement; other kinds wait for arm().
	private boolean armed;
	// -1 = plain trap without poison.
	private int poison = -1;
	private float power = 1F;

	public TangTrapBlockEntity(BlockPos pos, BlockState state) {
		super(TangTrapBlock.TYPE.get(), pos, state);
	}

	public void init(UUID owner, Kind kind, long placed, int poison, float power) {
		this.owner = owner;
		this.power = power;
		this.kind = kind;
		this.placed = placed;
		this.poison = poison;
		this.armed = kind == Kind.CALTROP;
		setChanged();
	}

	public UUID owner() {
		return owner;
	}

	public Kind kind() {
		return kind;
	}

	public long placed() {
		return placed;
	}

	public boolean armed() {
		return armed;
	}

	public int poison() {
		return poison;
	}

	public float power() {
		return power;
	}

	public void arm() {
		this.armed = true;
		setChanged();
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// The owner goes out as text and kind as its ordinal; loadAdditional reverses both.
		output.putString("owner", owner.toString());
		output.putInt("kind", kind.ordinal());
		output.putLong("placed", placed);
		output.putBoolean("armed", armed);
		output.putInt("poison", poison);
		output.putFloat("power", power);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed string; catching it
			// lets the rest of the trap still load.
			owner = UUID.fromString(input.getStringOr("owner", "0-0-0-0-0"));
		} catch (IllegalArgumentException ignored) {
			owner = new UUID(0, 0);
		}
		kind = Kind.of(input.getIntOr("kind", 0));
		placed = input.getLongOr("placed", 0L);
		armed = input.getBooleanOr("armed", false);
		poison = input.getIntOr("poison", -1); // absent: plain trap
		power = input.getFloatOr("power", 1F); // absent: full power
	}

	// Nothing about the trap is synced to clients.
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		// Returning null sends no update packet when the block changes.
		return null;
	}
}
