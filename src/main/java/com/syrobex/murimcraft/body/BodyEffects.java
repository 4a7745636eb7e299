/*
 * Turns a player's body-training progress into gameplay effects. The external and internal scores
 * are mapped to a pair of rungs through the rule thresholds. Those rungs drive attribute
 * modifiers, damage scaling, a damage shield paid for with qi, and shorter harmful effects. The
 * periodic second call reapplies modifiers only when the rung pair differs from the one refresh
 * cached in APPLIED. Two low-priority listeners adjust damage dealt and taken and intercept effect
 * applications. Shortened effects are re-added under a thread-local guard, so the handler does not
 * run again on its own re-add.
 */
package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.PoisonRungs;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.stats.HealthClamp;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/// 調身之效：依外功、內功之重數調屬性，增減所造所受之傷，並縮短僵直與毒類之時長。
/// 外內俱至七重為大成。
public final class BodyEffects {
    /**
     * Fixed modifier ids. set looks modifiers up by these ids, so reapplying replaces the old
     * modifier instead of stacking a new one.
     */
    private static final Identifier HEALTH = id("body_health");
    private static final Identifier KNOCKBACK = id("body_knockback");
    private static final Identifier FALL = id("body_fall");
    private static final Identifier BURN = id("body_burn");
    private static final Identifier OXYGEN = id("body_oxygen");
    private static final Identifier LEAP = id("body_leap");

    /// 上一回所申之重數——僅於重數變時重申屬性。
    private static final Map<ServerPlayer, int[]> APPLIED = new WeakHashMap<>();

    /// 重加縮時之效時為真，免再入 onEffect。
    private static final ThreadLocal<Boolean> RESIZING = ThreadLocal.withInitial(() -> false);

    private BodyEffects() {}

    /**
     * Low priority runs these handlers after normal-priority listeners, so they scale whatever
     * damage or effect result those listeners left behind.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, BodyEffects::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, BodyEffects::onEffect);
    }

    /**
     * Index 0 holds the external rung and index 1 the internal rung. Every method below reads the
     * pair in that order.
     */
    public static int[] rungs(BodyState b, BodyRules rules) {
        return new int[] {BodyMath.rung(b.external(), rules.thresholds()), BodyMath.rung(b.internal(), rules.thresholds())};
    }

    public static int[] rungs(LivingEntity e) {
        return rungs(Bodies.get(e), Bodies.rules(e));
    }

    /**
     * Returns the pair cached by the last refresh, or null if refresh has not run for this player
     * object.
     */
    static int[] lastRungs(ServerPlayer p) {
        return APPLIED.get(p);
    }

    /**
     * Capstone requires both rungs to be 7 or higher: [7,6] does not qualify, while [8,7] does.
     */
    static boolean capstone(int[] r) {
        return r[0] >= 7 && r[1] >= 7;
    }

    /// 軟肋：取主外功法所定者，未設則取預設，無從解析則為背。
    public static BodyMath.WeakPoint weakPoint(LivingEntity e, BodyRules rules) {
        String id = BodyManuals.mainExternal(e).flatMap(BodyManual::weakPoint)
                .orElse(rules.abilities().weakDefault());
        // An id that parses to null falls back to BACK, so callers always receive a weak point.
        BodyMath.WeakPoint w = BodyMath.WeakPoint.parse(id);
        return w == null ? BodyMath.WeakPoint.BACK : w;
    }

    /// 每秒：重數變則重申屬性；飽食且允自然回血時，依內功回血。
    static void second(ServerPlayer p, BodyRules rules) {
        int[] r = rungs(Bodies.get(p), rules);
        int[] last = APPLIED.get(p);
        // A null cache forces the first refresh. After that, attributes are recomputed only when a
        // rung changes.
        if (last == null || last[0] != r[0] || last[1] != r[1]) {
            refresh(p);
        }
        // Healing grows linearly with the internal rung: rung 3 at a regen rate of 0.5 heals 1.5
        // per call. At rung 0 the amount is 0 and healing is skipped.
        float regen = r[1] * rules.effects().regen();
        if (regen > 0f && p.getHealth() < p.getMaxHealth()
                && p.getFoodData().getFoodLevel() >= 18 && p.level() instanceof ServerLevel level
                && level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) {
            p.heal(regen);
        }
    }

    /// 依當前重數重申諸屬性修飾。
    public static void refresh(ServerPlayer p) {
        BodyRules rules = Bodies.rules(p);
        int[] r = rungs(Bodies.get(p), rules);
        // The pair is cached before the modifiers are applied, so second treats it as current and
        // does not call refresh again until a rung changes.
        APPLIED.put(p, r);
        BodyRules.Effects fx = rules.effects();
        BodyRules.Abilities ab = rules.abilities();
        // Capstone multiplies several bonuses by 1 plus capstoneBonus. With a bonus of 0.25,
        // external rung 4 and a knockback rate of 0.05, knockback resistance becomes 4 × 0.05 ×
        // 1.25 = 0.25.
        float bonus = capstone(r) ? 1f + ab.capstoneBonus() : 1f;

        set(p, Attributes.MAX_HEALTH, HEALTH, BodyMath.health(r[0], r[1], fx, ab.balance()),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(p, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, r[0] * fx.knockback() * bonus,
                AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.FALL_DAMAGE_MULTIPLIER, FALL, -Math.min(0.9f, r[0] * fx.fall() * bonus),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(p, Attributes.BURNING_TIME, BURN, -Math.min(0.9f, r[1] * fx.debuffs() * bonus),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(p, Attributes.OXYGEN_BONUS, OXYGEN, r[1] >= 7 ? 1f : 0f,
                AttributeModifier.Operation.ADD_VALUE);
        // 身重則跳弱——輕身資質者免之。
        float leapCost = Physiques.aptitude(p).light() ? 0
                : BodyMath.heavy(r[0], r[1], ab.heavy());
        set(p, Attributes.JUMP_STRENGTH, LEAP, -leapCost * ab.heavy().leap(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // 血上限或減，即夾血量。
        HealthClamp.clamp(p);
    }

    /**
     * Replaces the modifier only when its amount or operation has changed, and drops it entirely
     * when the amount is zero, so unchanged calls do nothing. Players without the attribute are
     * skipped. Transient modifiers are not saved with the player, and a new player object has no
     * cache entry, so second rebuilds them.
     */
    private static void set(ServerPlayer p, Holder<Attribute> attribute, Identifier id,
                            float amount, AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier now = inst.getModifier(id);
        if (now != null && now.amount() == amount && now.operation() == op) {
            return;
        }
        inst.removeModifier(id);
        if (amount != 0f) {
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    public static float index(LivingEntity e, BodyRules rules) {
        int[] r = rungs(Bodies.get(e), rules);
        // The poison rung enters the index as its enum ordinal and is weighted by poisonWeight.
        int poison = PoisonRungs.rung(Poisons.bodyPoints(e)).ordinal();
        return BodyMath.index(r[0], r[1], poison, rules.foundation().poisonWeight());
    }

    /// 身基相對本境所期之充度。非玩家，或本境無所期者，恆為 1。
    public static float foundationFill(LivingEntity e) {
        if (!(e instanceof Player)) {
            return 1f;
        }
        BodyRules rules = Bodies.rules(e);
        // This is the expected index for the player's current realm. A value of zero or less means
        // the realm sets no expectation.
        int expected = BodyMath.perRealm(rules.expectedIndex(), MurimAttachments.get(e).realm());
        if (expected <= 0) {
            return 1f;
        }
        return BodyMath.fill(index(e, rules), expected, rules.foundation().floor());
    }

    /// 破入目標境界時，身基不足所致之罰。
    public static float breakthroughPenalty(ServerPlayer p, int target) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Foundation f = rules.foundation();
        // The penalty compares the current index with the expectation for the target realm, not
        // the current realm.
        return BodyMath.breakthroughPenalty(index(p, rules),
                BodyMath.perRealm(rules.expectedIndex(), target),
                f.breakthroughPerRung(), f.breakthroughMax());
    }

    public static float hungerKept(ServerPlayer p) {
        BodyRules rules = Bodies.rules(p);
        // The fraction of hunger kept falls by the hunger rate per external rung and never drops
        // below 0.1. At a rate of 0.05, rung 10 gives 0.5, and rung 20 would reach 0, which is
        // raised to 0.1.
        return Math.max(0.1f, 1f - rungs(Bodies.get(p), rules)[0] * rules.effects().hunger());
    }

    public static float qiRegenFactor(ServerPlayer p) {
        BodyRules rules = Bodies.rules(p);
        // Grows linearly with the internal rung and has no upper cap. Rung 0 gives exactly 1.
        return 1f + rungs(Bodies.get(p), rules)[1] * rules.effects().qiRegen();
    }

    /// 輕功之耗——內功減之，至少留一成。僅伺服端玩家計之。
    public static float qinggongCostFactor(LivingEntity e) {
        if (!(e instanceof Player) || e.level().isClientSide()) {
            return 1f;
        }
        BodyRules rules = Bodies.rules(e);
        return Math.max(0.1f, 1f - rungs(Bodies.get(e), rules)[1] * rules.effects().qinggong());
    }

    private static void onDamage(LivingDamageEvent.Pre e) {
        if (!(e.getEntity().level() instanceof ServerLevel)) {
            return;
        }
        // The attacker's multiplier is applied first, and self-inflicted damage is excluded. The
        // victim's scaling then works on the already multiplied amount, so a hit between two
        // players passes through both.
        if (e.getSource().getEntity() instanceof ServerPlayer attacker && attacker != e.getEntity()) {
            e.setNewDamage(e.getNewDamage() * dealt(attacker, e.getSource()));
        }
        if (e.getEntity() instanceof ServerPlayer p) {
            e.setNewDamage(taken(p, e.getSource(), e.getNewDamage()));
        }
    }

    /// 玩家所造傷之倍率：內外均衡者加傷；親手近擊依外功加成，空手另計功法掌力。
    public static float dealt(ServerPlayer p, DamageSource source) {
        BodyState b = Bodies.get(p);
        // A player with no training in either path deals unscaled damage.
        if (b.external() <= 0 && b.internal() <= 0) {
            return 1f;
        }
        BodyRules rules = Bodies.rules(p);
        int[] r = rungs(b, rules);
        // 內外均衡則加傷。
        float f = BodyMath.balanced(r[0], r[1], rules.abilities().balance())
                ? 1f + rules.abilities().balance().damage() : 1f;
        // The external bonus applies only when the player is the direct source of a player attack
        // or a heavy qiang blow. Projectiles and indirect damage get only the balance factor.
        if (source.getDirectEntity() == p
                && (source.is(DamageTypes.PLAYER_ATTACK) || HeavyAttack.qiangBlow(source))) {
            // Palm values from all active manuals count only when the main hand is empty. With
            // external rung 5, a hand rate of 0.04 and a palm sum of 0.02, f is multiplied by 1 +
            // 5 × 0.06 = 1.3.
            float palm = 0f;
            if (p.getMainHandItem().isEmpty()) {
                for (Map.Entry<Identifier, BodyManual> m : BodyManuals.active(p)) {
                    palm += m.getValue().hand();
                }
            }
            f *= 1f + r[0] * (p.getMainHandItem().isEmpty()
                    ? rules.effects().hand() + palm : rules.effects().melee());
        }
        return f;
    }

    public static float taken(ServerPlayer p, DamageSource source, float amount) {
        BodyState b = Bodies.get(p);
        // Damage of zero or less, and damage to a player with no training, passes through
        // unchanged.
        if (amount <= 0 || (b.external() <= 0 && b.internal() <= 0)) {
            return amount;
        }
        BodyRules rules = Bodies.rules(p);
        BodyRules.Effects fx = rules.effects();
        BodyRules.Abilities ab = rules.abilities();
        int[] r = rungs(b, rules);
        boolean cap = capstone(r);
        float bonus = cap ? 1f + ab.capstoneBonus() : 1f;
        // 內功七重以上，火寒不侵——不論傷自何來。
        if (r[1] >= 7 && (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FREEZING))) {
            return 0f;
        }
        // 走火入魔之傷：唯內功減之。
        if (source.is(Deviation.DAMAGE)) {
            return amount * BodyMath.duration(r[1], fx.deviation(), 1f);
        }
        // Damage that bypasses invulnerability is never reduced, but the deviation case and the
        // fire and frost immunity are checked before this point.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        boolean technique = source.is(CombatDamage.TECHNIQUE);
        Entity attacker = source.getEntity();
        // Damage that is neither a technique nor physical, such as environmental damage with no
        // attacker, is left unscaled, save a fall on weak legs.
        boolean physical = !technique && (attacker != null || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION));
        if (!technique && !physical) {
            // 落地之傷無來源，唯中軟肋（腿）者吃倍率。
            return source.is(DamageTypeTags.IS_FALL) && !cap && r[0] >= ab.weakRung()
                    && r[1] < ab.gangRung() && weakHit(p, source, rules)
                    ? amount * ab.weakFactor() : amount;
        }
        // 軟肋：未大成、外功已足而罡氣未成者，中之則吃倍率。
        boolean weak = !cap && r[0] >= ab.weakRung()
                && r[1] < ab.gangRung() && weakHit(p, source, rules);
        float out;
        // On a weak hit the external rung counts as 0 inside techniqueTaken, and the weak factor
        // multiplies the result on top.
        if (technique) {
            // 招式之傷：中軟肋則不計外功，另吃倍率。
            out = amount * BodyMath.techniqueTaken(weak ? 0 : r[0], r[1], fx, bonus)
                    * (weak ? ab.weakFactor() : 1f);
        } else if (weak) {
            out = amount * ab.weakFactor();
        }
        else {
            // 外功足者，箭矢與生物親手之擊，未及血上限一定比例則免之。
            boolean plain = source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow
                    || (source.getDirectEntity() == attacker && attacker instanceof LivingEntity);
            // With a bladeShare of 0.1 and 40 maximum health, a plain hit below 4 is cancelled
            // outright. It returns before the shield step, so no qi is spent.
            if (r[0] >= ab.bladeRung() && plain
                    && amount < ab.bladeShare() * p.getMaxHealth()) {
                return 0f;
            }
            out = amount * BodyMath.physicalTaken(r[0], fx, bonus);
        }
        // 受他者生物之擊，且運功未受阻時，以內功護盾耗真氣吸傷。
        if (attacker instanceof LivingEntity && attacker != p && !Circulation.gated(p)) {
            out = shield(p, r[1], out, ab);
        }
        return out;
    }

    /// 傷源是否中軟肋。無來源者，唯落地之傷中腿。
    private static boolean weakHit(ServerPlayer p, DamageSource source, BodyRules rules) {
        BodyMath.WeakPoint w = weakPoint(p, rules);
        // The direct entity is preferred, so a projectile's position, not its shooter's, decides
        // which side was hit.
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (from == null) {
            return w == BodyMath.WeakPoint.LEGS && source.is(DamageTypeTags.IS_FALL);
        }
        double dx = from.getX() - p.getX(), dy = from.getY() - p.getY(), dz = from.getZ() - p.getZ();
        // Falls and sweet berry bushes are passed to onWeakPoint flagged as low hits.
        boolean low = source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.SWEET_BERRY_BUSH);
        return BodyMath.onWeakPoint(w, p.yBodyRot, dx, dy, dz, rules.abilities().weakAbove(), low);
    }

    /// 內功護盾——按比例吸傷而耗真氣，留底線之真氣不用；真氣不足則按比例少吸。
    private static float shield(ServerPlayer p, int internal, float amount, BodyRules.Abilities ab) {
        // A share of zero or less means the internal rung grants no shield.
        float share = BodyMath.shield(internal, ab);
        if (share <= 0) {
            return amount;
        }
        Cultivation c = MurimAttachments.get(p);
        float meter = c.innerQi();
        // With a meter of 100, a shieldStop of 0.2 and 50 qi, spare is 30. An empty meter or no
        // spare qi leaves the damage as it is.
        float spare = c.qi() - ab.shieldStop() * meter; // 底線以下之真氣不動
        if (meter <= 0f || spare <= 0) {
            return amount;
        }
        float absorbed = amount * share;
        float cost = BodyMath.shieldCost(absorbed, meter, ab.shieldCost());
        // When the cost exceeds spare, absorption shrinks in the same proportion. A cost of 60
        // against a spare of 30 halves the absorbed amount and spends exactly 30.
        if (cost > spare) {
            absorbed *= spare / cost;
            cost = spare;
        }
        final float paid = cost;
        // Qi is clamped at zero, and the amount actually paid is reported to BodyTraining.
        MurimAttachments.update(p, x -> x.withQi(Math.max(0f, x.qi() - paid)));
        BodyTraining.qiSpent(p, paid);
        return amount - absorbed;
    }

    /// 縮短僵直（依外功）與毒類之效（依內功）之時長。
    /// 大成者不受僵直與常毒；外功足而著地者亦不受僵直。
    private static void onEffect(MobEffectEvent.Applicable e) {
        // RESIZING skips the nested event fired by addEffect below. Applications already refused
        // by earlier listeners are left alone.
        if (RESIZING.get() || !(e.getEntity() instanceof ServerPlayer p)
                || e.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) {
            return;
        }
        net.minecraft.world.effect.MobEffectInstance inst = e.getEffectInstance();
        // Infinite effects are left untouched, because scaling their duration and applying the
        // one-tick minimum would turn them into a one-tick effect.
        if (inst.isInfiniteDuration()) {
            return;
        }
        BodyState b = Bodies.get(p);
        if (b.external() <= 0 && b.internal() <= 0) {
            return;
        }
        BodyRules rules = Bodies.rules(p);
        int[] r = rungs(b, rules);
        boolean cap = capstone(r);
        float bonus = cap ? 1f + rules.abilities().capstoneBonus() : 1f;
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect = inst.getEffect();
        // Effects that are neither stagger nor poison-like keep a factor of 1 and pass through
        // untouched.
        float keep = 1f;
        if (effect.is(MurimEffects.STAGGERED.getKey())) {
            // 大成者，或外功足而著地者，不受僵直。
            if (cap || (r[0] >= rules.abilities().frameRung() && p.onGround())) {
                e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
            keep = BodyMath.duration(r[0], rules.effects().stagger(), bonus);
        } else if (effect.is(MurimEffects.POISONS) || effect.is(MurimEffects.VENOM.getKey())
                || effect.is(MurimEffects.NUMBNESS.getKey())
                || effect.is(MurimEffects.QI_SCATTERING.getKey())) {
            // 大成者不入常毒。
            if (cap && effect.is(MurimEffects.COMMON_POISONS)) {
                e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
            keep = BodyMath.duration(r[1], rules.effects().debuffs(), bonus);
        }
        if (keep >= 1f) {
            return;
        }
        // The original application is refused and a copy with its duration scaled by keep is
        // added, lasting at least one tick: 200 ticks at a keep of 0.35 becomes 70. The finally
        // block clears the guard even if addEffect throws.
        e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        RESIZING.set(true);
        try {
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect,
                    Math.max(1, Math.round(inst.getDuration() * keep)),
                    inst.getAmplifier(), inst.isAmbient(), inst.isVisible(), inst.showIcon()),
                    e.getEffectSource());
        } finally {
            RESIZING.set(false);
        }
    }

    /**
     * Every modifier id lives in the murimcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
