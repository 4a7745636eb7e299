/*
 * Adds forge facts to item tooltips through one event listener that register() attaches to the
 * NeoForge bus. onTooltip sorts each hovered stack: billets and rough work go to billet, graded
 * mechanism cases go to device, and forgeable gear gets grade, stage capacity, smith, metal,
 * modifiers and fittings, then binding and spirit. New lines start at index 1, just under the item
 * name, and a running insert index is passed along and advanced, so each group lands after the one
 * before it. Any other stack gets only the slot line, if a slot applies.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.forge.artifact.ArtifactTooltips;
import com.syrobex.murimcraft.gear.GearSlots;
import com.syrobex.murimcraft.gear.SlotKind;
import com.syrobex.murimcraft.gear.TreasureItem;
import com.syrobex.murimcraft.gear.TreasureSlotItem;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Forge facts on the hovered stack: grade, binding and spirit on forged gear, work state on billets, and the device figure on a graded mechanism case. */
public final class ForgeTooltips {
    private ForgeTooltips() {}

    /**
     * Call once during setup; each call adds another listener, and each listener would add its own
     * copy of every line.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ForgeTooltips::onTooltip);
    }

    /** The slot line — which slot wears this item. */
    static void slotLine(List<Component> lines, ItemStack stack) {
        // Stays null when no rule names a slot, which ends the method without adding a line.
        String slot = null;
        if (stack.getItem() instanceof TreasureItem) {
            TreasureSlotItem t = TreasureSlotItem.of(stack);
            // Treasure items only ever name the inner garment slot; any other treasure slot, or a
            // stack that TreasureSlotItem.of does not resolve, gets no line.
            if (t != null && t.slot() == SlotKind.INNER_GARMENT && !GearSlots.backend().curios())
                slot = "inner_garment";   // only named here when Curios does not provide the slot
        } else {
            // The blocking check below runs before the equippable slot is read, so a blocking item
            // is labelled offhand whatever its equippable slot says.
            net.minecraft.world.item.equipment.Equippable eq =
                    stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
            // Anything that blocks attacks is worn in the offhand.
            if (stack.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)) slot = "offhand";
            else if (eq != null) slot = switch (eq.slot()) {
                // Any other equipment slot, such as the main hand, maps to null and gets no line.
                case HEAD -> "head"; case CHEST -> "chest"; case LEGS -> "legs";
                case FEET -> "feet"; case OFFHAND -> "offhand"; default -> null;
            };
        }
        // With nothing matched the tooltip is left alone; otherwise Math.min(1, size) below makes
        // the insert go to index 0 on an empty list instead of throwing.
        if (slot == null) return;
        // Right under the item name.
        lines.add(Math.min(1, lines.size()),
                Component.translatable("murimcraft.forge.tooltip.slot",
                        Component.translatable("murimcraft.forge.slot." + slot))
                        .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Needs a viewer, because every later lookup reads registries and ownership through the
     * player.
     */
    private static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        Player player = event.getEntity();
        // With no player there are no registries to read, so nothing is added.
        if (player == null) return;
        // Billets and rough work skip this whole branch and are handled by billet at the end.
        if (!stack.is(SmithyBlocks.BILLET.get()) && !Smithing.isRough(stack)) {
            slotLine(event.getToolTip(), stack);
            // A graded mechanism case shows the device figures instead of the weapon lines.
            if (stack.is(MurimItems.MECHANISM_CASE.get())
                    && stack.has(MurimItems.FORGE_GRADE.get())) {
                device(event.getToolTip(), player.registryAccess(), stack);
                return;
            }
            // Non-forgeable stacks stop here, after at most the slot line.
            if (!stack.is(ForgeGrades.FORGEABLE)) return;
            RegistryAccess access = player.registryAccess();
            ForgeRules rules = ForgeGrades.rules(access);
            // Without loaded forge rules there is no capacity or binding row to read, so no forge
            // lines are shown.
            if (rules == null) return;
            ForgeGrade g = ForgeGrades.of(stack);
            List<Component> lines = event.getToolTip();
            // For a tooltip holding only the name (size 1), the grade line goes to index 1, the
            // carries line to 2, and so on down.
            int at = Math.min(1, lines.size());
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.grade",
                            Component.translatable("murimcraft.forge.grade." + g.grade().id()),
                            Component.translatable("murimcraft.forge.quality." + g.quality().id()))
                    .withStyle(ArtifactTooltips.gradeColor(access, stack, g)));
            // The grade's capacity is the number the stage line reports, either as a path stage
            // name or as a plain count.
            int capacity = rules.capacity(g.grade());
            // A weapon tied to some path speaks in THAT path's stages; the plain weapon
            // keeps the grade's own count.
            Identifier path = WeaponPaths.pathOf(access, stack);
            Component stage = path != null
                    ? WeaponPaths.stageName(access, path, capacity)
                    : Component.translatable("murimcraft.forge.tooltip.stage", capacity);
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.carries", stage)
                    .withStyle(ChatFormatting.DARK_GRAY));
            if (!g.smith().isEmpty()) {
                lines.add(at++, Component.translatable("murimcraft.forge.tooltip.smith", g.smith())
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // Identifier.tryParse returns null for a malformed material string, so such a stack
            // simply shows no metal line.
            Identifier metal = g.material().isEmpty() ? null : Identifier.tryParse(g.material());
            if (metal != null) {
                lines.add(at++, Component.translatable("murimcraft.forge.tooltip.metal",
                                Smithing.metalName(metal))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            List<Identifier> mods = stack.get(MurimItems.FORGE_MODIFIERS.get());
            // Each modifier gets its name plus a description key built from the id's path, in the
            // stored order.
            if (mods != null) for (Identifier id : mods) {
                lines.add(at++, Component.translatable("murimcraft.forge.tooltip.modifier",
                                Smithing.modifierName(id),
                                Component.translatable("murimcraft.forge.modifier."
                                        + id.getPath() + ".desc"))
                        .withStyle(ChatFormatting.GOLD));
            }
            List<ForgeWork.Part> fitted = stack.get(MurimItems.FITTINGS.get());
            if (fitted != null && !fitted.isEmpty()) {
                lines.add(at++, Component.translatable("murimcraft.forge.tooltip.fittings",
                                partList(fitted))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // binding returns the advanced index so the spirit lines follow the binding lines
            // rather than landing above them.
            at = binding(access, stack, player, rules, g, lines, at);
            spirit(access, stack, lines, at);
            return;
        }
        billet(event, player, stack);
    }

    /**
     * Mirrors the gear grade line, but colours it from the grade itself rather than through
     * ArtifactTooltips, then adds the device figure.
     */
    private static void device(List<Component> lines, RegistryAccess access, ItemStack stack) {
        ForgeRules rules = ForgeGrades.rules(access);
        if (rules == null) return;
        ForgeGrade g = ForgeGrades.of(stack);
        int at = Math.min(1, lines.size());
        lines.add(at++, Component.translatable("murimcraft.forge.tooltip.grade",
                        Component.translatable("murimcraft.forge.grade." + g.grade().id()),
                        Component.translatable("murimcraft.forge.quality." + g.quality().id()))
                .withStyle(g.grade().color));
        // The device figure the forge rules give for this grade and quality.
        lines.add(at++, Component.translatable("murimcraft.mechanism.make_power",
                        String.format(java.util.Locale.ROOT, "%.2f", rules.device(g)))
                .withStyle(ChatFormatting.DARK_AQUA));
        if (!g.smith().isEmpty()) {
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.smith", g.smith())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        Identifier metal = g.material().isEmpty() ? null : Identifier.tryParse(g.material());
        if (metal != null) {
            // The last line inserted, so the index is not advanced.
            lines.add(at, Component.translatable("murimcraft.forge.tooltip.metal",
                            Smithing.metalName(metal))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static void billet(ItemTooltipEvent event, Player player, ItemStack stack) {
        // A stack without work data gets no billet lines at all.
        ForgeWork w = Smithing.work(stack);
        if (w == null) return;
        RegistryAccess access = player.registryAccess();
        // May be null; then only the heat line is skipped, since the heat word needs the
        // material's band.
        ForgeMaterial m = Smithing.material(access, w.material());
        List<Component> lines = event.getToolTip();
        int at = Math.min(1, lines.size());
        lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.grade",
                Component.translatable("murimcraft.forge.grade." + w.grade().id()))
                .withStyle(w.grade().color));
        ForgeSequence seq = Smithing.sequence(access, w);
        if (w.rough()) lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.rough")
                .withStyle(ChatFormatting.DARK_RED));
        // The stage id picks the message key; folds done and folds required fill it in.
        lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.stage." + seq.stage().id(),
                        seq.folds(), seq.requiredFolds())
                .withStyle(ChatFormatting.GRAY));
        if (!w.parts().isEmpty()) {
            lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.parts",
                    partList(w.parts())).withStyle(ChatFormatting.GRAY));
        }
        lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.ingots",
                Smithing.metalIn(access, w.material(), w.pattern())).withStyle(ChatFormatting.GRAY));
        if (m != null) {
            // Heat is worked out from the current game time and the smithy's cooling rule, then
            // worded against the material's band.
            float heat = w.heatAt(player.level().getGameTime(), Smithing.smithy(access).cooling());
            lines.add(at++, Component.translatable("murimcraft.smithy.tooltip.heat",
                    Smithing.heatWord(heat, m.band())).withStyle(ChatFormatting.GRAY));
        }
        // Placed at a fixed index 4 rather than the running index, or at the end if the list is
        // shorter; for name, grade, stage, ingots, heat it lands between ingots and heat.
        w.pattern().ifPresent(pid -> lines.add(Math.min(lines.size(), 4),
                Component.translatable("murimcraft.smithy.tooltip.pattern",
                                Component.translatable("murimcraft.forge.pattern." + pid.getPath()))
                .withStyle(ChatFormatting.DARK_GRAY)));
        // Planned modifiers are appended at the very end; planned parts are skipped because the
        // parts line already lists them, and lost modifiers show in dark red.
        for (ForgeSequence.Planned p : seq.planned()) {
            if (p.isPart()) continue;
            boolean lost = seq.lost().contains(p.modifier());
            lines.add(Component.translatable(lost
                    ? "murimcraft.smithy.tooltip.lost" : "murimcraft.smithy.tooltip.planned",
                    Smithing.modifierName(p.modifier()))
                    .withStyle(lost ? ChatFormatting.DARK_RED : ChatFormatting.GOLD));
        }
    }

    static Component partList(List<ForgeWork.Part> parts) {
        List<String> names = new ArrayList<>();
        for (ForgeWork.Part part : parts) {
            // Names come from each item's hover name; a count above one adds a suffix, so three of
            // an item read as its name followed by ×3.
            String n = new ItemStack(BuiltInRegistries.ITEM.getValue(part.item())).getHoverName().getString();
            names.add(part.count() > 1 ? n + " ×" + part.count() : n);
        }
        return Component.literal(String.join(", ", names));
    }

    /** The binding lines: unbound, or the owner, the stranger warning, and soul or fallen state. Returns the next insert index. */
    private static int binding(RegistryAccess access, ItemStack stack, Player player,
                               ForgeRules rules, ForgeGrade g, List<Component> lines, int at) {
        // A null binding means the stack is unbound.
        BoundTo b = Binding.of(stack);
        if (b == null) {
            // The unbound line only shows when the grade's rules row says that grade can bind.
            if (rules.row(g.grade()).binding())
                lines.add(at++, Component.translatable("murimcraft.forge.tooltip.unbound")
                        .withStyle(ChatFormatting.DARK_GRAY));
            return at;
        }
        // Ownership is judged against the viewer, so the same stack reads differently to its owner
        // and to anyone else.
        boolean mine = b.uuid().equals(player.getUUID());
        lines.add(at++, (mine
                        ? Component.translatable("murimcraft.forge.tooltip.bound_self")
                        : Component.translatable("murimcraft.forge.tooltip.bound", b.name()))
                .withStyle(ChatFormatting.DARK_RED));
        if (!mine) {
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.stranger")
                    .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
        }
        // Soul state wins over fallen, and the fallen line is only shown to someone other than the
        // owner.
        if (b.soul()) {
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.soul")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (b.fallen() && !mine) {
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.fallen")
                    .withStyle(ChatFormatting.GRAY));
        }
        return at;
    }

    /** The weapon spirit's stage, its progress toward the next stage, and the masters it has followed. */
    private static void spirit(RegistryAccess access, ItemStack stack,
                               List<Component> lines, int at) {
        // Stacks whose spirit does not grow get no spirit lines.
        if (!WeaponSpirits.grows(access, stack)) return;
        WeaponSpirit s = WeaponSpirits.of(access, stack);
        lines.add(at++, Component.translatable("murimcraft.forge.tooltip.spirit",
                        Component.translatable("murimcraft.forge.spirit.stage." + s.stage()))
                .withStyle(ChatFormatting.AQUA));
        // Below stage 3 the progress line shows rounded points against the threshold for the next
        // stage; at stage 1 with 42.6 points it shows 43 and the rounded needs(2) value. From
        // stage 3 up no progress line is shown.
        if (s.stage() < 3) {
            float need = Binding.rules(access).spirit().needs(s.stage() + 1);
            lines.add(at++, Component.translatable("murimcraft.forge.tooltip.spirit_next",
                            Math.round(s.points()), Math.round(need))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (!s.masters().isEmpty()) {
            // The last line inserted, so the index is not advanced.
            lines.add(at, Component.translatable("murimcraft.forge.tooltip.masters",
                            String.join(", ", s.masters()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
