/*
 * Makes an item whose FORGE_BOOK component names a pattern book. book creates such a stack and
 * bookOf reads the id back, and both the display name and tooltip come from that id. On the
 * server, use checks the id against the book registry and records the reading through read. It
 * then plays a page sound and, if the client has the channel, sends a payload to show the pages. A
 * stack without the id keeps the default name, has no tooltip lines and passes on use.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** 谱册物品：右键阅读，登记本册所教的锻造谱组。 */
public class PatternBookItem extends Item {

    public PatternBookItem(Properties properties) {
        super(properties);
    }

    /** 生成指向给定谱册的物品。 */
    public static ItemStack book(net.minecraft.resources.Identifier book) {
        ItemStack stack = new ItemStack(SmithyBlocks.PATTERN_BOOK.get());
        stack.set(MurimItems.FORGE_BOOK.get(), book);
        return stack;
    }

    /**
     * Null when the stack carries no FORGE_BOOK component.
     */
    public static net.minecraft.resources.@Nullable Identifier bookOf(ItemStack stack) {
        return stack.get(MurimItems.FORGE_BOOK.get());
    }

    /** 带册标识时显示册名，否则用默认物品名。 */
    @Override
    public Component getName(ItemStack stack) {
        var id = bookOf(stack);
        return id == null ? super.getName(stack)
                : Component.translatable(ForgeBook.nameKey(id));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                java.util.function.Consumer<Component> out, TooltipFlag flag) {
        var id = bookOf(stack);
        // Books without an id show no extra tooltip lines.
        if (id == null) {
            return;
        }
        out.accept(Component.translatable("item.murimcraft.pattern_book.group",
                Component.translatable(ForgeBook.groupKey(id))).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.murimcraft.pattern_book.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        var id = bookOf(player.getItemInHand(hand));
        if (id == null) {
            return InteractionResult.PASS;
        }
        // The client only returns SUCCESS below. The registry check, recording and payload all
        // happen on the server.
        if (player instanceof ServerPlayer sp) {
            // 注册表里没有这本册的定义则失败
            var def = sp.registryAccess().lookupOrThrow(com.syrobex.murimcraft.data.MurimRegistries.FORGE_BOOK)
                    .getValue(id);
            if (def == null) {
                // An id missing from the registry fails before anything is recorded.
                return InteractionResult.FAIL;
            }
            // True only for the first read. The sound pitch is then 0.85 instead of 1.05.
            boolean learned = read(sp, id);
            // 翻页声：首次读到音调更低
            level.playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, learned ? 0.85f : 1.05f);
            // 客户端支持该通道时才发送打开册页的包
            if (sp.connection != null && sp.connection.hasChannel(ForgeBookPayload.TYPE)) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                        new ForgeBookPayload(id, learned));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** @return 是否首次读到本册（已读过则不做任何事） */
    public static boolean read(ServerPlayer player, net.minecraft.resources.Identifier book) {
        String key = book.toString();
        if (SmithMastery.of(player).read(key)) {
            return false;
        }
        SmithMastery.update(player, m -> m.withBook(key));
        player.sendSystemMessage(Component.translatable("murimcraft.smithy.book.learned",
                        Component.translatable(ForgeBook.groupKey(book)),
                        Component.keybind("key.murimcraft.guide"))
                .withStyle(ChatFormatting.GOLD));
        return true;
    }
}
