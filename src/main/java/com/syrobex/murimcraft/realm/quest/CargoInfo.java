package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The mark a cargo item wears: its employer, its value (paid to a stranger who hands it in),
 * a free-text origin, and the quest id. Value is clamped to zero or more; null strings become empty.
 */
public record CargoInfo(Identifier employer, int value, String origin, String quest) {
    /**
     * Only employer is required; a stored mark missing the others reads as value 0 with empty
     * origin and quest.
     */
    public static final Codec<CargoInfo> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("employer").forGetter(CargoInfo::employer),
            Codec.INT.optionalFieldOf("value", 0).forGetter(CargoInfo::value),
            Codec.STRING.optionalFieldOf("origin", "").forGetter(CargoInfo::origin),
            Codec.STRING.optionalFieldOf("quest", "").forGetter(CargoInfo::quest)
    ).apply(instance, CargoInfo::new));

    /**
     * Field order must match on both ends; value goes as a VarInt.
     */
    public static final StreamCodec<ByteBuf, CargoInfo> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, CargoInfo::employer,
            ByteBufCodecs.VAR_INT, CargoInfo::value,
            ByteBufCodecs.STRING_UTF8, CargoInfo::origin,
            ByteBufCodecs.STRING_UTF8, CargoInfo::quest,
            CargoInfo::new
    );

    /**
     * Values decoded from storage or the network pass through here too, so a negative value
     * becomes 0 and a null origin or quest becomes empty.
     */
    public CargoInfo {
        value = Math.max(0, value);
        origin = origin == null ? "" : origin;
        quest = quest == null ? "" : quest;
    }
}
