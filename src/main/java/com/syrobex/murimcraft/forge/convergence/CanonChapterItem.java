package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.forge.SmithMastery;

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
import net.neoforged.neoforge.network.PacketDistributor;

/** One chapter (or page) of the smith's canon: reading it marks the chapter and opens the book at it. */
public final class CanonChapterItem extends Item {

    private final ConvergenceCondition.CanonChapter chapter;

    public CanonChapterItem(Properties properties, ConvergenceCondition.CanonChapter chapter) {
        super(properties);
        this.chapter = chapter;
    }

    public ConvergenceCondition.CanonChapter chapter() {
        return chapter;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server marks the chapter and sends the page, and the page carries the mask after
        // the read, so a first read already shows as read.
        if (player instanceof ServerPlayer sp) {
            read(sp, chapter);
            // canon() is read after read(), so the mask sent already holds this chapter.
            PacketDistributor.sendToPlayer(sp,
                    new ConvergencePayloads.OpenCanon(chapter.ordinal(), SmithMastery.of(sp).canon()));
        }
        // The item returns SUCCESS on both sides and even on a reread, so reading again still
        // reopens the book.
        return InteractionResult.SUCCESS;
    }

    /** Marks one chapter read; false when it already was. Announces the whole canon once. */
    public static boolean read(ServerPlayer sp, ConvergenceCondition.CanonChapter chapter) {
        // A reread stops here with no sound or message.
        if ((SmithMastery.of(sp).canon() & chapter.bit()) != 0) return false;
        // after is the updated mastery, so the completeness test below already counts this
        // chapter.
        SmithMastery after = SmithMastery.update(sp, m -> m.withCanon(chapter.bit()));
        // A null player sends the sound to everyone nearby, the reader included.
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.1f);
        // The key is built from the id, e.g. HEART gives item.murimcraft.canon_heart. This matches
        // the registry name in ConvergenceItems.
        sp.sendSystemMessage(Component.translatable("murimcraft.canon.read",
                Component.translatable("item.murimcraft.canon_" + chapter.id())).withStyle(ChatFormatting.GOLD));
        // Pages never trigger the whole-canon message. A chapter triggers it only on the first
        // read that leaves the mask complete.
        if (!chapter.page() && after.canonComplete())
            sp.sendSystemMessage(Component.translatable("murimcraft.canon.whole").withStyle(ChatFormatting.GOLD));
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.murimcraft.canon_" + chapter.id() + ".desc")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
