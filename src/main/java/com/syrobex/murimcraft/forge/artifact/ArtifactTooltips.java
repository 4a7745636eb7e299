package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.divine.CustomDivine;
import com.syrobex.murimcraft.forge.divine.DivineTooltips;
import com.syrobex.murimcraft.forge.divine.Divines;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jspecify.annotations.Nullable;

/**
 * tooltip layer for marked divine artifacts: alignment, copy number, and either the appraised
 * property and judgement lines or an "unappraised" note while a hidden trait is still unknown.
 */
public final class ArtifactTooltips {

    private ArtifactTooltips() {}

    static void register() {
        // low priority: runs after the normal-priority listeners have added their lines
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, ArtifactTooltips::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        ArtifactMark m = Artifacts.mark(stack);
        if (m == null) return;
        Player player = e.getEntity();
        if (player == null) return;
        DivineArtifact d = Artifacts.def(player.registryAccess(), stack);
        if (d == null) return;
        List<Component> lines = e.getToolTip();
        // Inserting at index 2 puts the first line below the title and the line after it. A
        // tooltip shorter than 2 lines gets the lines appended at its end, so the index is never
        // out of range.
        int at = Math.min(2, lines.size()); // near the top, under the title
        String name = DivineArtifact.name(m.id());
        CustomDivine custom = Divines.of(stack);
        if (custom != null) {
            DivineTooltips.lines(lines, at, d, m, custom); // custom divines write their own lines
            return;
        }
        // a hidden trait stays hidden until the mark is appraised
        boolean hidden = d.hidden() != DivineArtifact.Hidden.NONE && !m.appraised();
        // alignment line: demonic in purple, everything else in red
        lines.add(at++, Component.translatable("murimcraft.artifact." + d.alignment().name().toLowerCase(Locale.ROOT))
            .withStyle(d.alignment() == DivineArtifact.Alignment.DEMONIC
                ? ChatFormatting.DARK_PURPLE : ChatFormatting.RED));
        // copies after the first name their copy number
        if (m.copy() > 1) lines.add(at++,
            Component.translatable(LedgerRules.copyKey(m.copy()), m.copy()).withStyle(ChatFormatting.GRAY));
        // With a hidden trait still unappraised, the tooltip stops after the note. The property
        // and judgement lines are both withheld, not only the trait.
        if (hidden) {
            lines.add(at++, Component.translatable("murimcraft.artifact.unappraised")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        lines.add(at++, Component.translatable("murimcraft.artifact." + name + ".property").withStyle(ChatFormatting.GOLD));
        // The last insert does not advance at because nothing follows it. A judgement whose id is
        // "none" adds no line.
        if (!d.judgement().id().equals("none")) lines.add(at,
            Component.translatable("murimcraft.artifact." + name + ".judgement").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * the divine grade turns purple for demonic artifacts; every other case keeps the grade's own color
     */
    public static ChatFormatting gradeColor(RegistryAccess access, ItemStack stack, ForgeGrade g) {
        // Only the divine grade can change color. Other grades never look up the artifact
        // definition.
        if (g.grade() != ForgeGrade.Grade.DIVINE) return g.grade().color;
        DivineArtifact d = Artifacts.def(access, stack);
        return d != null && d.alignment() == DivineArtifact.Alignment.DEMONIC
            ? ChatFormatting.DARK_PURPLE : g.grade().color;
    }

    /** one random spirit line for this artifact, or null if it has none */
    public static @Nullable Component spiritLine(ServerLevel level, ItemStack stack) {
        DivineArtifact d = Artifacts.def(level.registryAccess(), stack);
        // A count of zero or less returns null here, which keeps nextInt from getting a bound it
        // rejects. Picks run from 1 to lines(), so 3 lines gives keys ending in .line.1 to
        // .line.3.
        if (d == null || d.lines() <= 0) return null;
        ArtifactMark m = Artifacts.mark(stack);
        return Component.translatable("murimcraft.artifact." + DivineArtifact.name(m.id())
            + ".line." + (1 + level.getRandom().nextInt(d.lines())));
    }
}
