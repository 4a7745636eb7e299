package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Tiered;

import io.netty.buffer.ByteBuf;

import java.util.OptionalInt;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Server → tracking clients: play this visual here.
 *
 * <p>{@code reach} is how far this attack actually carries, and overrides whatever the style was authored
 * with. Zero means the style stands on its own.
 */
public record FxPlay(ResourceKey<Tiered<FxStyle>> fx, long seed, Vec3 origin, Vector3fc direction,
		OptionalInt caster, @Nullable SwordTier tier, long startTick, float reach) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<FxPlay> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("murimcraft", "fx_play"));

	// Written as the tier's ordinal, -1 for none; unknown values decode to null.
	private static final StreamCodec<ByteBuf, @Nullable SwordTier> TIER =
			ByteBufCodecs.BYTE.map(b -> b >= 0 && b < SwordTier.values().length ? SwordTier.values()[b] : null,
					t -> (byte) (t == null ? -1 : t.ordinal()));

	public static final StreamCodec<ByteBuf, FxPlay> STREAM_CODEC = StreamCodec.composite(
			ResourceKey.streamCodec(MurimRegistries.FX_STYLE), FxPlay::fx,
			ByteBufCodecs.VAR_LONG, FxPlay::seed,
			Vec3.STREAM_CODEC, FxPlay::origin,
			ByteBufCodecs.VECTOR3F, FxPlay::direction,
			ByteBufCodecs.OPTIONAL_VAR_INT, FxPlay::caster,
			TIER, FxPlay::tier,
			ByteBufCodecs.VAR_LONG, FxPlay::startTick,
			ByteBufCodecs.FLOAT, FxPlay::reach,
			FxPlay::new);

	/** The furthest anything carries. */
	public static final float MAX_REACH = 512f;

	/**
	 * Canonical shape: a unit direction, or straight ahead (-Z) for a degenerate one.
	 * Decoding a packet and building one by hand land on the same values. Non-finite reach
	 * falls back to 0.
	 */
	public FxPlay {
		var d = new Vector3f(direction);
		// Squared length under 1e-8 counts as degenerate; a NaN or infinite component also falls
		// back to -Z.
		direction = d.isFinite() && d.lengthSquared() > 1e-8f ? d.normalize() : new Vector3f(0, 0, -1);
		// Reach is clamped to 0..512, so a negative reach becomes 0 and means the style stands on
		// its own.
		reach = Float.isFinite(reach) ? Math.clamp(reach, 0f, MAX_REACH) : 0f;
	}

	/** A cast that carries no reach of its own. */
	public FxPlay(ResourceKey<Tiered<FxStyle>> fx, long seed, Vec3 origin, Vector3fc direction,
			OptionalInt caster, @Nullable SwordTier tier, long startTick) {
		this(fx, seed, origin, direction, caster, tier, startTick, 0f);
	}

	@Override
	public CustomPacketPayload.Type<FxPlay> type() {
		return TYPE;
	}

	/** Whether the origin is finite. */
	public boolean sane() {
		return Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z);
	}
}
