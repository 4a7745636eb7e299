/*
 * Shared helpers for settlement life events. They find living sect villagers in a site, spawn
 * villagers with a profession and sect, apply and clear a set of status effects, and emit particle
 * puffs around them. Lookups rely on the site's area box, which tagged widens.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

public final class LifeActors {
    private LifeActors() {
    }

    public static List<SectVillager> residents(ServerLevel level, SettlementSite site) {
        // Only living villagers whose boxes intersect the site area are returned.
        return level.getEntitiesOfClass(SectVillager.class, site.area(), LivingEntity::isAlive);
    }

    public static List<SectVillager> tagged(ServerLevel level, SettlementSite site, String tag) {
        // The area is widened by 8 blocks on every side, so tagged villagers standing just outside
        // the site are still found.
        return level.getEntitiesOfClass(SectVillager.class, site.area().inflate(8.0),
                v -> v.isAlive() && v.entityTags().contains(tag));
    }

    public static boolean healer(SectVillager villager) {
        VillageProfession profession = villager.profession();
        return profession == VillageProfession.ALCHEMIST || profession == VillageProfession.HERBALIST;
    }

    public static SectVillager spawn(ServerLevel level, BlockPos pos, VillageProfession profession, net.minecraft.resources.Identifier sect) {
        // Soldiers and martial artists use the warrior entity type, and all other professions use
        // the ordinary villager type.
        SectVillager villager = (profession == VillageProfession.SOLDIER || profession == VillageProfession.MARTIAL_ARTIST
                ? MurimVillages.WARRIOR.get() : MurimVillages.VILLAGER.get()).create(level, EntitySpawnReason.EVENT);
        if (villager == null) {
            return null;
        }
        // A null sect falls back to DivineCult.SECT.
        villager.setSect(sect == null ? DivineCult.SECT : sect);
        villager.setProfession(profession);
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
        level.addFreshEntity(villager);
        return villager;
    }

    public static void afflict(LivingEntity villager, boolean hunger) {
        // Effects last 220 ticks, 11 seconds at 20 ticks per second, at amplifier 0 (level I), not
        // ambient and with particles shown.
        villager.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.WEAKNESS, 220, 0, false, true));
        villager.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 220, 0, false, true));
        if (hunger) {
            villager.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.HUNGER, 220, 0, false, true));
        }
    }

    /**
     * Removes all three effects whatever applied them, including hunger when afflict was called
     * without it.
     */
    public static void clearAffliction(LivingEntity villager) {
        villager.removeEffect(net.minecraft.world.effect.MobEffects.WEAKNESS);
        villager.removeEffect(net.minecraft.world.effect.MobEffects.SLOWNESS);
        villager.removeEffect(net.minecraft.world.effect.MobEffects.HUNGER);
    }

    public static void plaguePuff(ServerLevel level, LivingEntity villager) {
        // sendParticles sends from the server to clients in range; the sneeze is sent 1.4 blocks
        // above the feet, the dust at 1.0.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNEEZE,
                villager.getX(), villager.getY() + 1.4, villager.getZ(), 2, 0.2, 0.15, 0.2, 0.01);
        // Dust particles take a packed RGB colour and a scale.
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x5C8A4A, 1.15F),
                villager.getX(), villager.getY() + 1.0, villager.getZ(), 3, 0.25, 0.35, 0.25, 0.01);
    }

    public static void unrestPuff(ServerLevel level, LivingEntity villager) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                villager.getX(), villager.getY() + 1.6, villager.getZ(), 1, 0.2, 0.15, 0.2, 0.0);
    }

    public static void poisonPuff(ServerLevel level, double x, double y, double z) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.WITCH, x, y, z, 4, 0.25, 0.2, 0.25, 0.01);
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x3A6B32, 1.3F),
                x, y, z, 3, 0.2, 0.15, 0.2, 0.01);
    }

    public static net.minecraft.resources.Identifier sect(String path) {
        // Builds an identifier in the murimcraft namespace, so sect("x") gives murimcraft:x.
        return net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    public static void discardTagged(ServerLevel level, net.minecraft.world.phys.AABB area, String tag) {
        // Discards every matching villager in the box, living or dead, removing it without a
        // death.
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, area, v -> v.entityTags().contains(tag))) {
            villager.discard();
        }
    }
}
