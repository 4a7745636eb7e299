package com.syrobex.murimcraft.talk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Every row registered for the conversation root, and the filter that decides which are offered. */
public final class TalkOptions {
    /** The root rows, in registration order. */
    private static final List<TalkOption> ALL = new CopyOnWriteArrayList<>();

    private TalkOptions() {
    }

    /** Adds rows to the root; a row with the id of one already registered replaces it in place. */
    public static void register(TalkOption... options) {
        // Replacing in place keeps the old row's position, which decides ties among equal
        // priorities.
        for (TalkOption option : options) {
            int at = -1;
            for (int i = 0; i < ALL.size(); i++) {
                if (ALL.get(i).id().equals(option.id())) {
                    at = i;
                    break;
                }
            }
            // Each set or add copies the whole backing array, which suits rare registration and
            // frequent reads.
            if (at >= 0) ALL.set(at, option);
            else ALL.add(option);
        }
    }

    /** The root rows. */
    public static List<TalkOption> all() {
        // A snapshot, so callers can neither change the registry nor see later registrations.
        return List.copyOf(ALL);
    }

    /** The root rows this player is offered by this NPC now. */
    public static List<TalkOption> visible(Mob npc, ServerPlayer player) {
        return visible(all(), npc, player);
    }

    /** The rows of a pool that show now, lowest priority first; equal priorities keep their order. */
    public static List<TalkOption> visible(List<TalkOption> pool, Mob npc, ServerPlayer player) {
        List<TalkOption> out = new ArrayList<>();
        for (TalkOption option : pool) {
            if (option.visible(npc, player)) out.add(option);
        }
        // List.sort is stable, so equal priorities stay in pool order.
        out.sort(Comparator.comparingInt(TalkOption::priority));
        return out;
    }
}
