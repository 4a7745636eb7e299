package com.syrobex.murimcraft.realm;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Whatever fills a quest giver's talk screen: numbered offers, status lines
 * read out on greeting, and the command that accepts an offer.
 */
@FunctionalInterface
public interface QuestBoard {
    /** One offered piece of work, as the client may render it. */
    record Offer(String type, Component title, Component detail) {
    }

    /**
     * The offers for this giver, in the order they are numbered; the index of
     * an offer is what {@link #acceptCommand} answers to.
     */
    List<Offer> offers(ServerPlayer player, Holding realm, QuestGivers.Giver giver);

    /**
     * Lines the giver reads out on greeting, without an index. Defaults to
     * none.
     */
    default List<net.minecraft.network.chat.Component> status(ServerPlayer player, Holding realm,
            QuestGivers.Giver giver) {
        return java.util.List.of();
    }

    /**
     * The command that takes the offer at {@code index}, or empty when that
     * line is informational.
     */
    default Optional<String> acceptCommand(int index) {
        // With the default every offer is informational, so no accept link is shown.
        return Optional.empty();
    }

    /**
     * The board every holding opens on until another is installed through
     * {@link QuestGivers#board(QuestBoard)}.
     */
    QuestBoard PLACEHOLDER = (player, realm, giver) -> List.of(new Offer("placeholder",
            Component.translatable("murimcraft.quest.placeholder.title"),
            Component.translatable("murimcraft.quest.placeholder.detail", realm.name)));
}
