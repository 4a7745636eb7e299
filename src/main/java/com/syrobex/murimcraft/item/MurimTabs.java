package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.claim.SectChestBlock;
import com.syrobex.murimcraft.cultivation.ManualCatalog;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.healer.HealerItems;
import com.syrobex.murimcraft.npc.NpcVariant;
import com.syrobex.murimcraft.npc.NpcVariants;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's creative tabs, one per {@link Group}; {@link #groupOf} decides which tab an item
 * lands in, and {@link #EXCLUDED} items appear in none.
 */
public final class MurimTabs {

    /** The creative tabs, with their registry path and English title. */
    public enum Group {
        /** Weapons, sect flags and everything not sorted elsewhere. */
        MURIM("main", "Murim"),
        MANUALS("manuals", "Manuals"),
        ALCHEMY("alchemy", "Alchemy & Herbs"),
        BLOCKS("blocks", "Blocks & Building"),
        EGGS("spawn_eggs", "Spawn Eggs"),
        /** Admin tools, shown only to players with permissions. */
        ADMIN("admin", "Admin");

        public final String path, english;

        Group(String path, String english) {
            this.path = path;
            this.english = english;
        }

        public String titleKey() {
            // The main tab uses the bare namespace key; others append their path, for example
            // "itemGroup.murimcraft.alchemy".
            return "itemGroup.murimcraft" + (this == MURIM ? "" : "." + path);
        }
    }

    /** Items of the mod that appear in no tab. */
    public static final Set<Identifier> EXCLUDED = Set.of(
            id("manual"), id("technique_book"), id("library_pass"));

    // Dedicated manual item path → the sect it sorts under on the shelf.
    private static final Map<String, String> MANUAL_SECT = Map.of(
            "demonic_breathing_manual", "heavenly_demon",
            "blood_demon_manual", "heavenly_demon",
            "asura_combat_manual", "heavenly_demon",
            "heavenly_demon_manual", "heavenly_demon",
            "meridian_touch_manual", "shaolin",
            "unknown_breathing_manual", "green_forest",
            "orthodox_breathing_manual", "none",
            "common_demonic_breathing_manual", "heavenly_demon");

    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "murimcraft");
    public static final Map<Group, DeferredHolder<CreativeModeTab, CreativeModeTab>> TAB =
            new EnumMap<>(Group.class);

    static {
        for (Group g : Group.values()) {
            TAB.put(g, TABS.register(g.path, () -> CreativeModeTab.builder()
                    .title(Component.translatable(g.titleKey()))
                    .icon(() -> icon(g))
                    .displayItems((params, out) -> {
                        // The admin tab lists nothing for players without permissions, but the tab
                        // itself still exists.
                        if (g == Group.ADMIN && !params.hasPermissions()) return;
                        contents(g, params.holders()).forEach(s -> out.accept(s));
                    })
                    .build()));
        }
    }

    private MurimTabs() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    // Tab icon per group.
    private static ItemStack icon(Group g) {
        ItemLike item = switch (g) {
            case MURIM -> MurimItems.JIAN.get();
            case MANUALS -> MurimItems.HEAVENLY_DEMON_MANUAL.get();
            case ALCHEMY -> HealerItems.INTERNAL_INJURY_PILL.get();
            case BLOCKS -> SectChestBlock.ITEM.get();
            // Takes the first egg in the map's iteration order, so the map must hold at least one
            // egg when the icon is built.
            case EGGS -> NpcSpawnEggs.EGGS.values().iterator().next().get();
            case ADMIN -> MurimItems.ESSENTIAL_SUMMON.get();
        };
        return new ItemStack(item);
    }

    /** The tab an item belongs in, or {@code null} for items outside the mod or excluded. */
    public static Group groupOf(Item item) {
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        // Non-mod items and excluded ones return null, which matches no group, so they appear in
        // no tab.
        if (!key.getNamespace().equals("murimcraft") || EXCLUDED.contains(key)) return null;
        if (item instanceof SpawnEggItem) return Group.EGGS;
        if (item instanceof ManualItem) return Group.MANUALS;
        if (item instanceof AdminTool) return Group.ADMIN;
        // Checks run in order; an alchemy block item lands in alchemy rather than blocks because
        // this test comes first.
        if (item == HealerItems.INTERNAL_INJURY_PILL.get() || isAlchemy(key)) return Group.ALCHEMY;
        // The sect flag is a block item but belongs with the weapons.
        if (item == Formations.FLAG_ITEM.get()) return Group.MURIM;
        if (item instanceof BlockItem) return Group.BLOCKS;
        return Group.MURIM;
    }

    // Items registered by the alchemy module.
    private static boolean isAlchemy(Identifier key) {
        return AlchemyItems.ITEMS.getEntries().stream().anyMatch(e -> e.getId().equals(key));
    }

    /**
     * Stacks shown in one tab. Manuals also list every readable catalog entry as a universal book,
     * sorted by sect, kind and path; spawn eggs follow the NPC roster order.
     */
    public static List<ItemStack> contents(Group group, HolderLookup.Provider holders) {
        List<Item> items = new ArrayList<>();
        BuiltInRegistries.ITEM.stream().filter(i -> groupOf(i) == group).forEach(items::add);

        if (group == Group.MANUALS) {
            // Dedicated manual items first, then catalog books not already covered by one.
            List<Shelf> shelf = new ArrayList<>();
            Set<Identifier> named = new HashSet<>();
            for (Item i : items) {
                String path = BuiltInRegistries.ITEM.getKey(i).getPath();
                ItemStack stack = new ItemStack(i);
                // Dedicated items that carry a manual id suppress the catalog book for that id, so
                // no manual shows twice.
                if (stack.get(MurimItems.MANUAL.get()) != null) named.add(stack.get(MurimItems.MANUAL.get()));
                // Dedicated items use kind 2 and a path missing from MANUAL_SECT sorts them last
                // as an unknown sect.
                shelf.add(new Shelf(stack, sectIndex(MANUAL_SECT.get(path)), 2, path));
            }
            for (ManualCatalog.Entry e : ManualCatalog.readable(holders)) {
                if (named.contains(e.id())) continue; // already shown as its own item
                ItemStack book = new ItemStack(MurimItems.MANUAL_ITEM.get());
                book.set(MurimItems.MANUAL.get(), e.id());
                shelf.add(new Shelf(book,
                        e.sect().map(s -> sectIndex(s.getPath())).orElse(-1), e.kind().ordinal(), e.id().getPath()));
            }
            // Sect, then kind, then path.
            shelf.sort(Comparator.comparingInt(Shelf::sect).thenComparingInt(Shelf::kind).thenComparing(Shelf::path));
            return shelf.stream().map(Shelf::stack).toList();
        }
        if (group == Group.EGGS) {
            // Eggs follow the roster order of NpcVariants; eggs not on the roster go last.
            List<String> order = NpcVariants.ALL.stream().map(NpcVariant::itemId).toList();
            items.sort(Comparator.comparingInt(i -> {
                int at = order.indexOf(BuiltInRegistries.ITEM.getKey(i).getPath());
                // Off-roster eggs map to the largest int and keep registry order among themselves,
                // since the sort is stable.
                return at < 0 ? Integer.MAX_VALUE : at;
            }));
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) {
            // The beast core is shown as all its creative core variants.
            if (item == MurimItems.BEAST_CORE.get()) { stacks.addAll(RareMetals.creativeCores()); continue; }
            stacks.add(new ItemStack(item));
        }
        return stacks;
    }

    /** One book on the manual shelf, with its sort keys. */
    private record Shelf(ItemStack stack, int sect, int kind, String path) {}

    /**
     * Sect sort index of a manual stack, as used for the {@link Group#MANUALS} shelf: -1 for
     * sectless manuals, {@code Integer.MAX_VALUE} when the sect is unknown.
     */
    public static int manualSect(ItemStack stack, HolderLookup.Provider holders) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (stack.getItem() != MurimItems.MANUAL_ITEM.get()) return sectIndex(MANUAL_SECT.get(key.getPath()));
        Identifier id = stack.get(MurimItems.MANUAL.get());
        // A universal book without an id sorts after everything.
        if (id == null) return Integer.MAX_VALUE;
        return ManualCatalog.find(holders, id).map(e -> e.sect().map(s -> sectIndex(s.getPath())).orElse(-1))
                .orElse(Integer.MAX_VALUE);
    }

    // Roster sects in roster order, then the method-only sects (tang, moyong); "none" sorts
    // before all, anything unknown after all.
    private static int sectIndex(String sect) {
        if ("none".equals(sect)) return -1;
        if (sect == null) return Integer.MAX_VALUE;
        int at = NpcVariants.SECTS.indexOf(sect);
        if (at >= 0) return at;
        int extra = METHOD_ONLY_SECTS.indexOf(sect);
        // Method-only sects come right after roster sects, for example with five roster sects
        // "moyong" gets 6; a null sect also yields Integer.MAX_VALUE.
        return extra >= 0 ? NpcVariants.SECTS.size() + extra : Integer.MAX_VALUE;
    }

    private static final List<String> METHOD_ONLY_SECTS = List.of("tang", "moyong");

    public static void register(IEventBus modBus) {
        // Spawn eggs are registered alongside the tabs, since the eggs tab and its icon read from
        // them.
        NpcSpawnEggs.register(modBus);
        TABS.register(modBus);
    }
}
