/*
 * Adds translated tooltip lines for the cult method manuals. Once register has been called,
 * onTooltip appends a progress line only to stacks whose manual component is the Heavenly Demon
 * manual, and only when the event has a player. staticLines gives the fixed description lines for
 * any of the four listed manuals, and progressLine counts how many methods required by the
 * Heavenly Demon method the player has learned.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jspecify.annotations.Nullable;

/**
 * Tooltip lines for the cult method manuals, and the progress line on the Heavenly Demon manual.
 */
public final class CultManualTips {

    private CultManualTips() {}

    public static void register() {
        // Until this runs, onTooltip never fires and no progress line appears.
        NeoForge.EVENT_BUS.addListener(CultManualTips::onTooltip);
    }

    /** The fixed description lines of one of the cult manuals; nothing for any other id. */
    public static void staticLines(Identifier manual, Consumer<Component> out) {
        // Both the namespace and the path must match, so an id with a listed path but another
        // namespace produces no lines.
        if (!"murimcraft".equals(manual.getNamespace()) || !MANUALS.contains(manual.getPath())) return;
        // For the blood demon manual this builds "murimcraft.method.manual.blood_demon_manual",
        // and each line adds its own suffix.
        String key = "murimcraft.method.manual." + manual.getPath();
        out.accept(Component.translatable(key + ".method").withStyle(ChatFormatting.RED));
        out.accept(Component.translatable(key + ".favours").withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable(key + ".side").withStyle(ChatFormatting.DARK_RED));
        // Only these two manuals get the extra art line, so they emit five lines and the other two
        // emit four.
        if (manual.getPath().equals("blood_demon_manual") || manual.getPath().equals("asura_combat_manual")) {
            out.accept(Component.translatable(key + ".art").withStyle(ChatFormatting.DARK_RED));
        }
        out.accept(Component.translatable("murimcraft.method.manual.cult_only").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * How many of the Heavenly Demon method's required methods the player has learned.
     *
     * <p>{@code null} when that method is not registered or requires nothing.
     */
    @Nullable
    public static Component progressLine(Player player) {
        Registry<CultivationMethod> methods = player.registryAccess()
                .lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        Identifier heavenId = MurimItems.HEAVENLY_DEMON_MANUAL_ID;
        CultivationMethod heaven = methods.getValue(
                ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, heavenId));
        // Returning null here avoids showing a zero-of-zero line when the method requires nothing.
        if (heaven == null || heaven.requires().isEmpty()) return null;
        int have = CultivationMethods.learnedCount(MurimAttachments.progress(player), heaven.requires());
        int need = heaven.requires().size();
        // Green once every requirement is learned, gold otherwise; for example, 2 of 3 learned
        // shows gold.
        ChatFormatting color = have >= need ? ChatFormatting.DARK_GREEN : ChatFormatting.GOLD;
        return Component.translatable("murimcraft.method.manual.progress", have, need).withStyle(color);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();

        Identifier manual = stack.get(MurimItems.MANUAL.get());
        if (manual == null || !MurimItems.HEAVENLY_DEMON_MANUAL_ID.equals(manual)) return;
        // progressLine needs a player for both the registry lookup and the learned progress.
        if (event.getEntity() == null) return;
        Component line = progressLine(event.getEntity());
        if (line != null) event.getToolTip().add(line);
    }

    /**
     * Holds paths only; staticLines checks the namespace separately.
     */
    private static final Set<String> MANUALS = Set.of(
            "demonic_breathing_manual",
            "blood_demon_manual",
            "asura_combat_manual",
            "heavenly_demon_manual");
}
