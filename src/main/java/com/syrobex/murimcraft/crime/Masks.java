package com.syrobex.murimcraft.crime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Face covers and the masked bounty lines: anything in {@code face_covers} worn on the head counts as a mask, and a
 * masked line is a land's id behind the {@link #LINE} prefix.
 */
public final class Masks {
    /** Items that count as a face cover when worn on the head. */
    public static final TagKey<Item> FACE_COVERS = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("murimcraft", "face_covers"));

    private Masks() {}

    /** Whether the entity wears a face cover. */
    public static boolean worn(LivingEntity e) {
        // Only the head slot counts; a face cover held or worn elsewhere does not mask.
        return e.getItemBySlot(EquipmentSlot.HEAD).is(FACE_COVERS);
    }

    /** Prefix of a masked bounty line. */
    public static final String LINE = "masked/";

    /** The masked line for a land: {@code masked/<land>}. */
    public static String line(String land) { return LINE + land; }

    /**
     * Any key with the prefix counts, including "masked/" alone, whose land is the empty string.
     */
    public static boolean masked(String line) { return line.startsWith(LINE); }

    /** The land behind a line, masked or not. */
    public static String land(String line) { return masked(line) ? line.substring(LINE.length()) : line; }

    /** The bounty's masked lines, sorted. */
    public static List<String> lines(Bounty b) {
        List<String> out = new ArrayList<>();
        for (String k : b.lines().keySet()) if (masked(k)) out.add(k);
        // Natural order, so the lines are always moved or cleared in the same sequence.
        out.sort(null);
        return out;
    }

    /** Moves every masked line onto its land's line. */
    public static Bounty revealed(Bounty b, long day) {
        Bounty out = b;
        // The amount is read from the original bounty b, not the running copy, so each line moves
        // its value as it stood before any change.
        for (String k : lines(b)) out = out.set(k, 0).add(land(k), b.in(k), day);
        return out;
    }

    /** Clears every masked line. */
    public static Bounty vanished(Bounty b) {
        Bounty out = b;
        for (String k : lines(b)) out = out.set(k, 0);
        return out;
    }

    /**
     * Once the cover is off while masked lines remain: if anyone witnesses it they are revealed, otherwise they
     * vanish.
     */
    public static void check(ServerPlayer p, ServerLevel level) {
        Bounty b = Crime.bounty(p);
        // Nothing happens while the cover is on or when there are no masked lines, so this is safe
        // to call every tick.
        if (worn(p) || lines(b).isEmpty()) return;
        var rules = CrimeRules.get(level.registryAccess());
        boolean seen = !Crimes.witnesses(level, p, p.blockPosition(), rules.witness()).isEmpty();
        // One day is 24000 game ticks; tick 50000 falls on day 2.
        long day = level.getGameTime() / 24000L;
        // seen is decided once before the update, so every masked line is either revealed or
        // cleared, never a mix.
        Crime.update(p, x -> seen ? revealed(x, day) : vanished(x));
        p.sendSystemMessage(Component
                .translatable(seen ? "murimcraft.crime.masked.seen" : "murimcraft.crime.masked.gone")
                .withStyle(seen ? ChatFormatting.RED : ChatFormatting.DARK_GRAY), true);
    }
}
