package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.Holding;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Where quests find their places; the provider can be replaced. */
public interface QuestAddresses {
    /** Picks a place for a template slot in the holding, if one fits. */
    Optional<QuestPlace> pick(ServerLevel level, Holding holding, QuestTemplate.Slot slot,
        boolean begging, List<String> forbiddenRegions, long day);

    /** The visit key for the place at {@code pos}, if any. */
    Optional<String> visitKey(ServerLevel level, BlockPos pos);

    /**
     * Reads the volatile field, so a provider swapped on another thread is seen by later calls.
     */
    static QuestAddresses get() { return Holder.provider; }

    /**
     * Rejects null so get() never returns null.
     */
    static void provide(QuestAddresses next) {
        Holder.provider = Objects.requireNonNull(next);
    }

    /** Holds the current provider, defaulting to {@link HoldingAddresses}. */
    final class Holder {
        /**
         * Lazily created the first time the interface's provider is touched.
         */
        static volatile QuestAddresses provider = new HoldingAddresses();
        private Holder() {}
    }
}
