package com.syrobex.murimcraft.library;

import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.KillList;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.item.LibraryPassItem;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.tang.TangGate;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Talk option that lets a player outside a sect ask its master for a library pass
 * ({@link LibraryPassItem}), paid for with standing toward the sect's faction.
 */
public final class LibraryPasses {

    /** Standing spent on one pass. */
    public static final int STANDING_COST = 100;

    /** The outcomes of a pass request; each maps to its own reply key. */
    public enum Ask { OK, MEMBER, STANDING, LISTED, CLOSED, NONE, SPACE }

    private LibraryPasses() {
    }

    public static void register() {
        // The visibility test repeats only the cheap checks (outsider, some unknown book left), so
        // the option still shows to players who will be turned away for standing, kill list,
        // closed gate or full inventory; the reply then names the reason.
        TalkOptions.register(TalkOption.noted("library_pass", 97,
                (n, p) -> n instanceof SectMaster m && m.speaksForSect()
                        && outsider(p, m.sect()) && book(p, m.sect()).isPresent(),
                (n, p) -> Component.translatable("murimcraft.talk.opt.library_pass"),
                (n, p) -> Component.translatable("murimcraft.talk.note.standing", STANDING_COST),
                (n, p) -> {
                    SectMaster m = (SectMaster) n;
                    // The book is looked up before ask() because ask() hands over the pass; the
                    // title shown is the book chosen under the same rules as the pass.
                    Optional<Identifier> named = book(p, m.sect());
                    Ask ask = ask(p, m.sect());
                    String key = "murimcraft.library.ask." + ask.name().toLowerCase(Locale.ROOT);
                    if (ask == Ask.OK && named.isPresent()) {
                        m.level().playSound(null, m.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1f, 1f);
                        return TalkOption.Reply.say(Component.translatable(key, title(p, named.get())));
                    }
                    // Every reply other than OK gets the cost as its argument, so refusal texts
                    // can quote it.
                    return TalkOption.Reply.say(Component.translatable(key, STANDING_COST));
                }));
    }

    /** True if the player is not a member of the sect and the sect belongs to a faction. */
    public static boolean outsider(ServerPlayer player, Identifier sect) {
        // A player with no sect yields an empty optional here and so counts as outsider.
        if (MurimAttachments.get(player).sect().filter(sect::equals).isPresent()) {
            return false;
        }
        return Factions.ofSect(player.registryAccess(), sect).isPresent();
    }

    /** The sect's book with the lowest realm whose technique the player doesn't know yet,
     *  ties broken by id; for the Tang sect only medical books count. */
    public static Optional<Identifier> book(ServerPlayer player, Identifier sect) {
        boolean tang = LibraryStudy.TANG.equals(sect);
        Identifier best = null;
        int bestRealm = Integer.MAX_VALUE;
        for (Map.Entry<ResourceKey<TechniqueBook>, TechniqueBook> entry : player.registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK).entrySet()) {
            TechniqueBook b = entry.getValue();
            if (!b.sect().equals(sect) || (tang && !b.medical())
                    || MurimAttachments.books(player).state(b.technique()) != BookStudies.State.UNKNOWN) {
                continue;
            }
            Identifier id = entry.getKey().identifier();
            int realm = b.teachings().realm();
            // With best still null, the first match always has realm below Integer.MAX_VALUE, so
            // compareTo never sees null; equal realms fall to the lower id, giving the same pick
            // on every call.
            if (realm < bestRealm || (realm == bestRealm && id.compareTo(best) < 0)) {
                best = id;
                bestRealm = realm;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Checks the request and, if it passes, charges the standing and hands over the pass. */
    public static Ask ask(ServerPlayer player, Identifier sect) {
        // Checks run in this order so a member gets MEMBER even when the gate is closed or they
        // are listed; reordering changes which reply a player sees.
        if (MurimAttachments.get(player).sect().filter(sect::equals).isPresent()) {
            return Ask.MEMBER;
        }
        if (TangGate.shuts(player.level(), sect)) {
            return Ask.CLOSED;
        }
        if (KillList.listed(player.level().getServer(), sect, player.getUUID())) {
            return Ask.LISTED;
        }
        // The Tang clan refuses players it is hostile towards.
        if (TangClan.SECT.equals(sect) && TangClan.attitude(player) == Standing.Attitude.HOSTILE) {
            return Ask.LISTED;
        }
        Optional<Identifier> faction = Factions.ofSect(player.registryAccess(), sect);
        if (faction.isEmpty()) {
            return Ask.NONE;    // no faction behind the sect
        }
        int standing = Factions.get(player).get(faction.get());
        // Standing below RESPECTED is refused; the cost is then charged even if it drops the
        // player into a lower tier.
        if (Standing.Tier.of(standing).compareTo(Standing.Tier.RESPECTED) < 0) {
            return Ask.STANDING;
        }
        Optional<Identifier> named = book(player, sect);
        if (named.isEmpty()) {
            return Ask.NONE;    // no unknown book left in this sect
        }
        // The free-slot check comes before standing is charged, so a full inventory costs nothing;
        // the drop below covers an add that still fails.
        if (player.getInventory().getFreeSlot() == -1) {
            return Ask.SPACE;
        }
        // Standing is taken before the pass exists; nothing here refunds it.
        Factions.set(player, faction.get(), standing - STANDING_COST);
        ItemStack pass = LibraryPassItem.pass(named.get());
        if (!player.getInventory().add(pass)) {
            player.drop(pass, false, Prediction.PREDICTED);
        }
        return Ask.OK;
    }

    /**
     * Falls back to the raw book id as text when the registry has no such book.
     */
    private static Component title(Player player, Identifier bookId) {
        return TechniqueBooks.get(player.registryAccess(), bookId)
                .map(b -> TechniqueBooks.name(b.technique()))
                .orElse(Component.literal(bookId.toString()));
    }
}
