/*
 * Stores a count of taels as one integer data component on a bag stack, capped at MAX. On the
 * server, a plain use pulls tael stacks out of inventory slots below 36 into the bag, and a
 * sneaking use pays out at most one default-size stack. The stored amount is read and written
 * through count and set, and set drops the component once the amount reaches zero. The tooltip
 * reads the same component.
 */
package com.syrobex.murimcraft.item;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * 裝銀兩的布袋：右鍵把物品欄裡的銀兩存入，「蹲下」右鍵取出一疊。
 * 數量記在物品上，顯示在 tooltip（{@link TooltipDisplay}）。
 */
public class TaelBagItem extends Item {
    /**
     * Upper bound on the stored count; set clamps to it, and deposit takes no more from the
     * inventory than the bag still has room for.
     */
    public static final int MAX = 1_000_000;

    public TaelBagItem(Properties properties) {
        super(properties);
    }

    /**
     * A bag without the component reads as 0, which matches set removing it at zero or below.
     */
    public static int count(ItemStack bag) {
        return bag.getOrDefault(MurimItems.TAELS.get(), 0);
    }

    /**
     * Zero or a negative amount removes the component instead of storing it; larger values are
     * clamped, so set(bag, 1_200_000) stores 1_000_000.
     */
    public static void set(ItemStack bag, int n) {
        if (n <= 0) {
            bag.remove(MurimItems.TAELS.get());
        } else {
            bag.set(MurimItems.TAELS.get(), Math.min(n, MAX));
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; every inventory and bag change happens on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack bag = player.getItemInHand(hand);
        // Snapshot taken so the sound plays only when coins actually moved; a withdraw from an
        // empty bag or a deposit into a full one stays silent.
        int before = count(bag);
        if (player.isShiftKeyDown()) {
            withdraw(serverPlayer, bag);
        } else {
            deposit(serverPlayer, bag);
        }
        // 數量有變才播一聲鎖鏈響。
        if (count(bag) != before) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.7F, 1.5F);
        }
        return InteractionResult.SUCCESS;
    }

    private static void deposit(ServerPlayer player, ItemStack bag) {
        var inv = player.getInventory();
        // Room left in the bag; the loop stops once it reaches zero. Example: the bag holds
        // 999_990 and a slot holds 64 taels, so take is 10 and 54 stay in the slot.
        int room = MAX - count(bag);
        int moved = 0;
        // Math.min also covers containers with fewer than 36 slots, and the room > 0 test ends the
        // scan early when the bag fills.
        for (int i = 0; i < Math.min(36, inv.getContainerSize()) && room > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL.get())) {
                int take = Math.min(room, s.getCount());
                s.shrink(take);
                room -= take;
                moved += take;
            }
        }
        set(bag, count(bag) + moved);
    }

    private static void withdraw(ServerPlayer player, ItemStack bag) {
        // At most one default-size stack per use; with 150 in the bag and a max stack size of 64,
        // out is 64 and 86 remain.
        int out = Math.min(count(bag), MurimItems.TAEL.get().getDefaultMaxStackSize());
        if (out <= 0) {
            return;
        }
        set(bag, count(bag) - out);
        ItemStack stack = new ItemStack(MurimItems.TAEL.get(), out);
        // Inventory.add shrinks the stack by what fits; whatever is left is dropped at the player
        // so the withdrawn coins are not lost.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.spawnAtLocation(player.level(), stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        int n = count(stack);
        // The count is grouped with US separators, so 12345 shows as 12,345.
        out.accept(n <= 0
                ? Component.translatable("murimcraft.tael_bag.empty").withStyle(ChatFormatting.GRAY)
                : Component.translatable("murimcraft.tael_bag.holds", NumberFormat.getIntegerInstance(Locale.US).format(n))
                        .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("murimcraft.tael_bag.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
