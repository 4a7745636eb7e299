/*
 * Defines an item for player-made divine weapons whose behaviour depends on the stack's
 * `Divines.CUSTOM` record and the item's fixed `path`. The name comes from that record when it
 * holds a non-empty name. Using the item first opens the naming screen until the record counts as
 * named. After that, the "hidden" path throws a dagger projectile and every other path falls
 * through to the parent item.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.forge.artifact.DivineArtifactItem;
import com.syrobex.murimcraft.item.HiddenWeaponStats;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ThrownWeapon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 직접 만든 신병. 표시 이름은 스택의 CUSTOM 컴포넌트에서 가져온다.
 */
public final class CustomDivineItem extends DivineArtifactItem {
    /**
     * The path is fixed for each registered item instance; `use` compares it with "hidden" to
     * choose the throwing behaviour.
     */
    private final String path;

    public CustomDivineItem(Properties properties, String path) {
        super(properties, false);
        this.path = path;
    }

    public String path() {
        return path;
    }

    @Override
    public Component getName(ItemStack stack) {
        CustomDivine c = stack.get(Divines.CUSTOM.get());
        // An absent record or an empty name falls back to the item's normal translated name.
        if (c != null && !c.name().isEmpty()) return Component.literal(c.name());
        return super.getName(stack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CustomDivine c = stack.get(Divines.CUSTOM.get());
        // 이름이나 속성이 아직 없으면 명명 화면을 연다.
        if (c != null && !c.named()) {
            // Only the server opens the naming screen, but both sides return SUCCESS so the hand
            // use is consumed consistently.
            if (player instanceof ServerPlayer sp) DivineNaming.open(sp, hand);
            return InteractionResult.SUCCESS;
        }
        // 암기형은 쓰면 비도를 던진다.
        if (path.equals("hidden")) {
            // Passing a null player makes the sound audible to every nearby player, including the
            // thrower.
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.5f, 1.9f);
            if (level instanceof ServerLevel server) {
                // The thrown dagger is a new stack built here, so nothing is taken from the
                // inventory; it carries `HiddenWeaponStats` of 7 with the flag false.
                var shadow = new ItemStack(MurimItems.THROWING_DAGGER.get());
                shadow.set(MurimItems.HIDDEN_WEAPON.get(), new HiddenWeaponStats(7f, false));
                // The projectile is launched from the player's facing with roll 0, velocity 2.4
                // and inaccuracy 0.2.
                Projectile.spawnProjectileFromRotation(ThrownWeapon::new, server, shadow, player, 0f, 2.4f, 0.2f);
            }
            // The 12-tick cooldown is applied on both sides, which limits throws to one every 0.6
            // seconds at 20 ticks per second.
            player.getCooldowns().addCooldown(stack, 12);
            return InteractionResult.SUCCESS;
        }
        return super.use(level, player, hand);
    }
}
