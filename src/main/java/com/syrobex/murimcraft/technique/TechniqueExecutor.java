package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.WeaponCategory;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.network.ScreenShakePayload;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Casting the martial techniques of the technique slots: the slot's technique, its checks (unlocked,
 * battle stance, cooldown, qi), the cast itself by technique type, and mastery. Domain techniques
 * are chanted first and complete when the chant runs out ({@link #completeCast}); damage breaks a
 * chant ({@link #interruptCast}).
 */
public final class TechniqueExecutor {

    /** Ticks a domain technique is chanted before it takes hold. */
    static final int DOMAIN_CHANT_TICKS = 40;
    /** Comprehension a cast adds to its technique. */
    static final float CAST_COMPREHENSION = 0.005f;
    /** Share of cost and cooldown that full comprehension takes off. */
    static final float MASTERY_DISCOUNT = 0.3f;

    /**
     * Not instantiable; every member is static.
     */
    private TechniqueExecutor() {}

    /** What a cast came to, and the line the caster is told. */
    public record CastResult(boolean success, Component message) {
        static CastResult fail(String text) {
            return new CastResult(false, Component.literal(text));
        }
    }

    /** The technique in a slot: the one assigned to it, else the organization's own for that slot. */
    public static Optional<MartialTechnique> getTechniqueForSlot(QiData data, int slot) {
        // An empty assignment means the slot falls back to the organization's default.
        String assigned = data.getSlotAssignment(slot);
        if (!assigned.isEmpty()) {
            // This is a linear scan over every technique; an unknown id gives an empty slot rather
            // than the organization's default.
            return TechniqueRegistry.getAll().stream().filter(t -> t.id().equals(assigned)).findFirst();
        }
        Organization org = data.getOrganization();
        if (org == null) return Optional.empty();
        return TechniqueRegistry.getTechniques(org).stream().filter(t -> t.slot() == slot).findFirst();
    }

    /** The qi a cast really takes: the cost lowered by mastery, then scaled by purity and qi type. */
    public static int estimateActualQiCost(QiData data, MartialTechnique technique) {
        // The result truncates toward zero: a mastered cost of 70 with a multiplier of 1.2 gives
        // 84.
        return (int) (masteredCost(data, technique) * data.getQiCostMultiplier());
    }

    private static int masteredCost(QiData data, MartialTechnique technique) {
        // At full comprehension the cost is cut by 30%. A cost of 100 becomes 70, and at
        // comprehension 0.5 it becomes 85.
        return Math.round(technique.qiCost() * (1f - MASTERY_DISCOUNT * data.getComprehension(technique.id())));
    }

    /** The technique's damage: its base, raised by level, comprehension, purity and qi type. */
    public static float scaledDamage(ServerPlayer player, QiData data, MartialTechnique technique, float comprehension) {
        // For example, base 10 at level 5 with comprehension 0.5, purity 1 and a multiplier of 1
        // gives 10·2·1.5·1.2 = 36.
        return technique.baseDamage() * (1f + 0.2f * data.getLevel()) * (1f + comprehension)
                * (0.8f + 0.4f * data.getQiPurity()) * data.getQiType().getDamageMultiplier();
    }

    // ── the weapon ──

    /** Whether the held stack is the weapon the organization's arts are made for. */
    public static boolean hasPreferredWeapon(ItemStack held, QiData data) {
        Organization org = data.getOrganization();
        // Without an organization any hand counts as ready.
        if (org == null) return true;
        WeaponCategory category = org.getWeaponCategory();
        return switch (category) {
            case FIST -> held.isEmpty();
            case QI_ENERGY, ADAPTIVE -> true;
            case BOW -> held.is(Items.BOW);
            case CROSSBOW -> held.is(Items.CROSSBOW);
            case TRIDENT -> held.is(Items.TRIDENT);
            // Other categories are matched by the item tag murimcraft:weapons/<name>.
            default -> held.is(weaponTag(category));
        };
    }

    private static TagKey<Item> weaponTag(WeaponCategory category) {
        return TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("murimcraft", "weapons/" + category.getSerializedName()));
    }

    /** The status line for a hand that does not hold the preferred weapon. */
    public static String getWeaponStatus(ItemStack held, QiData data) {
        Organization org = data.getOrganization();
        if (org == null || hasPreferredWeapon(held, data)) return "Weapon ready";
        return org.getWeaponCategory() == WeaponCategory.FIST
                ? "Empty your hand"
                : "Needs " + org.getWeaponCategory().getDisplayName();
    }

    // ── the cast ──

    /** Casts the technique in {@code slot}. */
    public static CastResult cast(ServerPlayer player, int slot) {
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Only one chant at a time; casting any slot is refused during a chant.
        if (data.isCasting()) return CastResult.fail("Already chanting");
        Optional<MartialTechnique> found = getTechniqueForSlot(data, slot);
        if (found.isEmpty()) return CastResult.fail("Empty slot");
        MartialTechnique technique = found.get();
        // A technique with no prerequisite counts its prior comprehension as full.
        float prior = technique.unlockAfter().map(data::getComprehension).orElse(1.0f);
        if (!technique.isUnlocked(data.getLevel(), prior)) return CastResult.fail(technique.unlockDescription());
        if (!data.isBattleStance()) return CastResult.fail("Enter battle stance");
        long now = player.level().getGameTime();
        long ready = data.getTechniqueCooldownUntil(technique.id());
        // Ticks are rounded up to whole seconds: 21 ticks left shows 2s.
        if (ready > now) return CastResult.fail(technique.displayName() + " ready in " + ((ready - now + 19) / 20) + "s");
        if (data.getQi() < estimateActualQiCost(data, technique)) return CastResult.fail("Not enough qi");
        if (!data.consumeQi(masteredCost(data, technique))) return CastResult.fail("Not enough qi");
        // The cooldown is in ticks, shortened by mastery: 10s at full comprehension is 200·0.7 =
        // 140 ticks.
        long cooldown = Math.round(technique.cooldownSeconds() * 20L
                * (1f - MASTERY_DISCOUNT * data.getComprehension(technique.id())));
        // The cooldown starts at the cast, so a domain's cooldown already runs during its chant.
        data.setTechniqueCooldownUntil(technique.id(), now + cooldown);
        if (technique.type() == TechniqueType.DOMAIN) {
            // Qi and cooldown are spent before the chant, so a broken chant loses both.
            data.startCasting(slot, DOMAIN_CHANT_TICKS);
            return new CastResult(true, Component.literal("Chanting " + technique.displayName() + "..."));
        }
        return release(player, data, technique);
    }

    /** The chant has run out: the chanted technique takes hold. */
    public static void completeCast(ServerPlayer player) {
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        int slot = data.getCastingSlot();
        data.stopCasting();
        // The slot is looked up again here, so if its assignment changed during the chant the
        // current technique is released.
        Optional<MartialTechnique> technique = getTechniqueForSlot(data, slot);
        // An emptied slot releases nothing, and what was spent stays spent.
        if (technique.isEmpty()) return;
        player.sendSystemMessage(release(player, data, technique.get()).message(), true);
    }

    /** A blow breaks the chant; the qi already spent is lost. */
    public static void interruptCast(ServerPlayer player) {
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        if (!data.isCasting()) return;
        data.stopCasting();
        player.sendSystemMessage(Component.literal("Chant broken"), true);
    }

    /** The technique takes effect, by its type. */
    private static CastResult release(ServerPlayer player, QiData data, MartialTechnique technique) {
        ServerLevel level = player.level();
        // The pre-cast value is read before the gain, so this cast's power uses the comprehension
        // held before it.
        float comprehension = data.getComprehension(technique.id());
        data.addComprehension(technique.id(), CAST_COMPREHENSION);
        // A transcendent technique replaces the effect by type entirely, but still earns
        // comprehension.
        if (TranscendentExecutor.tryExecute(level, player, data, technique, comprehension)) {
            return new CastResult(true, Component.literal(technique.displayName() + "!"));
        }
        float damage = scaledDamage(player, data, technique, comprehension);
        // Duration is 100 ticks plus up to 100 more: comprehension 0.5 gives 150.
        int duration = 100 + Math.round(100 * comprehension);
        // Range grows by up to half: a base of 8 at full comprehension reaches 12.
        double range = technique.range() * (1.0 + 0.5 * comprehension);
        String key = shortId(technique);
        switch (technique.type()) {
            case MELEE_SINGLE, RANGED_PROJECTILE -> {
                LivingEntity target = aimed(player, range);
                // Finding no target still counts as success; qi and cooldown are not refunded.
                if (target == null) return new CastResult(true, Component.literal(technique.displayName() + " finds no target"));
                strike(level, player, data, target, damage, duration, key);
            }
            case MELEE_AOE, RANGED_AOE, PRESSURE, DOMAIN -> {
                // Area techniques reach at least 2 blocks, however short their range.
                for (LivingEntity target : around(player, Math.max(2.0, range))) {
                    strike(level, player, data, target, damage, duration, key);
                }
                if (technique.type() == TechniqueType.DOMAIN) sendScreenShake(player, 0.6f, 20, 0);
            }
            case DEBUFF -> {
                for (LivingEntity target : around(player, Math.max(2.0, range))) {
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 1));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0));
                }
            }
            case BUFF -> {
                SkillBuff.attackBonus(player, data, key, 2.0 + 4.0 * comprehension, duration);
                SkillBuff.defenseBonus(data, 0.2f + 0.3f * comprehension, duration);
            }
            case HEAL -> SkillBuff.regen(data, 1.0f + comprehension, duration);
            case MOVEMENT -> {
                SkillBuff.speedBonus(player, data, key, 0.2 + 0.3 * comprehension, duration);
                SkillBuff.cloudWalk(data, duration);
            }
        }
        return new CastResult(true, Component.literal(technique.displayName() + "!"));
    }

    /** The technique's id without its organization prefix, as hit effects are keyed. */
    private static String shortId(MartialTechnique technique) {
        String prefix = technique.organization().map(o -> o.getSerializedName() + "_").orElse("");
        // An id of "tang_rain" for organization "tang" becomes "rain"; an id without the prefix is
        // used whole.
        return technique.id().startsWith(prefix) ? technique.id().substring(prefix.length()) : technique.id();
    }

    private static void strike(ServerLevel level, ServerPlayer player, QiData data, LivingEntity target,
                               float damage, int duration, String key) {
        target.hurtServer(level, player.damageSources().playerAttack(player), damage);
        TechniqueHitEffect effect = TechniqueHitEffects.get(key);
        if (effect != null) effect.apply(level, player, target, data, damage, duration);
    }

    /** The nearest living thing in front of the caster within {@code range}, or null. */
    private static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        return around(player, range).stream()
                .filter(e -> e.getEyePosition().subtract(eye).normalize().dot(look) > 0.8)
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .orElse(null);
    }

    /** Living things other than the caster and its allies within {@code range}. */
    private static List<LivingEntity> around(ServerPlayer player, double range) {
        // The box only narrows the search; the distance check makes the reach a sphere around the
        // caster.
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(range),
                e -> e != player && e.isAlive() && !player.isAlliedTo(e) && e.distanceToSqr(player) <= range * range);
    }

    // ── shared looks ──

    /** Shakes the player's screen. */
    public static void sendScreenShake(ServerPlayer player, float intensity, int durationTicks, int shakeType) {
        PacketDistributor.sendToPlayer(player, new ScreenShakePayload(intensity, durationTicks, shakeType));
    }

    /** The particle a domain of this organization is drawn with, from its primary element. */
    public static ParticleOptions getDomainParticlePublic(Organization org) {
        if (org == null) return ParticleTypes.ENCHANT;
        // Demonic organizations use soul fire whatever their element.
        if (org.isDemonic()) return ParticleTypes.SOUL_FIRE_FLAME;
        FengShuiElement element = org.getPrimaryElement();
        if (element == null) return ParticleTypes.ENCHANT;
        return switch (element) {
            case WOOD -> ParticleTypes.HAPPY_VILLAGER;
            case FIRE -> ParticleTypes.FLAME;
            case EARTH -> ParticleTypes.WAX_OFF;
            case METAL -> ParticleTypes.CRIT;
            case WATER -> ParticleTypes.SNOWFLAKE;
            default -> ParticleTypes.ENCHANT;
        };
    }
}
