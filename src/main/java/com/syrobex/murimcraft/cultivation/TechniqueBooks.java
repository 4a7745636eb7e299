package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reading technique books. {@link #gaps} names everything that still stands between
 * a reader and a book — realm, qi, weapon, prerequisite, poison and physique.
 *
 * <p>The outcome is remembered in {@link BookStudies}. A book that could not be
 * understood is marked incomplete and noted in {@link LearningRisk}; {@link #settle}
 * later sweeps those pending studies and completes any whose gaps have closed, so
 * becoming eligible pays off without reading the exact book again.
 */
public final class TechniqueBooks {

	private TechniqueBooks() {
	}

	/** What stands between reading and understanding, one thing at a time. */
	public enum Gap {
		REALM,
		QI,
		WEAPON,
		PREREQUISITE,
		POISON,
		PHYSIQUE
	}

	/** What one reading amounted to, one verdict per branch. */
	public enum ReadResult {
		/** No such book. */
		UNREADABLE,
		/** Already understood, or already waiting — nothing changed. */
		UNCHANGED,
		/** Gaps remain — an incomplete line written down; the book waits. */
		INCOMPLETE,
		/** Understood — applied. */
		UNDERSTOOD,
		/** Understood by enlightenment — an incomplete or adapted study finished, whole. */
		ENLIGHTENED,
		/** Adapted line written into the ledger — understanding not yet earned. */
		ADAPTED
	}

	/**
	 * How a book's qi fits the method the reader walks. A book of the reader's own sect
	 * fits as OWN and a book without an element as SAME; otherwise the element relation
	 * decides, and a missing table or method element refuses.
	 */
	public static ArtManuals.Fit qiFit(ElementTable table, Optional<String> methodElement,
	                                   Optional<ElementTable.Element> bookElement, boolean ownSect) {
		// Own sect wins before any element check, even where the elements would conflict.
		if (ownSect) {
			return ArtManuals.Fit.OWN;
		}
		if (bookElement.isEmpty()) {
			return ArtManuals.Fit.SAME;
		}
		// A missing table or method element refuses rather than guessing a fit.
		if (table == null || methodElement.isEmpty()) {
			return ArtManuals.Fit.REFUSED;
		}
		Optional<ElementTable.Element> mine = ArtManuals.phase(methodElement.get());
		if (mine.isEmpty()) {
			return ArtManuals.Fit.REFUSED;
		}
		return switch (table.relation(mine.get(), bookElement.get())) {
			case SAME -> ArtManuals.Fit.SAME;
			case GENERATES, GENERATED_BY -> ArtManuals.Fit.NEAR;
			case CONTROLS, CONTROLLED_BY -> ArtManuals.Fit.REFUSED;
		};
	}

	/** The whole remaining distance to this book, named — empty means the reader may open it. */
	public static List<Gap> gaps(ServerPlayer player, TechniqueBook book) {
		TechniqueBook.Teachings ask = book.teachings();
		List<Gap> gaps = new ArrayList<>();

		if (MurimAttachments.get(player).realm() < ask.realm()) {
			gaps.add(Gap.REALM);
		}

		ArtManuals.Fit fit = qiFit(table(player), methodElement(player),
			ask.qi().element(), ownSect(player, book));
		// NEAR is still a gap; only OWN and SAME let the qi requirement pass.
		if (fit == ArtManuals.Fit.NEAR || fit == ArtManuals.Fit.REFUSED) {
			gaps.add(Gap.QI);
		}

		ask.weapon().filter(w -> WeaponPaths.stage(player, w.path()) < w.stage())
			.ifPresent(w -> gaps.add(Gap.WEAPON));
		ask.prerequisite().filter(pre -> !prerequisiteMet(player, pre))
			.ifPresent(pre -> gaps.add(Gap.PREREQUISITE));

		ask.body().ifPresent(body -> {
			if (body.poison().filter(need -> Poisons.bodyPoints(player) < need).isPresent()) {
				gaps.add(Gap.POISON);
			}
			// No physique is ever met yet, so a book asking for one keeps this gap.
			if (body.physique().filter(id -> !physiqueMet(player, id)).isPresent()) {
				gaps.add(Gap.PHYSIQUE);
			}
		});

		return gaps;
	}

	/** Whether this player has the body a physique asks for. Nothing grants one yet, so this always answers no. */
	public static boolean physiqueMet(ServerPlayer player, Identifier physique) {
		// These throw on null arguments even though the answer is fixed at false.
		Objects.requireNonNull(player);
		Objects.requireNonNull(physique);
		return false;
	}

	/**
	 * Read a book: understand it if nothing stands in the way, otherwise mark it
	 * incomplete the first time and leave the rest to {@link #settle}.
	 */
	public static ReadResult read(ServerPlayer player, TechniqueBook book) {
		BookStudies.State before = MurimAttachments.books(player).state(book.technique());
		// An understood book is never rewritten, so its mastery is kept.
		if (before == BookStudies.State.UNDERSTOOD) {
			return ReadResult.UNCHANGED;
		}

		if (!gaps(player, book).isEmpty()) {
			// Rereading a waiting book changes nothing and does not call LearningRisk again.
			if (before == BookStudies.State.INCOMPLETE || before == BookStudies.State.ADAPTED) {
				return ReadResult.UNCHANGED;
			}
			// Not understood: record the study as incomplete without naming the gaps.
			MurimAttachments.updateBooks(player, s -> s.with(book.technique(), BookStudies.State.INCOMPLETE, 0));
			LearningRisk.remember(player, book);
			player.sendSystemMessage(Component.translatable("murimcraft.technique_book.incomplete",
				name(book.technique())), true);
			return ReadResult.INCOMPLETE;
		}

		return understood(player, book, before);
	}

	public static ReadResult read(ServerPlayer player, Identifier bookId) {
		TechniqueBook book = player.registryAccess()
			.lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK)
			.getValue(bookId);

		if (book == null) {
			player.sendSystemMessage(Component.translatable("murimcraft.technique_book.unreadable"), true);
			return ReadResult.UNREADABLE;
		}
		return read(player, book);
	}

	/** Mark a book as adapted, keeping its mastery, and settle it at once if nothing stands in the way. */
	public static ReadResult adapt(ServerPlayer player, TechniqueBook book) {
		BookStudies studies = MurimAttachments.books(player);
		BookStudies.State before = studies.state(book.technique());
		// Adapting never downgrades an understood study and is not repeated.
		if (before == BookStudies.State.UNDERSTOOD || before == BookStudies.State.ADAPTED) {
			return ReadResult.UNCHANGED;
		}
		// Unlike an incomplete mark, adapting keeps the mastery already earned.
		MurimAttachments.updateBooks(player, s -> s.with(
			book.technique(), BookStudies.State.ADAPTED, s.mastery(book.technique())));
		// If the gaps are already closed, the study finishes at once and the adapted message is
		// skipped.
		ReadResult settled = settleOne(player, book);
		if (settled == ReadResult.ENLIGHTENED) {
			return settled;
		}
		player.sendSystemMessage(Component.translatable("murimcraft.technique_book.adapted",
			name(book.technique())), true);
		return ReadResult.ADAPTED;
	}

	/** Sweep every pending study of this player and settle those whose gaps have closed. */
	public static void settle(ServerPlayer player) {
		// A cheap early exit that avoids scanning the whole book registry when nothing waits.
		if (!MurimAttachments.books(player).pending()) {
			return;
		}
		Map<Identifier, TechniqueBook> byTechnique = new HashMap<>();
		// When two books teach the same technique, the one seen last in iteration wins.
		player.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK).entrySet()
			.forEach(e -> byTechnique.put(e.getValue().technique(), e.getValue()));

		// Iterates over a copy because settleOne writes to the studies while the loop runs.
		for (Identifier technique : List.copyOf(MurimAttachments.books(player).books().keySet())) {
			TechniqueBook book = byTechnique.get(technique);
			if (book != null) {
				settleOne(player, book);
			}
		}
	}

	/** Lookup-free sweep for call sites that already resolved their candidates. */
	public static void settle(ServerPlayer player, Collection<TechniqueBook> books) {
		for (TechniqueBook book : books) {
			settleOne(player, book);
		}
	}

	private static ReadResult understood(ServerPlayer player, TechniqueBook book, BookStudies.State before) {
		// Only an adapted study carries its mastery into understanding; all others start at 0.
		int mastery = before == BookStudies.State.ADAPTED
			? MurimAttachments.books(player).mastery(book.technique())
			: 0;
		MurimAttachments.updateBooks(player, s -> s.with(
			book.technique(), BookStudies.State.UNDERSTOOD, mastery));
		// A study that waited as incomplete or adapted finishes by enlightenment.
		if (before == BookStudies.State.INCOMPLETE || before == BookStudies.State.ADAPTED) {
			enlighten(player);
			return ReadResult.ENLIGHTENED;
		}
		player.sendSystemMessage(Component.translatable("murimcraft.technique_book.understood",
			name(book.technique())), true);
		return ReadResult.UNDERSTOOD;
	}

	/** Settle one pending book: understand it if its gaps have closed. */
	private static ReadResult settleOne(ServerPlayer player, TechniqueBook book) {
		BookStudies.State before = MurimAttachments.books(player).state(book.technique());
		if (before != BookStudies.State.INCOMPLETE && before != BookStudies.State.ADAPTED) {
			return ReadResult.UNCHANGED;
		}
		// Called on every sweep of a pending book, even when gaps remain.
		LearningRisk.remember(player, book);
		if (!gaps(player, book).isEmpty()) {
			return ReadResult.UNCHANGED;
		}
		return understood(player, book, before);
	}

	/** The moment a waiting study is finally understood: a message, a sound and particles. */
	private static void enlighten(ServerPlayer player) {
		player.sendSystemMessage(Component.translatable("murimcraft.technique_book.enlightenment"), true);
		ServerLevel level = player.level();
		level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
			SoundSource.PLAYERS, 0.7f, 1.4f);
		level.sendParticles(ParticleTypes.END_ROD,
			player.getX(), player.getY() + 1.2, player.getZ(), 16, 0.3, 0.45, 0.3, 0.02);
	}

	private static boolean prerequisiteMet(ServerPlayer player, TechniqueBook.Prerequisite prerequisite) {
		BookStudies studies = MurimAttachments.books(player);
		BookStudies.State state = studies.state(prerequisite.technique());
		// An adapted study satisfies prerequisites just as an understood one does, given enough
		// mastery.
		return (state == BookStudies.State.UNDERSTOOD || state == BookStudies.State.ADAPTED)
			&& studies.mastery(prerequisite.technique()) >= prerequisite.mastery();
	}

	static boolean ownSect(ServerPlayer player, TechniqueBook book) {
		return MurimAttachments.get(player).sect().filter(book.sect()::equals).isPresent();
	}

	static Optional<String> methodElement(LivingEntity player) {
		if (!CultivationMethods.has(player)) {
			// Without a method there is no element.
			return Optional.empty();
		}
		return CultivationMethods.of(player).element();
	}

	static ElementTable table(ServerPlayer player) {
		return player.registryAccess().lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
			.getValue(MurimRegistries.WU_XING);
	}

	public static MutableComponent name(Identifier technique) {
		// Without a translation, the technique's path is shown as is.
		return Component.translatableWithFallback(
			"technique." + technique.getNamespace() + "." + technique.getPath(),
			technique.getPath()
		);
	}

	/** Look up a technique book by id, if the registry has it. */
	public static Optional<TechniqueBook> get(HolderLookup.Provider access, Identifier bookId) {
		return access.lookup(MurimRegistries.TECHNIQUE_BOOK)
			.flatMap(registry -> registry.get(ResourceKey.create(MurimRegistries.TECHNIQUE_BOOK, bookId)))
			.map(Holder::value);
	}
}
