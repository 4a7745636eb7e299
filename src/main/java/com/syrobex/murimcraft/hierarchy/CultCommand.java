/*
 * Builds the /murim cult command tree under the shared MurimPerms root and sends each subcommand
 * to its handler: tribute and buy go to CultExchange, challenge goes to Arena, and the table, the
 * Title Book and the admin merit setter are handled here. Each handler here first resolves the
 * player's sect membership through SectRanks.membership. When the player has none, it throws a
 * not-member CommandSyntaxException, so Brigadier reports the refusal and the handler stops before
 * any ladder is read. Player-facing text comes from translation keys, most of them built by msg
 * under the murimcraft.cult prefix.
 */
package com.syrobex.murimcraft.hierarchy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /murim cult} commands: the merit table, tribute, the merit shop, the title book,
 * arena challenges, and an admin merit setter.
 */
public final class CultCommand {
	private CultCommand() {
	}

	/**
	 * The bare cult literal runs the merit table. The admin merit argument accepts 0 to 1000000,
	 * the same ceiling CultExchange.tribute uses when it works out the room left under the cap.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(MurimPerms.root(dispatcher)
				.then(Commands.literal("cult")
						.executes(CultCommand::table)
						.then(Commands.literal("tribute").executes(c -> {
							ServerPlayer player = c.getSource().getPlayerOrException();
							// tellIfNone is true, so tribute itself tells the player what was
							// gained or that nothing qualified. The command returns 1 in every
							// case.
							CultExchange.tribute(player, true);
							return 1;
						}))
						.then(Commands.literal("buy")
								.executes(c -> {
									// Bare /murim cult buy: no item, so list the shop.
									CultExchange.list(c.getSource().getPlayerOrException());
									return 1;
								})
								.then(Commands.argument("item", IdentifierArgument.id())
										.suggests((context, builder) -> {
											var source = context.getSource().getEntity();
											// Only a player source gets suggestions. A console or
											// non-player entity gets the empty future from
											// buildFuture.
											if (source instanceof ServerPlayer player) {
												// Suggested items are exactly the current MeritShop
												// sales for the player's ladder. A player off any
												// ladder gets an empty list.
												List<Identifier> items = CultMerit.hierarchy(player)
														.map(h -> MeritShop.sales(player, h).stream()
																.map(Hierarchy.ManualSale::item).toList())
														.orElse(List.of());
												return SharedSuggestionProvider.suggestResource(items, builder);
											}
											return builder.buildFuture();
										})
										.executes(c -> CultExchange.buy(c.getSource().getPlayerOrException(),
												IdentifierArgument.getId(c, "item")) ? 1 : 0)))
						// The Title Book: every title and its holders.
						.then(Commands.literal("titles").executes(CultCommand::titles))
						// Challenge for a title in the arena, optionally naming which one.
						.then(Commands.literal("challenge")
								.executes(c -> Arena.challenge(c.getSource().getPlayerOrException(), null) ? 1 : 0)
								.then(Commands.argument("title", StringArgumentType.word())
										.suggests((context, builder) -> {
											if (context.getSource().getEntity() instanceof ServerPlayer player) {
												// Suggestions are the rank ids of the ladder's
												// titles. Arena.challenge receives the typed word,
												// or null from the bare form when no title is named.
												return SharedSuggestionProvider.suggest(CultMerit.hierarchy(player)
														.map(h -> h.titles().stream().map(Hierarchy.Rank::id).toList())
														.orElse(List.of()), builder);
											}
											return builder.buildFuture();
										})
										.executes(c -> Arena.challenge(c.getSource().getPlayerOrException(),
												StringArgumentType.getString(c, "title")) ? 1 : 0))))
				.then(MurimPerms.admin("merit")
						.then(MurimPerms.arg("player", EntityArgument.player())
								.then(MurimPerms.arg("merit", IntegerArgumentType.integer(0, 1000000))
										.executes(CultCommand::set)))));
	}

	/** Your rank, your merit, and the whole ladder set against you. {@code /murim cult} lands here. */
	private static int table(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		// member throws the not-member refusal here, before the ladder is read.
		SectRanks.Membership m = member(p);
		Hierarchy h = m.hierarchy();

		MutableComponent out = msg("your_merit", m.merit(), m.earned(),
				SectRanks.rankName(h, m.rank()).copy().withStyle(ChatFormatting.DARK_RED));
		// Every rank is listed with its merit requirement, and the row whose index equals m.rank()
		// is dark red. For example, with rank 2 only the third row is dark red and the others are
		// red.
		for (int k = 0; k < h.ranks().size(); k++) {
			Hierarchy.Rank rank = h.rank(k);
			out.append("\n").append(SectRanks.rankName(h, k).copy()
							.withStyle(k == m.rank() ? ChatFormatting.DARK_RED : ChatFormatting.RED))
					.append(Component.literal(" — " + rank.merit()).withStyle(ChatFormatting.GRAY));
		}
		// The false flag keeps this reply from being broadcast to operators.
		c.getSource().sendSuccess(() -> out, false);
		return 1;
	}

	/**
	 * The Title Book: every title the ladder holds, with its seats, merit and realm requirement, and
	 * who holds each seat — or, when none is held, the NPC named as its vacant holder.
	 */
	private static int titles(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = c.getSource().getPlayerOrException();
		Hierarchy h = member(p).hierarchy();
		// A ladder with no titles is refused with the no_book message instead of printing an empty
		// book.
		if (h.titles().isEmpty()) {
			throw error(Component.translatable("murimcraft.title.refuse.no_book"));
		}
		MinecraftServer server = c.getSource().getServer();
		MutableComponent out = Component.translatable("murimcraft.title.book.header").withStyle(ChatFormatting.GOLD);
		for (int k = 0; k < h.titles().size(); k++) {
			Hierarchy.Rank t = h.titles().get(k);
			// The title line shows the seats held against t.seats(). For example, one holder on a
			// three-seat title passes 1 and 3.
			List<SeatRoll.Holder> seats = TitleSeats.seats(server, h, k);
			out.append("\n").append(Component.translatable("murimcraft.title.book.title",
					Arena.titleName(h, k).copy().withStyle(ChatFormatting.DARK_RED), seats.size(), t.seats(),
					t.merit(), SectSeats.realmName(server, t.realm())).withStyle(ChatFormatting.GRAY));
			for (SeatRoll.Holder s : seats) {
				// Holders are matched by UUID, so the reader's own entry is gold and labelled as
				// theirs. NPC holders show their realm name instead of a player label.
				boolean me = s.id().equals(p.getUUID());
				out.append("\n  ").append(Component.literal(s.name()).withStyle(me ? ChatFormatting.GOLD : ChatFormatting.WHITE))
						.append(Component.literal(" · ").withStyle(ChatFormatting.GRAY))
						.append(s.npc()
								? SectSeats.realmName(server, s.realm()).copy().withStyle(ChatFormatting.GRAY)
								: Component.translatable(me ? "murimcraft.title.book.you" : "murimcraft.title.book.player")
										.withStyle(ChatFormatting.GRAY));
			}
			if (seats.isEmpty()) {
				// With no seat held, the first holder on the title is read as its NPC warden.
				String warden = t.holders().getFirst().name();
				out.append("\n  ").append(Component.translatable("murimcraft.title.book.vacant", warden)
						.withStyle(ChatFormatting.DARK_GRAY));
			}
		}
		out.append("\n").append(Component.translatable("murimcraft.title.book.hint").withStyle(ChatFormatting.GRAY));
		c.getSource().sendSuccess(() -> out, false);
		return 1;
	}

	/** Admin: set a player's merit directly. */
	private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ServerPlayer p = EntityArgument.getPlayer(c, "player");
		// This call is made only for its throw, so a non-member is refused before any merit is
		// written.
		member(p);
		int merit = IntegerArgumentType.getInteger(c, "merit");
		// Refreshing the tab-list name right after the write lets the displayed name be recomputed
		// from the new merit.
		CultMerit.set(p, merit);
		p.refreshTabListName();
		Hierarchy h = CultMerit.hierarchy(p).orElseThrow();
		// true broadcasts the change to operators. The rank is read again after CultMerit.set, so
		// it reflects the new merit.
		c.getSource().sendSuccess(() -> msg("admin.merit", p.getName(), merit,
				SectRanks.rankName(h, CultMerit.rank(p))), true);
		// The command result is the merit that was set, so setting 0 yields 0.
		return merit;
	}

	/** The player's sect membership, or a thrown not-member refusal. */
	private static SectRanks.Membership member(ServerPlayer p) throws CommandSyntaxException {
		return SectRanks.membership(p).orElseThrow(() -> error(msg("refuse.not_member")));
	}

	private static CommandSyntaxException error(net.minecraft.network.chat.Component message) {
		return new SimpleCommandExceptionType(message).create();
	}

	/** A {@code murimcraft.cult.*} translatable line. */
	static MutableComponent msg(String key, Object... args) {
		// The key gets the murimcraft.cult. prefix, so msg("your_merit") looks up
		// murimcraft.cult.your_merit with the given arguments.
		return Component.translatable("murimcraft.cult." + key, args);
	}

}
