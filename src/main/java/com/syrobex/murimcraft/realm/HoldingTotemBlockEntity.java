package com.syrobex.murimcraft.realm;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The land totem of a holding: mirrors the ledger's faction, previous faction and capture time,
 * shows a health bar to nearby players while damaged, regenerates out of combat, and wards its
 * area ({@code HoldingTotems}).
 */
public final class HoldingTotemBlockEntity extends BlockEntity {
	/** Interval of the self-scheduled step, every 20 ticks (once a second). */
	static final int STEP = 20;

	/** The bound holding's chunk, set on bind. */
	int chunkX;
	int chunkZ;
	boolean bound;
	/** Ward and bar radius, set from the holding's tier on bind. */
	int radius = 24;
	/** Totem health, scaled by tier on bind; regenerates out of combat. */
	int hp = 1;
	int maxHp = 1;
	long lastHit = MIN_LAST_HIT;
	/** Whether the totem is below full health; drives regeneration and the bar. */
	boolean damaged;
	/** Mirrored from the ledger. */
	String holdingName = "";
	String faction = "";
	String previousFaction = "";
	long capturedAt = MIN_CAPTURED_AT;

	/**
	 * Set far below any game time but not at Long.MIN_VALUE, so now - lastHit in regenerate()
	 * stays positive without overflowing and a totem never hit counts as already calm.
	 */
	private static final long MIN_LAST_HIT = -(1L << 62);
	private static final long MIN_CAPTURED_AT = -(1L << 62);

	/** Shown to players within the radius while the totem is damaged. */
	private transient @Nullable ServerBossEvent bar;
	/** Low-health warning latch, re-armed at full health. */
	private transient boolean lowWarned;

	public HoldingTotemBlockEntity(BlockPos pos, BlockState state) {
		super(HoldingTotemBlock.TYPE.get(), pos, state);
	}

	public boolean bound() { return bound; }

	public HoldingId holdingId(Level level) {
		return new HoldingId(level.dimension().identifier(), chunkX, chunkZ);
	}

	/** The holding's current faction. */
	public String faction() { return faction; }

	public String previousFaction() { return previousFaction; }

	public long capturedAt() { return capturedAt; }

	public int hp() { return hp; }

	public int maxHp() { return maxHp; }

	/** Health in [0,1] for the bar. */
	public float fraction() {
		// A non-positive maximum counts as full health rather than dividing by zero.
		return maxHp <= 0 ? 1.0F : Math.clamp((float) hp / maxHp, 0.0F, 1.0F);
	}

	public long lastHit() { return lastHit; }

	/** Whether the totem is below full health. */
	public boolean damaged() { return damaged; }

	public int radius() { return radius; }

	/** The holding's name, mirrored onto the tile. */
	public String holdingName() { return holdingName; }

	/** Server: bind to a holding, taking its name, faction and tier-scaled health and radius. */
	void bind(Holding h) {
		this.chunkX = h.id.chunkX();
		this.chunkZ = h.id.chunkZ();
		this.bound = true;
		this.holdingName = h.name;
		this.faction = h.faction();
		this.previousFaction = "";
		this.maxHp = Realm.rules().totemHp(h.tier);
		this.radius = Realm.rules().totemRadius(h.tier);
		this.hp = maxHp;
		this.damaged = false;
		// The ward must follow the new radius. onLoad repeats this for bound totems after a chunk
		// reload.
		if (level instanceof ServerLevel server) HoldingTotems.warded(server, worldPosition, radius);
		sync();
	}

	/** Mark dirty and push the update packet so the client can re-read the mirror. */
	void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	/** Mirror a capture: trail, health fraction, last hit and capture clock, then sync the tile. */
	public void showForCapture(String faction, String previous, float fraction, long capturedAt, long lastHit) {
		this.faction = faction;
		this.previousFaction = previous;
		// A capture mirror uses a fixed 10000 scale, so the given fraction comes back with
		// four-digit precision. For example, 0.4567 gives hp 4567. This replaces the tier-based
		// maximum until the next bind.
		this.maxHp = 10000;
		this.hp = Math.round(maxHp * fraction);
		this.damaged = hp < maxHp;
		this.lastHit = lastHit;
		this.capturedAt = capturedAt;
		sync();
	}

	/** Adopt the holding's current name. */
	public void nameForCapture(String name) {
		this.holdingName = name;
		sync();
	}

	/** Server tick: steps a bound totem once a second, staggered by position. */
	public static void serverTick(Level level, BlockPos pos, BlockState state, HoldingTotemBlockEntity totem) {
		if (!(level instanceof ServerLevel server) || !totem.bound) return;
		// Adding the packed position spreads totems across the 20 ticks of a second, so they do
		// not all step on one tick. asLong() can be negative, and Java's % then yields a negative
		// remainder, so such totems fire where the sum is an exact multiple of STEP.
		if ((server.getGameTime() + pos.asLong()) % STEP != 0L) return;
		totem.step(server);
	}

	/** One heartbeat: follow the ledger, regenerate out of combat, refresh the nearby bar. */
	private void step(ServerLevel server) {
		RealmLedger ledger = RealmLedger.get(server.getServer());
		Holding h = ledger.holding(holdingId(server)).orElse(null);
		if (h == null) return; // gone with its holding
		long now = server.getGameTime();
		// Compares against the mirrored faction, so a change made in the ledger is picked up on
		// the next step even without a call to showForCapture.
		if (!h.faction().equals(faction)) {
			// The ledger's faction changed: record the capture and restore full health.
			previousFaction = faction;
			faction = h.faction();
			capturedAt = now;
			// A new owner starts at full health. The bar is cleared below in the same step,
			// because damaged is now false.
			hp = maxHp;
			damaged = false;
			sync();
		}
		if (damaged) regenerate(now);
		bar(server, h);
	}

	/** Mend the block when the last strike has aged past the calm window (see {@link RealmRules.Totem}). */
	private void regenerate(long now) {
		RealmRules.Totem rules = Realm.rules().totem();
		if (now - lastHit < rules.calmTicks()) return;
		// Heals one step's share of a minute's regeneration, with at least 1 point so small totems
		// still mend. For example, maxHp 10000 at 5 percent per minute gives round(10000 * 5 / 100
		// / 60) = 8 per step.
		int heal = Math.max(1, (int) Math.round(maxHp * rules.regenPercentPerMinute() / 100.0 / 60.0));
		hp = Math.min(maxHp, hp + heal);
		// Full health re-arms the low-health warning latch so the warning can fire again after the
		// next round of damage.
		if (hp >= maxHp) {
			damaged = false;
			lowWarned = false;
		}
		sync();
	}

	private void bar(ServerLevel server, Holding h) {
		// The bar is dropped entirely at full health. A new one, with a new random UUID and the
		// current name, is built the next time the totem is damaged.
		if (!damaged) { clearBar(); return; }
		if (bar == null) {
			// The title is built once per bar. Later changes to the name or faction show only
			// after the bar is cleared and rebuilt.
			bar = new ServerBossEvent(UUID.randomUUID(),
					Component.translatable("boss.murimcraft.holding_totem", h.name,
							Component.translatable("sect." + factionId().getNamespace() + "." + factionId().getPath())),
					BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
		}
		bar.setProgress(fraction());
		double r2 = (double) radius * radius;
		// Checks every player on the level each step, adding those within the horizontal radius of
		// the block centre and removing the rest. Height is not considered.
		for (ServerPlayer p : server.players()) {
			double dx = p.getX() - (worldPosition.getX() + 0.5);
			double dz = p.getZ() - (worldPosition.getZ() + 0.5);
			if (dx * dx + dz * dz <= r2) bar.addPlayer(p); else bar.removePlayer(p);
		}
	}

	void clearBar() { if (bar != null) { bar.removeAllPlayers(); bar = null; } }

	/** The low-health warning latch. */
	boolean lowWarned() { return lowWarned; }

	void lowWarned(boolean v) { lowWarned = v; }

	/** The holder's id, for the translated bar title; falls back to heavenly_demon on a malformed string. */
	Identifier factionId() {
		Identifier id = Identifier.tryParse(faction);
		return id != null ? id : Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("bound", bound);
		output.putInt("chunk_x", chunkX);
		output.putInt("chunk_z", chunkZ);
		output.putString("holding", holdingName);
		output.putString("faction", faction);
		output.putString("previous", previousFaction);
		output.putLong("captured_at", capturedAt);
		output.putInt("hp", hp);
		output.putInt("max_hp", maxHp);
		output.putInt("radius", radius);
		output.putLong("last_hit", lastHit);
		output.putBoolean("damaged", damaged);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		bound = input.getBooleanOr("bound", false);
		chunkX = input.getIntOr("chunk_x", 0);
		chunkZ = input.getIntOr("chunk_z", 0);
		holdingName = input.getStringOr("holding", "");
		faction = input.getStringOr("faction", "");
		previousFaction = input.getStringOr("previous", "");
		capturedAt = input.getLongOr("captured_at", MIN_CAPTURED_AT);
		hp = input.getIntOr("hp", 1);
		// Kept at least 1 so fraction() and the heal formula never work from a zero maximum.
		maxHp = Math.max(1, input.getIntOr("max_hp", 1));
		radius = input.getIntOr("radius", 24);
		lastHit = input.getLongOr("last_hit", MIN_LAST_HIT);
		damaged = input.getBooleanOr("damaged", false);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client mirror gets the full saved state, including hp and faction, through
		// saveAdditional.
		return saveWithoutMetadata(registries);
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level instanceof ServerLevel server && bound) HoldingTotems.warded(server, worldPosition, radius);
	}

	@Override
	public void setRemoved() {
		// Runs before super.setRemoved(), while level is still set, so the ward and the bar's
		// viewers are released.
		if (level instanceof ServerLevel server) HoldingTotems.unwarded(server, worldPosition);
		clearBar();
		super.setRemoved();
	}
}
