/*
 * Guides a new player through the early cultivation steps with one-off chat hints and grants a
 * starter manual. On login it awards the root advancement, sends the welcome text and may give the
 * Shaolin book. Every 100 ticks it checks the player's QiData in order: organization, Qi,
 * breakthrough readiness, then realm. Each hint is sent only when markGuidanceFlag returns true
 * for its key string, and the QiData attachment holds that flag state for each player.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.config.MurimcraftConfig;
import com.syrobex.murimcraft.cultivation.BreakthroughManager;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "murimcraft")
public final class AlphaProgressionEvents {

    /**
     * These keys are passed to QiData.markGuidanceFlag, so renaming one changes which stored flag
     * it gates.
     */
    private static final String FLAG_WELCOME = "alpha_guide.welcome";
    private static final String FLAG_STARTER_MANUAL = "alpha_guide.starter_manual";
    private static final String FLAG_NEED_ORGANIZATION = "alpha_guide.need_organization";
    private static final String FLAG_START_MEDITATION = "alpha_guide.start_meditation";
    private static final String FLAG_INSPECT_PATH = "alpha_guide.inspect_path";
    private static final String FLAG_BREAKTHROUGH_READY = "alpha_guide.breakthrough_ready";
    private static final String FLAG_FIRST_REALM = "alpha_guide.first_realm";

    private AlphaProgressionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Called on every login, not only the first.
        HPAdvancements.awardRoot(player);
        if (data.markGuidanceFlag(FLAG_WELCOME)) {
            player.sendSystemMessage(Component.literal(
                    "Murimcraft: study a technique book to join a martial organization, then press X to meditate."));
            player.sendSystemMessage(Component.literal(
                    "Open the Introspection screen with I to see Qi, Purity, Comprehension, techniques, and breakthrough readiness."));
        }

        // The config check comes first, and && short-circuits, so the flag isn't marked while the
        // option is off. If the option is turned on later, the manual can still be granted.
        if (MurimcraftConfig.GRANT_STARTER_MANUAL.get() && data.markGuidanceFlag(FLAG_STARTER_MANUAL)) {
            giveOrDrop(player, new ItemStack((ItemLike) HPItems.SHAOLIN_BOOK.get()));
            player.sendSystemMessage(Component.literal(
                    "Starter manual granted: use the Shaolin book, or trade with Murim Merchant villagers for other paths."));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // This cuts the work to once every 100 ticks per player, which is five seconds at the
        // normal 20 ticks per second.
        if (player.tickCount % 100 != 0) {
            return;
        }

        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Without an organization the method returns early, so the Qi, breakthrough and realm
        // steps wait until the player joins one.
        if (data.getOrganization() == null) {
            if (data.markGuidanceFlag(FLAG_NEED_ORGANIZATION)) {
                player.sendSystemMessage(Component.literal(
                        "Cultivation step: use a technique book to join a martial organization. Trade with Murim Merchant villagers for more paths."));
            }
            return;
        }

        // The Qi ≤ 0 and Qi > 0 checks exclude each other within one pass. The meditation hint
        // only appears while Qi is still empty.
        if (data.getQi() <= 0 && data.markGuidanceFlag(FLAG_START_MEDITATION)) {
            player.sendSystemMessage(Component.literal(
                    "Cultivation step: stand still and press X to meditate. Meditation Mats improve Qi, Purity, and comprehension gains."));
        }

        if (data.getQi() > 0 && data.markGuidanceFlag(FLAG_INSPECT_PATH)) {
            player.sendSystemMessage(Component.literal(
                    "Cultivation step: press I to inspect your path. Check Qi, Purity, and Comprehension for breakthrough readiness."));
        }

        BreakthroughManager.BreakthroughReadiness readiness = BreakthroughManager.getReadiness(data);
        if (readiness.ready() && data.markGuidanceFlag(FLAG_BREAKTHROUGH_READY)) {
            player.sendSystemMessage(Component.literal(
                    "Breakthrough ready: press H to challenge the next realm. Failure costs Qi, but pity improves future odds."));
        }

        // Runs on every check with the current level, not just when the level changes.
        HPAdvancements.awardRealmLevel(player, data.getLevel());

        // The realm hint fires once the level reaches 1 or more, even if the player passed level 1
        // before this flag was ever set.
        if (data.getLevel() >= 1 && data.markGuidanceFlag(FLAG_FIRST_REALM)) {
            player.sendSystemMessage(Component.literal(
                    "First realm reached. Continue meditating, fighting, and casting techniques (C/V/B/N/M) to grow comprehension."));
        }
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // When the inventory can't take the stack, it is dropped into the world at the player
        // instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
