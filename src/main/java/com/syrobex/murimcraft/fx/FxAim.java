package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The cast-time replication of one effect: its style key, its rolled {@code seed}, and the cast's
 * {@code origin} and aim {@code direction}.
 */
public record FxAim(
        ResourceKey<Tiered<FxStyle>> fx,
        long seed,
        Vec3 origin,
        Vector3fc direction
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FxAim> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "fx_aim"));

    public static final StreamCodec<ByteBuf, FxAim> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(MurimRegistries.FX_STYLE), FxAim::fx,
            ByteBufCodecs.VAR_LONG, FxAim::seed,
            Vec3.STREAM_CODEC, FxAim::origin,
            ByteBufCodecs.VECTOR3F, FxAim::direction,
            FxAim::new
    );

    /** Normalized on construct; a non-finite or near-zero direction falls back to -Z. */
    public FxAim {
        Vector3f d = new Vector3f(direction);
        // The threshold of 1e-8 on the squared length rejects vectors shorter than 1e-4 before
        // normalizing, which would otherwise give NaN or unstable values. The input is copied
        // first, so the caller's vector is never changed.
        direction = d.isFinite() && d.lengthSquared() > 1.0e-8f ? d.normalize() : new Vector3f(0f, 0f, -1f);
    }

    @Override
    public CustomPacketPayload.Type<FxAim> type() {
        return TYPE;
    }
}
