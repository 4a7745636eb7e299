package com.syrobex.murimcraft.library;

import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.LearningRisk;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.faction.KillList;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.item.TechniqueBookItem;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Learning technique books from a sect library: copying as a member for merit,
 * stealing from the shelf as an outsider, and redeeming a book given to the player.
 */
public final class LibraryStudy {

    /** The Tang clan's sect id. */
    public static final Identifier TANG = Identifier.fromNamespaceAndPath("murimcraft", "tang");

    /** Outcome of copying or taking a book from a library shelf. */
    public enum Copy {
        READY, COPIED, ALREADY, NOT_MEMBER, NO_LADDER, FLOOR, MERIT,
        /** The shelf holds no book. */
        MISSING,
        /** An outsider may take the book; see {@link LibraryGuardian#kept}. */
        STEAL,
        /** An outsider's take is stopped by a guardian. */
        GUARDED,
        /** The book was taken and the theft recorded. */
        TAKEN
    }

    /** Outcome of redeeming a given book. */
    public enum Gift {
        OK, ALREADY, MEMBER,
        TANG,   // the Tang clan only gives away its medical books
        MISSING
    }

    /**
     * Books offered outside the technique book registry, keyed by id; checked first
     * by {@link #find}.
     */
    private static final Map<Identifier, TechniqueBook> OFFERED = new HashMap<>();

    private LibraryStudy() {
    }

    /** Registers {@code book} as offered under {@code bookId}. */
    public static void offer(Identifier bookId, TechniqueBook book) {
        OFFERED.put(bookId, book);
    }

    /** Forgets every offered book. */
    public static void clearOffers() {
        OFFERED.clear();
    }

    /** First match wins: an offered book, else the registry by book id, else the
     *  registry entry whose technique id matches. */
    public static Optional<TechniqueBook> find(ServerPlayer player, Identifier id) {
        TechniqueBook offered = OFFERED.get(id);
        if (offered != null) {
            return Optional.of(offered);
        }
        Optional<TechniqueBook> direct = TechniqueBooks.get(player.registryAccess(), id);
        if (direct.isPresent()) {
            return direct;
        }
        // The last fallback treats id as a technique id; if several books teach it, the registry's
        // iteration order decides which is returned.
        for (Map.Entry<ResourceKey<TechniqueBook>, TechniqueBook> entry : player.registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK).entrySet()) {
            if (entry.getValue().technique().equals(id)) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    /** Whether a member of the book's sect may copy it: not yet known, on a ladder,
     *  with access to the book's floor and enough merit to pay. */
    public static Copy judge(ServerPlayer player, TechniqueBook book) {
        // Known techniques are rejected first, so a member who already knows a book gets ALREADY
        // rather than a floor or merit reply.
        if (MurimAttachments.books(player).state(book.technique()) != BookStudies.State.UNKNOWN) {
            return Copy.ALREADY;
        }
        java.util.Optional<Identifier> sect = MurimAttachments.get(player).sect();
        if (sect.isEmpty() || !sect.get().equals(book.sect())) {
            return Copy.NOT_MEMBER;
        }
        java.util.Optional<Hierarchy> ladder = CultMerit.hierarchy(player);
        if (ladder.isEmpty()) {
            return Copy.NO_LADDER;
        }
        int floor = LibraryFloors.floor(book.teachings().realm());
        // The floor comes from the book's realm and is compared against what the player's own
        // realm opens.
        if (!LibraryFloors.admits(LibraryFloors.held(MurimAttachments.get(player).realm()), floor)) {
            return Copy.FLOOR;
        }
        if (CultMerit.merit(player) < LibraryFloors.price(book)) {
            return Copy.MERIT;
        }
        return Copy.READY;
    }

    /**
     * Like {@link #judge}, but for an outsider at a shelf: if the shelf is kept by the
     * book's sect, the result is GUARDED when a guardian watches it, otherwise STEAL.
     */
    public static Copy judgeAt(ServerPlayer player, TechniqueBook book, BlockPos shelf) {
        // Any answer but NOT_MEMBER comes straight from judge, so an outsider who knows the book
        // gets ALREADY and never STEAL.
        Copy member = judge(player, book);
        if (member != Copy.NOT_MEMBER) {
            return member;
        }
        if (!LibraryGuardian.kept(player, shelf, book.sect())) {
            return Copy.NOT_MEMBER;
        }
        return LibraryGuardian.guards(player, shelf, book.sect()) ? Copy.GUARDED : Copy.STEAL;
    }

    /**
     * Steals the shelf's book: the player gets the book item, the shelf is emptied,
     * nearby sect villagers may witness it, and the theft is recorded as a crime.
     */
    public static Copy take(ServerPlayer player, TechniqueBookshelfBlock.ShelfEntity shelf,
                            TechniqueBook book) {
        Copy judged = judgeAt(player, book, shelf.getBlockPos());
        if (judged != Copy.STEAL) {
            return judged;
        }
        // The shelf is read after judging; an empty shelf only yields MISSING once the theft
        // itself has been allowed.
        Optional<Identifier> bookId = shelf.book();
        if (bookId.isEmpty()) {
            return Copy.MISSING;
        }
        ItemStack stack = TechniqueBookItem.book(bookId.get());
        // The shelf is cleared before the item is given, and the item is dropped when the
        // inventory is full, so the book is never lost or left behind.
        shelf.clearBook();
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false, Prediction.PREDICTED);
        }
        seen(player, shelf.getBlockPos(), book.sect());
        // The crime's value is the book's merit price.
        Crimes.commit(player, shelf.getBlockPos(), "theft", LibraryFloors.price(book), null);
        return Copy.TAKEN;
    }

    /**
     * Reports the theft to the kill list if a living villager of the sect within
     * 16 blocks can see the player.
     */
    private static void seen(ServerPlayer player, BlockPos at, Identifier sect) {
        // An unseen player skips witnesses entirely but is still charged the crime by the caller.
        if (LibraryGuardian.unseen(player)) {
            return;
        }
        double reach = 16;
        // The box is 16 blocks each way and the distance filter trims it to a sphere; only the
        // first visible villager is passed on.
        Iterator<SectVillager> iterator = player.level()
                .getEntitiesOfClass(SectVillager.class,
                        new AABB(at).inflate(reach),
                        v -> v.isAlive()
                                && sect.equals(v.sect())
                                && v.distanceToSqr(player) <= reach * reach
                                && v.hasLineOfSight(player))
                .iterator();
        if (iterator.hasNext()) {
            SectVillager v = iterator.next();
            KillList.witness(player, sect, Map.of(sect, v));
            return; // one witness is enough
        }
    }

    /** Copies the book for a member: checks {@link #judge}, spends the merit price and
     *  marks the technique as read. */
    public static Copy copy(ServerPlayer player, TechniqueBook book) {
        Copy judged = judge(player, book);
        if (judged != Copy.READY) {
            return judged;
        }
        int price = LibraryFloors.price(book);
        // A zero price skips spending, so free books never need merit; spend can still fail if
        // merit dropped since judge ran.
        if (price > 0 && !CultMerit.spend(player, price)) {
            return Copy.MERIT;
        }
        TechniqueBooks.read(player, book);
        return Copy.COPIED;
    }

    /**
     * Reads a given book for free, unless the technique is known, the player belongs
     * to the book's sect, or it is a non-medical Tang book.
     */
    public static Gift redeem(ServerPlayer player, TechniqueBook book) {
        if (MurimAttachments.books(player).state(book.technique()) != BookStudies.State.UNKNOWN) {
            return Gift.ALREADY;
        }
        java.util.Optional<Identifier> sect = MurimAttachments.get(player).sect();
        // Members are refused here; they copy through copy() and pay merit instead.
        if (sect.isPresent() && sect.get().equals(book.sect())) {
            return Gift.MEMBER;
        }
        if (TANG.equals(book.sect()) && !book.medical()) {
            return Gift.TANG;
        }
        TechniqueBooks.read(player, book);
        return Gift.OK;
    }

    /** The player's learning risk for the book, in percent. */
    public static int risk(ServerPlayer player, TechniqueBook book) {
        // prospect is taken as a 0–1 fraction: 0.254 becomes 25.
        return Math.round(LearningRisk.prospect(player, book) * 100.0F);
    }
}
