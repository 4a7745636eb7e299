/*
 * Sect token item: right-clicking a sect villager sends the stack to SectTokens.show on the
 * server, and the tooltip reads the stack's TOKEN component to show its sect, rank and bearer.
 */
package com.syrobex.murimcraft.identity;

import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** The token in a hand. Used on a sect villager, it is shown and judged by {@link SectTokens#show}. */
public final class SectTokenItem extends Item {
    public SectTokenItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                   LivingEntity target, InteractionHand hand) {
        // Any other target returns PASS, so the click falls through to normal entity interaction.
        if (!(target instanceof SectVillager master)) return InteractionResult.PASS;
        // Only the server player runs the check, but both sides return SUCCESS so client and
        // server agree the click was used.
        if (player instanceof ServerPlayer sp) {
            SectTokens.show(sp, stack, master);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                 java.util.function.Consumer<Component> out, TooltipFlag flag) {
        // Name the token's sect, rank and bearer.
        TokenData data = stack.get(IdentityItems.TOKEN.get());
        // A stack without a TOKEN component shows a single blank line.
        if (data == null) {
            out.accept(Component.translatable("murimcraft.token.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        out.accept(Component.translatable("sect.murimcraft." + data.sect().getPath())
                .withStyle(ChatFormatting.GOLD));
        // The rank key uses the sect's namespace, not its path: sect murimcraft:wudang with rank
        // "elder" gives hierarchy.murimcraft.elder.
        out.accept(Component.translatable("hierarchy." + data.sect().getNamespace() + "." + data.rank())
                .withStyle(ChatFormatting.GRAY));
        // The codec gives ownerName "" when owner_name is absent, so the bearer line is skipped.
        if (!data.ownerName().isEmpty()) {
            out.accept(Component.translatable("murimcraft.token.owner", data.ownerName())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
