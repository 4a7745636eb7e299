package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.combat.PathSignature;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A hidden weapon (needle, dagger, pellet, smoke bomb): used, one is thrown as a
 * {@link ThrownWeapon} along the look at this item's velocity. Its damage and whether it can be
 * picked up again are the stack's {@link HiddenWeaponStats}.
 */
public class HiddenWeaponItem extends Item {

    /** The kinds the older hidden-weapon registry names, each with its throw velocity. */
    public enum HiddenWeaponType {
        /**
         * Each velocity is handed to shootFromRotation, so the smoke bomb flies slowest and the
         * needle fastest.
         */
        POISON_NEEDLE(2.6f), TANG_COIN(2.4f), SMOKE_BOMB(1.4f);

        public final float velocity;

        HiddenWeaponType(float velocity) {
            this.velocity = velocity;
        }
    }

    private final float velocity;

    public HiddenWeaponItem(Item.Properties properties, float velocity) {
        super(properties);
        this.velocity = velocity;
    }

    public HiddenWeaponItem(Item.Properties properties, HiddenWeaponType type) {
        this(properties, type.velocity);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the throw, cooldown and spending happen on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        return useFromStack(server, sp, player.getItemInHand(hand));
    }

    /** Throws one from {@code stack}; a stack on cooldown throws nothing. */
    public InteractionResult useFromStack(ServerLevel level, ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        ThrownWeapon shot = new ThrownWeapon(level, player, stack.copyWithCount(1));
        // The 0F is the extra pitch offset and 0.4F the random spread of the throw.
        shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0F, velocity, 0.4F);
        // If the level refuses the entity, nothing is spent and no cooldown is set.
        if (!level.addFreshEntity(shot)) return InteractionResult.PASS;
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 0.4F, 1.6F);
        // The cooldown is keyed by a copy taken before the stack shrinks, so a last throw still
        // sets it; the path signature may shorten it afterwards.
        ItemStack thrown = stack.copyWithCount(1);
        var cooldown = thrown.get(DataComponents.USE_COOLDOWN);
        // USE_COOLDOWN is in seconds and cooldowns in ticks: 0.5 s gives 10 ticks, and anything
        // under a tick is raised to 1.
        if (cooldown != null) player.getCooldowns().addCooldown(thrown, Math.max(1, Math.round(cooldown.seconds() * 20)));
        PathSignature.throwCooldown(player, thrown);
        // A creative thrower keeps the stack.
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }
}
