/*
 * Defines the manual item: every readable manual is a stack carrying a manual id in the MANUAL
 * component, and book() builds such a stack, choosing an item registered under the same id over
 * the universal book. The name and tooltip are both worked out from that id. The tooltip gives
 * static tips for any manual. Only the universal book adds lines taken from the catalog entry's
 * kind and the data registries. Using the item on the server posts a ReadManualEvent, and the
 * flags that listeners set on it decide the outcome and whether one item is used up.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.cultivation.CultManualTips;
import com.syrobex.murimcraft.cultivation.ManualCatalog;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

/** Item for murim manuals; {@link MurimItems#MANUAL} on the stack carries the manual's id. */
public class ManualItem extends Item {

    public ManualItem(Item.Properties properties) {
        super(properties);
    }

    /** Prefer the dedicated item when one is registered under the id, else the universal book. */
    public static ItemStack book(Identifier manual) {
        // An item registered under the manual's own id wins; air is filtered out so that an id
        // resolving to air falls through to the universal book.
        Optional<Item> own = BuiltInRegistries.ITEM.getOptional(manual).filter(i -> i != Items.AIR);
        // The dedicated stack is returned as is; no MANUAL component is set on it here.
        if (own.isPresent()) return new ItemStack(own.get());
        // The universal book only knows which manual it is through the component set on the next
        // line.
        ItemStack stack = new ItemStack(MurimItems.MANUAL_ITEM.get());
        stack.set(MurimItems.MANUAL.get(), manual);
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        // For id murimcraft:iron_palm the key is "manual.murimcraft.iron_palm", and the fallback
        // text is "iron_palm".
        Identifier manual = stack.get(MurimItems.MANUAL.get());
        // A stack without a manual id keeps the item's normal name.
        if (manual == null) return super.getName(stack);
        // Translated title when one exists; the id's path otherwise.
        return Component.translatableWithFallback(
                "manual." + manual.getNamespace() + "." + manual.getPath(), manual.getPath());
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> out, TooltipFlag flag) {
        Identifier manual = stack.get(MurimItems.MANUAL.get());
        if (manual == null) return;
        // Static tips are added for every stack with a manual id, dedicated or universal, before
        // the early return below.
        CultManualTips.staticLines(manual, out);
        // Catalog lines only for the universal book; dedicated items show just the static lines.
        if (stack.getItem() != MurimItems.MANUAL_ITEM.get() || context.registries() == null) return;
        // Without a catalog entry for the id, the tooltip ends with the static lines.
        ManualCatalog.find(context.registries(), manual).ifPresent(e -> {
            switch (e.kind()) {
                case SECT -> {
                    // For a SECT entry the manual id itself serves as the sect id in the sect's
                    // name key.
                    Component sect = sectName(manual);
                    out.accept(Component.translatable("murimcraft.manual.tip.sect", sect)
                            .withStyle(ChatFormatting.GRAY));
                    out.accept(Component.translatable("murimcraft.manual.tip.join", sect)
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                case ART -> {
                    // An ART entry must carry a sect; without one, orElseThrow throws
                    // NoSuchElementException while the tooltip is being built.
                    Component sect = sectName(e.sect().orElseThrow());
                    out.accept(Component.translatable("murimcraft.manual.tip.art",
                            Component.translatable("art_manual." + manual.getNamespace() + "." + manual.getPath()),
                            sect).withStyle(ChatFormatting.GOLD));
                    // The grade line appears only when the same id is also present in the
                    // ART_MANUAL registry.
                    context.registries().lookup(MurimRegistries.ART_MANUAL)
                            .flatMap(r -> r.get(ResourceKey.create(MurimRegistries.ART_MANUAL, manual)))
                            .ifPresent(h -> out.accept(grade(h.value().grade().name())));
                    out.accept(Component.translatable("murimcraft.manual.tip.art_fit")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                case METHOD -> {
                    // Method name and its description live under the same translation key.
                    String key = "cultivation_method." + manual.getNamespace() + "." + manual.getPath();
                    out.accept(Component.translatable("murimcraft.manual.tip.method",
                            Component.translatable(key)).withStyle(ChatFormatting.GOLD));
                    // Description key is the name key plus ".desc".
                    out.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
                    // As with arts, the grade shows only if the id resolves in the
                    // CULTIVATION_METHOD registry.
                    context.registries().lookup(MurimRegistries.CULTIVATION_METHOD)
                            .flatMap(r -> r.get(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, manual)))
                            .ifPresent(h -> out.accept(grade(h.value().grade().name())));
                    // Sect methods name their sect; sectless ones get the open line.
                    out.accept(e.sect()
                            .map(s -> Component.translatable("murimcraft.manual.tip.method_sect",
                                    sectName(s)))
                            .orElse(Component.translatable("murimcraft.manual.tip.method_open"))
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                // Body manuals are resolved through BodyManual.of; if it returns empty, no catalog
                // lines are added.
                case BODY -> BodyManual.of(context.registries(), manual)
                        .ifPresent(m -> bodyLines(m, out));
                // A treatise with no WEAPON_MANUAL entry under the id adds nothing.
                case TREATISE -> context.registries().lookup(MurimRegistries.WEAPON_MANUAL)
                        .flatMap(r -> r.get(ResourceKey.create(MurimRegistries.WEAPON_MANUAL, manual)))
                        .ifPresent(h -> {
                            Identifier path = h.value().path();
                            // Lowercased with the root locale so that it matches the
                            // "murimcraft.path.grade.<grade>" keys that grade() also builds.
                            String grade = h.value().grade().name().toLowerCase(Locale.ROOT);
                            out.accept(Component.translatable("murimcraft.manual.tip.treatise",
                                    Component.translatable("path." + path.getNamespace()
                                            + "." + path.getPath()),
                                    Component.translatable("murimcraft.path.grade." + grade))
                                    .withStyle(ChatFormatting.GOLD));
                            out.accept(Component.translatable("murimcraft.manual.tip.treatise_cap")
                                    .withStyle(ChatFormatting.DARK_GRAY));
                        });
            }
        });
    }

    /** Tooltip lines for a body manual. */
    private static void bodyLines(BodyManual m, Consumer<Component> out) {
        // The internal share is shown as a rounded percent (0.354 gives 35), and the grade is
        // shown with two decimals (1.5 gives "1.50").
        out.accept(Component.translatable("murimcraft.body.manual.tip",
                Math.round(m.internal() * 100), String.format(Locale.ROOT, "%.2f", m.grade()))
                .withStyle(ChatFormatting.GOLD));
        out.accept(Component.translatable("murimcraft.body.manual.tip.rungs",
                m.maxExternal(), m.maxInternal()).withStyle(ChatFormatting.GRAY));
        // The weak point value is used as the suffix of its translation key.
        m.weakPoint().ifPresent(w -> out.accept(Component.translatable(
                "murimcraft.body.manual.tip.weak",
                Component.translatable("murimcraft.body.weak_point." + w))
                .withStyle(ChatFormatting.GRAY)));
        if (m.demonic()) {
            out.accept(Component.translatable("murimcraft.body.manual.tip.demonic")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        // The slots line is always the last body line.
        out.accept(Component.translatable("murimcraft.body.manual.tip.slots")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Takes an enum constant name and lowercases it with the root locale, so the key does not
     * change with the system language.
     */
    private static Component grade(String grade) {
        return Component.translatable("murimcraft.manual.tip.grade",
                Component.translatable("murimcraft.path.grade." + grade.toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * Builds the "sect.<namespace>.<path>" name key from the sect id.
     */
    private static Component sectName(Identifier sect) {
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Identifier manual = stack.get(MurimItems.MANUAL.get());
        // A stack without a manual id passes, so other use handling can run.
        if (manual == null) return InteractionResult.PASS;
        // Listeners of ReadManualEvent do the teaching and decide whether the book is used up;
        // a manual no listener handles stays inert.
        if (!(player instanceof ServerPlayer server)) return InteractionResult.SUCCESS;
        // The event is posted only on the server, and the flags read below are those left on it by
        // the listeners.
        var event = NeoForge.EVENT_BUS.post(
                new ReadManualEvent(server, stack, manual));
        // When no listener handles the event, the player gets an action-bar notice and the use
        // fails.
        if (!event.handled()) {
            server.sendSystemMessage(
                    Component.translatable("murimcraft.manual.unreadable"), true);
            return InteractionResult.FAIL;
        }
        // Through ItemStack.consume, a player with infinite materials, such as one in creative
        // mode, keeps the book.
        if (event.consume()) stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
