/*
 * Defines the server-to-client packets for the mass battle view and the byte layouts used to
 * encode them. Frame packs one squad's dynamic state into a header byte, an optional "extra" byte,
 * and fixed fields, followed by blocks that appear only when certain flag bits are set. SquadFull
 * and SquadDelta carry one frame or many; SquadEvents carries combat events; SquadAgents streams
 * each squad's soldiers grouped by key. For every codec, the decoder reads fields in exactly the
 * order the encoder wrote them, so both sides must be changed together. register wires all four
 * payload types into NeoForge's registrar.
 */
package com.syrobex.murimcraft.war.mass;

import com.syrobex.murimcraft.war.route.ArmyRoute;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 거시 전장 — 서버→클라 와이어 포맷. 부대 전체 [SquadFull], 달라진 부대 프레임만 [SquadDelta],
 * 교전 이벤트 [SquadEvents], 병사 스트림 [SquadAgents].
 */
public final class MassNet {
    /**
     * Holds only nested records and static helpers, so it is never instantiated.
     */
    private MassNet() {}

    /** VEL = 속도 성분 i8 한 단위(격/틱). */
    public static final double VEL = 0.005, SPEED = 0.0025;

    /** 부대 1개의 동적 프레임. */
    public record Frame(int unit, int flags, float ax, float az, int heading, byte vx, byte vz, int speed,
                        float s, byte ds, int tick, int[] keys, int[] sizes, int action, int actionTick,
                        int range, int[] locals) {
        /**
         * In flags, bits 0–1 are the mode, bit 2 is contact, and bit 3 is the sizes block; only
         * these low 4 bits reach the wire. In action, bits 0–2 are the unit action, bit 3 is
         * shooting, and bits 4–7 are the shape.
         */
        public static final int MODE = 3, CONTACT = 4, SIZES = 8, ACTION = 7, SHOOTING = 8, SHAPE = 0xF0;
        public static final int SHAPE_SHIFT = 4;
        /** locals 없는 프레임 생성자. */
        public Frame(int unit, int flags, float ax, float az, int heading, byte vx, byte vz, int speed,
                     float s, byte ds, int tick, int[] keys, int[] sizes, int action, int actionTick, int range) {
            this(unit, flags, ax, az, heading, vx, vz, speed, s, ds, tick, keys, sizes, action, actionTick, range, NO_LOCALS);
        }
        /**
         * A single shared empty array is used for frames without locals; read also returns it when
         * the extra bit 8 is clear.
         */
        public static final int[] NO_LOCALS = new int[0];
        /** action·actionTick·range 기본값(0, -1, 0) 생성자. */
        public Frame(int unit, int flags, float ax, float az, int heading, byte vx, byte vz, int speed,
                     float s, byte ds, int tick, int[] keys, int[] sizes) {
            this(unit, flags, ax, az, heading, vx, vz, speed, s, ds, tick, keys, sizes, 0, -1, 0, NO_LOCALS);
        }

        /** key의 locals 값(하위 16비트), 없으면 0. */
        public int local(int key) {
            // Each entry packs its key in the upper 16 bits and its value in the lower 16. The
            // scan is linear and the first match wins; for example, 0x00030007 yields 7 for key 3.
            for (int l : locals) if (l >>> 16 == key) return l & 0xFFFF;
            return 0;
        }

        /** actionTick을 -1로 지운 사본. */
        public Frame withoutActionTick() {
            // The keys, sizes and locals arrays are passed by reference, so the copy shares them
            // with this frame.
            return new Frame(unit, flags, ax, az, heading, vx, vz, speed, s, ds, tick, keys, sizes, action, -1, range, locals);
        }

        /** flags/keys/sizes만 바꾼 사본. */
        public Frame with(int flags, int[] keys, int[] sizes) {
            return new Frame(unit, flags, ax, az, heading, vx, vz, speed, s, ds, tick, keys, sizes,
                    action, actionTick, range, locals);
        }

        /** action 하위 3비트. */
        public int unitAction() {
            return action & 0b111;
        }

        /** 궁수 사격 비트. */
        public boolean shooting() {
            return (action & SHOOTING) != 0;
        }

        /** action [7:4]를 SquadShape id로 접는다. */
        public int shape() {
            // Masks bits 4–7 of action, shifts them down to 0–15, and passes the result through
            // SquadShape.of.
            return SquadShape.of((action & SHAPE) >> SHAPE_SHIFT);
        }

        public int mode() {
            return flags & MODE;
        }

        public boolean contact() {
            return (flags & CONTACT) != 0;
        }

        public boolean hasSizes() {
            return (flags & SIZES) != 0;
        }

        /** heading(u16, 0=+Z)의 전방 단위 벡터 X 성분. */
        public double hx() {
            // Heading counts a full turn as 65536 units. At heading 16384 (a quarter turn), hx is
            // -1 and hz is 0.
            return -Math.sin(heading / 65536.0 * 2 * Math.PI);
        }

        public double hz() {
            return Math.cos(heading / 65536.0 * 2 * Math.PI);
        }

        /** 전방 (hx,hz) → heading u16 (0=+Z). */
        public static int angle(double hx, double hz) {
            double a = Math.atan2(-hx, hz) / (2 * Math.PI);
            // This inverts hx/hz: angle(-1, 0) gives atan2(1, 0) = π/2, which is 0.25 of a turn,
            // or 16384. Negative fractions get 1 added, and & 0xFFFF wraps a rounded 65536 back to
            // 0.
            return (int) Math.round((a < 0 ? a + 1 : a) * 65536) & 0xFFFF;
        }

        /** 속도 성분(격/틱) → i8 (VEL 단위, ±127 클램프). */
        public static byte vel(double v) {
            // Example: 0.1 blocks per tick gives 20 steps, while 1.0 gives 200 and is clamped to
            // 127. The value -128 is never produced.
            return (byte) Math.max(-127, Math.min(127, Math.round(v / VEL)));
        }

        /**
         * The layout is: unit VAR_INT, head byte, optional extra byte, ax, az, heading u16, vx,
         * vz, speed, and tick. Then come the blocks chosen by extra bits 1, 2, 4 and 8, then s/ds
         * in mode 0, then key/size pairs when SIZES is set.
         */
        static void write(ByteBuf b, Frame f) {
            ByteBufCodecs.VAR_INT.encode(b, f.unit);
            int shape = (f.action & SHAPE) >> SHAPE_SHIFT;
            // extra 비트: 1=range, 2=actionTick, 4=shape, 8=locals
            int extra = (f.range > 0 && (f.action & SHOOTING) != 0 ? 1 : 0) | (f.actionTick >= 0 ? 2 : 0)
                    | (shape != 0 ? 4 : 0) | (f.locals.length > 0 ? 8 : 0);
            // Bits 0–3 hold flags and bits 4–6 hold the unit action. Bit 7 tells the reader an
            // extra byte follows, so frames with no extras save that byte.
            b.writeByte((f.flags & 0xF) | ((f.action & 0b111) << 4) | (extra != 0 ? 0x80 : 0));
            if (extra != 0) b.writeByte(extra);
            b.writeFloat(f.ax);
            b.writeFloat(f.az);
            b.writeShort(f.heading);
            b.writeByte(f.vx);
            b.writeByte(f.vz);
            b.writeByte(f.speed);
            // Only the low 16 bits of tick travel, so the client sees values from 0 to 65535.
            ByteBufCodecs.VAR_INT.encode(b, f.tick & 0xFFFF);
            // Range is clamped to 1–255 so it fits an unsigned byte and stays above 0. Because of
            // that, read can use a non-zero range to restore the shooting bit.
            if ((extra & 1) != 0) b.writeByte(Math.max(1, Math.min(255, f.range)));
            if ((extra & 2) != 0) b.writeShort(f.actionTick & 0xFFFF);
            if ((extra & 4) != 0) b.writeByte(shape);
            // Each local is written as its key as a VAR_INT, followed by its 16-bit value.
            if ((extra & 8) != 0) {
                ByteBufCodecs.VAR_INT.encode(b, f.locals.length);
                for (int l : f.locals) {
                    ByteBufCodecs.VAR_INT.encode(b, l >>> 16);
                    b.writeShort(l & 0xFFFF);
                }
            }
            // s and ds are present only when both mode bits are 0; read applies the same test.
            if (f.mode() == 0) {
                b.writeFloat(f.s);
                b.writeByte(f.ds);
            }
            // One size byte is written per key, so sizes must be at least as long as keys. Only
            // the low 8 bits of each size are sent.
            if (f.hasSizes()) {
                ByteBufCodecs.VAR_INT.encode(b, f.keys.length);
                for (int i = 0; i < f.keys.length; i++) {
                    ByteBufCodecs.VAR_INT.encode(b, f.keys[i]);
                    b.writeByte(f.sizes[i]);
                }
            }
        }

        /**
         * Each read must mirror write exactly; reordering or skipping one field shifts every field
         * after it.
         */
        static Frame read(ByteBuf b) {
            int unit = ByteBufCodecs.VAR_INT.decode(b);
            int head = b.readUnsignedByte();
            int flags = head & 0xF;
            int action = (head >> 4) & 0b111;
            int extra = (head & 0x80) != 0 ? b.readUnsignedByte() : 0;
            float ax = b.readFloat(), az = b.readFloat();
            int heading = b.readUnsignedShort();
            byte vx = b.readByte(), vz = b.readByte();
            int speed = b.readUnsignedByte();
            int tick = ByteBufCodecs.VAR_INT.decode(b);
            int range = (extra & 1) != 0 ? b.readUnsignedByte() : 0;
            int actionTick = (extra & 2) != 0 ? b.readUnsignedShort() : -1;
            // The shooting bit is not sent directly; it is rebuilt from the presence of a range.
            if (range > 0) action |= SHOOTING;
            if ((extra & 4) != 0) action |= SquadShape.of(b.readUnsignedByte()) << SHAPE_SHIFT;
            int[] locals = NO_LOCALS;
            if ((extra & 8) != 0) {
                // At most 512 locals are decoded. Keys are masked to 15 bits when repacked into
                // the int.
                int n = Math.min(512, ByteBufCodecs.VAR_INT.decode(b));
                locals = new int[n];
                for (int i = 0; i < n; i++) {
                    int key = ByteBufCodecs.VAR_INT.decode(b);
                    locals[i] = ((key & 0x7FFF) << 16) | b.readUnsignedShort();
                }
            }
            // When mode is not 0, s and ds decode as 0.
            float s = 0f;
            byte ds = 0;
            if ((flags & MODE) == 0) {
                s = b.readFloat();
                ds = b.readByte();
            }
            // Without the SIZES flag, keys stay empty, so SquadFull.removes() reports true for
            // such a frame on the client.
            int[] keys = new int[0], sizes = new int[0];
            if ((flags & SIZES) != 0) {
                int n = Math.min(512, ByteBufCodecs.VAR_INT.decode(b));
                keys = new int[n];
                sizes = new int[n];
                for (int i = 0; i < n; i++) {
                    keys[i] = ByteBufCodecs.VAR_INT.decode(b);
                    sizes[i] = b.readUnsignedByte();
                }
            }
            return new Frame(unit, flags, ax, az, heading, vx, vz, speed, s, ds, tick, keys, sizes, action, actionTick, range, locals);
        }
    }

    /** 부대 전체 상태 — 프레임의 keys가 빈 배열이면 부대 제거. */
    public record SquadFull(Frame frame, String sect, Optional<ArmyRoute> route, int files, boolean loose, long seed) implements CustomPacketPayload {
        /**
         * The payload is encoded as the frame, then sect, then the optional route via
         * ArmyRoute.CODEC, then files, loose and seed, and decoded in the same order.
         */
        public static final Type<SquadFull> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "squad_full"));
        private static final StreamCodec<ByteBuf, Optional<ArmyRoute>> ROUTE =
                ByteBufCodecs.optional(ByteBufCodecs.fromCodec(ArmyRoute.CODEC));
        public static final StreamCodec<ByteBuf, SquadFull> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Frame.write(b, p.frame);
                    ByteBufCodecs.STRING_UTF8.encode(b, p.sect);
                    ROUTE.encode(b, p.route);
                    // files is sent as one byte and read back unsigned, giving 0–255.
                    b.writeByte(p.files);
                    b.writeBoolean(p.loose);
                    b.writeLong(p.seed);
                },
                b -> new SquadFull(Frame.read(b), ByteBufCodecs.STRING_UTF8.decode(b), ROUTE.decode(b),
                        b.readUnsignedByte(), b.readBoolean(), b.readLong()));

        /** keys 빈 배열 = 클라가 그 부대를 지운다. */
        public boolean removes() {
            // Tests the decoded keys, so a full frame sent without the SIZES flag also reads as a
            // removal.
            return frame.keys.length == 0;
        }

        @Override
        public Type<SquadFull> type() {
            return TYPE;
        }
    }

    /** 달라진 부대 프레임 묶음. */
    public record SquadDelta(List<Frame> frames) implements CustomPacketPayload {
        public static final Type<SquadDelta> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "squad_delta"));
        public static final StreamCodec<ByteBuf, SquadDelta> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    // The count prefix goes first; the decoder caps it at 4096 frames.
                    ByteBufCodecs.VAR_INT.encode(b, p.frames.size());
                    for (Frame f : p.frames) Frame.write(b, f);
                },
                b -> {
                    int n = Math.min(4096, ByteBufCodecs.VAR_INT.decode(b));
                    List<Frame> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) out.add(Frame.read(b));
                    return new SquadDelta(out);
                });

        @Override
        public Type<SquadDelta> type() {
            return TYPE;
        }
    }

    /** 교전 이벤트 — cause = DIE/STAGGER/BURN/STRIKE, soldier = 병사 id(없으면 -1). */
    public record Event(int unit, int key, int figure, int cause, int dir, int strength, int soldier) {
        /**
         * These four cause codes are the values carried in each event's cause byte.
         */
        public static final int DIE = 0, STAGGER = 1, BURN = 2, STRIKE = 3;
        /** soldier 없는(-1) 이벤트. */
        public Event(int unit, int key, int figure, int cause, int dir, int strength) {
            this(unit, key, figure, cause, dir, strength, -1);
        }
        /** 수평 방향을 256분할로 인코딩 (복원 = dirVec). */
        public static int dir(double dx, double dz) {
            // Quantizes the heading to 1/256 of a turn. For example, dx=1, dz=0 gives atan2(-1, 0)
            // = -π/2, which is -64, and floorMod maps it to 192.
            return Math.floorMod((int) Math.round(Math.atan2(-dx, dz) / (2 * Math.PI) * 256), 256);
        }
        /** dir → 단위 수평 방향 [x,z] (dir()의 역). */
        public static double[] dirVec(int dir) {
            double a = ((dir & 255) / 256.0) * 2 * Math.PI;
            // dirVec(192) takes 0.75 of a turn, giving (1, 0) and recovering the example above to
            // within 1/256 of a turn.
            return new double[]{-Math.sin(a), Math.cos(a)};
        }
    }

    public record SquadEvents(List<Event> events) implements CustomPacketPayload {
        public static final Type<SquadEvents> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "squad_events"));
        public static final StreamCodec<ByteBuf, SquadEvents> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    ByteBufCodecs.VAR_INT.encode(b, p.events.size());
                    for (Event e : p.events) {
                        ByteBufCodecs.VAR_INT.encode(b, e.unit);
                        ByteBufCodecs.VAR_INT.encode(b, e.key);
                        b.writeByte(e.figure);
                        b.writeByte(e.cause);
                        b.writeByte(e.dir);
                        b.writeByte(e.strength);
                        // Adding 1 turns the "no soldier" value of -1 into 0, so the VAR_INT stays
                        // non-negative; the decoder subtracts 1 again.
                        ByteBufCodecs.VAR_INT.encode(b, e.soldier + 1);
                    }
                },
                b -> {
                    int n = Math.min(4096, ByteBufCodecs.VAR_INT.decode(b));
                    List<Event> out = new ArrayList<>(n);
                    // figure, cause, dir and strength are single bytes read back unsigned, so each
                    // covers 0–255.
                    for (int i = 0; i < n; i++)
                        out.add(new Event(ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                                b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(),
                                ByteBufCodecs.VAR_INT.decode(b) - 1));
                    return new SquadEvents(out);
                });

        @Override
        public Type<SquadEvents> type() {
            return TYPE;
        }
    }

    /** 병사 1명 상태 — 위치, 속도(격/틱), yaw/head(도), flags=Soldier 상수. */
    public record Soldier(int id, double x, double y, double z, double vx, double vz, float yaw, float head, int flags) {
        /**
         * GAIT occupies bits 0–1; the remaining constants are single flag bits.
         */
        public static final int GAIT = 3, ENGAGED = 4, FLEEING = 8, AT_PLACE = 16, HELD = 32;
        /** 제자리 도착 — 좌표 없이 flags만 전송된다. */
        public boolean atPlace() { return (flags & AT_PLACE) != 0; }
        public static final int HELD_RUN = 128;
        /** held — 연속 id끼리 한 바이트로 접혀 전송되고 좌표는 NaN. */
        public boolean held() { return (flags & HELD) != 0; }
        public int gait() { return flags & GAIT; }
        public boolean engaged() { return (flags & ENGAGED) != 0; }
        public boolean fleeing() { return (flags & FLEEING) != 0; }
    }

    /**
     * 부대 병사 스트림 — 키별 병사 수와 병사 목록, 위치는 (ox, oz) 기준 1/16 격 i16.
     * <p>id는 직전 id에 대한 zigzag 델타 VAR_INT.
     */
    public record SquadAgents(int unit, int tick, float ox, float oz, int[] keys, int[] counts, List<Soldier> soldiers) implements CustomPacketPayload {
        public static final Type<SquadAgents> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "squad_agents"));
        public static final StreamCodec<ByteBuf, SquadAgents> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    ByteBufCodecs.VAR_INT.encode(b, p.unit);
                    // tick goes out as a short and is read unsigned, so only its low 16 bits
                    // survive.
                    b.writeShort(p.tick);
                    b.writeFloat(p.ox);
                    b.writeFloat(p.oz);
                    ByteBufCodecs.VAR_INT.encode(b, p.keys.length);
                    // i walks the flat soldiers list across all key groups, so that list must hold
                    // sum(counts) entries in key order. prev carries the last id across groups.
                    int i = 0, prev = 0;
                    for (int s = 0; s < p.keys.length; s++) {
                        ByteBufCodecs.VAR_INT.encode(b, p.keys[s]);
                        ByteBufCodecs.VAR_INT.encode(b, p.counts[s]);
                        for (int c = 0; c < p.counts[s]; c++) {
                            Soldier a = p.soldiers.get(i++);
                            // Ids are sent as zigzagged deltas from the previous id. Ascending ids
                            // give small positive deltas, and a drop still encodes compactly.
                            ByteBufCodecs.VAR_INT.encode(b, zig(a.id - prev));
                            prev = a.id;
                            if (a.held()) {
                                // 같은 키의 연속 id held 병사를 한 바이트로 접는다
                                int run = 0;
                                // The run extends while it stays under 128, stays inside this
                                // key's count, and the next soldier (at index i+run, because i
                                // already passed a) is held and carries the next consecutive id.
                                while (run + 1 < 0x80 && c + run + 1 < p.counts[s]
                                        && p.soldiers.get(i + run).held() && p.soldiers.get(i + run).id == prev + run + 1) run++;
                                // Example: run=40 gives 40&31=8 and (40>>5)<<6=64, so the byte is
                                // 32|8|64=104. The decoder rebuilds 8|(1<<5)=40 and adds 1, giving
                                // 41 soldiers.
                                b.writeByte(Soldier.HELD | (run & 31) | ((run >> 5) << 6)); // bit0-4, bit6-7 = 추가 인원 수
                                // Skips the folded soldiers and leaves prev on the last id in the
                                // run, so the next delta starts from there.
                                i += run; c += run; prev += run;
                            } else {
                                b.writeByte(a.flags);
                                // At-place soldiers send only their id delta and flags byte.
                                if (!a.atPlace()) {
                                    // x and z are offsets from (ox, oz) in 1/16 blocks, while y is
                                    // absolute. For example, an offset of 10.3 becomes 165 and
                                    // decodes as 10.3125. clamp16 saturates at about ±2048 blocks.
                                    b.writeShort(clamp16((a.x - p.ox) * 16));
                                    b.writeShort(clamp16((a.z - p.oz) * 16));
                                    b.writeShort(clamp16(a.y * 16));
                                    b.writeByte(Frame.vel(a.vx));
                                    b.writeByte(Frame.vel(a.vz));
                                    // Yaw becomes 1/256 of a turn and wraps with &255; for
                                    // example, 90° becomes 64.
                                    b.writeByte(Math.round(a.yaw / 360f * 256) & 255);
                                    // Head is kept signed and clamped to ±127, which limits it to
                                    // about ±178.6°.
                                    b.writeByte(Math.max(-127, Math.min(127, Math.round(a.head / 360f * 256))));
                                }
                            }
                        }
                    }
                },
                b -> {
                    int unit = ByteBufCodecs.VAR_INT.decode(b);
                    int tick = b.readUnsignedShort();
                    float ox = b.readFloat(), oz = b.readFloat();
                    // The decoder caps keys at 256 and each key's count at 64.
                    int n = Math.min(256, ByteBufCodecs.VAR_INT.decode(b));
                    int[] keys = new int[n], counts = new int[n];
                    List<Soldier> out = new ArrayList<>();
                    int prev = 0;
                    for (int s = 0; s < n; s++) {
                        keys[s] = ByteBufCodecs.VAR_INT.decode(b);
                        counts[s] = Math.min(64, ByteBufCodecs.VAR_INT.decode(b));
                        for (int c = 0; c < counts[s]; c++) {
                            int id = prev + unzig(ByteBufCodecs.VAR_INT.decode(b));
                            prev = id;
                            int flags = b.readUnsignedByte();
                            if ((flags & Soldier.HELD) != 0) {
                                // The run length is rebuilt from bits 0–4 and 6–7, then capped at
                                // the soldiers left in this key group.
                                int men = Math.min(counts[s] - c, ((flags & 31) | ((flags >> 6) << 5)) + 1);
                                for (int r = 0; r < men; r++)
                                    out.add(new Soldier(id + r, Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 0, Soldier.HELD));
                                prev = id + men - 1; c += men - 1;
                            } else if ((flags & Soldier.AT_PLACE) != 0) {
                                // Soldiers at their place decode with NaN coordinates and zero
                                // motion.
                                out.add(new Soldier(id, Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 0, flags));
                            } else {
                                // The inverse of the encoder's scaling; velocities come back as
                                // whole multiples of VEL.
                                double x = ox + b.readShort() / 16.0, z = oz + b.readShort() / 16.0, y = b.readShort() / 16.0;
                                double vx = b.readByte() * VEL, vz = b.readByte() * VEL;
                                float yaw = b.readUnsignedByte() / 256f * 360, head = b.readByte() / 256f * 360;
                                out.add(new Soldier(id, x, y, z, vx, vz, yaw, head, flags));
                            }
                        }
                    }
                    return new SquadAgents(unit, tick, ox, oz, keys, counts, out);
                });

        /**
         * Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3. unzig reverses this, so unzig(zig(v)) == v.
         */
        private static int zig(int v) { return (v << 1) ^ (v >> 31); }
        private static int unzig(int v) { return (v >>> 1) ^ -(v & 1); }

        @Override
        public Type<SquadAgents> type() {
            return TYPE;
        }

        private static int clamp16(double v) {
            return (int) Math.max(-32768, Math.min(32767, Math.round(v)));
        }
    }

    /**
     * 페이로드의 대략적인 와이어 바이트 수 — 인코딩된 페이로드 길이에 id 길이와 고정 머리 바이트를 더한다.
     */
    public static <T extends CustomPacketPayload> int wireBytes(T payload, StreamCodec<ByteBuf, T> codec) {
        // Encodes into a temporary heap buffer and releases it in finally, even if encoding
        // throws.
        ByteBuf b = Unpooled.buffer(64);
        try {
            codec.encode(b, payload);
            String id = payload.type().id().toString();
            // The id's length is counted in chars, which matches its byte count only for
            // single-byte characters; the result is an estimate.
            return b.readableBytes() + 1 + 1 + id.length() + 3;
        } finally {
            b.release();
        }
    }

    public static void register(IEventBus modBus) {
        // Registers all four payloads as server-to-client under version "1", using the same codecs
        // the server encodes with.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(SquadFull.TYPE, SquadFull.STREAM_CODEC)
                .playToClient(SquadDelta.TYPE, SquadDelta.STREAM_CODEC)
                .playToClient(SquadEvents.TYPE, SquadEvents.STREAM_CODEC)
                .playToClient(SquadAgents.TYPE, SquadAgents.STREAM_CODEC));
    }
}
