package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Per-kind rules for a settlement event: its phases, ticking, background resolve, outcome and
 * display.
 */
public interface SettlementEventBehavior {

    SettlementEventType type();

    void begin(EventState state, ServerLevel level);

    void tickPhysical(EventState state, ServerLevel level);

    EventOutcome resolveBackground(EventState state, ServerLevel level);

    Optional<EventOutcome> outcome(EventState state);

    /** Title shown on the event bar. */
    Component barTitle(EventState state);

    /** Bar fill, 0..1. */
    float barProgress(EventState state);

    /**
     * Broadcast text for a moment such as {@code "start"} or {@code "victory"}.
     * Return {@code null} to stay silent.
     */
    Component announcement(EventState state, String moment);

    /** Sends the announcement for {@code moment} to each player, if there is one. */
    default void announceTo(EventState state, ServerLevel level, String moment,
                            Iterable<ServerPlayer> players) {
        Component line = announcement(state, moment);
        // A null line means this moment is silent and no player receives anything.
        if (line == null) return;
        for (ServerPlayer player : players) {
            player.sendSystemMessage(line);
        }
    }

    default void cleanup(EventState state, ServerLevel level) {
    }

    List<ItemStack> rewards(EventState state, EventOutcome outcome);

    /** Override to boost/suppress by kind. */
    default int weightFor(SettlementKind kind) {
        // Uses the trigger's weight unless a behavior overrides it for a settlement kind.
        return type().trigger().weight();
    }

    /** Night-only triggers roll only when {@code night} is true. */
    default boolean rollsNow(boolean night) {
        // Triggers that are not night-only roll at any time.
        return !type().trigger().nightOnly() || night;
    }

    /** Called once the event's outcome is settled. */
    default void settled(EventState state, ServerLevel level, EventOutcome outcome) {
    }

    /** Whether the behavior keeps running abstractly while unwatched. Default false. */
    default boolean offscreen() {
        return false;
    }

    /** Default false. */
    default boolean garrison() {
        return false;
    }

    /**
     * Fold viewer-side progress back into {@code state} before the cast is culled.
     * Default: nothing to write back.
     */
    default void fold(EventState state, ServerLevel level) {
    }

    /** One abstract step while the event is unwatched. Default no-op. */
    default void stepAbstract(EventState state, ServerLevel level) {
    }

    /** Spawn an abstract event's cast back into the world. Default no-op. */
    default void materialise(EventState state, ServerLevel level) {
    }

    /**
     * A cast entity left the loaded level mid-event. Default: an event foe is counted back into
     * the unspawned total.
     */
    default void unloaded(EventState state, ServerLevel level, Entity body) {
        // Only entities tagged as event foes are counted back; other cast entities leaving does
        // nothing.
        if (body.entityTags().contains("murimcraft.event_foe")) {
            state.unspawned++;
        }
    }

}
