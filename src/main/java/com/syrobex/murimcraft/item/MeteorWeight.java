/*
 * Entity for the meteor hammer's thrown weight. It plugs into ChainWeapon by giving the default
 * item, the default stats and the sounds for reeling, catching and blocking. When the weight
 * strikes, it may arm a guard break on the wielder for exactly one hurt call, deals mace or thrown
 * damage, and then, if a living target was hit, wears the held weapon. A target that is still
 * alive is then knocked back and staggered as the stats allow.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.guard.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The thrown weight of the meteor hammer, a chain weapon. */
public class MeteorWeight extends ChainWeapon {

    public MeteorWeight(EntityType<? extends MeteorWeight> type, Level level) {
        super(type, level);
    }

    /**
     * Server-side constructor, with the entity type fixed to the registered meteor weight.
     */
    public MeteorWeight(ServerLevel level, LivingEntity thrower, ItemStack stack) {
        super(MurimItems.METEOR_WEIGHT_ENTITY.get(), level, thrower, stack);
    }

    @Override
    protected Item getDefaultItem() {
        return MurimItems.METEOR_HAMMER.get();
    }

    @Override protected ChainWeaponStats defaultStats() { return ChainWeaponStats.METEOR_HAMMER; }
    @Override protected void reelSound() { sound(SoundEvents.CHAIN_FALL, position(), 0.7F, 0.7F); }
    @Override protected void catchSound(Entity owner) { sound(SoundEvents.CHAIN_PLACE, owner.position(), 0.7F, 0.75F); }
    @Override protected void blockSound() { sound(SoundEvents.MACE_SMASH_GROUND, position(), 0.5F, 1.2F); }

    /** Mace damage when a living owner swings it, thrown damage otherwise. */
    public DamageSource blow(ServerLevel level) {
        // A living owner makes the damage a mace hit credited to the wielder; a null or non-living
        // owner gives thrown damage with this entity as the direct source.
        Entity o = getOwner();
        return o instanceof LivingEntity living
                ? level.damageSources().mace(living)
                : level.damageSources().thrown(this, o);
    }

    @Override
    protected void strike(ServerLevel level, Entity target) {
        Entity o = getOwner();
        ChainWeaponStats s = stats();
        // With no damage stat, the strike does nothing at all: no guard break, no sound and no
        // effects.
        if (s.damage() <= 0) return;
        // Arm the guard break for this blow and clear it again right after.
        if (o instanceof LivingEntity wielder && s.guardBreak() > 0) {
            Guard.armBreak(wielder, s.guardBreak());
        }
        DamageSource src = blow(level);
        boolean hit = target.hurtServer(level, src, s.damage());
        // Disarmed under the same condition it was armed, whether or not the hit landed, so the
        // break never carries over to a later attack.
        if (o instanceof LivingEntity wielder && s.guardBreak() > 0) {
            Guard.disarm(wielder);
        }
        // Chain snap at the middle of the target.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // The pitch varies randomly between 0.7 and 0.85.
        sound(SoundEvents.CHAIN_BREAK, at, 0.9F, 0.7F + random.nextFloat() * 0.15F);
        // Misses and non-living targets stop after the chain sound.
        if (!hit || !(target instanceof LivingEntity living)) return;
        sound(SoundEvents.MACE_SMASH_AIR, at, 0.8F, 1.1F);
        // Each landed blow wears the held weapon.
        InteractionHand hand = o instanceof LivingEntity l2 ? heldHand(l2) : null;
        // If heldHand finds no hand, the weapon takes no wear.
        if (hand != null) ((LivingEntity) o).getItemInHand(hand).hurtAndBreak(1, (LivingEntity) o, hand);
        // A target killed by the blow gets no knockback or stagger.
        if (!living.isAlive()) return;
        // Knock back away from the owner (or along the flight), then stagger and stop sprinting.
        Vec3 from = o != null ? o.position() : position().subtract(getDeltaMovement());
        if (s.knockback() > 0) {
            // knockback pushes against the given vector, so with the owner at x=0 and the target
            // at x=3 the ratio is -3 and the target is pushed toward +x, away from the owner.
            living.knockback(s.knockback(), from.x - living.getX(), from.z - living.getZ(), src, s.damage());
        }
        if (s.stagger() > 0) {
            // The stagger lasts s.stagger() ticks at amplifier 0, with no particles and no icon,
            // and is credited to the owner.
            living.addEffect(new MobEffectInstance(MurimEffects.STAGGERED, s.stagger(), 0, false, false, false), o);
            living.setSprinting(false);
        }
    }
}
