package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.create.CreatedArts;
import com.syrobex.murimcraft.create.CreatedCast;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A manual carrying a created art as a data component. A manual without that component does
 * nothing; a filled one casts its art on use through {@link CreatedCast#release}.
 */
public class OriginalManualItem extends Item {

    public OriginalManualItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // Client-side use reports success straight away; copying and casting run only on the
        // server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        final ItemStack book = player.getItemInHand(hand);
        // A manual without the created-art component fails the use with no message.
        final Identifier artId = book.get(MurimItems.CREATED_ART.get());
        if (artId == null) return InteractionResult.FAIL;
        // Shift-use copies the art; plain use casts it.
        if (sp.isShiftKeyDown()) CreatedArts.copy(sp, artId);
        else refusal(CreatedCast.release(sp, artId))
                .ifPresent(key -> sp.sendSystemMessage(Component.translatable(key), true));
        return InteractionResult.SUCCESS;
    }

    /** The hotbar line to show for a refused cast, or empty when it went off. */
    static Optional<String> refusal(final CreatedArts.Result r) {
        // Only refusal results have a message; any other result, including a successful cast, maps
        // to null and so to an empty Optional.
        return Optional.ofNullable(switch (r) {
            case QI -> "murimcraft.create.cast_qi";
            case BUDGET -> "murimcraft.create.cast_budget";
            case PIECE -> "murimcraft.create.cast_piece";
            case LOST -> "murimcraft.create.cast_lost";
            case REFUSED -> "murimcraft.create.cast_refused";
            default -> null;
        });
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final Item.TooltipContext context,
            final TooltipDisplay display,
            final Consumer<Component> out,
            final TooltipFlag flag) {
        // The tooltip is the same hint whether or not the manual holds an art.
        out.accept(Component.translatable("item.murimcraft.original_manual.hint").withStyle(ChatFormatting.GRAY));
    }
}
