package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SchoolStyle;
import com.syrobex.murimcraft.data.WeaponPath;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The weapon path an NPC follows within its sect and the weapon that path puts in its hand.
 * Both are chosen deterministically from the NPC's UUID.
 */
public final class NpcPaths {
    // The bow path is never drawn from the sect's weights.
    private static final Identifier BOW = id("bow");

    /**
     * The fallback item for each path when the sect's style names none.
     */
    private static final Map<String, String> PLAIN = Map.ofEntries(
        Map.entry("sword", "murimcraft:jian"),
        Map.entry("saber", "murimcraft:dao"),
        Map.entry("axe", "minecraft:iron_axe"),
        Map.entry("fan", "murimcraft:iron_fan"),
        Map.entry("spear", "minecraft:iron_spear"),
        Map.entry("trident", "minecraft:trident"),
        Map.entry("mace", "minecraft:mace"),
        Map.entry("staff", "murimcraft:staff"),
        Map.entry("bow", "minecraft:bow"),
        Map.entry("hidden", "murimcraft:throwing_needle"));

    private NpcPaths() {
    }

    /**
     * The NPC's weapon path, drawn from the sect style's weighted {@code npcPaths} (bow excluded) by
     * a hash of the UUID. Null when the sect has no style or no positive weights.
     */
    public static @Nullable Identifier path(RegistryAccess access, Identifier sect, UUID uuid) {
        SchoolStyle style = access.lookupOrThrow(MurimRegistries.SCHOOL_STYLE).getValue(sect);
        if (style == null) return null;
        // The TreeMap fixes the iteration order by id, so a given UUID always lands on the same
        // path no matter how the style's map is ordered.
        Map<Identifier, Integer> mix = new TreeMap<>(style.npcPaths());
        mix.remove(BOW);
        // If the weights add up past the int range, the sum wraps around and may come out
        // non-positive.
        int total = mix.values().stream().mapToInt(Integer::intValue).sum();
        if (total <= 0) return null;
        long h = uuid.getMostSignificantBits() * -7046029254386353131L ^ uuid.getLeastSignificantBits();
        // floorMod keeps the roll in the range 0 to total - 1 even when the hash is negative.
        int roll = (int) Math.floorMod(h ^ (h >>> 31), (long) total);
        for (var e : mix.entrySet()) {
            roll -= e.getValue();
            // A negative weight is subtracted like any other weight, so it makes the later entries
            // more likely to be picked.
            if (roll < 0) return e.getKey();
        }
        return null;
    }

    /**
     * The weapon for a path. The hand path is bare, or armed with the sect's fist weapon on one bit
     * of the UUID. Other paths take the sect style's weapon; failing that, the sect weapon if it fits
     * the path's tag; failing that, the {@link #PLAIN} item (or a rope dart on the hidden path, by
     * another UUID bit). When nothing resolves, the sect weapon is kept.
     */
    public static ItemStack weapon(RegistryAccess access, Identifier sect, Identifier path, ItemStack sectWeapon, UUID uuid) {
        SchoolStyle style = access.lookupOrThrow(MurimRegistries.SCHOOL_STYLE).getValue(sect);
        if (WeaponPaths.HAND.equals(path)) {
            // Bit 7 of the UUID decides whether a hand-path NPC carries the sect's fist weapon.
            Identifier fist = style == null ? null : style.weapons().get(path);
            boolean armed = fist != null && ((uuid.getLeastSignificantBits() >>> 7) & 1L) == 1L;
            return armed
                ? BuiltInRegistries.ITEM.getOptional(fist).map(ItemStack::new).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        }
        Identifier item = style == null ? null : style.weapons().get(path);
        if (item == null) {
            // No style weapon: keep the sect weapon if it belongs to this path.
            WeaponPath wp = WeaponPaths.path(access, path);
            // The sect weapon is kept only when the sect has no style weapon for this path.
            if (wp != null && sectWeapon.is(wp.tag())) return sectWeapon;
            // Bit 9 of the UUID picks a rope dart over the needle on the hidden path.
            boolean rope = path.getPath().equals("hidden") && ((uuid.getLeastSignificantBits() >>> 9) & 1L) == 1L;
            String plain = rope ? "murimcraft:rope_dart" : PLAIN.get(path.getPath());
            item = plain == null ? null : Identifier.parse(plain);
        }
        // Both an unknown path with no plain item and an unregistered id fall back to the sect
        // weapon.
        return item == null ? sectWeapon : BuiltInRegistries.ITEM.getOptional(item).map(ItemStack::new).orElse(sectWeapon);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
