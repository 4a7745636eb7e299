package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.item.ThrownWeapon;
import com.syrobex.murimcraft.net.BodyAction;
import com.syrobex.murimcraft.physique.Physique;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

/**
 * Body training. Each act is a <i>kind</i> that adds raw external, internal and strain
 * amounts to a per-player accumulator. {@link #flush} folds the accumulator into the
 * saved state as <i>pending</i>, applying the player's current {@link Factors}, caps,
 * strain bands and the daily diminishing for diminishing kinds. {@link #slept} settles
 * all pending into points and clears strain.
 */
public final class BodyTraining {
    /** Blocks that count as striking instruments. */
    public static final TagKey<Block> STRIKE =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", "body/strike"));

    /** Runtime, per player — gameplay counters, not saved. */
    static final class Acc {
        /** Raw external/internal/strain per kind, for multipliers applied at flush. */
        final Map<String, float[]> raw = new HashMap<>();
        /** Raw added this game minute per kind — the per-minute cap. */
        final Map<String, Float> minuteRaw = new HashMap<>();
        /**
         * Game minute of the per-minute counters; -1 forces a reset on the first roll.
         */
        long minute = -1;
        /** Blows landed this minute. */
        int landed;
        /** Game time of the last counted strike. */
        long lastStrike = Long.MIN_VALUE / 2;
        /** Game time of the last meal that relieved strain. */
        long lastMeal = Long.MIN_VALUE / 2;
        int still;
        /** Last seen position. */
        double lastX = Double.NaN, lastY, lastZ;
        /** Said-once flags: the first pending, the first soreness. */
        boolean saidPending, saidSore;
        /** Posts struck, in strike order. */
        final LinkedHashMap<BlockPos, Long> lane = new LinkedHashMap<>();
        BlockPos stake;
        long stakeAt;
        /** A settle multiplier and the game time it lasts until. */
        float settleBoost = 1f;
        long settleUntil;
        /** The bathing vessel now in use, and the seconds spent in it. */
        BlockPos bath;
        int bathSeconds;
    }

    /**
     * Weak keys let an accumulator go with its player object; forget removes it sooner. Not saved,
     * so unflushed raw amounts are lost with it.
     */
    private static final Map<ServerPlayer, Acc> ACC = new WeakHashMap<>();

    private BodyTraining() {
    }

    static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(BodyTraining::onDamage);
        bus.addListener(BodyTraining::onLeftClick);
        // Only a real night's sleep settles: not an immediate wake, slept long enough, and
        // daylight on waking.
        bus.addListener((PlayerWakeUpEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p
                    && !e.wakeImmediately() && p.isSleepingLongEnough() && !p.level().isDarkOutside())
                slept(p);
        });
        bus.addListener((LivingEntityUseItemEvent.Finish e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                FoodProperties food = e.getItem().get(DataComponents.FOOD);
                if (food != null) ate(p, food.saturation());
                BodyNature.eaten(p, e.getItem());
            }
        });
        bus.addListener((CultivationEvents.BreakthroughSuccess e) ->
                breakthrough(e.player, e.target));
        bus.addListener((CultivationEvents.TribulationStrike e) -> {
            BodyRules.Kind k = Bodies.rules(e.player).kind("tribulation_bolt");
            add(e.player, "tribulation_bolt", k.external(), k.internal(), k.strain());
        });
    }

    static Acc acc(ServerPlayer p) {
        return ACC.computeIfAbsent(p, x -> new Acc());
    }

    static void forget(Player p) {
        if (p instanceof ServerPlayer sp) ACC.remove(sp);
    }

    /**
     * Record a body-training act in the accumulator. Kinds with a per-minute budget are
     * scaled down to what is left of it this minute.
     *
     * @param rawExt the raw external part
     * @param rawInt the raw internal part
     * @return the raw external plus internal amount actually recorded (0 if the budget is spent)
     */
    public static float add(ServerPlayer p, String kind, float rawExt, float rawInt, float strain) {
        // Nothing to record; note that negative strain alone (relief) still passes this check.
        if (rawExt <= 0 && rawInt <= 0 && strain == 0) return 0;
        BodyRules row = Bodies.rules(p);
        BodyRules.Kind k = row.kind(kind);
        Acc a = acc(p);

        // the per-minute cap: one shared budget for a kind's raw deltas
        float share = 1f;
        // A cap of 0 or less means no per-minute budget for this kind.
        if (k.perMinute() > 0) {
            rollMinute(p, a);
            float used = a.minuteRaw.getOrDefault(kind, 0f);
            float want = rawExt + rawInt;
            float left = Math.max(0f, k.perMinute() - used);
            // Once the budget is spent, strain from the act is dropped too.
            if (left <= 0) return 0;
            // The share scales external, internal and strain alike; e.g. a budget of 10 with 7
            // used and 5 wanted gives share 0.6, recording 3.
            if (want > left) share = left / want;
            a.minuteRaw.put(kind, used + want * share);
        }

        float[] r = a.raw.computeIfAbsent(kind, x -> new float[3]);
        r[0] += rawExt * share;
        r[1] += rawInt * share;
        r[2] += strain * share;
        return (rawExt + rawInt) * share;
    }

    private static void rollMinute(ServerPlayer p, Acc a) {
        // 1200 ticks is one game minute at 20 ticks per second.
        long minute = p.level().getGameTime() / 1200;
        if (minute != a.minute) {
            a.minute = minute;
            a.minuteRaw.clear();
            // landed shares the minute window with the per-kind budgets.
            a.landed = 0;
        }
    }

    /**
     * Fold the runtime accumulator into the saved state as pending and update strain;
     * strained work may cause a sinew setback.
     */
    public static void flush(ServerPlayer p) {
        Acc a = ACC.get(p);
        if (a == null || a.raw.isEmpty()) return;
        BodyRules rules = Bodies.rules(p);
        Factors f = factors(p, rules);
        // 24000 ticks is one game day; diminishing tallies are keyed by this day number.
        long day = p.level().getGameTime() / 24000;
        BodyState b = Bodies.get(p);
        int re = BodyMath.rung(b.external(), rules.thresholds());
        int ri = BodyMath.rung(b.internal(), rules.thresholds());
        int realm = MurimAttachments.get(p).realm();
        // Both caps multiply: the realm's cap for this rung times the cap taught by the method and
        // manuals, so the lower of the two dominates.
        float capE = BodyMath.capFactor(re, BodyMath.perRealm(rules.externalCaps(), realm), rules.aboveCap())
                * BodyMath.capFactor(re, f.taughtExt, rules.aboveCap());
        float capI = BodyMath.capFactor(ri, BodyMath.perRealm(rules.internalCaps(), realm), rules.aboveCap())
                * BodyMath.capFactor(ri, f.taughtInt, rules.aboveCap());
        // One strain factor for the whole flush, read from strain as saved before this batch;
        // strain added by the acts below does not change it until the next flush.
        float strainF = BodyMath.strainFactor(b.strain(), rules.strain().bands());

        float addE = 0, addI = 0, addStrain = 0;
        for (var entry : a.raw.entrySet()) {
            String kind = entry.getKey();
            float[] r = entry.getValue();
            float rawE = r[0];
            float rawI = r[1];
            BodyRules.Kind k = rules.kind(kind);
            float boost = f.kind(kind, rules);  // gated kinds close off without their manual
            // A zero or negative boost skips the kind entirely, including its strain and its day
            // tally.
            if (boost <= 0) continue;
            float place = k.diminish() ? f.place : 1f;
            float placeStrain = k.diminish() ? f.placeStrain : 1f;
            // The day's diminishing — the same act repeated in a day pays less.
            if (k.diminish() && rawE + rawI > 0) {
                float done = b.today(kind, day);
                float want = rawE + rawI;
                // kept is the fraction of want that survives; e.g. a diminished result of 3 on a
                // want of 4 keeps 0.75 of both the external and internal part.
                float kept = BodyMath.diminished(done, want, rules.diminishing().step(),
                        rules.diminishing().factors()) / want;
                // b is reassigned so the new day tally is carried into the state saved below;
                // dropping this line would reset diminishing each flush.
                b = b.withToday(kind, day, want);
                rawE *= kept;
                rawI *= kept;
            }
            // The kind's boost is applied after diminishing, so the day tally counts unboosted raw
            // amounts.
            rawE *= boost;
            rawI *= boost;

            addE += BodyMath.gain(rawE, f.mExt, capE, 1f, strainF, place, f.aptExt);
            addI += BodyMath.gain(rawI, f.mInt, capI, 1f, strainF, place, f.aptInt);
            // Added strain is scaled by the factors; relief (negative strain) passes as is.
            addStrain += r[2] > 0 ? r[2] * f.strain * placeStrain : r[2];
        }
        // Cleared even for kinds skipped above, so a gated kind's raw amounts are dropped rather
        // than kept for later.
        a.raw.clear();

        // Strain is clamped to 0..max, so relief from negative kind strain never drives it below
        // zero.
        float strain = Math.clamp(b.strain() + addStrain, 0f, rules.strain().max());
        boolean sinew = false;
        // Added strain at or past the strained line risks a sinew setback, the chance
        // growing with the strain added.
        if (addStrain > 0 && strain >= rules.strain().strained()) {
            // With a per-unit chance c, the chance for n units of strain is 1-(1-c)^n; e.g. c=0.1
            // and 3 units added gives 1-0.9^3 = 0.271.
            double chance = 1.0 - Math.pow(1.0 - rules.strain().sinewChance(), addStrain);
            sinew = p.getRandom().nextDouble() < chance;
        }
        float pe = b.pendingExt() + addE, pi = b.pendingInt() + addI;
        if (sinew) {
            // A setback erases pending gain by the configured amount, shared across both sides.
            float lost = Math.min(rules.strain().sinewPending(), pe + pi);
            // The floor of 1e-6 keeps the split from dividing by zero when nothing is pending;
            // lost is then 0 and both sides stay at 0.
            float total = Math.max(1e-6f, pe + pi);
            pe -= lost * pe / total;
            pi -= lost * pi / total;
            // Weak and slow for a while.
            int ticks = rules.strain().sinewSeconds() * 20;
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0));
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 0));
            p.sendSystemMessage(Component.translatable("murimcraft.body.sinew"), true);
        }
        // next is built from the local b, which already holds today's tallies, and replaces the
        // saved state wholesale.
        BodyState next = b.withPending(pe, pi).withStrain(strain);
        Bodies.update(p, x -> next);

        // Said once each: the first pending gain, the first soreness.
        // No soreness note when the sinew note was just sent.
        if (!a.saidPending && pe + pi > 0) {
            a.saidPending = true;
            p.sendSystemMessage(Component.translatable("murimcraft.body.first_pending"), true);
        } else if (!a.saidSore && !sinew && strain >= rules.strain().sore()) {
            a.saidSore = true;
            p.sendSystemMessage(Component.translatable("murimcraft.body.sore"), true);
        }
    }

    /**
     * The multipliers applied to acts at settlement, including the per-kind factors from
     * active manuals, the sect branch and the physique aptitude.
     */
    public record Factors(float mExt, float mInt, int taughtExt, int taughtInt,
                          float place, float placeStrain, float aptExt, float aptInt,
                          float strain, Map<String, Float> kinds, float settle) {
        /** A kind's own multiplier — unknown kinds are neutral, gated kinds close off. */
        public float kind(String kind, BodyRules rules) {
            Float f = kinds.get(kind);
            if (f != null) return f;
            // Gated kinds pay nothing unless some manual, branch or aptitude lists them with a
            // factor.
            return rules.manuals().gated().contains(kind) ? 0f : 1f;
        }
    }

    /**
     * Resolve the factors from the cultivation method's body profile, the active manuals,
     * the current sect branch, the sect home and the physique aptitude.
     */
    public static Factors factors(ServerPlayer p, BodyRules rules) {
        Identifier id = CultivationMethods.id(p);
        BodyProfile m = BodyProfile.of(p.level().registryAccess(), id);
        BodyRules.Manuals mr = rules.manuals();

        var active = BodyManuals.active(p);
        boolean dual = BodyManuals.dual(p);
        float slot = BodyMath.slotFactor(active.size(), dual, mr);
        QiFamily family = BodyManuals.methodFamily(p);
        float manualsExt = 0, manualsInt = 0, settle = 1f;
        int taughtExt = m.maxExternal(), taughtInt = m.maxInternal();
        Map<String, Float> kinds = new HashMap<>();
        for (var e : active) {
            BodyManual k = e.getValue();
            float c = k.compatibility(family, mr);
            manualsExt += BodyMath.manualShare(k.internal(), k.grade(), true, c, slot);
            manualsInt += BodyMath.manualShare(k.internal(), k.grade(), false, c, slot);
            taughtExt = Math.max(taughtExt, k.maxExternal());
            taughtInt = Math.max(taughtInt, k.maxInternal());
            settle *= k.settle();
            // Factors for the same kind from several manuals multiply together.
            k.kinds().forEach((kind, f) -> kinds.merge(kind, f, (x, y) -> x * y));
        }

        // The sect branch's teaching weight for each side; none without a branch.
        Optional<SectBranch> branch = Branches.currentBranch(p);
        // Index 0 is the external weight, 1 the internal; both zero without a branch.
        float[] b = branch.map(x -> x.teaching(mr)).orElse(new float[]{0f, 0f});

        // The branch's training kinds take the branch place factor.
        var pl = rules.training().place();
        branch.ifPresent(x -> x.training().forEach(
                kind -> kinds.merge(kind, pl.branch(), (y, z) -> y * z)));

        boolean home = SectTraining.atHome(p);

        // The physique aptitude biases its kinds and the settle rate.
        Physique.Aptitude apt = Physiques.aptitude(p);
        apt.kinds().forEach((kind, f) -> kinds.merge(kind, f, (x, y) -> x * y));

        // Two or more manuals without dual practice add strain.
        float strain = active.size() >= 2 && !dual ? mr.secondStrain() : 1f;

        return new Factors(BodyMath.multiplier(m.internal(), m.grade(), true, manualsExt, b[0], rules.floor()),
                BodyMath.multiplier(m.internal(), m.grade(), false, manualsInt, b[1], rules.floor()),
                taughtExt, taughtInt, home ? pl.site() : 1f, home ? pl.siteStrain() : 1f,
                apt.external(), apt.internal(), strain, Map.copyOf(kinds), settle * apt.settle());
    }

    /**
     * Settle raw gains directly: they go through the current factors and caps and are
     * posted straight to the saved points, without pending.
     */
    public static void settleNow(ServerPlayer p, float rawExt, float rawInt) {
        BodyRules rules = Bodies.rules(p);
        Factors f = factors(p, rules);
        BodyState b = Bodies.get(p);
        int realm = MurimAttachments.get(p).realm();
        int re = BodyMath.rung(b.external(), rules.thresholds());
        int ri = BodyMath.rung(b.internal(), rules.thresholds());
        float e = BodyMath.gain(rawExt, f.mExt,
                BodyMath.capFactor(re, BodyMath.perRealm(rules.externalCaps(), realm), rules.aboveCap()),
                BodyMath.capFactor(re, f.taughtExt, rules.aboveCap()),
                1f, 1f, f.aptExt);
        float i = BodyMath.gain(rawInt, f.mInt,
                BodyMath.capFactor(ri, BodyMath.perRealm(rules.internalCaps(), realm), rules.aboveCap()),
                BodyMath.capFactor(ri, f.taughtInt, rules.aboveCap()),
                1f, 1f, f.aptInt);
        // Posted straight to points with strain factor and place at 1, so strain and sect home do
        // not affect an immediate settle.
        Bodies.update(p, x -> x.withPoints(x.external() + e, x.internal() + i));
        // Rungs are recomputed after points change.
        BodyLoop.rungs(p);
    }

    // ===== Acts =====

    private static void onLeftClick(PlayerInteractEvent.LeftClickBlock e) {
        BlockState state = e.getLevel().getBlockState(e.getPos());
        // Striking a post/jar is training — unless sneaking, it does not break the block.
        boolean post = state.getBlock() instanceof TrainingPostBlock
                || state.getBlock() instanceof IronSandJarBlock;
        // Cancelled before the server-side checks so the post is not broken on the client either;
        // sneaking lets it be broken.
        if (post && !e.getEntity().isShiftKeyDown()) e.setCanceled(true);
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (p.isShiftKeyDown()) return;
        // Read before strike resets the attack ticker.
        float strength = p.getAttackStrengthScale(0.5f);
        if (state.getBlock() instanceof IronSandJarBlock) {
            // The iron-sand jar is its own practice.
            if (SectTraining.ironSand(p, strength)) {
                p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false);
                level.playSound(null, e.getPos(), SoundEvents.SAND_HIT, SoundSource.PLAYERS,
                        1f, 0.7f + p.getRandom().nextFloat() * 0.2f);
            }
            return;
        }
        if (!state.is(STRIKE)) return;
        if (strike(p, e.getPos(), state, strength) && post) {
            // Swing and sound for a counted blow on a post.
            p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false);
            level.playSound(null, e.getPos(), SoundEvents.ARMOR_STAND_HIT, SoundSource.PLAYERS,
                    0.8f, 0.8f + p.getRandom().nextFloat() * 0.2f);
        }
    }

    /**
     * One blow at any instrument. Only a charged blow outside the strike cooldown counts;
     * a training post pays in full, other instruments the soft fraction. A post's strike
     * also feeds its lane.
     */
    public static boolean strike(ServerPlayer p, BlockPos pos, BlockState state, float strength) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Training t = rules.training();
        Acc a = acc(p);
        long now = p.level().getGameTime();
        boolean charged = strength >= t.strikeStrength();
        // Reset even for an uncounted blow, so spam-clicking keeps the strength low and never
        // charges.
        p.resetAttackStrengthTicker(); // the swing resets the attack cooldown
        // Both conditions must hold: a charged swing and at least strikeTicks since the last
        // counted strike.
        if (!charged || now - a.lastStrike < t.strikeTicks()) return false;
        a.lastStrike = now;
        float soft = state.getBlock() instanceof TrainingPostBlock ? 1f : t.softStrike();
        BodyRules.Kind k = rules.kind("post_strike");
        add(p, "post_strike", k.external() * soft, k.internal() * soft, k.strain());
        if (state.getBlock() instanceof TrainingPostBlock) SectTraining.lane(p, pos);
        return true;
    }

    /**
     * Damage taken from a trap or from a living attacker trains the victim; a player's
     * thrown weapon or melee blow that lands in a real fight trains the attacker.
     */
    private static void onDamage(LivingDamageEvent.Post e) {
        float dealt = e.getInflictedDamage();
        // Fully absorbed damage trains nothing.
        if (dealt <= 0) return;
        var victim = e.getEntity();
        if (!(victim.level() instanceof ServerLevel)) return;
        // A trap blow trains through its own path and is never also counted as a blow taken.
        if (victim instanceof ServerPlayer p && SectTraining.trap(e.getSource())) {
            SectTraining.trapBlow(p, dealt);
        } else if (victim instanceof ServerPlayer p
                && e.getSource().getEntity() instanceof LivingEntity attacker && attacker != p) {
            blowTaken(p, dealt, e.getSource().is(CombatDamage.TECHNIQUE));
        }
        // The player's thrown weapon hit.
        if (e.getSource().getEntity() instanceof ServerPlayer p
                && e.getSource().getDirectEntity() instanceof ThrownWeapon
                && victim != p && realFight(p, victim))
            SectTraining.thrownLanded(p);
        // The player's own melee blow landed.
        if (e.getSource().getEntity() instanceof ServerPlayer p
                && e.getSource().getDirectEntity() == p
                && victim != p
                && e.getSource().is(DamageTypes.PLAYER_ATTACK)
                && realFight(p, victim))
            blowLanded(p);
    }

    /** A melee blow landed in a real fight, limited per minute. */
    private static void blowLanded(ServerPlayer p) {
        BodyRules rules = Bodies.rules(p);
        Acc a = acc(p);
        rollMinute(p, a);
        // Blows past the minute's limit are ignored; landed resets when the game minute changes.
        if (a.landed >= rules.training().landedPerMinute()) return;
        a.landed++;
        BodyRules.Kind k = rules.kind("blows_landed");
        add(p, "blows_landed", k.external(), k.internal(), k.strain());
    }

    /** Whether a blow on {@code target} is a real fight: an enemy, a player, or a mob targeting the player. */
    static boolean realFight(ServerPlayer p, LivingEntity target) {
        return target instanceof Enemy
                || target instanceof Player
                || (target instanceof Mob m && m.getTarget() == p);
    }

    /**
     * Taking a blow. Nothing counts when health before the blow was below the floor.
     * A technique blow uses its own rates; a bare torso scales the gain.
     */
    public static void blowTaken(ServerPlayer p, float hp, boolean technique) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Training t = rules.training();
        // The event fires after damage, so health plus the damage dealt is the health before the
        // blow; e.g. 12 left after 4 dealt means 16 before.
        float before = p.getHealth() + hp;
        // hpFloor is a fraction of max health; e.g. 0.25 on 20 max means blows taken below 5
        // health count for nothing.
        if (before < t.hpFloor() * p.getMaxHealth()) return;
        BodyRules.Kind k = rules.kind("blows_taken");
        float bare = p.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                ? t.bareTorso() : 1f;
        float re = (technique ? t.techniqueExternal() : k.external()) * hp * bare;
        float ri = (technique ? t.techniqueInternal() : k.internal()) * hp * bare;
        // Strain scales with damage, unaffected by the bare torso factor.
        add(p, "blows_taken", re, ri, k.strain() * hp);
    }

    /** Spending inner qi trains, relative to the size of the meter. */
    public static void qiSpent(ServerPlayer p, float years) {
        float meter = MurimAttachments.get(p).innerQi();
        if (years <= 0 || meter <= 0) return;
        BodyRules.Kind k = Bodies.rules(p).kind("qi_spent");
        // Scaled as a percentage of the meter: spending 5 of a 100 meter gives 5 times the kind's
        // rates.
        add(p, "qi_spent", k.external() * 100f * years / meter, k.internal() * 100f * years / meter, k.strain());
    }

    /** A breakthrough settles at once on both sides, scaled by the realm reached. */
    public static void breakthrough(ServerPlayer p, int realm) {
        BodyRules.Training t = Bodies.rules(p).training();
        // A higher realm reached gives proportionally more; realm 3 gives three times the base
        // amount.
        settleNow(p, t.breakthroughExternal() * realm, t.breakthroughInternal() * realm);
    }

    /** Raises internal points to at least the youth floor, plus the youth bonus. */
    public static void returnToYouth(ServerPlayer p) {
        BodyRules.Training t = Bodies.rules(p).training();
        // The bonus is added after the floor; e.g. floor 10, bonus 2 and 4 points gives 12, while
        // 15 points gives 17.
        Bodies.update(p, b -> b.withPoints(b.external(), Math.max(b.internal(), t.youthFloor()) + t.youthBonus()));
        BodyLoop.rungs(p);
    }

    /** Sleep settles all pending into points and clears strain. */
    public static void slept(ServerPlayer p) {
        // Without this, acts since the last flush would miss the settle and carry into the next
        // day's pending.
        flush(p); // fold the accumulator into pending first
        // then settle everything pending and drop strain
        Bodies.update(p, b -> b.withPoints(b.external() + b.pendingExt(), b.internal() + b.pendingInt())
                .withPending(0, 0).withStrain(0));
        BodyLoop.rungs(p);
    }

    /** A filling enough meal relieves strain, at most once per meal cooldown, when strained enough. */
    static void ate(ServerPlayer p, float saturation) {
        BodyRules.Settle s = Bodies.rules(p).settle();
        Acc a = acc(p);
        long now = p.level().getGameTime();
        // Both a filling enough meal and enough current strain are required.
        if (saturation < s.mealSaturation() || Bodies.get(p).strain() < s.mealStrain()) return;
        if (now - a.lastMeal < s.mealSeconds() * 20L) return;
        a.lastMeal = now;
        // The strain may go below zero here; no clamp is applied on this path.
        Bodies.update(p, b -> b.withStrain(b.strain() - s.mealRelief()));
    }

    /** Half the share with temper focus on and not suppressing; otherwise all of it. */
    public static float temperQiShare(ServerPlayer p) {
        return Bodies.get(p).temperFocus() && !Session.of(p).suppressing() ? 0.5f : 1f;
    }

    // ===== Actions =====

    /** Dispatches a body action sent by the client. */
    static void action(ServerPlayer p, BodyAction a) {
        switch (a.kind()) {
            case TEMPER_FOCUS -> {
                Bodies.update(p, b -> b.withTemperFocus(a.on()));
                p.sendSystemMessage(Component.translatable(
                        a.on() ? "murimcraft.body.temper.on" : "murimcraft.body.temper.off"), true);
            }
            // An empty id clears the slot.
            case SET_ACTIVE ->
                    BodyManuals.setActive(p, a.slot(),
                            Optional.ofNullable(Identifier.tryParse(a.id())).filter(x -> !a.id().isEmpty()));
            case JOIN_BRANCH -> {
                Identifier id = Identifier.tryParse(a.id());
                // Joining requires a parsed id and an own-sect master within reach.
                if (id != null && nearElder(p)) Branches.join(p, id, true);
            }
            case ACCEPT_PHYSIQUE ->
                    BodyLoop.acceptOffer(p, Identifier.tryParse(a.id()));
            default -> { }
        }
    }

    /** Whether a sect master of the player's own sect is within six blocks. */
    private static boolean nearElder(ServerPlayer p) {
        return !p.level().getEntitiesOfClass(
                SectMaster.class,
                p.getBoundingBox().inflate(6.0),
                m -> m.ownSect(p)).isEmpty();
    }
}
