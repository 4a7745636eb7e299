package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * 환약 주문입니다.
 *
 * @param days 완성까지 걸리는 날수입니다.
 * @param readyAt 완성 시각(틱)입니다. 0이면 아직 시각이 찍히지 않은 주문입니다.
 */
public record PillOrder(Identifier pill, int grade, int count, int days,
        long readyAt) {

    /**
     * The map codec clamps count to 1..64 and days to 0..30, and missing fields fall back to one
     * pill, one day and an unstamped order; grade accepts what PillGrade.CODEC accepts.
     */
    public static final Codec<PillOrder> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("pill").forGetter(PillOrder::pill),
            PillGrade.CODEC.fieldOf("grade").forGetter(PillOrder::grade),
            Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(PillOrder::count),
            Codec.intRange(0, 30).optionalFieldOf("days", 1).forGetter(PillOrder::days),
            Codec.LONG.optionalFieldOf("ready_at", 0L).forGetter(PillOrder::readyAt))
            .apply(i, PillOrder::new));

    /**
     * The stream codec checks no ranges, and the field order here is the wire order.
     */
    public static final StreamCodec<ByteBuf, PillOrder> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, PillOrder::pill,
            ByteBufCodecs.VAR_INT, PillOrder::grade,
            ByteBufCodecs.VAR_INT, PillOrder::count,
            ByteBufCodecs.VAR_INT, PillOrder::days,
            ByteBufCodecs.VAR_LONG, PillOrder::readyAt,
            PillOrder::new);

    /** 완성 시각을 {@code now}에서 {@code days}일(하루 24000틱) 뒤로 찍습니다.
     *  이미 찍혔으면 그대로입니다. */
    public PillOrder stamped(long now) {
        // A readyAt of 0 or below counts as unstamped, so days of 0 stamps readyAt equal to now.
        // Example: now 1000 with 3 days gives readyAt 73000.
        return readyAt > 0 ? this : new PillOrder(pill, grade, count, days, now + days * 24000L);
    }

    /** 완성 시각이 찍혔고 {@code now}가 그 시각에 이르렀는지. */
    public boolean ready(long now) {
        // An unstamped order is never ready, however large now is.
        return readyAt > 0 && now >= readyAt;
    }
}
