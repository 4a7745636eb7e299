package com.syrobex.murimcraft.stats;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.compat.survival.SurvivalCompat;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.living.Inedia;
import com.syrobex.murimcraft.mixin.FoodDataAccessor;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.qinggong.FlightRules;
import com.syrobex.murimcraft.qinggong.QinggongProfile;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Player stats: the realm's attribute modifiers, the player's self-imposed
 * limits on them, the per-tick comforts (hunger, regeneration, night sight)
 * and the fire and cold wards. Other systems ask this class for their
 * limited numbers.
 */
public final class Stats {
    private Stats() {}

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    //the realm-health rule the server applies, synced to its owner for the client's sheet
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<StatSheet.HealthRule>> HEALTH_RULE =
        TYPES.register("health_rule", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> StatSheet.HealthRule.DEFAULT)
            .serialize(StatSheet.HealthRule.CODEC.fieldOf("rule")), StatSheet.HealthRule.STREAM_CODEC));

    //the player's self-imposed ceilings, kept through death
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SelfLimits>> SELF_LIMITS =
        TYPES.register("self_limits", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> SelfLimits.NONE)
            .serialize(SelfLimits.MAP_CODEC)
            .copyOnDeath(), SelfLimits.STREAM_CODEC));

    /** The walk/sprint speed limit modifier. */
    public static final Identifier SPEED = Identifier.fromNamespaceAndPath("murimcraft", "self_limit_speed");
    /** The jump-power limit, as the multiplier on top of the body's strength. */
    public static final Identifier JUMP = Identifier.fromNamespaceAndPath("murimcraft", "self_limit_jump");
    /** The realm's extra max health, scaled by the foundation fill. */
    public static final Identifier HEALTH = Identifier.fromNamespaceAndPath("murimcraft", "realm_health");

    static final Identifier QOL_FALL = id("realm_fall_resist");
    static final Identifier QOL_STEP = id("realm_step");
    static final Identifier QOL_SWIM = id("realm_swim");
    static final Identifier QOL_KNOCKBACK = id("realm_knockback");
    static final Identifier QOL_OXYGEN = id("realm_breath");
    static final Identifier QOL_MINING = id("realm_mining");
    static final Identifier QOL_ATTACK = id("realm_attack_speed");
    static final Identifier QOL_BURN = id("realm_burning");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
            e.registrar("1").playToServer(Set.TYPE, Set.STREAM_CODEC, (set, ctx) -> {
                var player = ctx.player();
                if (player instanceof ServerPlayer sp) handle(sp, set);
            }));

        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                apply(sp);        // a no-op unless something it reads has changed
                comfortTick(sp);
            }
        });
        NeoForge.EVENT_BUS.addListener(Stats::wards);
    }

    /** The realm at which flight unlocks in this profile. */
    public static int flightRealm(QinggongProfile q) {
        return q.flightRealm();
    }

    /** The first realm at which {@code limit} unlocks, or -1 if none does. */
    public static int unlockRealm(Limit limit, QinggongProfile q) {
        // Realms 0..9 are scanned, the same range the stat tables use elsewhere in this class.
        for (int r = 0; r < 10; r++) {
            var open = switch (limit) {
                case SPRINT_LEAP -> q.sprintJump(r) > 0;
                case AIR_STEPS -> q.airSteps(r) > 0;
                case SAFE_FALL -> q.fallReduction(r) > 0;
                case FLIGHT_SPEED -> r >= flightRealm(q);
                case FALL_RESIST -> StatSheet.FALL_RESIST[r] > 0;
                // Step counts as unlocked only once it rises above the realm-0 value, which every
                // body has.
                case STEP_HEIGHT -> StatSheet.STEP[r] > StatSheet.STEP[0];
                case SWIM_SPEED -> StatSheet.SWIM[r] > 0;
                case KNOCKBACK_RESIST -> StatSheet.KNOCKBACK[r] > 0;
                case NIGHT_SIGHT -> r >= 7;
                //the other limits have no unlock realm
                default -> false;
            };
            if (open) return r;
        }
        return -1;
    }


    //lookups 
    public static Progression progression(Level level) {
        return level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
            .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }

    /** The body, as externals left it: every base attribute that can be the subject of a limit. */
    public static StatSheet.Body body(LivingEntity e) {
        return new StatSheet.Body(
            base(e, Attributes.MOVEMENT_SPEED, 0.1f),
            base(e, Attributes.JUMP_STRENGTH, 0.42f),
            base(e, Attributes.GRAVITY, 0.08f),
            base(e, Attributes.SAFE_FALL_DISTANCE, 3f),
            base(e, Attributes.MAX_HEALTH, 20f),
            base(e, Attributes.ATTACK_SPEED, 4f),
            base(e, Attributes.STEP_HEIGHT, 0.6f));
    }

    /** Base value, not current: the realm's own modifiers stand in the way. */
    private static float base(LivingEntity e, Holder<Attribute> attribute, float missing) {
        var instance = e.getAttribute(attribute);
        return instance == null ? missing : (float) instance.getBaseValue();
    }

    /**
     * The health promotion of the moment: the world's rule on the server,
     * the synced copy on the client. One source for both integration points —
     * the sheet shows it, the apply writes it to the modifier.
     */
    public static StatSheet.HealthRule healthRule(LivingEntity e) {
        if (e.level() instanceof ServerLevel level) {
            var rules = level.getGameRules();
            return new StatSheet.HealthRule(rules.get(MurimGameRules.REALM_HEALTH_PERCENT.get()),
                rules.get(MurimGameRules.REALM_HEALTH_FROM.get()));
        }
        //on the client: what the server wrote about this player
        return e.getExistingData(HEALTH_RULE).orElse(StatSheet.HealthRule.DEFAULT);
    }

    /** The current sheet: who you are, what the world gives you, and what you give back. */
    public static StatSheet sheet(LivingEntity e) {
        // A creature without cultivation data is treated as Cultivation.EMPTY instead of creating
        // the attachment.
        var c = e.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(e) : Cultivation.EMPTY;
        var q = FlightRules.profile(e.level());
        return StatSheet.of(c.realm(), c.innerQi(), body(e), progression(e.level()),
            q, FlightRules.topSpeed(e.level()), flightRealm(q), element(e), healthRule(e));
    }

    /** The creature's element, if it has one. */
    public static ElementTable.@Nullable Element elementOf(LivingEntity e) {
        return element(e);
    }

    /** The creature's element from the world's element table, or null if there is none. */
    static ElementTable.@Nullable Element element(LivingEntity e) {
        // Any failure in the lookup, including a missing table, counts as no element.
        try {
            var table = e.level().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
            return CombatDamage.element(table, e).orElse(null);
        } catch (RuntimeException ex) {
            return null; //no table: no element
        }
    }

    public static SelfLimits limits(LivingEntity e) {
        // Only players carry self-limits; any other creature is unlimited.
        return e instanceof Player ? e.getExistingData(SELF_LIMITS).orElse(SelfLimits.NONE) : SelfLimits.NONE;
    }

    /** Applies the client's wish: checked against the sheet, saved when changed, and announced when refused. */
    public static SelfLimits.Result handle(ServerPlayer player, Set request) {
        var result = limits(player).apply(request.values(), sheet(player));
        // Saved only on a change, which avoids a needless sync; the clamped result is kept even
        // when part of the request was refused.
        if (!result.limits().equals(limits(player))) player.setData(SELF_LIMITS, result.limits());
        if (!result.ok()) {
            Murimcraft.LOGGER.warn("{} asked for self-limits above their maximum: {}", player.getName().getString(), result.refused());
            player.sendSystemMessage(Component.translatable("murimcraft.stats.refused"), true);
        }
        // Applied at once instead of waiting for the next tick.
        apply(player);
        return result;
    }

    // movement

    /** The inputs {@link #apply} last wrote from, per player; it writes again only when they change. */
    private static final Map<ServerPlayer, Object> APPLIED = new WeakHashMap<>();
    /** The exhaustion seen on the previous tick, per player. */
    private static final Map<ServerPlayer, Float> EXHAUSTION = new WeakHashMap<>();

    /** Length of the night vision the realm grants, in ticks. */
    static final int NIGHT_TICKS = 300;

    public static void apply(ServerPlayer player) {
        var self = limits(player);
        var cultivation = MurimAttachments.get(player);
        var body = body(player);
        var health = healthRule(player);
        //synced only when it changes
        if (!health.equals(player.getData(HEALTH_RULE))) player.setData(HEALTH_RULE, health);

        //everything the modifiers below are computed from
        var fill = BodyEffects.foundationFill(player);
        // The key holds every input the modifiers depend on; equal keys mean every write below
        // would be a no-op, so apply can run each tick cheaply.
        var key = List.of(cultivation.realm(), self, player.isSprinting(), body, health, fill);
        // APPLIED is weak-keyed, so a player that is gone drops its entry and a new player object
        // always writes once.
        if (key.equals(APPLIED.get(player))) return;
        APPLIED.put(player, key);
        var sheet = sheet(player);
        //ADD_MULTIPLIED_TOTAL: the modifier scales the attribute to the wanted speed.
        //Sprinting already adds vanilla's 1.3×, so the divisor takes that boost too
        var movement = sheet.vanillaWalk();
        float walkFactor;
        if (player.isSprinting()) {
            // Vanilla's sprint boost multiplies on top of this modifier, so it is divided out
            // here: with a vanilla walk of 0.1 and a wanted sprint of 0.26, the factor is 0.26 /
            // 0.13 = 2.
            walkFactor = self.effective(Limit.SPRINT_SPEED, sheet) / (movement * 1.3f);
        } else {
            walkFactor = self.effective(Limit.WALK_SPEED, sheet) / movement;
        }
        //no walk speed at all: leave the attribute untouched
        set(player.getAttribute(Attributes.MOVEMENT_SPEED), SPEED, movement <= 0 ? 1f : walkFactor, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        //jump: the strength for the wanted height, relative to the body's own strength;
        //at the vanilla height the modifier is exactly neutral
        var jump = body.jumpStrength() <= 0 ? 1f
            : StatSheet.jumpStrength(self.effective(Limit.JUMP_HEIGHT, sheet), body.gravity()) / body.jumpStrength();
        // Snaps to exactly neutral at the vanilla height, so float error in the strength formula
        // cannot leave a tiny modifier behind.
        if (Math.abs(self.effective(Limit.JUMP_HEIGHT, sheet) - sheet.vanillaJump()) < 1e-4f) jump = 1f;
        set(player.getAttribute(Attributes.JUMP_STRENGTH), JUMP, jump, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        //the realm's health on top of the body's: (max health − body) × foundation fill
        var extraHealth = (self.effective(Limit.MAX_HEALTH, sheet) - body.maxHealth()) * fill;
        set(player.getAttribute(Attributes.MAX_HEALTH), HEALTH, extraHealth, AttributeModifier.Operation.ADD_VALUE);
        //lowering max health can leave current health above it
        HealthClamp.clamp(player);

        //the comfort features: the limited ones from the self-limits, relative to the body's base
        //where flat, the rest straight from the realm
        var qol = sheet.qol();
        set(player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), QOL_FALL,
            1f - self.effective(Limit.FALL_RESIST, sheet) / 100f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player.getAttribute(Attributes.STEP_HEIGHT), QOL_STEP,
            self.effective(Limit.STEP_HEIGHT, sheet) - body.step(), AttributeModifier.Operation.ADD_VALUE);
        set(player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY), QOL_SWIM,
            self.effective(Limit.SWIM_SPEED, sheet) / 100f, AttributeModifier.Operation.ADD_VALUE);
        set(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), QOL_KNOCKBACK,
            self.effective(Limit.KNOCKBACK_RESIST, sheet) / 100f, AttributeModifier.Operation.ADD_VALUE);

        set(player.getAttribute(Attributes.OXYGEN_BONUS), QOL_OXYGEN,
            qol.oxygen(), AttributeModifier.Operation.ADD_VALUE);
        set(player.getAttribute(Attributes.BLOCK_BREAK_SPEED), QOL_MINING,
            qol.mining(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player.getAttribute(Attributes.ATTACK_SPEED), QOL_ATTACK,
            1f + qol.attackSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player.getAttribute(Attributes.BURNING_TIME), QOL_BURN,
            1f - qol.burn(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * The comforts that are not attributes: hunger and thirst kept, realm
     * regeneration on a full belly, and the realm's night sight.
     */
    public static void comfortTick(ServerPlayer player) {
        // The realm is clamped to 0..9, the range of the per-realm tables.
        var qol = StatSheet.Qol.of(Math.clamp(MurimAttachments.get(player).realm(), 0, 9), null);
        var foodData = (FoodDataAccessor) player.getFoodData();
        //only the exhaustion gained since the last tick is scaled by how much hunger the body keeps
        float exhaustion = foodData.murimcraft$getExhaustion();
        // With no entry for this player yet, the default is the current exhaustion, so the first
        // tick sees no gain and scales nothing.
        float last = EXHAUSTION.getOrDefault(player, exhaustion);
        float keep = Inedia.hungerKept(player, qol.hunger()) * BodyEffects.hungerKept(player);
        if (exhaustion > last) {
            // Only the rise since last tick is scaled: with last 1.0, now 1.4 and keep 0.5, the
            // stored exhaustion becomes 1.2. A drop, such as vanilla consuming exhaustion, passes
            // through untouched.
            exhaustion = last + (exhaustion - last) * keep;
            foodData.murimcraft$setExhaustion(exhaustion);
        }
        // Stored after scaling, so the next tick measures its gain from the value actually written
        // back.
        EXHAUSTION.put(player, exhaustion);
        //the same factor scales thirst
        SurvivalCompat.thirst(player, keep);
        Inedia.climate(player);

        //a full belly only, like vanilla's natural regeneration
        if (player.tickCount % 20 == 0
            && qol.regen() > 0 && player.isAlive()
            && player.getHealth() < player.getMaxHealth()
            && player.getFoodData().getFoodLevel() >= 18
            && player.level() instanceof ServerLevel level
            && level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) {
            player.heal(qol.regen());
        }

        // Refreshed every 100 ticks; this is below NIGHT_TICKS, so a granted effect never runs out
        // between checks.
        if (player.tickCount % 100 == 0) {
            // The night-sight limit acts as a switch: 0.5 or more turns it on.
            boolean on = qol.nightSight() && limits(player).effective(Limit.NIGHT_SIGHT, sheet(player)) >= 0.5f;
            var night = player.getEffect(MobEffects.NIGHT_VISION);
            //ours: ambient, hidden and no longer than our own grant; any other night vision is left alone
            boolean ours = night != null && night.isAmbient() && !night.isVisible() && night.getDuration() <= NIGHT_TICKS;
            if (on && (night == null || ours)) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_TICKS, 0, true, false, false));
            } else if (!on && ours) {
                player.removeEffect(MobEffects.NIGHT_VISION);
            }
        }
    }

    // wards: resistances 

    /** Fire and cold wards: incoming damage is scaled by what the ward leaves, or cancelled when nothing is left. */
    static void wards(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        float keep = wardFactor(player, event.getSource());
        // No share left cancels the event outright; a factor of 1 or more leaves the amount as it
        // is.
        if (keep <= 0) event.setCanceled(true);
        else if (keep < 1) event.setAmount(event.getAmount() * keep);
    }

    /** The factor the two wards leave on this blow (1 untouched, 0 cancelled). */
    public static float wardFactor(ServerPlayer player, DamageSource source) {
        boolean fire = source.is(DamageTypeTags.IS_FIRE);
        boolean cold = source.is(DamageTypeTags.IS_FREEZING);
        // Only fire and freezing damage is warded; everything else passes at full strength.
        if (!fire && !cold) return 1f;
        int realm = Math.clamp(MurimAttachments.get(player).realm(), 0, 9);
        var qol = StatSheet.Qol.of(realm, element(player), band(player.level(), realm));
        // A blow tagged both fire and freezing takes the fire ward only.
        return 1f - (fire ? qol.fireWard() : qol.coldWard());
    }

    /** The band of this realm in this world's climb, if the climb has bands. */
    public static Progression.@Nullable Realm band(Level level, int realm) {
        var progression = progression(level);
        if (progression == null || progression.realms().isEmpty()) return null;
        // A realm past the last band uses the last band, and a negative realm uses the first.
        return progression.realms().get(Math.clamp(realm, 0, progression.realms().size() - 1));
    }

    /** The ward of a creature's realm in this world's climb (0 without bands). */
    public static float realmWard(net.minecraft.world.entity.LivingEntity entity) {
        var band = band(entity.level(), Cultivators.realm(entity));
        return band == null ? 0f : band.ward();
    }

    /** A creature's food floor in this world's climb (0 without cultivation or bands). */
    public static int foodFloor(net.minecraft.world.entity.LivingEntity entity) {
        if (!entity.hasData(MurimAttachments.CULTIVATION)) return 0;
        var band = band(entity.level(), MurimAttachments.get(entity).realm());
        return band == null ? 0 : band.foodFloor();
    }

    /** Whether a creature's realm makes it immune to common poisons in this world's climb. */
    public static boolean commonPoisonImmune(net.minecraft.world.entity.LivingEntity entity) {
        var band = band(entity.level(), Cultivators.realm(entity));
        return band != null && band.commonPoisons();
    }

    /**
     * Writes one modifier, touching the attribute only when the amount changes.
     * Multipliers are given as the total factor; a neutral amount removes the modifier.
     */
    private static void set(AttributeInstance attribute, Identifier id, float value, AttributeModifier.Operation op) {
        if (attribute == null) return;
        // Multipliers arrive as a total factor and become the modifier amount factor − 1: a factor
        // of 1.3 adds 0.3, and a negative factor is floored at 0, which gives −1 and zeroes the
        // attribute.
        double amount = op == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL ? Math.max(0f, value) - 1.0 : value;
        var current = attribute.getModifier(id);
        // An amount this close to zero is neutral, so the modifier is removed instead of kept at
        // zero.
        if (Math.abs(amount) < 1e-6) {
            if (current != null) attribute.removeModifier(id);
            return;
        }
        // An unchanged amount leaves the attribute alone; re-adding it would dirty the attribute
        // every call.
        if (current != null && Math.abs(current.amount() - amount) < 1e-6) return;
        if (current != null) attribute.removeModifier(id);
        // Transient: the modifier is not saved with the player and is rebuilt by apply after a
        // load.
        attribute.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    //  the client ships its wishes 

    /**
     * The wishes of the stat screen, shipped to the server in one packet.
     * What it sends is not trusted: the server checks it against the sheet
     * before saving.
     */
    public record Set(Map<Limit, Float> values) implements CustomPacketPayload {
        public static final Type<Set> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "self_limits_set"));

        public static final StreamCodec<ByteBuf, Set> STREAM_CODEC = ByteBufCodecs
            .map(HashMap::new,
                ByteBufCodecs.idMapper(i -> Limit.values()[Math.clamp(i, 0, Limit.values().length - 1)], Enum::ordinal),
                ByteBufCodecs.FLOAT, Limit.values().length)
            .map(Set::new, set -> new HashMap<>(set.values()));

        @Override
        public Type<Set> type() {
            return TYPE;
        }
    }

    //  the limits applied to the other half of the mod 

    /** The squared distance the server accepts for one tick of this player's movement, never below vanilla's. */
    public static float moveAllowance(ServerPlayer player, float vanilla) {
        //43.17 turns the speed attribute into blocks per second
        double ground = player.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f / 20.0
            * (player.isSprinting() ? 1.0 : 1.3f);
        double lift = player.getAttributeValue(Attributes.JUMP_STRENGTH);
        // Ground and jump are summed and doubled as slack, then squared to compare with squared
        // distances. It never drops below the vanilla allowance.
        double reach = 2.0 * (ground + lift);
        return (float) Math.max(vanilla, reach * reach);
    }

    /** The strike bonus, capped by the player's strike-force limit. */
    public static float strikeBonus(LivingEntity attacker, float vanilla) {
        var self = limits(attacker);
        return self.cap(Limit.STRIKE_FORCE, vanilla);
    }

    /** The technique-power limit as a factor on a technique's strength. */
    public static float techniqueFactor(LivingEntity caster) {
        var self = limits(caster);
        return self.factor(Limit.TECHNIQUE_POWER, 100);
    }

    /**
     * The fall reduction under the player's limits: once a fall or jump limit
     * is set, the reduction is the limited safe fall above the body's base.
     */
    public static float fallReduction(LivingEntity e, float vanilla) {
        if (!(e instanceof Player)) return vanilla;
        var self = limits(e);
        var sheet = sheet(e);
        //no fall or jump limit set: the given reduction stands
        if (!self.has(Limit.SAFE_FALL) && !self.has(Limit.JUMP_HEIGHT)) return vanilla;
        float safe = base(e, Attributes.SAFE_FALL_DISTANCE, 3f);
        return Math.max(0f, self.effective(Limit.SAFE_FALL, sheet) - safe);
    }

    public static float sprintLeap(LivingEntity e, float vanilla) {
        var self = limits(e);
        // The leap is capped in per-second units, ×20 ticks, then turned back to per tick.
        return self.has(Limit.SPRINT_LEAP) ? self.cap(Limit.SPRINT_LEAP, vanilla * 20f) / 20f : vanilla;
    }

    public static int airSteps(LivingEntity e, int vanilla) {
        var self = limits(e);
        return self.has(Limit.AIR_STEPS)
            ? Math.min(vanilla, (int) Math.floor(self.cap(Limit.AIR_STEPS, vanilla) + 1e-4f))
            : vanilla;
    }

    /** The flight speed for this player right now, capped by the flight-speed self-limit, if any. */
    public static float flightSpeed(Player player, float vanilla) {
        return limits(player).cap(Limit.FLIGHT_SPEED, vanilla);
    }
}
