/*
 * Handles right-clicking a block with this item on the server: `useOn` resolves the clicked
 * position to an anvil through `anvil`, checks the player's smithing rank, and then either sends a
 * grey message or hands the anvil position to `ConvergencePayloads.open`. `anvil` accepts a
 * clicked anvil directly, or searches around a clicked hearth for the nearest anvil.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithingHearthBlockEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/** 대장의 눈. 모루(또는 화덕 옆 모루)에 쓰면 수렴 화면을 연다. 단련 등급이 5 미만이면 안개 메시지만 보인다. */
public final class SmithsEyeItem extends Item {
    public SmithsEyeItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, or with no server player, the use is reported as a success without doing
        // anything, so all real work happens on the server.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp) || !(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos anvil = anvil(level, ctx.getClickedPos());
        // Returning PASS when no anvil resolves lets normal block interaction continue; the rank
        // check is never reached.
        if (anvil == null) return InteractionResult.PASS; // 모루도, 모루 가까운 화덕도 아니다
        // Creative players skip the rank check; for others, rank 0 through 4 only produces the
        // message.
        if (Smithing.rank(sp) < 5 && !sp.isCreative()) { // 등급 부족
            sp.sendSystemMessage(Component.translatable("murimcraft.smiths_eye.fog").withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // The resolved anvil position is passed on, not the clicked one, so clicking a hearth
        // opens the screen for the nearest anvil.
        ConvergencePayloads.open(sp, level, anvil);
        return InteractionResult.SUCCESS;
    }

    /** 닿은 것이 모루면 그 자리, 화덕이면 주변(수평 4칸, 위아래 1칸)에서 모루를 찾아 준다. */
    static BlockPos anvil(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MurimAnvilBlockEntity) return pos;
        if (!(level.getBlockEntity(pos) instanceof SmithingHearthBlockEntity)) return null;
        BlockPos best = null;
        // The box is 9×3×9, which is 243 positions around the hearth; the hearth's own position is
        // included but is not an anvil.
        for (BlockPos q : BlockPos.betweenClosed(pos.offset(-4, -1, -4), pos.offset(4, 1, 4))) {
            // The strict comparison means that among equally distant anvils, the first one visited
            // keeps its place.
            if (level.getBlockEntity(q) instanceof MurimAnvilBlockEntity
                    && (best == null || q.distSqr(pos) < best.distSqr(pos))) best = q.immutable();
        }
        return best; // 화덕에 가장 가까운 모루
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same fixed translated line for every stack.
        tooltip.accept(Component.translatable("item.murimcraft.smiths_eye.desc").withStyle(ChatFormatting.GRAY));
    }
}
