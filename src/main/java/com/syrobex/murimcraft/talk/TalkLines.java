package com.syrobex.murimcraft.talk;

import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.voice.NpcLines;
import com.syrobex.murimcraft.village.voice.NpcVoice;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * What an NPC says around the rows of a conversation: the greeting, small talk, the fallbacks, and
 * the title and sect the panel shows.
 */
public final class TalkLines {
    /** Greetings that replace the NPC's own; the first that answers wins. */
    private static final List<BiFunction<Mob, ServerPlayer, @Nullable Component>> GREETERS =
            new CopyOnWriteArrayList<>();
    /** NPCs these match make no small talk. */
    private static final List<BiPredicate<Mob, ServerPlayer>> SILENT = new CopyOnWriteArrayList<>();
    /** Rotating line counter per NPC, so repeated lines vary. */
    private static final Map<Mob, Integer> TURNS = new WeakHashMap<>();

    /**
     * Not instantiable; every member is static.
     */
    private TalkLines() {
    }

    /** A greeting to try before the NPC's own; it answers null to pass. */
    public static void greeter(BiFunction<Mob, ServerPlayer, @Nullable Component> greeting) {
        GREETERS.add(greeting);
    }

    /** NPCs this matches make no small talk. */
    public static void noSmallTalk(BiPredicate<Mob, ServerPlayer> silent) {
        SILENT.add(silent);
    }

    /** The opening line, or null for none. */
    public static @Nullable Component greeting(Mob npc, ServerPlayer player) {
        // Greeters are tried in registration order and a null answer passes to the next. The NPC's
        // own greeting is used only when every greeter passes.
        for (var greeter : GREETERS) {
            Component line = greeter.apply(npc, player);
            if (line != null) return line;
        }
        // A sect master is checked before a villager.
        if (npc instanceof SectMaster m) return m.talkGreeting(player);
        if (npc instanceof SectVillager v) return v.line(player);
        return null;
    }

    /** Said when the player comes back to the root rows. */
    public static Component anythingElse(Mob npc, ServerPlayer player) {
        return line("anything_else", npc, player);
    }

    /** Said when a choice produced no words of its own. */
    public static Component nothing(Mob npc, ServerPlayer player) {
        return line("nothing", npc, player);
    }

    /** Whether this NPC makes small talk with this player. */
    public static boolean chats(Mob npc, ServerPlayer player) {
        // Only sect villagers chat, and any single silent predicate that matches vetoes it.
        if (!(npc instanceof SectVillager)) return false;
        for (var silent : SILENT) {
            if (silent.test(npc, player)) return false;
        }
        return true;
    }

    /** A line of small talk: the villager's own voice, else a general line. */
    public static Component smallTalk(Mob npc, ServerPlayer player) {
        // Non-villagers, and villagers whose own voice has nothing to say, fall back to the
        // general small-talk pool.
        Component own = npc instanceof SectVillager v ? v.line(player) : null;
        return own != null ? own : line("small_talk", npc, player);
    }

    /** The next turn of this NPC's line counter. */
    public static int turn(Mob npc, ServerPlayer player) {
        // WeakHashMap is not thread-safe, so every access holds its lock. An entry goes away once
        // its mob is no longer referenced.
        synchronized (TURNS) {
            // Seeded from the UUID, so NPCs do not cycle their lines in lockstep.
            int turn = TURNS.getOrDefault(npc, npc.getUUID().hashCode() & 0xFFFF);
            // The mask keeps the seed in 0..65535, so counting up from it stays non-negative for a
            // long time.
            TURNS.put(npc, turn + 1);
            return turn;
        }
    }

    /**
     * The {@code turn}-th of the numbered variants {@code key.0}, {@code key.1}, ... that the
     * language file holds, or null when it holds none.
     */
    public static @Nullable Component pick(String key, int turn) {
        int n = NpcVoice.variants(NpcLines.keys()::contains, key);
        // floorMod keeps the index in 0..n-1 even for a negative turn; turn 7 with 3 variants
        // picks key.2.
        return n == 0 ? null : Component.translatable(key + "." + Math.floorMod(turn, n));
    }

    /** Whether the NPC regards the player at least this well. */
    public static boolean atLeast(Mob npc, ServerPlayer player, Standing.Attitude attitude) {
        // This relies on the declared order of Attitude running from worst to best; reordering the
        // enum changes every check.
        return attitude(npc, player).ordinal() >= attitude.ordinal();
    }

    /** The title shown under the NPC's name. */
    public static Component title(Mob npc) {
        if (npc instanceof SectVillager v) return v.talkTitle();
        if (npc instanceof SectMaster m) return m.talkTitle();
        return Component.empty();
    }

    /** The NPC's sect id, or empty for none. */
    public static String sect(Mob npc) {
        if (npc instanceof SectVillager v) return v.sect().toString();
        if (npc instanceof SectMaster m) return m.sect().toString();
        return "";
    }

    private static Standing.Attitude attitude(Mob npc, ServerPlayer player) {
        if (npc instanceof SectVillager v) return v.regard(player);
        if (npc instanceof SectMaster m) return SectVillager.regard(m.level(), m.sect(), player);
        return Standing.Attitude.NEUTRAL;
    }

    /**
     * Each call advances the NPC's counter, so consecutive lines of any kind rotate together.
     */
    private static Component line(String key, Mob npc, ServerPlayer player) {
        Component l = pick("murimcraft.talk." + key, turn(npc, player));
        // With no variants this still returns the key.0 component, so callers never get null.
        return l != null ? l : Component.translatable("murimcraft.talk." + key + ".0");
    }
}
