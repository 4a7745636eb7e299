package com.syrobex.murimcraft.compat.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/**
 * The soft-dependency switch for the combat and movement hooks.
 *
 * <p>Better Combat and Epic Fight are checked by modid; further mod ids are
 * read from the compatibility list under the keys {@code attack_owners},
 * {@code attack_chain_owners} and {@code movement}, so adding a mod to that
 * file needs no code change here.
 */
public final class CombatModCompat {
    /** Better Combat's modid. */
    public static final String BETTER_COMBAT = "bettercombat";
    /** Epic Fight's modid. */
    public static final String EPIC_FIGHT = "epicfight";

    private static final String LIST = "/data/murimcraft/compat/combat_mods.json";

    /** Cached answer of {@link #guardOff}. */
    private static volatile Boolean off;
    /** Cached answer of {@link #movementOff}. */
    private static volatile Boolean movementOff;
    /** Cached answer of {@link #chainsOff}. */
    private static volatile Boolean chainsOff;

    private CombatModCompat() {
    }

    /**
     * Whether a combat mod owns the swing: Better Combat, Epic Fight, or any id
     * listed under {@code attack_owners}. False while no mod list exists yet;
     * the answer is cached once it does.
     */
    public static boolean guardOff() {
        Boolean o = off;
        if (o == null) {
            ModList list = ModList.get();
            // Short-circuits: the compatibility list is read only when neither Better Combat nor
            // Epic Fight is loaded.
            o = list != null && (list.isLoaded(BETTER_COMBAT) || list.isLoaded(EPIC_FIGHT)
                    || anyLoaded(list, "attack_owners"));
            if (list != null) {
                // Only a real answer is cached; before the mod list exists the false is returned
                // but not stored, so a later call asks again.
                off = o;
            }
        }
        return o;
    }

    /**
     * Whether the plain attack chains stand down: whenever {@link #guardOff}
     * does, or any id listed under {@code attack_chain_owners} is loaded.
     */
    public static boolean chainsOff() {
        // Checked before the cache, so setting the hook takes effect even after a real answer has
        // been stored.
        if (testChainsOff) {
            return true;
        }
        Boolean o = chainsOff;
        if (o == null) {
            ModList list = ModList.get();
            // Chains stand down with the guard, so a guardOff of true always makes this true as
            // well.
            o = list != null && (guardOff() || anyLoaded(list, "attack_chain_owners"));
            if (list != null) {
                chainsOff = o;
            }
        }
        return o;
    }

    /**
     * Test hook: while true, {@link #chainsOff} reports true regardless of the
     * loaded mods.
     */
    public static volatile boolean testChainsOff;

    /**
     * Whether a movement mod owns the jump, and the qinggong leap with it: any
     * id listed under {@code movement}. Cached once a mod list exists.
     */
    public static boolean movementOff() {
        Boolean o = movementOff;
        if (o == null) {
            ModList list = ModList.get();
            o = list != null && anyLoaded(list, "movement");
            if (list != null) {
                movementOff = o;
            }
        }
        return o;
    }

    private static boolean anyLoaded(ModList list, String key) {
        for (String id : ids(key)) {
            if (list.isLoaded(id)) {
                return true;
            }
        }
        return false;
    }

    /** The ids the list holds under {@code key}, in order. */
    static List<String> ids(String key) {
        List<String> out = new ArrayList<>();
        // The list is reread and reparsed on every call; the three cached answers keep this to
        // about one read per key.
        try (InputStream in = CombatModCompat.class.getResourceAsStream(LIST)) {
            // A missing list resource means no extra ids, not an error.
            if (in == null) {
                return out;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A key that is absent or not an array gives no ids; a non-string entry throws, is
            // logged below, and keeps only the ids read before it.
            if (root.get(key) instanceof JsonArray a) {
                for (JsonElement e : a) {
                    out.add(e.getAsString());
                }
            }
        } catch (Exception e) {
            Murimcraft.LOGGER.warn("Murimcraft: could not read {}: {}", LIST, e.toString());
        }
        return out;
    }

    /** Logs which features stand down and what is left standing. */
    public static void logOnce() {
        if (movementOff()) {
            Murimcraft.LOGGER.info("Murimcraft: a movement mod owns the jump; the qinggong leap charge (COMBAT-2) is off,"
                    + " the Footwork key stays.");
        }
        // Skipped when guardOff is true, since the guard message below already names the attack
        // chains.
        if (chainsOff() && !guardOff()) {
            Murimcraft.LOGGER.info("Murimcraft: a combat mod owns the swing; the plain attack chains are off,"
                    + " Circulate Qi stays.");
        }
        if (guardOff()) {
            Murimcraft.LOGGER.info("Murimcraft: Better Combat or Epic Fight is loaded;"
                    + " the weapon guard, the heavy attack (COMBAT-2) and the attack chains are off,"
                    + " techniques and Circulate Qi stay.");
        }
    }
}
