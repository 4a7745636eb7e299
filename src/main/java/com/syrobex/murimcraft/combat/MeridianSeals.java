/*
 * Keeps the meridian seals on one living entity as an immutable value: active seals, an optional
 * anchor (position plus dimension) and immunities that follow ended seals. Callers read the value
 * with get, derive a new one with with, expired, releasedBy, without or reanchored, and store it
 * with set, which saves or removes the attachment and reapplies attribute modifiers. SLEEP and
 * IMMOBILIZE share one group key for refusal and immunity, and while either is active the anchor
 * holds and movement speed drops to zero. The three removal paths all go through rebuild, which
 * turns ended seals into group immunities.
 */
package com.syrobex.murimcraft.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * 穴道封印: 实体身上的封印效果、锚点与解开后的免疫期。
 *
 * <p>锁足 / 沉眠 同组；任一生效时移速由 {@link #ROOT} 修饰符清零，锚点（位置 + 维度）供位移锁定读取。</p>
 */
public record MeridianSeals(List<Seal> seals, boolean anchored, double ax, double ay, double az,
        Optional<Identifier> dim, List<Immunity> immune) {

    /** 一项封印: 效果 / 到期时刻（游戏 tick）/ 施加者 UUID / 解开后的免疫期（tick）。 */
    public record Seal(MeridianMath.Effect effect, long until, UUID by, int immune) {
        /** 0 免疫。 */
        public Seal(MeridianMath.Effect effect, long until, UUID by) {
            // With zero immunity, rebuild skips this seal when it ends, so no immunity entry
            // follows it.
            this(effect, until, by, 0);
        }

        public static final Codec<Seal> CODEC = RecordCodecBuilder.create(i -> i.group(
                DataCodecs.enumCodec(MeridianMath.Effect.class).fieldOf("effect").forGetter(Seal::effect),
                Codec.LONG.fieldOf("until").forGetter(Seal::until),
                UUIDUtil.CODEC.fieldOf("by").forGetter(Seal::by),
                // 缺省时 → 0。
                Codec.INT.optionalFieldOf("immune", 0).forGetter(Seal::immune)
        ).apply(i, Seal::new));
    }

    /**
     * 封印终结后的免疫期: 同组封印被拒绝新施加直到 {@code until}。
     */
    public record Immunity(MeridianMath.Effect effect, long until) {
        public static final Codec<Immunity> CODEC = RecordCodecBuilder.create(i -> i.group(
                DataCodecs.enumCodec(MeridianMath.Effect.class).fieldOf("effect").forGetter(Immunity::effect),
                Codec.LONG.fieldOf("until").forGetter(Immunity::until)
        ).apply(i, Immunity::new));
    }

    /**
     * Each field's default matches EMPTY, so an empty map decodes to a value equal to EMPTY.
     */
    public static final MapCodec<MeridianSeals> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Seal.CODEC.listOf().optionalFieldOf("seals", List.of()).forGetter(MeridianSeals::seals),
            Codec.BOOL.optionalFieldOf("anchored", false).forGetter(MeridianSeals::anchored),
            Codec.DOUBLE.optionalFieldOf("ax", 0.0).forGetter(MeridianSeals::ax),
            Codec.DOUBLE.optionalFieldOf("ay", 0.0).forGetter(MeridianSeals::ay),
            Codec.DOUBLE.optionalFieldOf("az", 0.0).forGetter(MeridianSeals::az),
            Identifier.CODEC.optionalFieldOf("dim").forGetter(MeridianSeals::dim),
            Immunity.CODEC.listOf().optionalFieldOf("immune", List.of()).forGetter(MeridianSeals::immune)
    ).apply(i, MeridianSeals::new));
    /**
     * Full codec derived from the map codec; buildType uses it to sync the whole value to clients.
     */
    public static final Codec<MeridianSeals> CODEC = MAP_CODEC.codec();

    /**
     * Modifier ids; speed removes by id before adding, so each attribute carries at most one
     * modifier from this record.
     */
    static final Identifier ROOT = Identifier.fromNamespaceAndPath("murimcraft", "meridian_root");
    static final Identifier WEAK = Identifier.fromNamespaceAndPath("murimcraft", "meridian_weaken");

    public static final MeridianSeals EMPTY = new MeridianSeals(List.of(), false, 0, 0, 0, Optional.empty(), List.of());

    /**
     * Null until registered; get then returns EMPTY and set does nothing.
     */
    public static DeferredHolder<AttachmentType<?>, AttachmentType<MeridianSeals>> TYPE;

    static AttachmentType<MeridianSeals> buildType() {
        // Only non-empty values are serialized, matching set, which removes the attachment once
        // the value is empty.
        return AttachmentType.builder(() -> EMPTY)
                .serialize(MAP_CODEC, s -> !s.empty())
                .sync(ByteBufCodecs.fromCodec(CODEC))
                .build();
    }

    /** 沉眠与锁足归同一组。 */
    public static MeridianMath.Effect group(MeridianMath.Effect effect) {
        // Every other effect is its own group, so immunities are always stored under the group
        // key.
        return effect == MeridianMath.Effect.SLEEP ? MeridianMath.Effect.IMMOBILIZE : effect;
    }

    public boolean empty() {
        // The anchor is ignored here, so a value that holds only an anchor counts as empty and is
        // not saved.
        return seals.isEmpty() && immune.isEmpty();
    }

    /** 某效果在 {@code now} 是否仍有效。 */
    public boolean has(MeridianMath.Effect effect, long now) {
        for (Seal s : seals) {
            // Matches the exact effect, not its group; a seal whose until equals now is already
            // inactive.
            if (s.effect == effect && s.until > now) return true;
        }
        return false;
    }

    /**
     * 新施加是否被挡下: 同组封印仍生效 / 同组仍在解开后免疫期。
     */
    public boolean refuses(MeridianMath.Effect effect, long now) {
        // A null effect is never refused.
        if (effect == null) return false;
        MeridianMath.Effect key = group(effect);
        for (Seal s : seals) {
            if (group(s.effect) == key && s.until > now) return true;
        }
        for (Immunity im : immune) {
            // Immunities are stored under group keys, so they compare directly with key.
            if (im.effect == key && im.until > now) return true;
        }
        return false;
    }

    /**
     * 剔除所有已到期封印（到期者转为免疫）与已过期免疫。无到期时返回自身不复制。
     */
    public MeridianSeals expired(long now) {
        List<Seal> left = new ArrayList<>();
        List<Seal> ended = new ArrayList<>();
        // Seals with until <= now count as ended; for example until 100 at now 100 ends.
        for (Seal s : seals) (s.until > now ? left : ended).add(s);
        boolean staleImmunity = false;
        for (Immunity im : immune) if (im.until <= now) staleImmunity = true;
        // Returning the same instance lets set's equality check skip the write.
        if (ended.isEmpty() && !staleImmunity) return this;
        // endedAt of -1 makes each immunity count from the seal's own expiry.
        return rebuild(left, ended, -1, now);
    }

    /**
     * 叠加封印: 到期取较晚、免疫期取较大；已锚在同一维度时保留原锚，
     * 否则在挂上位移封印（锁足 / 沉眠）时以施加位置为锚。
     */
    public MeridianSeals with(MeridianMath.Effect effect, long until, UUID by, int immuneTicks,
            double x, double y, double z, Identifier dimension) {
        List<Seal> next = new ArrayList<>();
        boolean replaced = false;
        for (Seal s : seals) {
            if (s.effect == effect) {
                // Only the exact effect merges, and the newest caster takes ownership; existing
                // until 200, immune 40, merged with until 150, immune 60, gives until 200, immune
                // 60.
                next.add(new Seal(effect, Math.max(s.until, until), by, Math.max(s.immune, immuneTicks)));
                replaced = true;
            } else {
                next.add(s);
            }
        }
        // A negative immuneTicks is clamped to 0 for a new seal.
        if (!replaced) next.add(new Seal(effect, until, by, Math.max(0, immuneTicks)));
        boolean rootNow = effect == MeridianMath.Effect.IMMOBILIZE
                || effect == MeridianMath.Effect.SLEEP;
        // 已锚定在此维度: 保留原锚。
        boolean keep = anchored && dim.map(dimension::equals).orElse(false);
        // Keeping the old anchor means a re-seal in the same dimension does not move it.
        if (keep) return new MeridianSeals(List.copyOf(next), true, ax, ay, az, dim, immune);
        // 此刻挂上位移封印: 以当前位置为锚。
        if (rootNow) return new MeridianSeals(List.copyOf(next), true, x, y, z, Optional.of(dimension), immune);
        // A non-movement effect leaves the anchor state unchanged, even when it lies in another
        // dimension.
        return new MeridianSeals(List.copyOf(next), anchored, ax, ay, az, dim, immune);
    }

    /**
     * 移除某施加者的所有封印，免疫期自 now 起算；剩余封印中已无位移封印时解除锚。
     */
    public MeridianSeals releasedBy(UUID by, long now) {
        List<Seal> left = new ArrayList<>();
        List<Seal> ended = new ArrayList<>();
        for (Seal s : seals) (s.by.equals(by) ? ended : left).add(s);
        if (ended.isEmpty()) return this;
        // Immunity counts from the release moment, or from an earlier expiry; until 500, immune
        // 40, released at 300 gives immunity until 340.
        return rebuild(left, ended, now, now);
    }

    /** 某施加者是否仍有封印挂在本体上。 */
    public boolean placedBy(UUID by) {
        for (Seal s : seals) {
            if (s.by.equals(by)) return true;
        }
        return false;
    }

    /** 移除某效果的封印；免疫期与锚规约同 {@link #releasedBy}。 */
    public MeridianSeals without(MeridianMath.Effect effect, long now) {
        List<Seal> left = new ArrayList<>();
        List<Seal> ended = new ArrayList<>();
        // Exact effect only: removing SLEEP leaves an IMMOBILIZE seal in place.
        for (Seal s : seals) (s.effect != effect ? left : ended).add(s);
        if (ended.isEmpty()) return this;
        return rebuild(left, ended, now, now);
    }

    /**
     * 终结封印转为免疫（同组取较晚），剪掉已过期免疫；剩余封印中无位移封印时解除锚。
     * {@code endedAt < 0} 表各项自其到期时刻（不晚于 now）起算；否则自
     * {@code min(endedAt, until)} 起算。
     */
    private MeridianSeals rebuild(List<Seal> left, List<Seal> ended, long endedAt, long now) {
        List<Immunity> nextImmune = new ArrayList<>();
        // Immunities that have lapsed by now are dropped before the ended seals are merged in.
        for (Immunity im : immune) if (im.until > now) nextImmune.add(im);
        for (Seal s : ended) {
            if (s.immune <= 0) continue;
            // Expired case: until 100, now 120, immune 40 gives 140, which is kept; at now 150 the
            // same seal adds nothing.
            long end = endedAt < 0 ? Math.min(s.until, now) : Math.min(endedAt, s.until);
            long until = end + s.immune;
            if (until <= now) continue;
            MeridianMath.Effect key = group(s.effect);
            boolean merged = false;
            // Merges into the existing group entry, keeping the later end, so the group keeps a
            // single immunity.
            for (int k = 0; k < nextImmune.size(); k++) {
                if (nextImmune.get(k).effect == key) {
                    nextImmune.set(k, new Immunity(key, Math.max(nextImmune.get(k).until, until)));
                    merged = true;
                }
            }
            if (!merged) nextImmune.add(new Immunity(key, until));
        }
        boolean lock = false;
        for (Seal s : left) {
            if (s.effect == MeridianMath.Effect.IMMOBILIZE
                    || s.effect == MeridianMath.Effect.SLEEP) lock = true;
        }
        // Clearing the anchor keeps the old coordinates and dimension; only the flag drops, and
        // later calls to with or reanchored overwrite them.
        return new MeridianSeals(List.copyOf(left), lock && anchored, ax, ay, az, dim, List.copyOf(nextImmune));
    }

    public static MeridianSeals get(LivingEntity entity) {
        // Returns EMPTY when the type is unregistered or the entity has no data.
        if (TYPE == null || !entity.hasData(TYPE)) return EMPTY;
        return entity.getData(TYPE.get());
    }

    /**
     * 写回数据并刷新 attributes（仅当值变化）；空值时移除附件。
     */
    public static void set(LivingEntity entity, MeridianSeals next) {
        if (TYPE == null) return;
        MeridianSeals old = get(entity);
        // An equal value skips both the write and the attribute refresh; modifiers are recomputed
        // only here, so a seal that lapses by time keeps its modifier until a changed value, such
        // as the result of expired(now), is set.
        if (next.equals(old)) return;
        if (next.empty()) entity.removeData(TYPE.get());
        else entity.setData(TYPE.get(), next);
        // Modifiers are refreshed from next even after the attachment was removed, which clears
        // them.
        attributes(entity, next);
    }

    /** 封印原样、锚位置重定到 (x,y,z,dimension)。 */
    public MeridianSeals reanchored(double x, double y, double z, Identifier dimension) {
        // The anchored flag is kept as is, so on an unanchored value this only stores coordinates.
        return new MeridianSeals(seals, anchored, x, y, z, Optional.of(dimension), immune);
    }

    /** 锚是否存在且落在 dimension。 */
    public boolean anchoredIn(Identifier dimension) {
        return anchored && dim.map(dimension::equals).orElse(false);
    }

    /** 位移封印 → 移速 -100%；弱化封印 → 攻击 -50%。 */
    static void attributes(LivingEntity entity, MeridianSeals seals) {
        // Level game time serves as now, the same clock as the until fields.
        long now = entity.level().getGameTime();
        // ADD_MULTIPLIED_TOTAL with -1.0 scales the final value by zero: base speed 0.1 becomes 0.
        speed(entity, Attributes.MOVEMENT_SPEED, ROOT,
                seals.has(MeridianMath.Effect.IMMOBILIZE, now)
                        || seals.has(MeridianMath.Effect.SLEEP, now) ? -1.0 : 0.0);
        // -0.5 halves the final attack damage, for example 6 to 3.
        speed(entity, Attributes.ATTACK_DAMAGE, WEAK,
                seals.has(MeridianMath.Effect.WEAKEN, now) ? -0.5 : 0.0);
    }

    private static void speed(LivingEntity entity, Holder<Attribute> attribute,
                              Identifier id, double amount) {
        // Entities without this attribute are skipped; an amount of 0 only removes the old
        // modifier, and the new one is transient, so set must run again to restore it.
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        inst.removeModifier(id);
        if (amount != 0) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
