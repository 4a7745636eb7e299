/*
 * Holds item stacks per jurisdiction in saved data on the overworld, each tagged with an owner and
 * a day number. Entries are appended in order and each jurisdiction's list is trimmed from the
 * front to CAP; of lists an owner's entries there, and takeAll removes and returns them. Every
 * change that alters the contents marks the data dirty so it is written on the next save.
 */
package com.syrobex.murimcraft.crime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class CrimeEvidence extends SavedData {
    /** Most entries kept per jurisdiction. */
    public static final int CAP = 54;

    /**
     * One held stack: owner's UUID, the stack, and the day passed to add.
     */
    public record Entry(UUID owner, ItemStack stack, long day) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Entry::owner),
            ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack),
            Codec.LONG.fieldOf("day").forGetter(Entry::day)).apply(i, Entry::new));
    }

    /**
     * Saves as a map from jurisdiction to entry list under the held field; saving takes a snapshot
     * of the map, and loading goes through the private constructor.
     */
    public static final Codec<CrimeEvidence> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC.listOf())
        .fieldOf("held").codec().xmap(CrimeEvidence::new, e -> Map.copyOf(e.held));

    public static final SavedDataType<CrimeEvidence> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("murimcraft", "crime_evidence"),
        CrimeEvidence::new, CODEC);

    /**
     * Jurisdiction to entries, oldest first; jurisdictions with no entries are removed rather than
     * kept empty.
     */
    private final Map<String, List<Entry>> held = new HashMap<>();

    public CrimeEvidence() {}
    private CrimeEvidence(Map<String, List<Entry>> saved) {
        // Decoded lists are copied into ArrayLists because add and takeAll modify them in place.
        saved.forEach((k, v) -> held.put(k, new ArrayList<>(v)));
    }

    public static CrimeEvidence get(MinecraftServer server) {
        // Stored on the overworld, so one instance serves the whole server; it is loaded or
        // created on first use.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Keeps a copy of the stack; past CAP the oldest entries are dropped first. */
    public void add(String jurisdiction, UUID owner, ItemStack stack, long day) {
        // Empty stacks are ignored and never count toward CAP.
        if (stack.isEmpty()) return;
        var list = held.computeIfAbsent(jurisdiction, k -> new ArrayList<>());
        // The stack is copied so later changes to the caller's stack do not alter what is held.
        list.add(new Entry(owner, stack.copy(), day));
        while (list.size() > CAP) list.removeFirst();
        // Marks the data dirty even when trimming just removed an older entry.
        setDirty();
    }

    /** Every entry held for this owner in this jurisdiction, in the order they were added. */
    public List<Entry> of(String jurisdiction, UUID owner) {
        // Unknown jurisdictions yield an empty list; the result is a read-only snapshot, not a
        // view.
        return held.getOrDefault(jurisdiction, List.of()).stream()
            .filter(e -> e.owner.equals(owner)).toList();
    }

    /** Takes every item the owner has here and forgets them. Other jurisdictions are untouched. */
    public List<ItemStack> takeAll(String jurisdiction, UUID owner) {
        var list = held.get(jurisdiction);
        if (list == null) return List.of();

        List<ItemStack> out = new ArrayList<>();
        // One pass removes this owner's entries and collects copies of their stacks.
        list.removeIf(e -> {
            if (!e.owner.equals(owner)) return false;
            out.add(e.stack.copy());
            return true;
        });
        // Drops the key once its list empties, so saves carry no empty jurisdictions.
        if (list.isEmpty()) held.remove(jurisdiction);
        if (!out.isEmpty()) setDirty();
        return out;
    }

    /** Replaces everything held with copies of the loaded entries. */
    public void replaceWith(CrimeEvidence loaded) {
        // Lists are copied, so later changes here leave the loaded instance untouched.
        held.clear();
        loaded.held.forEach((k, v) -> held.put(k, new ArrayList<>(v)));
        setDirty();
    }
}
