package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.healer.Sickness;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.world.BeastCore;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * Applies swallowed elixirs: the elixir datapack registry keyed by the item it
 * concocts, the per-entity elixir and poison attachments, and the once-a-second
 * toxicity decay.
 */
public final class ElixirEffects {
    /** The datapack registry of elixirs, keyed by the item they concoct. */
    public static final ResourceKey<Registry<Elixir>> ELIXIR = ResourceKey.createRegistryKey(MurimEffects.id("elixir"));

    /**
     * Attachments live under the murimcraft namespace and must be registered on the mod bus before
     * use.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** Per-entity elixir state (saturation, toxicity, tempering), synced to its owner. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ElixirState>> STATE =
            ATTACHMENTS.register("elixir_state", () -> OwnerOnlySync.owned(
                    AttachmentType.builder(() -> ElixirState.EMPTY)
                            .serialize(ElixirState.MAP_CODEC).copyOnDeath(),
                    ElixirState.STREAM_CODEC));

    /** Poison accumulated in the body, synced to its owner. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PoisonBody>> POISON_BODY =
            ATTACHMENTS.register("poison_body", () -> OwnerOnlySync.owned(
                    AttachmentType.builder(() -> PoisonBody.EMPTY)
                            .serialize(PoisonBody.MAP_CODEC).copyOnDeath(),
                    PoisonBody.STREAM));

    /** Poison mark, synced to those who can see the entity. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PoisonMark>> POISON_MARK =
            ATTACHMENTS.register("poison_mark", () -> AttachmentType.builder(() -> PoisonMark.EMPTY)
                    .sync(Broadcast::visibleTo, PoisonMark.STREAM)
                    .build());

    /**
     * 24000 ticks is one full Minecraft day, the minimum saturation for treasure grades.
     */
    static final long TREASURE_SATURATION_TICKS = 24000L;
    public static final float WARNING_INJURY_CHANCE = 0.25F;
    private static final float WARNING_INJURY_SEVERITY = 0.5F;

    private ElixirEffects() {}

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        registerTick();
        Poisons.register();
        PoisonKit.register();
        PoisonRites.register(modBus);
        // The elixir codec serves both for datapack loading and for syncing the registry to
        // clients.
        modBus.addListener(NewDatapackRegistryEvent.class, e ->
                e.worldRegistry(ELIXIR, Elixir.CODEC, Elixir.CODEC));
    }

    /** The elixir an item concocts, if any (a datapack registry lookup). */
    public static Optional<Elixir> of(HolderLookup.Provider registries, Item item) {
        // With no registry provider there is nothing to look up, so no item counts as an elixir.
        if (registries == null) {
            return Optional.empty();
        }
        // The elixir key reuses the item's registry id, so an elixir entry must share its item's
        // id.
        return registries.lookup(ELIXIR)
                .flatMap(lookup -> lookup.get(ResourceKey.create(ELIXIR, BuiltInRegistries.ITEM.getKey(item))))
                .map(Holder::value);
    }

    /** Game ticks of elixir saturation remaining. */
    public static long saturationLeft(LivingEntity entity) {
        return entity.getData(STATE).ticksLeft(entity.level().getGameTime());
    }

    /** Applies an elixir with the default regen source id, at base grade. */
    public static void apply(ServerLevel level, LivingEntity entity, Elixir elixir) {
        apply(level, entity, elixir, REGEN_SOURCE, 1);
    }

    /** …with the eaten item's id, at base grade. */
    public static void apply(ServerLevel level, LivingEntity entity, Elixir elixir, Identifier itemId) {
        apply(level, entity, elixir, itemId, 1);
    }

    /** …with the eaten item's id and grade. */
    public static void apply(ServerLevel level, LivingEntity entity, Elixir elixir, Identifier itemId, int grade) {
        // A core quality of 0 makes coreYears return 0.
        apply(level, entity, elixir, itemId, grade, 0); // no beast core carried
    }

    /** …with the grade and the quality of a carried beast core ({@code coreQuality} 0 = none). */
    public static void apply(ServerLevel level, LivingEntity entity, Elixir elixir, Identifier itemId, int grade, int coreQuality) {
        // The grade's potency multiplier.
        float scale = PillGrade.qiMultiplier(grade);
        Elixir.Extra extra = elixir.extra();
        // A remedy brew first reads the drinker's body; it may act as remedy or overdose instead.
        if (extra.remedy().isPresent()) {
            Elixir.Remedy remedy = extra.remedy().get();
            switch (BrewFaces.face(remedy.rung(), Poisons.bodyPoints(entity),
                    saturationLeft(entity) > 0L, PoisonRites.active(entity))) {
                case OVERDOSE -> { overdose(entity, elixir, remedy); return; }
                case REMEDY -> { drinkRemedy(level, entity, remedy, scale, itemId, grade); return; }
                default -> { }
            }
        }
        if (elixir.grantsQi()) {
            eatQiPill(level, entity, elixir, itemId, grade, scale, coreYears(level, extra, coreQuality));
        }
        // Detox: clear accumulated qi toxicity, floored at 0.
        if (elixir.detox() > 0F) {
            addToxicity(entity, -elixir.detox());
        }
        // Flush all toxicity.
        if (extra.detoxAll()) {
            // Removing 100 always empties toxicity because of the clamp in addToxicity.
            addToxicity(entity, -100F);
        }
        if (extra.purify() > 0F && entity instanceof ServerPlayer washed) {
            QiPurity.wash(washed, extra.purify());
        }
        // Body tempering, effective at most twice.
        if (extra.temper() > 0F) {
            temper(entity, extra.temper());
        }
        // Illness cure: only when the illness is one of the pill's cures.
        if (!extra.illnessCures().isEmpty()) {
            cureIllness(entity, extra.illnessCures());
        }
        if (elixir.restoresQi()) {
            // Restores a share of max qi.
            float got = restoreQi(level, entity, elixir.qiRestore());
            if (entity instanceof ServerPlayer p) {
                p.sendOverlayMessage(got > 0F
                        ? Component.translatable("murimcraft.elixir.restored",
                        String.format(java.util.Locale.ROOT, "%.0f", got * 100f))
                        : Component.translatable("murimcraft.elixir.restore_none"));
            }
        }
        // Timed regen buff.
        if (elixir.boostsRegen()) {
            boostRegen(level, entity, itemId, elixir);
        }
        if (elixir.boostsDamage()) {
            // Timed damage buff.
            boostDamage(level, entity, itemId, elixir);
        }
        if (elixir.heal() > 0F) {
            // Heal scaled by grade, the body's poison rung and physique.
            entity.heal(elixir.heal() * scale * PoisonRungs.healFactor(Poisons.bodyPoints(entity))
                    * Physiques.healFactor(entity));
        }
        // Only the divine venom panacea triggers the panacea effect.
        if (itemId.getPath().equals("divine_venom_panacea")) {
            PoisonKit.panacea(level, entity);
        }
        // Physique reactions run after healing.
        if (entity instanceof ServerPlayer healed) {
            Physiques.onElixir(healed, itemId);
        }
        // Remove the effects the elixir cures.
        for (Holder<MobEffect> cure : elixir.cures()) {
            entity.removeEffect(cure);
        }
        if (Poisons.antidote(elixir)) {
            Poisons.antidoteTaken(level, entity);
        }
        // Poison rites come first; otherwise a poisonous elixir may be warded off,
        // which suppresses its effects.
        boolean rite = PoisonRites.eaten(level, entity, itemId, elixir);
        boolean warded = !rite && elixir.poison()
                && Poisons.eaten(level, entity, itemId, grade);
        // Breakthrough aid amplifier; negative means the aid does nothing.
        int aid = aidAmplifier(entity, elixir, grade);
        PoisonRites.apply(rite, () -> {
            // A warded poison grants none of its effects.
            for (MobEffectInstance effect : warded ? List.<MobEffectInstance>of() : elixir.effects()) {
                // A negative aid amplifier suppresses only the breakthrough aid; every other
                // effect in the list is still added.
                if (effect.getEffect().is(AID) && aid < 0) {
                    if (entity instanceof ServerPlayer p) {
                        p.sendSystemMessage(Component.translatable("murimcraft.elixir.aid_none"));
                    }
                } else {
                    entity.addEffect(graded(effect, grade, scale, aid));
                }
            }
        });
        // Ending a deviation needs cultivation data; entities without it are skipped.
        if (elixir.endsDeviation() && entity.hasData(MurimAttachments.CULTIVATION)) {
            MurimAttachments.update(entity, c -> c.withDeviationUntil(0L));
            // The rescue also unlocks a locked dantian.
            if (entity instanceof ServerPlayer rescued) {
                Dantian.unlock(rescued);
            }
        }
        // Record the pill and its grade for the dantian.
        if (entity instanceof ServerPlayer reader) {
            Dantian.notePill(reader, itemId, grade);
        }
        // Heart-calming pills spend stored qi to lower the heart-demon meter.
        if (calmsHeartOf(entity, elixir)) {
            calmHeart(entity, elixir);
        }
    }

    /**
     * Drink a remedy: qi (reduced by toxicity), the heal, its effects, a
     * saturation clock of the dose's length, and its detox.
     */
    static void drinkRemedy(ServerLevel level, LivingEntity entity, Elixir.Remedy remedy, float scale,
                             Identifier itemId, int grade) {
        ElixirState state = entity.getData(STATE);
        float got = 0f;
        if (remedy.qiYears() > 0f) {
            float years = remedy.qiYears() * scale
                    * (1f - state.toxicity() / 150f);
            got = entity instanceof ServerPlayer p
                    ? CultivationLoop.elixirYears(p, years, itemId, grade)
                    : grantQiYears(level, entity, years);
        }
        if (remedy.heal() > 0f) {
            entity.heal(remedy.heal() * scale * Physiques.healFactor(entity));
        }
        for (MobEffectInstance mobEffect : remedy.effects()) {
            // Each listed effect is copied, so the entity never holds the instances stored in the
            // remedy.
            entity.addEffect(new MobEffectInstance(mobEffect));
        }
        entity.setData(STATE, entity.getData(STATE).withSaturatedUntil(
                level.getGameTime() + remedy.doseSeconds() * 20L));
        if (remedy.detox() > 0f) {
            addToxicity(entity, -remedy.detox());
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                entity.getX(), entity.getY() + 1.0D, entity.getZ(), 6, 0.3D, 0.4D, 0.3D, 0.01D);
        if (entity instanceof ServerPlayer p) {
            p.sendOverlayMessage(got > 0f
                    ? Component.translatable("murimcraft.poison.remedy_qi", String.format(java.util.Locale.ROOT, "%.1f", got))
                    : Component.translatable("murimcraft.poison.remedy"));
        }
    }

    /**
     * An overdosed remedy: the elixir's own effects in full, through the poison
     * rites, plus the remedy's overdose toxicity.
     */
    static void overdose(LivingEntity entity, Elixir elixir, Elixir.Remedy remedy) {
        PoisonRites.apply(true, () -> {
            for (MobEffectInstance mobEffect : elixir.effects()) {
                // The overdose applies the elixir's effects ungraded and always through the rite
                // path, with true passed regardless of any rite.
                entity.addEffect(new MobEffectInstance(mobEffect));
            }
        });
        if (remedy.overdose() > 0f) {
            addToxicity(entity, remedy.overdose());
        }
        if (entity instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.translatable("murimcraft.poison.overdose"));
        }
    }

    /**
     * Whether this pill calms the heart of this drinker; demonic-only pills need
     * a demonic cultivation method.
     */
    public static boolean calmsHeartOf(LivingEntity entity, Elixir elixir) {
        if (!elixir.calmsHeart()) {
            return false;
        }
        return !elixir.extra().demonicOnly()
                || CultivationMethods.of(entity).alignment() == CultivationMethod.Alignment.DEMONIC;
    }

    /**
     * The breakthrough aid's amplifier: set by the grade while the next realm is
     * within the elixir's breakthrough band; above the band 0, or -1 past realm 7.
     * Without a band or cultivation data the grade alone decides.
     */
    public static int aidAmplifier(LivingEntity entity, Elixir elixir, int grade) {
        int byGrade = PillGrade.aidAmplifier(grade);
        java.util.Optional<Elixir.Band> band = elixir.extra().breakthroughBand();
        if (band.isEmpty() || !entity.hasData(MurimAttachments.CULTIVATION)) {
            return byGrade;
        }
        // The target is the realm after the current one.
        int target = MurimAttachments.get(entity).realm() + 1;
        if (target <= band.get().max()) {
            return byGrade;
        }
        // Above the band the aid still applies at amplifier 0 unless the target realm is past 7,
        // where -1 tells the caller to withhold it.
        return target > 7 ? -1 : 0;
    }

    /**
     * Qi years from a carried beast core: its {@code BeastCore.energy} times the
     * elixir's core share; 0 without a core, a share or a progression.
     */
    static float coreYears(ServerLevel level, Elixir.Extra extra, int coreQuality) {
        // A missing core share or core quality yields no core years before the progression is even
        // looked up.
        if (extra.coreShare() <= 0F || coreQuality <= 0) {
            return 0F;
        }
        Progression prog = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // A missing default progression gives no core years rather than failing.
        return prog == null ? 0F : BeastCore.energy(prog, coreQuality) * extra.coreShare();
    }

    /**
     * Cures the current illness only when it is one of the listed cures; an
     * internal injury is cleared instead of the sickness.
     */
    static void cureIllness(LivingEntity entity, java.util.List<Identifier> cures) {
        Sickness sickness = com.syrobex.murimcraft.healer.HealerAttachments.sickness(entity);
        // Illness ids are matched by string form against the sickness's illness value; a drinker
        // who is not sick, or whose illness is unlisted, is left untouched.
        if (!sickness.sick() || cures.stream().noneMatch(id -> id.toString().equals(sickness.illness()))) {
            return;
        }
        // An internal injury is cleared through InternalInjury rather than by resetting the
        // sickness attachment.
        if (com.syrobex.murimcraft.healer.InternalInjury.ILLNESS.toString().equals(sickness.illness())) {
            com.syrobex.murimcraft.healer.InternalInjury.clear(entity);
        } else {
            com.syrobex.murimcraft.healer.HealerAttachments.setSickness(entity, Sickness.NONE);
        }
        if (entity instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.translatable("murimcraft.elixir.illness_cured"));
        }
    }

    /**
     * Body tempering: adds tempering points for the first two tempers; after that
     * the pill only reports that the body is spent.
     */
    static void temper(LivingEntity entity, float points) {
        ElixirState s = entity.getData(STATE);
        // Only the first two tempers add points; the count is read before this temper is recorded.
        boolean works = s.tempers() < 2;
        if (works) {
            entity.setData(STATE, s.tempered(points));
        }
        if (entity instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.translatable(works
                    ? "murimcraft.elixir.tempered" : "murimcraft.elixir.temper_spent"));
        }
    }

    private static final Identifier AID = MurimEffects.id("breakthrough_aid");
    private static final Identifier PROTECTION = MurimEffects.id("heart_protection");
    static final float MIN_SATURATION_SHARE = 0.1F;
    /**
     * These are per-second decay amounts: 1/30 while meditating (2 points a minute) and 1/180
     * while idle (1/3 point a minute), before the poison decay factor. Full toxicity of 100
     * therefore takes 50 minutes of meditation to clear, or 300 minutes idle.
     */
    public static final float DECAY_MEDITATING = 0.033333335F;
    public static final float DECAY_IDLE = 0.0055555557F;

    /**
     * Grades an effect: the breakthrough aid takes the given amplifier, heart
     * protection's duration scales with the grade's potency, and other effects
     * are copied unchanged.
     */
    static MobEffectInstance graded(MobEffectInstance effect, int grade, float scale, int amp) {
        if (effect.getEffect().is(AID)) {
            return new MobEffectInstance(effect.getEffect(), effect.getDuration(), amp,
                    effect.isAmbient(), effect.isVisible(), effect.showIcon());
        }
        if (effect.getEffect().is(PROTECTION)) {
            // Protection's duration scales by potency; for example, 600 ticks at scale 1.5 become
            // 900, rounded to a whole tick.
            return new MobEffectInstance(effect.getEffect(), Math.round(effect.getDuration() * scale),
                    effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon());
        }
        // Other effects are copied so the elixir's stored instances are never handed to the
        // entity.
        return new MobEffectInstance(effect);
    }

    /**
     * Store pill qi in the cultivation channel and start saturation. Treasure
     * grades saturate for at least a day; a player's saturation shrinks with the
     * share of the qi actually absorbed, but never below a tenth.
     */
    private static void eatQiPill(ServerLevel level, LivingEntity entity, Elixir elixir, Identifier itemId,
                                  int grade, float scale, float coreYears) {
        ElixirState state = entity.getData(STATE);
        boolean treasure = elixir.treasure(grade);
        long now = level.getGameTime();
        // saturationSeconds converts to ticks at 20 per second.
        long saturation = elixir.saturationSeconds() * 20L;
        if (treasure) {
            // A treasure pill only raises a shorter saturation up to a day; a longer one is kept.
            saturation = Math.max(saturation, TREASURE_SATURATION_TICKS);
        }

        float tox = state.toxicity();
        boolean deviated = false;
        float got = 0F;
        float full = 0F;

        // Only players deviate at 90 or more toxicity; any other entity still takes the else
        // branch and gains reduced qi.
        if (tox >= 90F && entity instanceof ServerPlayer p) {
            // At high toxicity the qi turns impure and the player deviates.
            Deviation.impureQi(p);
            deviated = true;
        } else {
            // Toxicity reduces the yield; above the warning line the pill may wound.
            float years = (elixir.qiYears() + coreYears) * scale
                    * (1f - tox / 150f);
            if (tox >= state.warning() && level.getRandom().nextFloat() < WARNING_INJURY_CHANCE) {
                InternalInjury.inflict(entity, WARNING_INJURY_SEVERITY, System.currentTimeMillis(),
                        InjuryRules.get(level.registryAccess()));
                if (entity instanceof ServerPlayer p) {
                    p.sendSystemMessage(Component.translatable("murimcraft.elixir.impure_injury"));
                }
            }
            if (entity instanceof ServerPlayer p) {
                // Saturation scales by the fraction of the potency actually absorbed.
                full = CultivationMethods.has(p)
                        ? years * CultivationMethods.of(p).multiplier(CultivationMethod.Source.ELIXIR) : 0F;
                got = CultivationLoop.elixirYears(p, years, itemId, grade);
                // Saturation shrinks to the absorbed share, floored at a tenth. For example, a
                // 600-second pill gives 12000 ticks; absorbing 3 of a full 10 years keeps 0.3, or
                // 3600 ticks; absorbing 0.5 of 10 would be 0.05, floored to 1200 ticks. Without a
                // cultivation method full is 0, so the floor of 0.1 applies.
                saturation = Math.round(saturation
                        * Math.max(0.1F, full > 0F ? Math.min(1F, got / full) : 0F));
            } else {
                got = grantQiYears(level, entity, years);
            }
        }

        // The pill's toxicity is added even when the drinker deviated and received no qi, and the
        // sum is capped at 100.
        float after = Math.min(100F, tox + elixir.toxicityFor(grade));
        // This overwrites any earlier saturation end with now plus the new length instead of
        // extending it.
        entity.setData(STATE, state.withSaturatedUntil(now + saturation)
                .withToxicity(after));

        if (entity instanceof ServerPlayer p) {
            p.sendOverlayMessage(deviated
                    ? Component.translatable("murimcraft.elixir.impure_deviation")
                    : got > 0F
                    ? Component.translatable("murimcraft.elixir.stored", String.format(java.util.Locale.ROOT, "%.1f", got))
                    : Component.translatable(!CultivationMethods.has(p)
                    ? "murimcraft.elixir.no_method" : "murimcraft.elixir.bottleneck"));
            // The first crossing of the warning line is announced once.
            if (!deviated && after >= state.warning() && tox < state.warning()) {
                p.sendSystemMessage(Component.translatable("murimcraft.elixir.impure_warning"));
            }
        }
    }

    /** Adds (or, when negative, removes) toxicity, clamped to 0..100. */
    public static void addToxicity(LivingEntity entity, float amount) {
        ElixirState s = entity.getData(STATE);
        // Clamping to 0..100 means any removal of 100 or more empties toxicity, which is how
        // detoxAll flushes it.
        float next = Math.clamp(s.toxicity() + amount, 0f, 100f);
        // Writing only on a change avoids resyncing the owner-synced attachment when the value is
        // already at a bound.
        if (next != s.toxicity()) {
            entity.setData(STATE, s.withToxicity(next));
        }
    }

    /**
     * One second of toxicity decay; faster while meditating, scaled by the
     * body's poison decay factor.
     */
    public static void decayOneSecond(LivingEntity entity, boolean meditating) {
        // Zero toxicity skips the decay-factor lookup altogether.
        if (entity.getData(STATE).toxicity() <= 0f) {
            return;
        }
        float base = meditating ? DECAY_MEDITATING : DECAY_IDLE;
        addToxicity(entity, -base * Poisons.decayFactor(entity));
    }

    static void registerTick() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p
                    && p.tickCount % 20 == 5 && p.isAlive()
                    && p.getData(STATE).toxicity() > 0f) {
                decayOneSecond(p, Session.of(p).meditating());
            }
        });
    }

    /** Default source id for elixirs applied without an item. */
    static final Identifier REGEN_SOURCE = MurimEffects.id("pill_regen");

    /** The sect id of pill buffs. */
    private static final Identifier PILL_SECT = MurimEffects.id("pill");

    /**
     * Whether stored qi covers the pill's qi cost (a share of inner qi); a
     * cost-free heart-calming pill never qualifies.
     */
    public static boolean canAfford(LivingEntity entity, Elixir elixir) {
        if (elixir.qiCost() <= 0f) {
            // A pill with no cost is affordable unless it calms the heart, so cost-free
            // heart-calming pills never calm.
            return !elixir.calmsHeart();
        }
        Cultivation c = MurimAttachments.get(entity);
        float cost = c.innerQi() * elixir.qiCost();
        // The 1e-3 slack lets stored qi that falls short of the cost only by float rounding still
        // count as enough.
        return cost > 0f && c.qi() + 1e-3f >= cost;
    }

    /**
     * Spends the pill's qi cost and lowers the heart-demon meter by the pill's
     * amount; does nothing when the qi cannot be afforded.
     */
    public static void calmHeart(LivingEntity entity, Elixir elixir) {
        if (!canAfford(entity, elixir)) {
            return;
        }
        Cultivation before = MurimAttachments.get(entity);
        float cost = before.innerQi() * elixir.qiCost();
        // The cost is computed from the pre-update state and subtracted inside the update, so it
        // is always the pill's share of inner qi at the time of drinking.
        MurimAttachments.update(entity, c -> c.withQi(c.qi() - cost));
        // The meter is read before lowering so the message can tell a calmed heart from one that
        // was already quiet.
        float was = MurimAttachments.heartDemon(entity).meter();
        MurimAttachments.updateHeartDemon(entity,
                s -> s.withMeter(s.meter() - elixir.heartDemon()));
        if (entity instanceof ServerPlayer p) {
            p.sendOverlayMessage(Component.translatable(
                    was > 0f ? "murimcraft.elixir.heart_calmed" : "murimcraft.elixir.heart_quiet"));
        }
    }

    /**
     * Restores a share of max qi through {@link QiScale#restore}; nothing for an
     * unawakened, deviating or crippled drinker.
     *
     * @param share the share of max qi to restore
     * @return the restored qi as a share of inner qi; 0 when nothing was poured
     */
    public static float restoreQi(ServerLevel level, LivingEntity entity, float share) {
        Cultivation before = MurimAttachments.get(entity);
        if (share <= 0f || before.innerQi() <= 0f || before.deviating(level.getGameTime())
                || (entity instanceof ServerPlayer p && Dantian.crippled(p))) {
            // Returns early without touching qi, so callers read 0 as nothing restored.
            return 0f; // unawakened, deviating, or crippled: the pour is lost
        }
        Cultivation after = MurimAttachments.update(entity,
                c -> c.withQi(QiScale.restore(c.qi(), c.innerQi(), share)));
        // The result is a share of inner qi, not an absolute amount. For example, with inner qi
        // 200 and qi rising from 50 to 110, it returns 0.3, which apply shows as "30".
        return (after.qi() - before.qi()) / before.innerQi();
    }

    /** A timed regen multiplier buff; a new one replaces the old through the buff manager. */
    public static void boostRegen(ServerLevel level, LivingEntity entity, Identifier itemId, Elixir elixir) {
        long until = level.getGameTime() + elixir.regenSeconds() * 20L;
        // Only the regen multiplier slot differs from the neutral value of 1; the damage buff
        // below sets a different slot under the same sect.
        Buffs.Buff buff = new Buffs.Buff(itemId, PILL_SECT, until,
                1f, elixir.regenMult(), 0f, 0, 1f, 1f, 1f);
        BuffManager.update(entity, b -> b.with(buff));
        if (entity instanceof ServerPlayer p) {
            p.sendOverlayMessage(Component.translatable("murimcraft.elixir.flow",
                    String.format(java.util.Locale.ROOT, "%.1f", elixir.regenMult()), elixir.regenSeconds()));
        }
    }

    /** A timed damage multiplier buff, through the same buff channel as regen. */
    public static void boostDamage(ServerLevel level, LivingEntity entity, Identifier itemId, Elixir elixir) {
        long until = level.getGameTime() + elixir.damageSeconds() * 20L;
        Buffs.Buff buff = new Buffs.Buff(itemId, PILL_SECT, until,
                1f, 1f, 0f, 0, elixir.damageMult(), 1f, 1f);
        BuffManager.update(entity, b -> b.with(buff));
        if (entity instanceof ServerPlayer p) {
            p.sendOverlayMessage(Component.translatable("murimcraft.elixir.thunder",
                    Math.round((elixir.damageMult() - 1f) * 100f), elixir.damageSeconds()));
        }
    }

    /**
     * Grows qi by {@code years} through {@link QiGain}.
     *
     * @return the inner qi actually gained; 0 without a progression, without
     *         years, or while deviating
     */
    public static float grantQiYears(ServerLevel level, LivingEntity entity, float years) {
        Progression progression = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // Zero or negative years return 0 without touching the attachment.
        if (progression == null || years <= 0f) {
            return 0f;
        }
        Cultivation before = MurimAttachments.get(entity);
        // A deviating drinker gains nothing; the progression lookup has already run by this point.
        if (before.deviating(level.getGameTime())) {
            return 0f;
        }
        Cultivation after = MurimAttachments.update(entity,
                c -> QiGain.grow(c, progression, years));
        // This reports the change in inner qi, so it is 0 when growth is capped.
        return after.innerQi() - before.innerQi();
    }
}
