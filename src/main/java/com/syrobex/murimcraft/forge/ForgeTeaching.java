package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.forge.ouyezi.OuYeziRules;
import com.syrobex.murimcraft.forge.ouyezi.OuYeziWander;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

/** Pattern books taught by sect blacksmiths, and the book Ou Yezi may hand a favoured player once a moon. */
public final class ForgeTeaching {
    public enum Result { LEARNED, NOTHING_TO_TEACH, ALL_KNOWN, NEED_TAELS, NEED_MERIT, NEED_RANK, MEMBERS_ONLY }

    private ForgeTeaching() {}

    /** The books whose {@code teachSects} include this sect. */
    public static List<Map.Entry<Identifier, ForgeBook>> of(RegistryAccess access, Identifier sect) {
        return PatternKnowledge.books(access).stream()
                .filter(e -> e.getValue().teachSects().contains(sect)).toList();
    }

    public static boolean teaches(SectVillager smith) {
        return smith.profession() == VillageProfession.BLACKSMITH && !smith.isWarrior()
                && !of(smith.registryAccess(), smith.sect()).isEmpty();
    }

    /** Members of the smith's sect pay half price. */
    public static int price(ServerPlayer p, SectVillager smith, ForgeBook book) {
        // Membership means the player's own sect equals the smith's sect; a player with no sect
        // pays full price.
        boolean member = MurimAttachments.get(p).sect().filter(smith.sect()::equals).isPresent();
        // Integer division rounds down, so a 7-tael book costs a member 3.
        return member ? book.price() / 2 : book.price();
    }

    /** May this player learn this book from this smith — by sect and rank, not by what is in their purse? */
    public static boolean mayLearn(ServerPlayer p, SectVillager smith, ForgeBook book) {
        // Open books skip the rank lookup entirely; the rank check only runs for members-only
        // books.
        return mayLearn(book, MurimAttachments.get(p).sect(), smith.sect(), !book.membersOnly() || hasRank(p, book));
    }

    /** Members-only books need the smith's sect, a smith whose sect teaches the book, and the rank. */
    public static boolean mayLearn(ForgeBook book, Optional<Identifier> playerSect,
                                   Identifier smithSect, boolean rankOk) {
        if (!book.membersOnly()) return true;
        // All three must hold: the player belongs to the smith's sect, that sect is listed in the
        // book's teachSects, and the rank gate passes.
        return playerSect.filter(smithSect::equals).isPresent()
                && book.teachSects().contains(smithSect) && rankOk;
    }

    /** No rank on the book, no hierarchy attached, or a rank the hierarchy doesn't list means the gate does not apply. */
    static boolean hasRank(ServerPlayer p, ForgeBook book) {
        if (book.rank().isEmpty()) return true;
        Optional<Hierarchy> h = CultMerit.hierarchy(p);
        if (h.isEmpty()) return true;
        // Stays -1 when the hierarchy lists no rank with the book's id, which lets the player
        // through.
        int need = -1;
        // The loop keeps the last matching index when several ranks share the id.
        for (int k = 0; k < h.get().ranks().size(); k++) if (h.get().rank(k).id().equals(book.rank().get())) need = k;
        // Lower index is the higher rank, so a player at or above the needed index passes; with
        // need 2, ranks 0, 1 and 2 qualify.
        return need < 0 || CultMerit.rank(p) <= need;
    }

    /** Teaches the first unread book this sect keeps, one per visit. Books the student may not learn from this smith are skipped, not charged. */
    public static Result teach(ServerPlayer p, SectVillager smith) {
        var books = of(p.registryAccess(), smith.sect());
        if (books.isEmpty()) return Result.NOTHING_TO_TEACH;
        var unread = books.stream()
                .filter(e -> !SmithMastery.of(p).read(e.getKey().toString())).toList();
        if (unread.isEmpty()) return Result.ALL_KNOWN;
        // Order follows the registry listing, so the first learnable unread book is taught and
        // later ones wait for another visit.
        var next = unread.stream().filter(e -> mayLearn(p, smith, e.getValue())).findFirst().orElse(null);
        if (next == null) {
            // Every book left is gated here; a member held back by rank is told which rank the book needs.
            Optional<Map.Entry<Identifier, ForgeBook>> sectBook = unread.stream()
                    .filter(e -> e.getValue().membersOnly()).findFirst();
            boolean member = MurimAttachments.get(p).sect().filter(smith.sect()::equals).isPresent();
            // The rank message only names the first members-only unread book, even if a later one
            // is the one that was blocked.
            if (member && sectBook.isPresent() && sectBook.get().getValue().rank().isPresent()) {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.need_rank",
                        Component.translatable(ForgeBook.nameKey(sectBook.get().getKey())),
                        Component.translatable("hierarchy.murimcraft."
                                + sectBook.get().getValue().rank().get())));
                // NEED_RANK is returned after its own message is sent, so teachAndTell does not
                // add a second one.
                return Result.NEED_RANK;
            }
            return Result.MEMBERS_ONLY;
        }
        ForgeBook book = next.getValue();
        // Merit is charged only for members-only books with a positive merit cost and only when
        // the player has a hierarchy; every other case falls through to a tael price.
        boolean merit = book.membersOnly() && book.merit() > 0 && CultMerit.hierarchy(p).isPresent();
        if (merit) {
            // Players with infinite materials learn without spending merit.
            if (!p.hasInfiniteMaterials() && !CultMerit.spend(p, book.merit())) {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.need_merit",
                        Component.translatable(ForgeBook.nameKey(next.getKey())), book.merit()));
                return Result.NEED_MERIT;
            }
        } else {
            int price = price(p, smith, book);
            if (!p.hasInfiniteMaterials() && !OuYezi.pay(p, price)) {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.need_taels",
                        Component.translatable(ForgeBook.nameKey(next.getKey())), price));
                return Result.NEED_TAELS;
            }
        }
        // The book is recorded only after payment succeeds; on any refusal nothing is written.
        SmithMastery.update(p, m -> m.withBook(next.getKey().toString()));
        p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.learned",
                smith.getName(), Component.translatable(ForgeBook.groupKey(next.getKey())),
                Component.keybind("key.murimcraft.guide")).withStyle(ChatFormatting.GOLD));
        return Result.LEARNED;
    }

    /** Interact entry: runs the teaching and speaks the refusals that {@link #teach} did not already explain. */
    public static Result teachAndTell(ServerPlayer p, SectVillager smith) {
        Result r = teach(p, smith);
        if (r == Result.NOTHING_TO_TEACH)
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.nothing"));
        if (r == Result.ALL_KNOWN)
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.all_known"));
        if (r == Result.MEMBERS_ONLY)
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.teach.members_only"));
        return r;
    }

    /** Would Ou Yezi hand the player a book this moon — he favours them, and has not given them one this moon yet. */
    public static boolean ouWould(ServerPlayer p) {
        // The same moon value is stored when a book is given, so both uses must keep computing it
        // the same way.
        long moon = OuYeziRules.moon(OuYezi.day(p.level()));
        return OuYeziWander.get(p.level().getServer()).favoured(p.getUUID(), moon)
                && p.getData(SmithAttachments.OU_BOOK) != moon;
    }

    /** The first book that is not members-only and that the player does not know yet; empty when there is none. */
    public static Optional<Identifier> nextUnknown(ServerPlayer p) {
        // Members-only books are never offered here; they can only be taught by a sect smith.
        return PatternKnowledge.books(p.registryAccess()).stream()
                .filter(e -> !e.getValue().membersOnly()
                          && !PatternKnowledge.knowsBook(p, e.getKey(), e.getValue()))
                .map(Map.Entry::getKey).findFirst();
    }

    /** Ou Yezi hands a favoured player the next unknown book, dropping it at their feet if the inventory is full. */
    public static void ouShape(ServerPlayer p, SectVillager him) {
        if (!ouWould(p)) return;
        Optional<Identifier> next = nextUnknown(p);
        if (next.isEmpty()) {
            p.sendSystemMessage(Component.translatable("murimcraft.ou_yezi.shape.none", him.getName()));
            return;
        }
        // The moon is marked only when a book exists to give, so a player told there is none may
        // ask again in the same moon.
        p.setData(SmithAttachments.OU_BOOK, OuYeziRules.moon(OuYezi.day(p.level())));
        ItemStack book = PatternBookItem.book(next.get());
        // When the inventory cannot take the book it is dropped at the player's position, so the
        // gift is never lost.
        if (!p.getInventory().add(book)) p.drop(book, false, Prediction.PREDICTED);
        p.sendSystemMessage(Component.translatable("murimcraft.ou_yezi.shape.given",
                him.getName(), Component.translatable(ForgeBook.nameKey(next.get())))
                .withStyle(ChatFormatting.GOLD));
    }
}
