/*
 * Implements an item that, used on a block, looks for a pill furnace at the clicked position or
 * the block above it. On the server it then checks sees(): players who pass get the furnace's
 * convergence view from PillConvergence.open, and the rest get a grey mist message. Client-side
 * uses end at once with SUCCESS, and only the server does the lookup and the check.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

/** Used on a pill furnace to open its convergence view. */
public final class PillMirrorItem extends Item {

    public PillMirrorItem(Properties properties) {
        super(properties);
    }

    /** Creative players, or alchemists of mastery rank 4 and above. */
    public static boolean sees(Player p) {
        // Creative mode skips the rank check; for example, a survival player at mastery rank 3
        // fails and sees only mist.
        return p.isCreative()
                || AlchemistAttachments.mastery(p).rank() >= 4;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client neither cast matches, so the item reports success without acting and
        // leaves the real work to the server copy of this call.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp)
                || !(ctx.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos furnace = furnace(level, ctx.getClickedPos());
        // With no furnace found the item returns PASS instead of claiming the click.
        if (furnace == null) return InteractionResult.PASS;
        if (!sees(sp)) {
            // Not enough mastery: the mirror shows only mist.
            sp.sendSystemMessage(Component.translatable(
                    "murimcraft.pill_mirror.mist").withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        PillConvergence.open(sp, level, furnace);
        return InteractionResult.SUCCESS;
    }

    /** The furnace at the clicked block or directly above it, if any. */
    @Nullable
    static BlockPos furnace(ServerLevel level, BlockPos pos) {
        // The clicked block is checked first, so a furnace that is clicked directly wins over one
        // that sits above the clicked block.
        if (level.getBlockEntity(pos) instanceof PillFurnaceBlockEntity)
            return pos;
        if (level.getBlockEntity(pos.above()) instanceof PillFurnaceBlockEntity)
            return pos.above();
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display,
                                Consumer<Component> tooltip,
                                TooltipFlag flag) {
        // The tooltip is the same fixed description for every stack, whatever its state.
        tooltip.accept(Component.translatable("item.murimcraft.pill_mirror.desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
