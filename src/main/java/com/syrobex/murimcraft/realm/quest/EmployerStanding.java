/*
 * Keeps, for each player, the points earned with each employer and the last day something was
 * bought from each, keyed by the employer identifier's string form. The record is immutable: plus,
 * boughtOn and set each build a new record, and change and set store it back on the player with
 * setData. It is held as a player attachment that is saved with MAP_CODEC, kept on death, and
 * passed to OwnerOnlySync with a stream codec built from CODEC. change reads the rank from the
 * points before and after an update to decide whether to also announce a promotion.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

// 고용주별 쌓인 점수와 마지막으로 산 날.
public record EmployerStanding(Map<String, Integer> points,
                               Map<String, Long> bought) {
    /**
     * Default attachment value, so get returns this for a player who has never earned points or
     * bought anything.
     */
    public static final EmployerStanding EMPTY = new EmployerStanding(Map.of(), Map.of());

    /**
     * Map.copyOf makes both maps unmodifiable even when callers pass HashMaps, and it throws on
     * null keys or values.
     */
    public EmployerStanding {
        points = Map.copyOf(points);
        bought = Map.copyOf(bought);
    }

    // 디스크 저장과 네트워크 동기화가 함께 쓰는 형태.
    public static final MapCodec<EmployerStanding> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("points", Map.of())
                    .forGetter(EmployerStanding::points),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("bought", Map.of())
                    .forGetter(EmployerStanding::bought)
    ).apply(i, EmployerStanding::new));
    public static final Codec<EmployerStanding> CODEC = MAP_CODEC.codec();

    /**
     * register must be called with the mod event bus, or TYPE never resolves.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    /**
     * Stored under the id "employers". The default is EMPTY, the disk form is MAP_CODEC, and
     * copyOnDeath keeps the standing across respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<EmployerStanding>> TYPE =
            TYPES.register("employers", () -> OwnerOnlySync.owned(
                    AttachmentType.<EmployerStanding>builder(() -> EMPTY)
                            .serialize(MAP_CODEC)
                            .copyOnDeath(),
                    ByteBufCodecs.fromCodec(CODEC)));

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static EmployerStanding get(Player player) {
        return player.getData(TYPE);
    }

    /**
     * An employer with no entry counts as 0 points.
     */
    public int of(Identifier employer) {
        return points.getOrDefault(employer.toString(), 0);
    }

    /**
     * Employer.gain works out the new points map from the employer definition and delta. The
     * purchase days carry over unchanged.
     */
    public EmployerStanding plus(Identifier employer, Employer e, int delta) {
        return new EmployerStanding(Employer.gain(points, employer, e, delta), bought);
    }

    /**
     * Overwrites that employer's day, so only the latest purchase day is kept. For example, buying
     * on day 12 and then on day 15 leaves 15.
     */
    public EmployerStanding boughtOn(Identifier employer, long day) {
        Map<String, Long> next = new HashMap<>(bought);
        next.put(employer.toString(), day);
        return new EmployerStanding(points, next);
    }

    // 이 고용주에게서 주어진 날에 이미 샀는가.
    public boolean boughtToday(Identifier employer, long day) {
        Long d = bought.get(employer.toString());
        // The null check guards the unboxing. With a stored day of 12, asking for day 12 gives
        // true and day 13 gives false.
        return d != null && d == day;
    }

    // 점수를 delta 만큼 바꾸고 알린다; 랭크가 올랐으면 승급도 알린다.
    // 등록되지 않은 고용주는 무시한다.
    public static void change(ServerPlayer player, Identifier employer, int delta) {
        // A zero change returns before any lookup, write or message.
        if (delta == 0) return;
        Employer e = Employer.of(player.level().registryAccess(), employer).orElse(null);
        // An unregistered employer leaves the standing untouched and sends nothing.
        if (e == null) return;
        EmployerStanding before = get(player);
        EmployerStanding after = before.plus(employer, e, delta);
        // The new standing is written before the messages, while before still holds the old points
        // used for the rank comparison.
        player.setData(TYPE, after);
        int was = e.rank(before.of(employer));
        int now = e.rank(after.of(employer));
        // 얻은 것은 청록색, 잃은 것은 회색으로 알린다.
        player.sendSystemMessage(Component.translatable(delta > 0
                        ? "murimcraft.employer.gain" : "murimcraft.employer.loss",
                Employer.name(employer), Math.abs(delta)).withStyle(delta > 0
                ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
        // A promotion is announced only when the rank strictly rises. A loss that drops the rank
        // sends only the loss message.
        if (now > was) {
            player.sendSystemMessage(Component.translatable("murimcraft.employer.rank_up",
                    Employer.name(employer), Employer.rankName(employer, now))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    // 점수를 이 값 그대로 놓는다 — 알림 없이; 0 이하면 항목을 지운다.
    public static void set(ServerPlayer player, Identifier employer, int value) {
        // Unlike change, this skips the registry check, so any identifier can be stored here.
        Map<String, Integer> next = new HashMap<>(get(player).points());
        // Removing the entry makes of return 0, the same as a value of zero. A negative value is
        // never stored.
        if (value <= 0) next.remove(employer.toString());
        else next.put(employer.toString(), value);
        player.setData(TYPE, new EmployerStanding(next, get(player).bought()));
    }
}
