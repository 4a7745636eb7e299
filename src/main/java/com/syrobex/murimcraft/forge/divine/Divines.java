/*
 * Registers five single-stack, epic-rarity divine weapon items and one custom blade data component
 * under the "murimcraft" namespace, and indexes the items by line name. register hooks both
 * deferred registers and several other forging systems onto the mod event bus. The remaining
 * helpers read the component from a stack, check that an id's path names a known line, build an
 * artifact view of a custom blade from the forging data, and write the blade's skin and tint into
 * the stack's model data.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.forge.artifact.DivineArtifact;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.CustomModelData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The divine lines: sword, saber, spear, mace and the hidden one.
 * Each line is one item with its own weapon stats.
 */
public final class Divines {

    private Divines() {}

    /**
     * Neither deferred register's entries resolve until register has attached it to the mod bus,
     * so every holder below may only be read after that.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");

    /**
     * The persistent codec keeps the component in saved stacks, and the stream codec sends it to
     * clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomDivine>> CUSTOM =
            COMPONENTS.registerComponentType("custom_divine", b -> b
                    .persistent(CustomDivine.CODEC)
                    .networkSynchronized(CustomDivine.STREAM_CODEC));

    /**
     * The line name passed to each item matches both its key in BY_PATH and the suffix of its
     * registry id after "divine_".
     */
    public static final DeferredItem<CustomDivineItem> SWORD = ITEMS.registerItem("divine_sword",
            p -> new CustomDivineItem(p, "sword"),
            p -> p.sword(ToolMaterial.DIAMOND, 3f, -2.2f).stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<CustomDivineItem> SABER = ITEMS.registerItem("divine_saber",
            p -> new CustomDivineItem(p, "saber"),
            p -> p.sword(ToolMaterial.DIAMOND, 3.5f, -2.5f).stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<CustomDivineItem> SPEAR = ITEMS.registerItem("divine_spear",
            p -> new CustomDivineItem(p, "spear"),
            p -> p.spear(ToolMaterial.DIAMOND, 1.05f, 1.075f, 0.5f, 3.0f, 10, 6.5f, 5.1f, 10, 4.6f)
                    .stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<CustomDivineItem> MACE = ITEMS.registerItem("divine_mace",
            p -> new CustomDivineItem(p, "mace"),
            p -> p.sword(ToolMaterial.DIAMOND, 6f, -3f).stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<CustomDivineItem> HIDDEN = ITEMS.registerItem("divine_hidden",
            p -> new CustomDivineItem(p, "hidden"),
            p -> p.sword(ToolMaterial.DIAMOND, 1.5f, -1.6f).stacksTo(1).rarity(Rarity.EPIC));

    /**
     * The keys must stay equal to the id suffixes, because pathName checks against them and
     * asArtifact rebuilds item ids as "divine_" plus the path.
     */
    public static final Map<String, DeferredItem<CustomDivineItem>> BY_PATH = Map.of(
            "sword", SWORD, "saber", SABER, "spear", SPEAR, "mace", MACE, "hidden", HIDDEN);

    /**
     * Unlike BY_PATH, this list keeps a fixed order: sword, saber, spear, mace, hidden.
     */
    public static final List<DeferredItem<CustomDivineItem>> ALL = List.of(SWORD, SABER, SPEAR, MACE, HIDDEN);

    /**
     * Call this once with the mod bus during mod construction, so the items and the component are
     * registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        DivineNaming.register(modBus);
        NightSky.register(modBus);
        DivineProperties.register();
        ForgingNight.register();
        NightPlanner.register();
    }

    /** The CustomDivine component of this stack, or null. */
    public static @Nullable CustomDivine of(ItemStack stack) {
        // An empty stack yields null without a lookup; a stack without the component also yields
        // null.
        return stack.isEmpty() ? null : stack.get(CUSTOM.get());
    }

    /** The line name of this id's path if it is a known line, or null. */
    public static @Nullable String pathName(@Nullable Identifier path) {
        // Only the path is checked, and the namespace is ignored: an id with path "saber" gives
        // "saber", while "murimcraft:divine_saber" gives null, because its path is "divine_saber".
        if (path == null) return null;
        String p = path.getPath();
        return BY_PATH.containsKey(p) ? p : null;
    }

    /**
     * The artifact view of a custom blade: its path, alignment and the rule of its property,
     * if that property is known to the forging data.
     */
    public static DivineArtifact asArtifact(RegistryAccess access, CustomDivine c) {
        var f = DivineForging.get(access);
        // A property missing from the forging data leaves the first rule as Rule.NONE.
        var p = f.properties().get(c.property());
        var rule = p == null ? com.syrobex.murimcraft.forge.artifact.DivineArtifact.Rule.NONE
                : new com.syrobex.murimcraft.forge.artifact.DivineArtifact.Rule(
                        c.property(), p.params());
        // Item id of the line's item.
        Identifier item = Identifier.fromNamespaceAndPath("murimcraft", "divine_" + c.path());
        // For a blade whose path is "mace", the item is murimcraft:divine_mace; the second rule,
        // the hidden part and both optionals are always empty.
        return new DivineArtifact(item, c.path(), c.alignment(), Optional.empty(),
                rule, DivineArtifact.Rule.NONE, "longquan_custom", 0, 1,
                DivineArtifact.Hidden.NONE, Optional.empty());
    }

    /** Sets the stack's custom model data from the blade's skin and tint. */
    public static void look(ItemStack stack, CustomDivine c) {
        // The skin goes in as the only string and the tint as the only colour, with no floats or
        // flags, so it replaces any custom model data the stack already had.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of(c.skin()), List.of(c.tint())));
    }
}
