/*
 * Turns a player's physique, read through Physiques, into server-side gameplay by adding NeoForge
 * listeners. Once every 20 ticks the tick listener reapplies transient attribute modifiers (sync)
 * and runs the periodic specials (tick). The damage, death and effect listeners scale incoming
 * hits, heal the attacking player, spread poison, record kills and block some effects. Outside
 * game test servers, clone events and a periodic check hand Physiques.consider a random roll from
 * 0 to 999.
 */
package com.syrobex.murimcraft.physique;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side hooks of the physique: attribute modifiers each second and the
 * combat, effect and periodic specials, answered through {@link Physiques}.
 */
public final class PhysiqueBody {
    private PhysiqueBody() {
    }

    // Ids of the transient modifiers reapplied each second.
    private static final Identifier HEALTH = id("physique_health");
    private static final Identifier SPEED = id("physique_speed");
    private static final Identifier JUMP = id("physique_jump");
    private static final Identifier KNOCKBACK = id("physique_knockback");
    private static final Identifier ARMOR = id("physique_armor");

    /**
     * Adds six listeners to the global bus, so it should run once; a second call would register
     * every hook again and apply each effect twice.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            if (event.getEntity() instanceof ServerPlayer player && live(player)) {
                // Fires when the player entity is replaced by a copy, as on respawn, and gives the
                // new entity its own roll.
                Physiques.consider(player, player.getRandom().nextInt(1000));
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            // Everything below runs once per second: ticks 0, 20, 40 and so on.
            if (player.tickCount % 20 != 0) {
                return;
            }
            // Periodic roll, skipped in test worlds.
            if (live(player) && player.tickCount % 100 == 40) {
                // Because this sits behind the 20-tick gate, tickCount % 100 == 40 matches ticks
                // 40, 140, 240 and so on, giving one roll every five seconds.
                Physiques.consider(player, player.getRandom().nextInt(1000));
            }
            // Syncing each second also refreshes the ground-dependent armor, which lags at most 20
            // ticks behind jumping or landing.
            sync(player);
            tick(player);
        });

        NeoForge.EVENT_BUS.addListener(PhysiqueBody::incoming);
        NeoForge.EVENT_BUS.addListener(PhysiqueBody::afterHit);
        NeoForge.EVENT_BUS.addListener(PhysiqueBody::onDeath);
        NeoForge.EVENT_BUS.addListener(PhysiqueBody::onEffect);
    }

    /**
     * @return false when running on a game test server.
     */
    private static boolean live(ServerPlayer player) {
        return !(player.level().getServer() instanceof GameTestServer);
    }

    /** Applies the attribute face of the physique. */
    public static void sync(ServerPlayer player) {
        // Fractions use ADD_MULTIPLIED_TOTAL, so 0.2 scales the final value by 1.2; for example,
        // 20 max health becomes 24.
        fraction(player, Attributes.MAX_HEALTH, HEALTH, Physiques.maxHealth(player));
        fraction(player, Attributes.MOVEMENT_SPEED, SPEED, Physiques.speed(player));
        fraction(player, Attributes.JUMP_STRENGTH, JUMP, Physiques.jump(player));
        // Knockback resistance and armor take flat amounts added to the base value instead of
        // fractions.
        flat(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, Physiques.knockback(player));

        // Standing armor applies only while on the ground.
        flat(player, Attributes.ARMOR, ARMOR, player.onGround() ? Physiques.standingArmor(player) : 0F);
    }

    // --- periodic specials ------------------------------------------------------

    private static void tick(ServerPlayer player) {
        // Inside the once-per-second gate, % 160 matches every 8 seconds and applies Slowness II
        // for 40 ticks, with particles hidden and the icon shown.
        if (Physiques.coldFit(player) && player.tickCount % 160 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, false, true));
        }

        if (Physiques.overheat(player)) {
            Cultivation cultivation = MurimAttachments.get(player);
            // Flooring the cap at 1 keeps the ratio finite when innerQi is 0; for example, qi 3
            // against innerQi 50 gives 0.06, which is under 0.1 and ignites.
            float cap = Math.max(1.0F, cultivation.innerQi());
            // A player who already has 20 or more fire ticks is left alone, so the 2-second ignite
            // only renews a fire that is nearly out.
            if (cultivation.qi() / cap < 0.1F && player.getRemainingFireTicks() < 20) {
                player.igniteForSeconds(2.0F);
            }
        }

        // Matches once every 30 seconds, and only while the level is thundering.
        if (Physiques.lightningRod(player) && player.level().isThundering() && player.tickCount % 600 == 0) {
            // An immune player still takes the hit, but at 0 damage, and incoming also zeroes
            // lightning for them.
            player.hurtServer(player.level(), player.level().damageSources().lightningBolt(),
                    Physiques.lightningImmune(player) ? 0F : 6F);
            if (Physiques.lightningImmune(player)) {
                player.sendSystemMessage(Component.translatable("murimcraft.physique.lightning"));
            }
        }

        Physiques.enforceRealm(player);
    }

    // --- combat specials --------------------------------------------------------

    private static void incoming(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DamageSource source = event.getSource();

        // Returns early, so lightning damage on an immune player never reaches the physical
        // multiplier.
        if (Physiques.lightningImmune(player) && source.is(DamageTypes.LIGHTNING_BOLT)) {
            event.setNewDamage(0F);
            return;
        }
        // Has no return because freeze is not one of the physical types checked below.
        if (Physiques.coldImmune(player) && source.is(DamageTypes.FREEZE)) {
            event.setNewDamage(0F);
        }

        if (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.SPEAR) || source.is(DamageTypes.MACE_SMASH)) {
            // Multiplies the already adjusted damage, so earlier listeners' changes are kept; for
            // example, 10 damage × 0.8 becomes 8.
            event.setNewDamage(event.getNewDamage() * Physiques.physicalIn(player));
        }
    }

    private static void afterHit(LivingDamageEvent.Post event) {
        // Only hits credited to a server player that dealt more than zero damage continue.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getInflictedDamage() <= 0F) {
            return;
        }

        if (Physiques.lifesteal(player) > 0F) {
            // Heals by a share of the damage that reached health; for example, 8 × 0.25 restores
            // 2.
            player.heal(event.getHealthDamage() * Physiques.lifesteal(player));
        }
        if (Physiques.touchPoison(player) && event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            LivingEntity victim = event.getEntity();
            // Applies poison for 80 ticks (4 seconds) at the physique's level, naming the player
            // as the source.
            victim.addEffect(new MobEffectInstance(MobEffects.POISON, 80, Physiques.poisonLevel(player)), player);
            if (victim.level() instanceof ServerLevel level) {
                spreadPoison(level, player, victim);
            }
        }

        // Runs after every qualifying hit, whether or not any special applied.
        Physiques.reveal(player);
    }

    /** Spreads poison from the hit entity to up to three others within reach. */
    public static void spreadPoison(ServerLevel level, LivingEntity from, LivingEntity hit) {
        // The physique's own spread flag decides, so a caller only needs a poisoning hit.
        if (!Physiques.spreadsPoison(from)) {
            return;
        }
        int hop = Physiques.poisonLevel(from);
        int spread = 0;
        // Looks 2 blocks beyond the victim's box and skips the attacker, the victim, dead entities
        // and any at 1 health or less.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                hit.getBoundingBox().inflate(2D),
                e -> e != from && e != hit && e.isAlive() && e.getHealth() > 1F)) {
            // The cap counts only poisoned entities, because allies that are skipped never
            // increment spread.
            if (spread >= 3) {
                break;
            }
            if (ally(from, other) && !Physiques.poisonHitsAllies(from)) {
                continue;
            }
            other.addEffect(new MobEffectInstance(MobEffects.POISON, 80, hop));
            spread++;
        }
    }

    private static boolean ally(LivingEntity a, LivingEntity b) {
        // Players count as allies when team rules forbid harming each other.
        if (a instanceof ServerPlayer pa && b instanceof ServerPlayer pb && !pa.canHarmPlayer(pb)) {
            return true;
        }
        if (a.hasData(MurimAttachments.CULTIVATION)
                && b.hasData(MurimAttachments.CULTIVATION)) {
            Optional<Identifier> as = MurimAttachments.get(a).sect();
            // Two entities without a sect are not allies; only a present, equal sect id counts.
            return as.isPresent() && as.equals(MurimAttachments.get(b).sect());
        }
        return false;
    }

    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Plain villagers and non-warrior sect villagers count as innocent.
        boolean innocent = victim instanceof Villager
                || (victim instanceof SectVillager v && !v.isWarrior());

        // The heal is read before the kill is noted.
        float feed = Physiques.killHeal(player);
        Physiques.noteKill(player, victim, innocent);
        // Heals a share of max health; for example, 0.1 × 20 restores 2, and a dead killer is
        // skipped.
        if (feed > 0F && player.isAlive()) {
            player.heal(player.getMaxHealth() * feed);
        }
    }

    private static void onEffect(MobEffectEvent.Applicable event) {
        // Limits this listener to server players on the server side.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        MobEffectInstance instance = event.getEffectInstance();
        // Any effect in the POISONS tag is refused outright; stagger has its own flag.
        if (Physiques.poisonImmune(player) && instance.getEffect().is(Poisons.POISONS)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }
        if (Physiques.noStagger(player) && instance.getEffect().is(MurimEffects.STAGGERED.getKey())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // --- attribute plumbing -----------------------------------------------------

    private static void fraction(ServerPlayer player, Holder<Attribute> attribute, Identifier id, float fraction) {
        // An attribute the player lacks gives null and is skipped.
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing by the fixed id first makes each sync replace the earlier value instead of
        // stacking; a zero fraction leaves no modifier.
        instance.removeModifier(id);
        if (fraction != 0F) {
            instance.addTransientModifier(new AttributeModifier(id, fraction, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Clamps health when max health drops; for example, with health 23, a max that falls from
        // 24 to 20 sets health to 20.
        if (attribute == Attributes.MAX_HEALTH && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void flat(ServerPlayer player, Holder<Attribute> attribute, Identifier id, float amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        instance.removeModifier(id);
        if (amount != 0F) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
