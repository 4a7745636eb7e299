/*
 * Keeps each player's list of named, coloured block positions as an immutable value and applies
 * edits that the client sends. An Edit payload reaches apply, which picks the matching pure
 * operation, clamps coordinates for additions and stores the result in the player attachment
 * through set, which skips the write when the value is equal. Each operation copies the list and
 * returns a new value on change or the same instance otherwise, so identity tells the caller
 * whether anything happened. Ids come from the next counter, which only add advances, so a deleted
 * id is not handed out again.
 */
package com.syrobex.murimcraft.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 플레이어별 경지(웨이포인트) 목록 — 불변 레코드이며 모든 편집은 새 인스턴스를 돌려준다.
 *
 * <p>서버가 권위: 이름은 제어문자·{@code §} 제거와 길이 제한을 거치고, 색상은 24-bit로 잘리며, 개수는
 * {@link #MAX}를 넘지 못한다. 위반은 조용히 기각된다.</p>
 */
public record Waypoints(List<Waypoint> list, int next) {

    /** 플레이어 한 명이 가질 수 있는 경지 수의 상한. */
    public static final int MAX = 64;
    /**
     * Upper bound on a cleaned name's length, counted in chars before the trailing trim, so a
     * trimmed name can come out shorter.
     */
    public static final int NAME_MAX = 32;
    /** 나침반에 표시하는 경지 줄 수. */
    public static final int COMPASS_LINES = 3;
    /** 기본 색상 팔레트. */
    public static final int[] PALETTE = {
            0xF2D27A,
            0x6FC3E8,
            0x8BD46E,
            0xE86F6F,
            0xC08BE8,
            0xF0A250,
            0xE8E8E8,
            0x50D8B8,
    };

    /**
     * next starts at 1, so the first added waypoint gets id 1 and the default name "Waypoint 1".
     */
    public static final Waypoints EMPTY = new Waypoints(List.of(), 1);

    /** 한 경지 — 색상은 24-bit RGB. */
    public record Waypoint(int id, String name, int x, int y, int z, int colour, boolean active) {
        /**
         * colour and active are optional on read, so stored entries that lack them load as the
         * first palette colour and active.
         */
        public static final Codec<Waypoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("id").forGetter(Waypoint::id),
                Codec.STRING.fieldOf("name").forGetter(Waypoint::name),
                Codec.INT.fieldOf("x").forGetter(Waypoint::x),
                Codec.INT.fieldOf("y").forGetter(Waypoint::y),
                Codec.INT.fieldOf("z").forGetter(Waypoint::z),
                Codec.INT.optionalFieldOf("colour", PALETTE[0]).forGetter(Waypoint::colour),
                Codec.BOOL.optionalFieldOf("active", true).forGetter(Waypoint::active)).apply(i, Waypoint::new));
    }

    /**
     * Missing fields decode to an empty list and a counter of 1, the same as EMPTY.
     */
    public static final MapCodec<Waypoints> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Waypoint.CODEC.listOf().optionalFieldOf("list", List.of()).forGetter(Waypoints::list),
            Codec.INT.optionalFieldOf("next", 1).forGetter(Waypoints::next)).apply(i, Waypoints::new));
    public static final Codec<Waypoints> CODEC = MAP_CODEC.codec();

    public Waypoints {
        // List.copyOf gives an unmodifiable list, so callers cannot mutate a stored value, and
        // equals compares contents, which set relies on.
        list = List.copyOf(list);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 연산 — 순수 함수; 변경이 없으면 같은 인스턴스를 돌려준다
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** 새 경지를 추가한다 — 이름이 비면 id로 기본 이름을 만든다. */
    public Waypoints add(String name, int x, int y, int z, int colour) {
        // Returning this is the only way add leaves the value unchanged, which apply uses to
        // detect a full list.
        if (list.size() >= MAX) return this; // 가득 참 — 기각

        List<Waypoint> out = new ArrayList<>(list);
        String clean = clean(name);

        // The new entry takes the current counter as its id and always starts active; the colour
        // is masked to 24 bits, so 0xFF123456 becomes 0x123456.
        out.add(new Waypoint(next,
                clean.isEmpty() ? "Waypoint " + next : clean,
                x, y, z, colour & 0xFFFFFF, true));

        return new Waypoints(out, next + 1);
    }

    public Waypoints rename(int id, String name) {
        String clean = clean(name);

        // A name that cleans to empty is ignored rather than clearing the existing name.
        return clean.isEmpty() ? this : change(id, w -> new Waypoint(w.id(), clean, w.x(), w.y(), w.z(), w.colour(),
                w.active()));
    }

    public Waypoints recolour(int id, int colour) {
        return change(id, w -> new Waypoint(w.id(), w.name(), w.x(), w.y(), w.z(), colour & 0xFFFFFF, w.active()));
    }

    public Waypoints activate(int id, boolean active) {
        return change(id, w -> new Waypoint(w.id(), w.name(), w.x(), w.y(), w.z(), w.colour(), active));
    }

    public Waypoints remove(int id) {
        List<Waypoint> out = new ArrayList<>(list);

        // The counter is kept as it is after deletion, so ids stay unique for the life of the
        // list.
        return out.removeIf(w -> w.id() == id) ? new Waypoints(out, next) : this;
    }

    /**
     * Linear scan; ids are unique because add hands out each counter value once.
     */
    public Optional<Waypoint> byId(int id) {
        for (Waypoint w : list) {
            if (w.id() == id) return Optional.of(w);
        }

        return Optional.empty();
    }

    /**
     * Replaces the first entry with the given id; an unknown id returns this, so apply then sees
     * an equal value and skips the store.
     */
    private Waypoints change(int id, UnaryOperator<Waypoint> f) {
        List<Waypoint> out = new ArrayList<>(list);

        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).id() == id) {
                out.set(i, f.apply(out.get(i)));
                return new Waypoints(out, next);
            }
        }

        return this;
    }

    /** 제어문자·DEL·{@code §}를 지우고 {@link #NAME_MAX}자로 자른 뒤 앞뒤 공백을 없앤다. */
    static String clean(String name) {
        StringBuilder b = new StringBuilder();

        // The length check stops copying once 32 kept chars are collected, so removed characters
        // don't count toward the limit.
        for (int i = 0; i < name.length() && b.length() < NAME_MAX; i++) {
            char c = name.charAt(i);

            // Drops C0 control characters, DEL and the section sign used for formatting codes.
            if (c < 0x20 || c == 0x7F || c == '§') continue;

            b.append(c);
        }

        // Trimming runs after truncation, so "  abc" becomes "abc".
        return b.toString().trim();
    }

    /**
     * 나침반 목록 — 켜진 경지를 (px, pz)로부터의 평면 거리 순으로 최대 {@code max}개 돌려준다.
     */
    public List<Waypoint> compass(double px, double pz, int max) {
        List<Waypoint> active = new ArrayList<>();

        for (Waypoint w : list) {
            if (w.active()) active.add(w);
        }

        // Distance is measured to the block centre (+0.5) on the horizontal plane only, ignoring
        // y.
        active.sort(Comparator.comparingDouble(
                w -> Math.hypot(w.x() + 0.5 - px, w.z() + 0.5 - pz)));

        // A negative max is treated as 0; with five active entries and max 3, the three nearest
        // are returned as an unmodifiable copy.
        return List.copyOf(active.subList(0, Math.min(Math.max(0, max), active.size())));
    }

    public int activeCount() {
        int n = 0;

        for (Waypoint w : list) {
            if (w.active()) n++;
        }

        return n;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 부착 — 플레이어 데이터로 저장되고 사망 후에도 복사되며, 소유자에게만 동기화된다
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final class Attachment {
        static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

        /**
         * The attachment defaults to EMPTY, is saved with MAP_CODEC, survives death and uses CODEC
         * wrapped as a stream codec for network sync.
         */
        static final DeferredHolder<AttachmentType<?>, AttachmentType<Waypoints>> TYPE = TYPES.register(
                "waypoints", () -> OwnerOnlySync.owned(AttachmentType
                        .builder(() -> Waypoints.EMPTY)
                        .serialize(MAP_CODEC)
                        .copyOnDeath(),
                        ByteBufCodecs.fromCodec(CODEC)));
    }

    public static void register(IEventBus modBus) {
        Attachment.TYPES.register(modBus);
    }

    public static Waypoints get(Player player) {
        return player.getData(Attachment.TYPE);
    }

    static void set(Player player, Waypoints book) {
        // Equal values skip setData, so no-op edits don't rewrite the attachment.
        if (!book.equals(get(player))) player.setData(Attachment.TYPE, book);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // {@link Edit} — 클라→서버 편집 요청, id 기준으로 적용된다
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public enum Op { ADD, RENAME, RECOLOUR, ACTIVATE, DEACTIVATE, DELETE }

    /** 필드는 항상 전부 전송되며, 연산에 쓰이지 않는 칸은 무시된다. */
    public record Edit(Op op, int id, String name, int x, int y, int z, int colour) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "waypoint_edit"));

        /**
         * The encoder and decoder must list fields in the same order; colour goes as a fixed
         * 4-byte int while the others are var-ints.
         */
        public static final StreamCodec<ByteBuf, Edit> STREAM_CODEC = StreamCodec.of((b, e) -> {
            ByteBufCodecs.VAR_INT.encode(b, e.op.ordinal());
            ByteBufCodecs.VAR_INT.encode(b, e.id);
            // Names may be up to 128 chars on the wire; clean later cuts them to NAME_MAX.
            ByteBufCodecs.stringUtf8(128).encode(b, e.name);
            ByteBufCodecs.VAR_INT.encode(b, e.x);
            ByteBufCodecs.VAR_INT.encode(b, e.y);
            ByteBufCodecs.VAR_INT.encode(b, e.z);
            ByteBufCodecs.INT.encode(b, e.colour);
        }, b -> new Edit(Op.values()[Math.floorMod(ByteBufCodecs.VAR_INT.decode(b), Op.values().length)],
                ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.stringUtf8(128).decode(b),
                ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                ByteBufCodecs.INT.decode(b)));

        @Override
        public Type<Edit> type() {
            return TYPE;
        }
    }

    /** 편집 하나를 플레이어의 목록에 적용하고 저장한 뒤 결과를 돌려준다. */
    public static Waypoints apply(ServerPlayer player, Edit e) {
        Waypoints book = get(player);

        // Horizontal coordinates are clamped to ±30,000,000 and y to -2048..4096 before an
        // addition is stored.
        int max = 30000000;
        Waypoints after = switch (e.op) {
            case ADD -> book.add(e.name, Math.clamp(e.x, -max, max), Math.clamp(e.y, -2048, 4096),
                    Math.clamp(e.z, -max, max), e.colour);
            case RENAME -> book.rename(e.id, e.name);
            case RECOLOUR -> book.recolour(e.id, e.colour);
            case ACTIVATE -> book.activate(e.id, true);
            case DEACTIVATE -> book.activate(e.id, false);
            case DELETE -> book.remove(e.id);
        };

        // For ADD, an unchanged instance can only mean the list was already at MAX.
        if (e.op == Op.ADD && after == book) {
            player.sendSystemMessage(Component.translatable("murimcraft.waypoint.full", MAX)); // 가득 찼음을 알린다
        }

        set(player, after);

        return after;

    }
}
