/*
 * Runs the server side of the cult's merit shop. `view` builds a snapshot of the member's rank,
 * standing, rank chain and offers, and `open` sends it to the client. `purchase` walks a fixed
 * chain of refusals and only then spends merit and hands over the item. `handle` answers a buy
 * packet by running `purchase` without chat, then replies with the outcome, the listed price and a
 * fresh view. `sales`, `sale` and `saleStack` are shared by the view and the buy path so both list
 * the same offers and stacks, and `say` records every message in the shared static `lastTold`.
 */
package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.body.Branches;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.ManualCatalog;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.TechniqueBooks;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TechniqueBookItem;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.village.DivineCult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The cult's merit shop, server side: open it, buy from it, tell the result.
 */
public final class MeritShop {
    /**
     * The wording the most recent purchase produced.
     */
    private static Component lastTold;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private MeritShop() {
    }

    /** Wires the three packets. */
    public static void register(IEventBus modBus) {
        // The registrar is given version "1"; the two client-bound payloads get no handler here,
        // and only the server-bound buy packet is routed to handle.
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
                .playToClient(MeritShopView.TYPE, MeritShopView.STREAM_CODEC)
                .playToClient(MeritShopResult.TYPE, MeritShopResult.STREAM_CODEC)
                .playToServer(MeritShopBuy.TYPE, MeritShopBuy.STREAM_CODEC, (payload, context) -> {
                    // Buy packets from a context whose player is not a ServerPlayer are ignored.
                    if (context.player() instanceof ServerPlayer sp) {
                        handle(sp, payload.item());
                    }
                }));
    }

    /** Sends the window to {@code player} if they are a member and their connection has the channel. */
    public static boolean open(ServerPlayer player) {
        Optional<MeritShopView> view = view(player);
        // Returns false without sending anything when the player is not a member, has no
        // connection, or the client lacks the channel; capture uses that false to log a warning.
        if (view.isEmpty() || player.connection == null
                || !player.connection.hasChannel(view.get())) {
            return false;
        }
        Broadcast.send(player, view.get());
        return true;
    }

    /**
     * @return what the window shows, or empty when the player is not a member.
     */
    public static Optional<MeritShopView> view(ServerPlayer player) {
        Optional<Hierarchy> found = CultMerit.hierarchy(player);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        Hierarchy h = found.get();
        int earned = CultMerit.earned(player);
        // Index 0 is the most senior rank, so a larger index means a more junior member.
        int index = SectSeats.rank(player, h);
        Hierarchy.Rank rank = h.rank(index);
        boolean top = index == 0;

        List<MeritShopView.RankLine> ranks = new ArrayList<>();
        for (Hierarchy.Rank rung : h.ranks()) {
            // A rung only gets a realm key when its realm is above 0 and its realm name is
            // translatable; otherwise the key is empty.
            String realmKey = rung.realm() > 0
                    && SectSeats.realmName(player.level().getServer(), rung.realm())
                            .getContents() instanceof TranslatableContents t ? t.getKey() : "";
            ranks.add(new MeritShopView.RankLine(rung.id(), rung.merit(), rung.qiRegen(), realmKey));
        }

        List<MeritShopView.OfferLine> offers = new ArrayList<>();
        Registry<CultivationMethod> methods = player.level().registryAccess()
                .lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        // Each offer starts with the sale item as its method id and 0 of 0 requirements, and stays
        // that way when no body manual or cultivation method matches.
        for (Hierarchy.ManualSale sale : sales(player, h)) {
            Identifier methodId = sale.item();
            int learned = 0;
            int required = 0;
            Optional<BodyManual> body = BodyManual.of(player.level().registryAccess(), sale.item());
            if (body.isPresent()) {
                List<Identifier> known = Bodies.get(player).learned();
                required = body.get().requires().size();
                // For example, a body manual requiring three entries, two of which are in the
                // player's learned body list, gives learned 2 and required 2 of 3.
                learned = (int) body.get().requires().stream().filter(known::contains).count();
            }
            // The first cultivation method in registry order whose manual is this item replaces
            // the method id and the counts, even when a body manual already matched.
            for (Map.Entry<ResourceKey<CultivationMethod>, CultivationMethod> entry : methods.entrySet()) {
                if (entry.getValue().manual().filter(sale.item()::equals).isEmpty()) {
                    continue;
                }
                methodId = entry.getKey().identifier();
                required = entry.getValue().requires().size();
                learned = CultivationMethods.learnedCount(MurimAttachments.progress(player),
                        entry.getValue().requires());
                break;
            }
            offers.add(new MeritShopView.OfferLine(sale.item(), methodId, sale.rank(), h.indexOf(sale.rank()),
                    sale.price(), learned, required));
        }

        // The next rank is one index more senior; at the top both the id and the threshold refer
        // to the player's own rank, e.g. index 3 looks at rank 2's id and merit.
        String nextId = top ? "" : h.rank(index - 1).id();
        int next = top ? rank.merit() : h.rank(index - 1).merit();
        return Optional.of(new MeritShopView(rank.id(), index, earned, CultMerit.merit(player),
                nextId, next, List.copyOf(ranks), List.copyOf(offers)));
    }

    /** Attempts a purchase. */
    public static Result purchase(ServerPlayer player, Identifier item, boolean tell) {
        // Checks run in order: membership, listing, a known gate rank, the player's rank, merit, a
        // readable manual, and free space; nothing is spent until all of them pass, and tell only
        // controls the chat message.
        Optional<Hierarchy> found = CultMerit.hierarchy(player);
        if (found.isEmpty()) {
            if (tell) {
                say(player, "murimcraft.cult.refuse.not_member");
            }
            return Result.NOT_MEMBER;
        }
        Hierarchy h = found.get();
        Optional<Hierarchy.ManualSale> listed = sale(player, h, item);
        if (listed.isEmpty()) {
            if (tell) {
                say(player, "murimcraft.cult.buy.unknown", itemName(item));
            }
            return Result.CLOSED;
        }
        Hierarchy.ManualSale sale = listed.get();
        // indexOf can return an index whose id differs from the sale's rank, so the ids are
        // compared before that index is trusted.
        int gate = h.indexOf(sale.rank());
        if (!h.rank(gate).id().equals(sale.rank())) {
            // The catalog names a rank this chain does not have; refuse rather than guess.
            if (tell) {
                say(player, "murimcraft.cult.buy.closed");
            }
            return Result.CLOSED;
        }
        Component name = saleStack(player.level().registryAccess(), sale.item()).getHoverName();
        // A larger index is more junior, so a player at index 4 buying an item gated at index 2 is
        // refused with RANK, while index 2 or lower passes.
        if (SectSeats.rank(player, h) > gate) {
            if (tell) {
                say(player, "murimcraft.cult.buy.rank", SectRanks.rankName(h, gate), name);
            }
            return Result.RANK;
        }
        // This is an early check for the message only; the real deduction can still fail at spend
        // below.
        if (CultMerit.merit(player) < sale.price()) {
            if (tell) {
                say(player, "murimcraft.cult.buy.merit", sale.price(), CultMerit.merit(player));
            }
            return Result.MERIT;
        }
        // The shop must not charge for a manual item that no readable manual stands behind.
        ItemStack stack = saleStack(player.level().registryAccess(), sale.item());
        // saleStack yields the manual item only when no technique book is registered for the id,
        // so this check applies only to plain manuals.
        if (stack.getItem() == MurimItems.MANUAL_ITEM.get()
                && ManualCatalog.find(player.level().registryAccess(), sale.item()).isEmpty()) {
            Murimcraft.LOGGER.warn(
                    "Exchange manual {} is neither a book item nor a readable manual", sale.item());
            if (tell) {
                say(player, "murimcraft.cult.buy.closed");
            }
            return Result.CLOSED;
        }
        // The purchase requires an empty slot; a stack that could merge into an existing partial
        // stack does not count as room.
        if (player.getInventory().getFreeSlot() == -1) {
            // Drop nothing: a purchase that the player receives but cannot hold is no purchase.
            if (tell) {
                say(player, "murimcraft.cult.buy.space", name);
            }
            return Result.SPACE;
        }
        // Spending comes after every refusal check, so a refused purchase never costs merit; if
        // spend reports failure, the result is still MERIT.
        if (!CultMerit.spend(player, sale.price())) {
            if (tell) {
                say(player, "murimcraft.cult.buy.merit", sale.price(), CultMerit.merit(player));
            }
            return Result.MERIT;
        }
        // If add cannot place the whole stack, the remainder is dropped at the player's feet
        // instead of being lost.
        if (!player.getInventory().add(stack)) {
            // The inventory was verified above, so this branch is defensive rather than expected.
            player.drop(stack, false, Prediction.PREDICTED);
        }
        // Passing null as the excluded player means the buyer hears the page turn too.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (tell) {
            say(player, "murimcraft.cult.buy.ok", name, sale.price());
        }
        return Result.OK;
    }

    /**
     * Sets the player up as a Divine Cult member at realm 5 with 1200 merit and the demonic
     * methods learned, empties their inventory and opens the shop.
     */
    public static void capture(ServerPlayer player) {
        // Realm 5, the cult sect, 1200 merit and the two demonic methods are applied before the
        // inventory is cleared and the shop opens.
        MurimAttachments.update(player, c -> c.withRealm(5));
        MurimAttachments.update(player,
                c -> c.withSect(Optional.of(DivineCult.SECT)));
        CultMerit.set(player, 1200);
        Identifier blood = Identifier.fromNamespaceAndPath("murimcraft", "blood_demon_art");
        MurimAttachments.updateProgress(player, p -> p
                .withLearnedMethod(CultivationMethods.DEMONIC_BREATHING).withLearnedMethod(blood));
        // Clearing the inventory also leaves free slots, so the shop's space check passes for the
        // first purchases.
        player.getInventory().clearContent();
        if (!open(player)) {
            Murimcraft.LOGGER
                    .warn("Merit shop capture had no channel for {}", player.getScoreboardName());
        }
    }

    private static void handle(ServerPlayer player, Identifier item) {
        // The client gets only the ordinal, so reordering Result changes what each sent code
        // means.
        Result result = purchase(player, item, false);
        // The price is looked up after the purchase and is 0 when the player is not a member or
        // the item is not listed.
        int price = CultMerit.hierarchy(player)
                .flatMap(h -> sale(player, h, item))
                .map(Hierarchy.ManualSale::price)
                .orElse(0);
        // The view is rebuilt after the purchase so it shows the new spendable standing, and falls
        // back to EMPTY when the player is not a member.
        Broadcast.send(player, new MeritShopResult(result.ordinal(), item, price,
                view(player).orElse(MeritShopView.EMPTY)));
    }

    /**
     * The hierarchy's own exchange manuals first, followed by branch sales the exchange does not
     * already list.
     */
    public static List<Hierarchy.ManualSale> sales(ServerPlayer player, Hierarchy h) {
        // Exchange manuals come first; a branch sale is added only when the exchange has no sale
        // for the same item, though duplicates among branch sales are kept.
        List<Hierarchy.ManualSale> out = new ArrayList<>(h.exchange().manuals());
        for (Hierarchy.ManualSale sale : Branches
                .meritSales(player, h)) {
            if (h.exchange().sale(sale.item()).isEmpty()) {
                out.add(sale);
            }
        }
        return out;
    }

    public static Optional<Hierarchy.ManualSale> sale(
            ServerPlayer player, Hierarchy h, Identifier item) {
        // findFirst makes the earliest entry win, so an exchange listing takes precedence over any
        // later one for the same item.
        return sales(player, h).stream().filter(s -> s.item().equals(item)).findFirst();
    }

    private static Component itemName(Identifier item) {
        // Used in the unknown-item message, where no sale exists to tell a book from a manual.
        return ManualItem.book(item).getHoverName();
    }

    /**
     * The physical entry: a technique book when one is registered for the id, otherwise a manual.
     */
    public static ItemStack saleStack(HolderLookup.Provider access, Identifier item) {
        // A registered technique book takes precedence over a manual for the same id.
        if (TechniqueBooks.get(access, item).isPresent()) {
            return TechniqueBookItem.book(item);
        }
        return ManualItem.book(item);
    }

    // ------------------------------------------------------------------------------------------
    // Speaking.
    // ------------------------------------------------------------------------------------------

    /**
     * The wording of the most recent purchase, kept server side.
     */
    public static Component lastTold() {
        // Returns null until the first message is said, and holds the last message said to any
        // player, not per player.
        return lastTold;
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // Every message, including success, is styled dark red and overwrites the single shared
        // lastTold.
        lastTold = Component.translatable(key, args).withStyle(ChatFormatting.DARK_RED);
        player.sendSystemMessage(lastTold);
    }

    /** How a purchase went. */
    public enum Result {
        /** Bought. */
        OK,
        /** Not high enough in this chain. */
        RANK,
        /** Not with enough standing. */
        MERIT,
        /** Their own pockets are full. */
        SPACE,
        /** The item is not on sale. */
        CLOSED,
        /** Not a member. */
        NOT_MEMBER
    }
}
