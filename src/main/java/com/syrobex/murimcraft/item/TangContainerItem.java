/*
 * A throwing-weapon container item configured with an ammo item, a capacity and a throw speed.
 * While this exact stack sits in one of the nine hotbar slots of a server player, each inventory
 * tick asks TangThrow to top it up to cap. A server-side use refills once more, then asks
 * TangThrow to shoot, playing a throw sound on success and showing an overlay reason on failure.
 * The tooltip shows TangThrow.load against cap.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.tang.TangThrow;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** 暗器容器：放在快捷欄時自動補彈，右鍵投擲（見 {@link TangThrow}）。 */
public class TangContainerItem extends Item {
    /**
     * Item whose fresh stacks are passed to TangThrow for both refilling and shooting.
     */
    private final Item ammo;
    /**
     * Capacity passed to refill and shown as the tooltip maximum.
     */
    private final int cap;
    private final float velocity;

    public TangContainerItem(Properties properties, Item ammo, int cap, float velocity) {
        super(properties);
        this.ammo = ammo;
        this.cap = cap;
        this.velocity = velocity;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Stacks in the offhand or main inventory are not refilled here; only hotbar slots count.
        if (!(entity instanceof ServerPlayer player) || !inHotbar(player, stack)) {
            return;
        }
        TangThrow.refill(player, stack, new ItemStack(ammo), cap);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        TangThrow.ensureHook();
        // Refilling at use time as well means a stack used from outside the hotbar still loads
        // before the throw.
        TangThrow.refill(sp, stack, new ItemStack(ammo), cap);
        if (!TangThrow.shoot(server, sp, stack, new ItemStack(ammo), velocity)) {
            // Throwing daggers report the full message when TangThrow.room is false; every other
            // failure shows the empty message.
            player.sendOverlayMessage(Component.translatable(
                    ammo == MurimItems.THROWING_DAGGER.get() && !TangThrow.room(player)
                            ? "murimcraft.tang.ammo.full" : "murimcraft.tang.ammo.empty"));
            return InteractionResult.FAIL;
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.35f,
                ammo == MurimItems.THROWING_NEEDLE.get() ? 1.8f : 1.2f);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("murimcraft.tang.ammo.count", TangThrow.load(stack), cap)
                .withStyle(ChatFormatting.GRAY));
    }

    private static boolean inHotbar(ServerPlayer player, ItemStack stack) {
        for (int i = 0; i < 9; i++) {
            // Identity comparison: an equal but different stack in the hotbar does not count.
            if (player.getInventory().getItem(i) == stack) {
                return true;
            }
        }
        return false;
    }
}
