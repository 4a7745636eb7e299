/*
 * Instant effect that carries no behavior of its own. For a player target it reads the player's qi
 * data attachment and hands it, with the level, amplitude and effectiveness, to the applier given
 * at construction. Other living targets are skipped.
 */
package com.syrobex.murimcraft.effect;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Instant effect for cultivation actions.
 * Hands the target player's qi data to the configured applier; non-player targets are ignored.
 */
public class CultivationInstantEffect extends InstantenousMobEffect {
    /**
     * Holds the actual behavior, so each registered instance can differ only by the lambda it is
     * built with.
     */
    private final EffectApplier applier;

    public CultivationInstantEffect(MobEffectCategory category, int color, EffectApplier applier) {
        super(category, color);
        this.applier = applier;
    }

    @Override
    public void applyInstantenousEffect(
        ServerLevel level,
        @Nullable Entity source,
        @Nullable Entity indirectSource,
        LivingEntity target,
        int amplitude,
        double effectiveness
    ) {
        // Only players reach the applier, so appliers can rely on receiving a Player and its qi
        // data.
        if (target instanceof Player player) {
            // Read on every application rather than cached, so the applier always sees the
            // player's current attachment.
            QiData data = player.getData(HPAttachments.QI_DATA.get());
            applier.apply(level, player, data, amplitude, effectiveness);
        }
    }

    /**
     * Single abstract method, so a lambda or method reference can be passed to the constructor.
     */
    @FunctionalInterface
    public interface EffectApplier {
        void apply(ServerLevel level, Player player, QiData data, int amplitude, double effectiveness);
    }
}
