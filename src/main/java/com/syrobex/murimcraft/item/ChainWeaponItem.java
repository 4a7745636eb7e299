package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.combat.PathSignature;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The item a {@link ChainWeapon} is thrown from — shared by the rope dart and
 * the meteor hammer.
 */
public abstract class ChainWeaponItem extends Item {
	protected ChainWeaponItem(Properties properties) {
		super(properties);
	}

	protected abstract ChainWeapon create(ServerLevel level, LivingEntity owner, ItemStack stack);

	/** The sound of throwing this particular weapon. */
	protected abstract void throwSound(Level level, LivingEntity thrower, SoundSource source);

	/** The data, read back off the stack for anything outside the projectile. */
	@Nullable
	public static ChainWeaponStats stats(ItemStack stack) {
		// Null both for items that are not chain weapons and for chain weapon stacks that carry no
		// stats component.
		return stack.getItem() instanceof ChainWeaponItem ? stack.get(MurimItems.CHAIN_WEAPON.get()) : null;
	}

	/**
	 * Which hand carries a chain weapon, main hand first; null if neither.
	 */
	@Nullable
	public static InteractionHand heldHand(LivingEntity owner) {
		// Matches any chain weapon, unlike the ChainWeapon version, which matches only its own
		// item.
		if (owner.getMainHandItem().getItem() instanceof ChainWeaponItem) return InteractionHand.MAIN_HAND;
		if (owner.getOffhandItem().getItem() instanceof ChainWeaponItem) return InteractionHand.OFF_HAND;
		return null;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		ChainWeaponStats stats = stats(stack);
		if (stats == null) {
			return InteractionResult.PASS;
		}

		// The sound plays on both sides so the thrower hears it at once; only the server spawns
		// the projectile.
		throwSound(level, player, SoundSource.PLAYERS);
		if (level instanceof ServerLevel server) {
			// A one-item copy rides on the projectile, so the held stack is not consumed and can
			// be thrown again.
			Projectile.spawnProjectileFromRotation(this::create, server, stack.copyWithCount(1),
					player, 0.0F, stats.speed(), 0.2F);
			// The cooldown is set only where the throw really happened.
			PathSignature.throwCooldown(player, stack);
		}
		player.awardStat(Stats.ITEM_USED.get(this));
		return InteractionResult.SUCCESS;
	}

	/**
	 * A throw made without a click, aimed at a living target's upper body.
	 */
	public static void throwAt(ServerLevel level, LivingEntity thrower,
			net.minecraft.world.InteractionHand hand, LivingEntity target) {
		// Aims at 60% of the target's height: for a 1.8-block player, 1.08 above the feet.
		throwAt(level, thrower, hand, target.position().add(0.0, target.getBbHeight() * 0.6, 0.0));
	}

	/**
	 * A throw made without a click, aimed at a point. Returns the spawned head, or null
	 * if the hand holds no chain weapon.
	 */
	public static @Nullable ChainWeapon throwAt(ServerLevel level, LivingEntity thrower,
			net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 aim) {
		ItemStack stack = thrower.getItemInHand(hand);
		ChainWeaponStats stats = stats(stack);
		// The pattern binding is needed to reach the instance methods throwSound and create from a
		// static context.
		if (!(stack.getItem() instanceof ChainWeaponItem item) || stats == null) {
			return null;
		}

		// Hostile, not player, source, because a throw made without a click comes from a mob.
		item.throwSound(level, thrower, SoundSource.HOSTILE);

		/* `true` sends the swing to nearby players too */
		thrower.swing(hand, stack.getAttackAnimation(), true);

		ChainWeapon head = item.create(level, thrower, stack.copyWithCount(1));
		Vec3 from = ChainWeapon.hand(thrower);
		// Starts at the hand, not the spawn default, so the cord line and the catch point agree.
		head.setPos(from);
		Vec3 d = aim.subtract(from);
		// Inaccuracy 1.0 gives a slight spread, unlike the player throw's 0.2 from the rotation
		// helper.
		head.shoot(d.x, d.y, d.z, stats.speed(), 1.0F);
		level.addFreshEntity(head);
		return head;
	}
}
