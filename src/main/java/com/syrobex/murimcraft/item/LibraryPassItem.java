package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.library.LibraryFloors;
import com.syrobex.murimcraft.library.LibraryStudy;

import java.util.Locale;
import java.util.Optional;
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

/**
 * A library pass. It carries only the id of a technique book; the book itself is looked up again on the
 * server when the pass is used, and redeeming it consumes the pass unless the player has infinite materials.
 */
public class LibraryPassItem extends Item {

	public LibraryPassItem(Properties properties) {
		super(properties);
	}

	/** A pass for one technique book. */
	public static ItemStack pass(Identifier bookId) {
		ItemStack stack = new ItemStack(MurimItems.LIBRARY_PASS.get());
		stack.set(MurimItems.TECHNIQUE_BOOK.get(), bookId);
		return stack;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		Identifier id = stack.get(MurimItems.TECHNIQUE_BOOK.get());
		// Registries can be missing when the tooltip is built, for example before a world is
		// loaded; the tooltip then shows nothing extra.
		if (id == null || context.registries() == null) {
			return;
		}
		// An id the registry no longer knows gets the unreadable line rather than an error.
		Optional<TechniqueBook> book = TechniqueBooks.get(context.registries(), id);
		if (book.isEmpty()) {
			out.accept(Component.translatable("murimcraft.technique_book.unreadable")
					.withStyle(ChatFormatting.DARK_GRAY));
			return;
		}
		TechniqueBook opens = book.get();
		// name the technique the book teaches
		out.accept(Component.translatable("murimcraft.library.pass.book",
				TechniqueBooks.name(opens.technique())).withStyle(ChatFormatting.GRAY));
		// The floor is worked out from the realm the book teaches, and the badge asked for there
		// names the second argument.
		out.accept(Component.translatable("murimcraft.library.where",
				LibraryFloors.floor(opens.teachings().realm()),
				Component.translatable("murimcraft.library.badge."
						+ LibraryFloors.asked(LibraryFloors.floor(opens.teachings().realm())).name().toLowerCase(Locale.ROOT))
		).withStyle(ChatFormatting.GRAY));
		// Books of the Tang sect get a further medicine line.
		if (LibraryStudy.TANG.equals(opens.sect())) {
			out.accept(Component.translatable("murimcraft.library.pass.medicine").withStyle(ChatFormatting.DARK_GRAY));
		}
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		Identifier id = stack.get(MurimItems.TECHNIQUE_BOOK.get());
		// the server looks the book up again; the client only passes
		if (id == null || !(player instanceof ServerPlayer server)) {
			return InteractionResult.PASS;
		}
		// Resolved again on the server from the stored id, so the stack's id alone never hands out
		// a book the server does not know.
		Optional<TechniqueBook> book = LibraryStudy.find(server, id);
		if (book.isEmpty()) {
			server.sendSystemMessage(Component.translatable("murimcraft.technique_book.unreadable"));
			// SUCCESS even on an unknown book, so the hand does not go on to try other uses; the
			// pass is kept.
			return InteractionResult.SUCCESS;
		}
		LibraryStudy.Gift gift = LibraryStudy.redeem(server, book.get());
		// Each gift outcome has its own message key, made from the enum name in lower case.
		server.sendSystemMessage(Component.translatable("murimcraft.library.pass." + gift.name().toLowerCase(Locale.ROOT)));
		// consumed only on a successful redeem, and never for players with infinite materials
		if (gift == LibraryStudy.Gift.OK && !server.hasInfiniteMaterials()) {
			stack.shrink(1);
		}
		return InteractionResult.SUCCESS;
	}
}
