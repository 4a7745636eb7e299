package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Tooltip lines of a custom divine: its side and maker, its copy number, and either the
 * unnamed notice or the chosen property. Pure layout.
 */
public final class DivineTooltips {
    private DivineTooltips() {}

    /** Insert this divine's lines starting at {@code at}. */
    public static void lines(List<Component> lines, int at, DivineArtifact d, ArtifactMark m, CustomDivine c) {
        String side = "murimcraft.divine.side." + c.alignment().name().toLowerCase(Locale.ROOT);
        // The text follows the divine's own alignment, but the colour follows the artifact's.
        lines.add(at++, Component.translatable(side, c.maker())
                .withStyle(d.alignment() == DivineArtifact.Alignment.DEMONIC
                        ? ChatFormatting.DARK_PURPLE : ChatFormatting.RED));
        // Only copies after the first show their number.
        if (m.copy() > 1) {
            // Each add at at++ pushes the insertion point, so the lines keep this order within the
            // existing tooltip.
            lines.add(at++, Component.translatable(LedgerRules.copyKey(m.copy()), m.copy()).withStyle(ChatFormatting.GRAY));
        }
        if (!c.named()) {
            // The last line uses at without incrementing, since nothing follows it.
            lines.add(at, Component.translatable("murimcraft.divine.unnamed")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        } else {
            lines.add(at, Component.translatable("murimcraft.divine.property." + c.property())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
