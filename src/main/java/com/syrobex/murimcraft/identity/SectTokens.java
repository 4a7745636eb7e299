package com.syrobex.murimcraft.identity;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Sect tokens: struck for a member's rank ({@link #strike}), handed out and replaced on rank
 *  changes ({@link #issue}), and read back by rank checks ({@link #heldRank}) and by sect villagers
 *  ({@link #show}), who may find out a token that isn't the bearer's own. */
public final class SectTokens {
    private SectTokens() {}

    /** Per-player issue ledger — which sect/rank was last stamped, so promotions re-stamp but idle
     *  checks stay silent. Survives death. */
    private static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>>
            TYPES = net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Holds "sect/rank" of the last token issued, e.g. "murimcraft:wudang/<rankId>". It defaults
     * to "", which matches no real rank.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.neoforged.neoforge.attachment.AttachmentType<?>, net.neoforged.neoforge.attachment.AttachmentType<String>>
            ISSUED = TYPES.register("token_issued", () -> net.neoforged.neoforge.attachment.AttachmentType
                    .builder(() -> "")
                    .serialize(com.mojang.serialization.Codec.STRING.fieldOf("v"))
                    .copyOnDeath()
                    .build());

    /**
     * About 5 seconds at 20 ticks per second.
     */
    static final int CHECK_TICKS = 100;

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // Checked every CHECK_TICKS ticks and at login; a rank change shows up as a new ledger value.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            // The offset 7 spreads the check away from tick 0. Dead players are skipped so a
            // replacement token is not dropped while respawning.
            if (event.getEntity() instanceof ServerPlayer p && p.isAlive()
                    && p.tickCount % CHECK_TICKS == 7)
                issue(p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer p) issue(p);
        });
    }

    /** A token's metal answers the rank's *position* in the ordered ranks — top third jade, middle
     *  bronze, rest iron. */
    public static Item itemFor(int index, int size) {
        // Integer thirds without division. With size 9, indices 0–2 are jade, 3–5 bronze and 6–8
        // iron. With size 1, index 0 is jade.
        if (index * 3 < size) return IdentityItems.JADE_TOKEN.get();
        if (index * 3 < size * 2) return IdentityItems.BRONZE_TOKEN.get();
        return IdentityItems.IRON_TOKEN.get();
    }

    /** Cut a token for a rank, in someone's name. */
    public static ItemStack strike(Hierarchy h, int rank, Player owner) {
        // Reads h.rank(rank), so rank must be a valid index into h.ranks().
        ItemStack stack = new ItemStack(itemFor(rank, h.ranks().size()));
        stack.set(IdentityItems.TOKEN.get(), new TokenData(h.sect(), h.rank(rank).id(),
                owner.getUUID(), owner.getGameProfile().name()));
        return stack;
    }

    /** Hand out the token for the player's current rank and take their older ones of that sect back.
     *  Idempotent per rank; returns whether a token was newly issued. */
    public static boolean issue(ServerPlayer player) {
        java.util.Optional<SectRanks.Membership> m = SectRanks.membership(player);
        if (m.isEmpty()) return false;
        Hierarchy h = m.get().hierarchy();
        String want = h.sect() + "/" + h.rank(m.get().rank()).id();
        // The ledger stops re-issuing on every check. Losing the token does not trigger a new one
        // until the rank changes.
        if (player.getData(ISSUED).equals(want)) return false; // already issued for this rank
        // A new rank replaces the old token.
        takeBack(player, h.sect());
        ItemStack token = strike(h, m.get().rank(), player);
        // The name is captured before add(), because a full add moves the stack out and leaves
        // token empty.
        Component name = token.getHoverName();
        // A full inventory drops the token at the player instead of losing it.
        if (!player.getInventory().add(token)) player.drop(token, false, Prediction.PREDICTED);
        // The ledger is updated even when the token was dropped, so a later check won't strike a
        // second one.
        player.setData(ISSUED, want);
        player.sendSystemMessage(Component.translatable("murimcraft.token.issued", name));
        return true;
    }

    /** Remove the player's own tokens of a sect from their inventory. */
    private static void takeBack(ServerPlayer player, Identifier sect) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // This scans every inventory slot, including armor and offhand, that getContainerSize
        // covers.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            TokenData d = inv.getItem(i).get(IdentityItems.TOKEN.get());
            if (d != null && d.sect().equals(sect) && d.owner().equals(player.getUUID()))
                inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /** Either hand. */
    public static java.util.Optional<TokenData> held(net.minecraft.world.entity.LivingEntity who, Identifier sect) {
        // The main hand is checked before the offhand. The first token of the matching sect wins.
        for (InteractionHand hand : InteractionHand.values()) {
            TokenData d = who.getItemInHand(hand).get(IdentityItems.TOKEN.get());
            if (d != null && d.sect().equals(sect)) return java.util.Optional.of(d);
        }
        return java.util.Optional.empty();
    }

    /** The token in hand as a rank index in {@code sect}'s ordered ranks; {@code Integer.MAX_VALUE}
     *  if nothing valid is shown. A held rank the current ladder doesn't know reads as MAX too. */
    public static int heldRank(Player who, Identifier sect) {
        java.util.Optional<TokenData> d = held(who, sect);
        // A client-side level has no server, so there it always reads as MAX.
        if (d.isEmpty() || who.level().getServer() == null) return Integer.MAX_VALUE;
        // Rank ids are looked up in the current ladder. A rank removed from config, or an unknown
        // sect, maps to MAX, which ranks below everything.
        return SectRanks.of(who.level().getServer(), sect)
                .map(h -> h.indexOf(d.get().rank()))
                .filter(i -> i >= 0)
                .orElse(Integer.MAX_VALUE);
    }

    /** Evaluate a shown token. The bearer's own is accepted; someone else's may be found out, in which
     *  case it is confiscated and costs faction standing with the villager's faction.
     *  @return true if the token is accepted */
    public static boolean show(ServerPlayer player, ItemStack stack, SectVillager master) {
        TokenData data = stack.get(IdentityItems.TOKEN.get());
        // A wrong-sect or blank token is refused outright, with no chance roll and no penalty.
        if (data == null || !data.sect().equals(master.sect())) {
            player.sendSystemMessage(Component.translatable("murimcraft.token.refused"));
            return false;
        }
        if (data.owner().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("murimcraft.token.accepted"));
            return true;
        }
        // Only tokens held by someone other than their owner roll. With a chance of 0.3, roughly 3
        // in 10 showings are found out.
        if (player.getRandom().nextDouble() < MurimServerConfig.TOKEN_FORGERY_FIND_CHANCE.get()) {
            stack.shrink(1);
            // Standing is lowered by the configured penalty. Villagers without a faction only
            // confiscate.
            master.faction().ifPresent(f -> Factions.set(player, f,
                    Factions.get(player).get(f) - MurimServerConfig.TOKEN_FORGERY_PENALTY.get()));
            player.sendSystemMessage(Component.translatable("murimcraft.token.found_out", data.ownerName()));
            return false;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.token.accepted"));
        return true;
    }

    /** Does this person carry a token vouching for {@code sect}, in a hand? */
    public static boolean vouches(net.minecraft.world.entity.LivingEntity who, Identifier sect) {
        // Ownership is not checked here, so someone else's token also vouches.
        return held(who, sect).isPresent();
    }
}
