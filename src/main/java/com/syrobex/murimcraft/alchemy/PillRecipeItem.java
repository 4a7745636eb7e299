/*
 * Defines the recipe-scroll item, whose stack carries a recipe identifier in a data component that
 * its name, tooltip and use all read back through recipeOf. On use, the server side teaches the
 * recipe through read, which records it in the player's alchemist mastery and sends a chat notice
 * the first time only. It then tells the client to open the scroll with a PillScrollPayload, but
 * only if the client's connection has that channel.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.item.MurimItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * 단방문입니다.
 *
 * <p>사용하면 단방을 배우고, 클라이언트가 받을 수 있으면 단방문을 열어 줍니다.
 * 이름은 {@code item.murimcraft.pill_recipe.named}를 씁니다.
 */
public class PillRecipeItem extends Item {

    public PillRecipeItem(Properties properties) {
        super(properties);
    }

    /** 단방문 한 장입니다. */
    public static ItemStack scroll(Identifier recipe) {
        ItemStack stack = new ItemStack(AlchemyItems.PILL_RECIPE.get());
        // The recipe lives in a data component; a stack without it is a blank scroll, which
        // recipeOf reports as null.
        stack.set(MurimItems.PILL_RECIPE.get(), recipe);
        return stack;
    }

    public static @Nullable Identifier recipeOf(ItemStack stack) {
        return stack.get(MurimItems.PILL_RECIPE.get());
    }

    /** 환약 이름입니다. */
    public static Component pillName(Identifier recipe) {
        // The translation key is built from the identifier, so murimcraft:foo becomes
        // item.murimcraft.foo.
        return Component.translatable("item." + recipe.getNamespace() + "." + recipe.getPath());
    }

    @Override
    public Component getName(ItemStack stack) {
        Identifier recipe = recipeOf(stack);
        // A blank scroll keeps the item's default name; otherwise the pill name fills the named
        // template.
        return recipe == null ? super.getName(stack)
                : Component.translatable("item.murimcraft.pill_recipe.named", pillName(recipe));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context,
            TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        if (recipeOf(stack) != null) {
            tooltip.accept(Component.translatable("item.murimcraft.pill_recipe.hint")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Identifier recipe = recipeOf(player.getItemInHand(hand));
        if (recipe == null) {
            // Passing lets a blank scroll do nothing, so other interactions can still handle the
            // click.
            return InteractionResult.PASS;
        }
        // Learning and sending happen only on the server, but the client also returns SUCCESS so
        // both sides agree the use happened.
        if (player instanceof ServerPlayer serverPlayer) {
            boolean first = read(serverPlayer, recipe);
            // The hasChannel check skips the packet for clients that never registered it, while
            // the recipe is still learned.
            if (serverPlayer.connection != null
                    && serverPlayer.connection.hasChannel(PillScrollPayload.TYPE)) {
                PacketDistributor.sendToPlayer(serverPlayer,
                        new PillScrollPayload(recipe, first));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * 단방문을 읽고 방을 배웁니다. 처음 배우면 안내 메시지를 보냅니다.
     *
     * @return 방이 처음이었는지
     */
    public static boolean read(ServerPlayer player, Identifier recipe) {
        String id = recipe.getPath();
        // Mastery is checked and stored by the identifier's path alone, so the namespace plays no
        // part in knowing a recipe.
        boolean known = AlchemistAttachments.mastery(player).knows(id);
        if (!known) {
            AlchemistAttachments.update(player, m -> m.learn(id));
        }
        if (!known) {
            player.sendSystemMessage(Component.translatable("murimcraft.alchemist.scroll.learned",
                    pillName(recipe), Component.keybind("key.murimcraft.guide")));
        }
        // True only on the first read, and use passes it on as the payload's learned flag.
        return !known;
    }
}
