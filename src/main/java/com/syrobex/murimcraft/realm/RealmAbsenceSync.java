/*
 * Carries a ruler's absence summary from the server to one client as a custom payload;
 * RealmAbsence.atTable builds it with of() and sends it through Broadcast.send. The stream codec
 * writes the scalar totals as variable-length numbers, then a list of at most 12 lines. Trimming
 * happens in two places: the compact constructor cuts the list to 12, and the line codec cuts each
 * text to 300 characters. Together they keep every packet inside the limits its codecs check.
 */
package com.syrobex.murimcraft.realm;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: the absence summary sent to a ruler on opening the realm table. */
public record RealmAbsenceSync(long fromDay, long toDay, long taelsMilli, long foodMilli,
                               int men, int loyalty,
                               /** The tribute the realm has paid out. */
                               long tributeMilli,
                               List<AbsenceSummary.Line> lines)
        implements CustomPacketPayload {

    public static final Type<RealmAbsenceSync> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "realm_absence_sync"));

    private static final StreamCodec<ByteBuf, String> KIND = ByteBufCodecs.stringUtf8(16);
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(320);
    private static final StreamCodec<ByteBuf, AbsenceSummary.Line> LINE = StreamCodec.of(
            (buf, l) -> {
                KIND.encode(buf, l.kind());
                // Cut to 300 characters so the text stays under the 320 limit that TEXT checks.
                TEXT.encode(buf, l.text().length() <= 300 ? l.text() : l.text().substring(0, 300));
                ByteBufCodecs.VAR_INT.encode(buf, l.x());
                ByteBufCodecs.VAR_INT.encode(buf, l.z());
            },
            buf -> new AbsenceSummary.Line(KIND.decode(buf), TEXT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
    /**
     * The list codec accepts at most 12 entries, which matches the cut made in the compact
     * constructor.
     */
    private static final StreamCodec<ByteBuf, List<AbsenceSummary.Line>> LINES =
            LINE.apply(ByteBufCodecs.list(12));

    /**
     * The decoder must read fields in exactly the order the encoder writes them: four longs, two
     * ints, a long, then the lines.
     */
    public static final StreamCodec<ByteBuf, RealmAbsenceSync> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                ByteBufCodecs.VAR_LONG.encode(buf, s.fromDay);
                ByteBufCodecs.VAR_LONG.encode(buf, s.toDay);
                ByteBufCodecs.VAR_LONG.encode(buf, s.taelsMilli);
                ByteBufCodecs.VAR_LONG.encode(buf, s.foodMilli);
                ByteBufCodecs.VAR_INT.encode(buf, s.men);
                ByteBufCodecs.VAR_INT.encode(buf, s.loyalty);
                ByteBufCodecs.VAR_LONG.encode(buf, s.tributeMilli);
                LINES.encode(buf, s.lines);
            },
            buf -> new RealmAbsenceSync(
                    ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf), LINES.decode(buf)));

    /**
     * Decoded packets also pass through here, so the list is always an immutable copy of no more
     * than 12 lines.
     */
    public RealmAbsenceSync {
        lines = List.copyOf(lines.size() > 12
                ? lines.subList(0, 12) : lines);
    }

    public static RealmAbsenceSync of(AbsenceSummary.Summary s) {
        return new RealmAbsenceSync(s.fromDay(), s.toDay(), s.taelsMilli(), s.foodMilli(),
                s.men(), s.loyalty(), s.tributeMilli(), s.lines());
    }

    /**
     * The gap is clamped at zero, so an out-of-order pair reads as no time passed. For example,
     * fromDay 10 and toDay 13 give 3.
     */
    public long days() {
        return Math.max(0L, toDay - fromDay);
    }

    @Override
    public Type<RealmAbsenceSync> type() {
        return TYPE;
    }
}
