/*
 * Thrown rope dart entity built on ChainWeapon, supplying its default item, ROPE_DART stats and
 * its reel, catch and block-hit sounds. strike deals thrown damage. Only if that lands on a living
 * target does it play a hit sound, apply and spend a coating on the thrower's held weapon, and
 * wear that weapon by one durability. It then pulls the target toward the thrower when pulls
 * allows it.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.alchemy.Coating;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.PathSignature;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The thrown rope dart entity; it can pull smaller targets toward the thrower. */
public class RopeDart extends ChainWeapon {

    public static final double PULL = 2.0;

    public RopeDart(final EntityType<? extends RopeDart> type, final Level level) {
        super(type, level);
    }

    /**
     * Server-side constructor that binds the registered rope dart entity type and passes the
     * thrower and weapon stack to ChainWeapon.
     */
    public RopeDart(final ServerLevel level, final LivingEntity thrower, final ItemStack weapon) {
        super(MurimItems.ROPE_DART_ENTITY.get(), level, thrower, weapon);
    }

    @Override
    protected Item getDefaultItem() {
        return MurimItems.ROPE_DART.get();
    }

    @Override
    protected ChainWeaponStats defaultStats() {
        return ChainWeaponStats.ROPE_DART;
    }

    @Override
    protected void reelSound() {
        sound(SoundEvents.FISHING_BOBBER_RETRIEVE, position(), 0.6f, 1.3f);
    }

    @Override
    protected void catchSound(final Entity thrower) {
        sound(SoundEvents.CHAIN_PLACE, thrower.position(), 0.5f, 1.6f);
    }

    @Override
    protected void blockSound() {
        sound(SoundEvents.TRIDENT_HIT_GROUND, position(), 0.5f, 1.5f);
    }

    /** Thrown damage, coating applied from the held weapon, then the target pulled in if it is
     *  small enough. */
    @Override
    protected void strike(final ServerLevel level, final Entity hit) {
        final Entity thrower = getOwner();
        final float damage = stats().damage();
        // Zero or negative damage skips everything below, including the coating, durability and
        // pull.
        if (damage <= 0) return; // nothing to strike with
        final boolean hurt = hit.hurtServer(level,
                level.damageSources().thrown(this, thrower), damage);
        // The sound, coating, wear and pull all require that hurtServer accepted the damage and
        // that the target is living.
        if (!hurt || !(hit instanceof LivingEntity living)) return;
        sound(SoundEvents.TRIDENT_HIT,
                hit.position().add(0, hit.getBbHeight() * 0.5, 0), 0.7f, 1.3f);
        // A thrower that is not living, or one for which heldHand returns null, skips the coating
        // and durability steps.
        final InteractionHand hand = thrower instanceof LivingEntity l ? heldHand(l) : null;
        if (hand != null) {
            // The cast holds because hand is non-null only when thrower matched LivingEntity
            // above.
            final LivingEntity owner = (LivingEntity) thrower;
            final ItemStack held = owner.getItemInHand(hand);
            final Coating coating = held.get(MurimItems.COATING.get());
            // The coating applies only while it has hits left and the target survived the damage.
            if (coating != null && coating.hits() > 0 && living.isAlive()) {
                Poisons.afflict(living, coating, owner,
                        PathSignature.coatingFactor(owner, held));
                // When spent() is empty, the component is removed. Otherwise the stack gets the
                // reduced coating.
                coating.spent().ifPresentOrElse(
                        spent -> held.set(MurimItems.COATING.get(), spent),
                        () -> held.remove(MurimItems.COATING.get()));
            }
            // Wear happens on every landed living hit with a held hand, coated or not.
            held.hurtAndBreak(1, owner, hand);
        }
        // The pull needs a non-null thrower and a target still alive after the damage and poison.
        if (thrower != null && living.isAlive() && pulls(thrower, living))
            pull(living, thrower);
    }

    /** The rope pulls only non-player targets smaller than the thrower. */
    public static boolean pulls(final Entity thrower, final LivingEntity target) {
        // Compares bounding-box width times height, strictly. A thrower of 0.6 by 1.8 (1.08) pulls
        // a 0.6 by 0.7 target (0.42), but never one of equal area.
        return !(target instanceof Player)
                && target.getBbWidth() * target.getBbHeight()
                        < thrower.getBbWidth() * thrower.getBbHeight();
    }

    /** Horizontal pull speed toward the thrower. */
    static final double PULL_SPEED = 0.5;
    /** A small snap upward. */
    static final double PULL_LIFT = 0.22;

    static void pull(final LivingEntity target, final Entity thrower) {
        // Multiplying y by 0 keeps only the horizontal offset, so height differences do not steer
        // the pull.
        final Vec3 toward = thrower.position().subtract(target.position()).multiply(1, 0, 1);
        // Below a squared length of 1e-4 (under 0.01 blocks apart), normalizing would be
        // meaningless, so no pull happens.
        if (toward.lengthSqr() < 1.0E-4) return;
        final Vec3 dir = toward.normalize();
        // Replaces the target's motion rather than adding to it. With the thrower 3 blocks along
        // +x and 4 along +z, dir is (0.6, 0, 0.8) and the velocity becomes (0.3, 0.22, 0.4).
        target.setDeltaMovement(dir.x * PULL_SPEED, PULL_LIFT, dir.z * PULL_SPEED);
        // Marks the entity so the new velocity is sent to clients.
        target.needsSync = true;
    }
}
