package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Decides how many doses of plague cure an item gives. */
public final class PlagueCures {
    /** Items in this tag cure the plague. */
    public static final TagKey<Item> CURE = TagKey.create(
            Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "plague_cure"));
    /**
     * Copy-on-write, so registering while doses() iterates is allowed.
     */
    private static final List<Source> EXTRA = new CopyOnWriteArrayList<>();

    private PlagueCures() {}

    /** An extra dose source, checked before the tag. */
    @FunctionalInterface
    public interface Source {
        int doses(ItemStack stack);
    }

    public static void register(Source source) {
        EXTRA.add(source);
    }

    /**
     * The first registered source with a positive count wins; then the tag; then item ids whose path
     * contains "treatment" or "plague_cure".
     */
    public static int doses(ItemStack stack, int taggedDoses) {
        // Null or empty stacks give no doses, so callers can treat 0 as "not a cure".
        if (stack == null || stack.isEmpty()) return 0;
        for (Source source : EXTRA) {
            int doses = source.doses(stack);
            // Registration order decides; a source returning 0 or less passes the stack on.
            if (doses > 0) return doses;
        }
        // Tagged and name-matched items always give at least one dose, whatever the configured
        // count.
        if (stack.is(CURE)) return Math.max(1, taggedDoses);
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A plain substring test on the path, so any namespace's "…treatment…" item counts.
        if (id != null && (id.getPath().contains("treatment") || id.getPath().contains("plague_cure"))) {
            return Math.max(1, taggedDoses);
        }
        return 0;
    }
}
