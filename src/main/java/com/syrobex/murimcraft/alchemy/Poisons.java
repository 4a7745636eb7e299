package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.qi.SignatureSources;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.stats.Stats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * The poisoner — weapon-coating toxins, smoke bombs, witnesses to a
 * poisoning, and the body's resistance to poisons.
 *
 * <p>{@link #coatingFor} scales a toxin's coating by pill grade.
 * {@link #smoke} lights a brew into a lingering cloud with half the
 * coating's duration. {@link #witness} files a crime against lawful
 * targets and credits a deed when a Righteous observer sees it; Tang
 * sect members never count as observers.
 *
 * <p>Body points, trained by swallowing poisons inside an antidote
 * window ({@code eaten}), shorten or block incoming poison effects
 * ({@code onApplicable}). Tang sect members always have at least a
 * minimum body.
 */
public final class Poisons {
    /** Effects that count as poisons. */
    public static final TagKey<MobEffect> POISONS = TagKey.create(Registries.MOB_EFFECT, id("poisons"));

    /** Items that can carry a blade coating. */
    public static final TagKey<Item> BLADES = TagKey.create(Registries.ITEM, id("poison_coatable"));

    /** Hidden weapons — stackable ones are coated a few at a time. */
    public static final TagKey<Item> HIDDEN = TagKey.create(Registries.ITEM, id("weapons/hidden"));

    /** Hidden weapons coated per dose. */
    public static final int NEEDLES_PER_DOSE = 8;

    /** Upper limit for trained poison body points. */
    public static final int BODY_MAX = 300;

    /** Minimum body points a Tang sect player has. */
    public static final int TANG_BODY = 25;
    public static final Identifier TANG = id("tang");

    /** How long an antidote keeps the training window open, in ticks. */
    public static final int ANTIDOTE_TICKS = 2400;

    /** Radius in blocks within which observers can witness a poisoning. */
    public static final double WITNESS_RANGE = 16.0;

    /** Minimum ticks between witness checks for one poisoner. */
    public static final int WITNESS_GAP = 100;
    public static final String WITNESS_DEED = "poison_witnessed";

    /** Guards against re-entry while {@code onApplicable} re-adds a shortened effect. */
    private static final ThreadLocal<Boolean> RESIZING = ThreadLocal.withInitial(() -> false);
    /**
     * Last witness check per poisoner, in game ticks. Cleared when the server stops so times from
     * one world do not carry into the next.
     */
    private static final Map<UUID, Long> LAST_WITNESS = new HashMap<>();

    /** Lifetime and starting radius of a smoke cloud. */
    public static final int SMOKE_TICKS = 120;
    public static final float SMOKE_RADIUS = 2.5f;

    private Poisons() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Poisons::onMeleeHit);
        NeoForge.EVENT_BUS.addListener(Poisons::onApplicable);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LAST_WITNESS.clear());
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            var coating = e.getItemStack().get(MurimItems.COATING.get());
            if (coating == null || coating.hits() <= 0) return;
            e.getToolTip().add(Component.translatable("murimcraft.coating.blade",
                    coating.effect().value().getDisplayName(), coating.hits())
                    .withStyle(ChatFormatting.DARK_GREEN));
        });
    }

    // — Coating (the shared verb) —

    /**
     * The coating a pill can promise at a grade.
     *
     * <p>Duration and hits are scaled by {@link PillGrade#qiMultiplier};
     * the effect itself is carried through unchanged.
     */
    public static Coating coatingFor(Coating base, int grade) {
        // Example: base duration 200 with a multiplier of 1.5 gives 300 ticks. Duration is clamped
        // to 1..12000 and hits to 1..64, so a grade multiplier of 0 still leaves one hit.
        float mult = PillGrade.qiMultiplier(grade);
        int duration = Math.clamp(Math.round(base.duration() * mult), 1, 12_000);
        // Grade 2 and above adds one amplifier level, capped at 4.
        int amplifier = Math.min(4, base.amplifier() + (grade >= 2 ? 1 : 0));
        int hits = Math.clamp(Math.round(base.hits() * mult), 1, 64);
        return new Coating(base.effect(), duration, amplifier, hits);
    }

    /** Hidden weapons and tagged blades can carry a coating. */
    public static boolean coatable(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(HIDDEN) || stack.is(BLADES));
    }

    /**
     * Coat the item in the other hand with the poison's blade coating.
     *
     * @return whether the item was coated.
     */
    public static boolean coat(ServerPlayer player, InteractionHand poisonHand, ItemStack poison, Elixir elixir) {
        Optional<Coating> base = elixir.extra().blade();
        InteractionHand other = poisonHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(other);
        if (base.isEmpty() || !coatable(target)) return false;

        Coating c = coatingFor(base.get(), PillGrade.of(poison));
        if (target.is(HIDDEN) && target.getMaxStackSize() > 1) {
            // Stackable hidden weapons get a coating without hits, and only
            // NEEDLES_PER_DOSE of them per dose; the rest stay uncoated.
            var piece = new Coating(c.effect(), c.duration(), c.amplifier(), 0);
            // Eight or fewer are coated in place as one stack. A larger stack is split into eight
            // coated pieces and the rest stays uncoated.
            if (target.getCount() <= NEEDLES_PER_DOSE) {
                target.set(MurimItems.COATING.get(), piece);
            } else {
                ItemStack coated = target.split(NEEDLES_PER_DOSE);
                coated.set(MurimItems.COATING.get(), piece);
                // The split-off stack goes to the inventory if it fits, otherwise it is dropped at
                // the player.
                if (!player.getInventory().add(coated)) player.drop(coated, false, Prediction.PREDICTED);
            }
        } else {
            target.set(MurimItems.COATING.get(), c);
        }
        // The poison is spent only after a coating was applied. The early return above leaves it
        // untouched.
        poison.consume(1, player);
        player.level().playSound(null, player.blockPosition(), SoundEvents.HONEYCOMB_WAX_ON,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        player.sendOverlayMessage(Component.translatable("murimcraft.poison.coated",
                c.effect().value().getDisplayName()));
        return true;
    }

    // — Smoke —

    /** What lights a bomb fuse. */
    public static boolean lights(ItemStack other) {
        return other.is(Items.FLINT_AND_STEEL);
    }

    /**
     * Light the poison with flint and steel in the other hand, releasing
     * a poison cloud in front of the player.
     */
    public static boolean smoke(ServerPlayer player, InteractionHand brewHand, ItemStack brew, Elixir elixir) {
        Optional<Coating> base = elixir.extra().blade();
        InteractionHand other = brewHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack flint = player.getItemInHand(other);
        if (base.isEmpty() || !lights(flint) || !(player.level() instanceof ServerLevel level)) return false;

        Coating c = coatingFor(base.get(), PillGrade.of(brew));
        // Three blocks along the look direction from the eyes, then one block down.
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(3)).subtract(0, 1, 0);
        AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, at.y, at.z);
        cloud.setOwner(player);
        cloud.setRadius(SMOKE_RADIUS);
        cloud.setDuration(SMOKE_TICKS);
        // 10 ticks pass before the cloud starts applying its effect.
        cloud.setWaitTime(10);
        // Shrinks to half its radius over its duration.
        cloud.setRadiusPerTick(-SMOKE_RADIUS / (SMOKE_TICKS * 2));
        // Half a coating's duration, at least one second.
        cloud.addEffect(new MobEffectInstance(c.effect(), Math.max(20, c.duration() / 2), c.amplifier()));
        level.addFreshEntity(cloud);

        brew.consume(1, player);
        flint.hurtAndBreak(1, player, other == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        level.playSound(null, player.blockPosition(), SoundEvents.FLINTANDSTEEL_USE,
                SoundSource.PLAYERS, 0.8f, 0.7f);
        player.sendOverlayMessage(Component.translatable("murimcraft.poison.smoke",
                c.effect().value().getDisplayName()));
        return true;
    }

    // — The sword's turn —

    private static void onMeleeHit(LivingDamageEvent.Post event) {
        // Only damage that got through counts, and only on the server.
        if (event.getInflictedDamage() <= 0 || !(event.getEntity().level() instanceof ServerLevel)) return;
        // Melee, not thrown: the attacker must be the direct source.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
                || event.getSource().getDirectEntity() != attacker) return;
        meleeHit(attacker, event.getEntity());
    }

    /** One strike, one dose. Melee only. */
    public static void meleeHit(LivingEntity attacker, LivingEntity target) {
        ItemStack blade = attacker.getMainHandItem();
        var c = blade.get(MurimItems.COATING.get());
        // Uncoated, spent or dead targets take nothing and the coating is not used.
        if (c == null || c.hits() <= 0 || !target.isAlive()) return;

        afflict(target, c, attacker);
        // spent() yields the coating with one hit fewer, or empty once used up, which removes the
        // component.
        c.spent().ifPresentOrElse(
                next -> blade.set(MurimItems.COATING.get(), next),
                () -> blade.remove(MurimItems.COATING.get()));
    }

    /** @see #afflict(LivingEntity, Coating, Entity, float) */
    public static void afflict(LivingEntity target, Coating c, @Nullable Entity attacker) {
        afflict(target, c, attacker, 1f);
    }

    /**
     * Apply the coating's effect to the target, with its duration scaled
     * by {@code durationFactor}. A player attacker is checked for witnesses.
     */
    public static void afflict(LivingEntity target, Coating c, @Nullable Entity attacker, float durationFactor) {
        MobEffectInstance instance = c.instance();
        // Factor 1 keeps the coating's own instance. Otherwise the duration is scaled, with a
        // minimum of 1 tick.
        if (durationFactor != 1f) {
            instance = new MobEffectInstance(instance.getEffect(),
                    Math.max(1, Math.round(instance.getDuration() * durationFactor)),
                    instance.getAmplifier());
        }
        target.addEffect(instance, attacker);
        // Only player poisoners go through the witness record; mobs and null attackers never do.
        if (attacker instanceof ServerPlayer poisoner) witness(poisoner, target);
    }

    // — The public register —

    /**
     * Record a poisoning, at most once per {@link #WITNESS_GAP} ticks per
     * poisoner. Poisoning a lawful target is a crime; if a Righteous
     * observer within {@link #WITNESS_RANGE} blocks can see the poisoner,
     * the {@value #WITNESS_DEED} deed is filed with the Righteous.
     */
    public static void witness(ServerPlayer poisoner, LivingEntity target) {
        if (!(poisoner.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = LAST_WITNESS.get(poisoner.getUUID());
        // Skips only when the last record is less than WITNESS_GAP ticks old. If game time has
        // moved behind the stored time (now < last), the check passes so a stale timestamp cannot
        // silence this poisoner. Example: last 500, now 550 skips; now 620 records.
        if (last != null && now - last < WITNESS_GAP && now >= last) return;
        // The timestamp is written before the lawful and observer checks, so an unseen or
        // lawful-free poisoning still starts a new gap.
        LAST_WITNESS.put(poisoner.getUUID(), now);

        if (Crime.lawful(target, poisoner)) Crimes.commit(poisoner, target.blockPosition(), "poisoning", 0, target);

        // Only living non-player entities other than the poisoner and target, within 16 blocks of
        // the bounding box, with line of sight.
        List<LivingEntity> aware = level.getEntitiesOfClass(LivingEntity.class,
                poisoner.getBoundingBox().inflate(WITNESS_RANGE),
                e -> e != poisoner && e != target && e.isAlive()
                        && !(e instanceof Player)
                        && righteousEyes(e) && e.hasLineOfSight(poisoner));
        if (aware.isEmpty()) return;
        Factions.deed(poisoner, WITNESS_DEED, Factions.RIGHTEOUS);
        poisoner.sendSystemMessage(Component.translatable("murimcraft.poison.witnessed"));
    }

    /** Righteous-faction observers count as witnesses; {@link #TANG} members never do. */
    private static boolean righteousEyes(LivingEntity e) {
        // Tang membership is checked first, so a Tang member of the Righteous faction still does
        // not count.
        if (CultMerit.sectOf(e).filter(TANG::equals).isPresent()) return false;
        return CultMerit.factionOf(e).filter(Factions.RIGHTEOUS::equals).isPresent();
    }

    // — The other side of the needle —

    /** The entity's stored poison body. */
    public static PoisonBody body(LivingEntity entity) {
        return entity.getData(ElixirEffects.POISON_BODY);
    }

    /**
     * Effective body points: the stored points, raised to a minimum for
     * Tang sect members — {@value #TANG_BODY} for players, a realm-based
     * value for NPCs.
     */
    public static int bodyPoints(LivingEntity entity) {
        int points = body(entity).points();
        // Non-Tang entities use their stored points only. Tang NPCs get a realm-based floor
        // instead of TANG_BODY.
        if (CultMerit.sectOf(entity).filter(TANG::equals).isEmpty()) return points;
        if (entity instanceof Player) return Math.max(points, TANG_BODY);
        return Math.max(points, PoisonRungs.tangNpcBody(Cultivators.realm(entity), TANG_BODY));
    }

    /** Fraction of a poison's duration the body cuts. */
    public static float resistance(int points) {
        return PoisonRungs.durationCut(points);
    }

    /** Poisons decay twice as fast in a body with at least 100 points. */
    public static float decayFactor(LivingEntity entity) {
        // The threshold uses effective points, so a Tang floor counts toward it.
        return bodyPoints(entity) >= 100 ? 2f : 1f;
    }

    /**
     * Shortens or blocks poison effects according to the body's points.
     */
    private static void onApplicable(MobEffectEvent.Applicable event) {
        // Set while this handler re-adds a shortened effect. That inner addEffect fires Applicable
        // again, and without this guard it would be cut a second time and loop.
        if (RESIZING.get()) return;
        var inst = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || inst.isInfiniteDuration() || !inst.getEffect().is(POISONS)) return;

        // Checked before body points are read: while either condition holds, poisons apply in
        // full.
        if (PoisonKit.formlessNow()) return;
        if (PoisonRites.bypassing()) return;
        int points = bodyPoints(entity);
        boolean scatter = inst.getEffect().is(MurimEffects.QI_SCATTERING);
        boolean ghost = inst.getEffect().is(MurimEffects.GHOST_KING);
        // An overdosed player is never shortened or blocked, even inside the dissolve and
        // named-block tiers below.
        boolean over = entity instanceof ServerPlayer sp && SignatureSources.overdosed(sp);
        // An overdosed player takes the poison in full.
        if (over) return;
        // Qi scattering and Ghost King are never blocked outright, only shortened.
        if (!scatter && !ghost && PoisonRungs.dissolves(points)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            PoisonKit.dissolve(entity);
            return;
        }
        if (!scatter && !ghost && PoisonRungs.blocksNamed(points)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        if (!scatter && !ghost && inst.getEffect().is(MurimEffects.COMMON_POISONS)
                && (PoisonRungs.blocksCommon(points) || Stats.commonPoisonImmune(entity))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        // Otherwise the effect is re-added with its duration cut.
        float cut = SignatureSources.poisonTolerance(entity, resistance(points));
        // No cut means the original instance applies unchanged.
        if (cut <= 0f) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);

        RESIZING.set(true);
        try {
            // The original is refused above and a shorter copy is added with the same source.
            // Example: 400 ticks with cut 0.25 gives round(300) = 300. Duration is at least 1
            // tick.
            entity.addEffect(new MobEffectInstance(inst.getEffect(),
                    Math.max(1, Math.round(inst.getDuration() * (1f - cut))),
                    inst.getAmplifier(), inst.isAmbient(), inst.isVisible(), inst.showIcon()),
                    event.getEffectSource());
        } finally {
            RESIZING.set(false);
        }
    }

    /** Opens the training window for {@link #ANTIDOTE_TICKS} ticks. */
    static void antidoteTaken(ServerLevel level, LivingEntity entity) {
        // Each antidote resets the window to now + 2400 ticks. It does not add to any time left.
        entity.setData(ElixirEffects.POISON_BODY,
                body(entity).withAntidoteUntil(level.getGameTime() + ANTIDOTE_TICKS));
    }

    /** A non-poison elixir that cures at least one poison. */
    static boolean antidote(Elixir elixir) {
        if (elixir.poison()) return false;
        for (var cure : elixir.cures()) {
            if (cure.is(POISONS)) return true;
        }
        return false;
    }

    /**
     * Train the poison body with a swallowed grade-0 poison inside the
     * antidote window. One point per day per poison, up to the body's cap.
     *
     * @return whether the poison was taken inside the window.
     */
    static boolean eaten(ServerLevel level, LivingEntity entity, Identifier poison, int grade) {
        PoisonBody body = body(entity);
        long now = level.getGameTime();
        // Returns false only outside the window or for a graded poison. Inside the window it
        // returns true, even when no point is gained.
        if (body.antidoteUntil() <= now || grade != 0) return false;

        // 24000 ticks per in-game day, so each poison trains at most once per day index.
        long day = now / 24000L;
        String key = poison.toString();
        // Freshness, the global cap and the train cap all stop training but still count as taken
        // inside the window.
        if (!body.fresh(key, day) || body.points() >= BODY_MAX
                || body.points() >= PoisonRites.trainCap(entity, body.points())) {
            if (entity instanceof ServerPlayer player) {
                player.sendOverlayMessage(Component.translatable("murimcraft.poison.body_rest"));
            }
            return true;
        }
        PoisonBody next = body.trainedBy(key, day);
        entity.setData(ElixirEffects.POISON_BODY, next);
        if (entity instanceof ServerPlayer player) {
            // A step is the resistance tier changing, else a single point.
            int shown = bodyPoints(player);   // sect standing included
            player.sendSystemMessage(Component.translatable(
                    threshold(body.points(), next.points()) ? "murimcraft.poison.body_step" : "murimcraft.poison.body_point",
                    shown, BODY_MAX, Math.round(resistance(shown) * 100)));
        }
        return true;
    }

    /** Did this swallow CROSS a resistance tier — or only advance within one? */
    private static boolean threshold(int before, int after) {
        // A tier changes exactly when durationCut returns a different fraction for the two point
        // values.
        return resistance(before) != resistance(after);
    }
}
