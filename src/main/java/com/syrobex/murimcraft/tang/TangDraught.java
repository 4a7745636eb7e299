package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.alchemy.BrewFaces;
import com.syrobex.murimcraft.alchemy.Elixir;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.Poisons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

/**
 * A Tang fighter at or below half health in combat drinks the best remedy its body can take, at most a few per bout.
 */
public final class TangDraught {

    /** At most this many draughts in one bout. */
    public static final int MAX = 3;

    /** Health fraction at or below which a draught may be drunk. */
    public static final float BELOW = 0.5F;

    /**
     * Persistent-data key holding how many draughts the mob has drunk this bout.
     */
    static final String USED = "murimcraft_tang_draughts";

    private TangDraught() {
    }

    /** Drinks a remedy when in combat, at or below half health and with no elixir saturation left; returns whether one was drunk. Out of combat at full health the count resets. */
    public static boolean tick(ServerLevel level, Mob npc) {
        // With no target the bout is over; the count clears only once health is full again, so a
        // wounded mob that drops its target keeps its tally.
        if (npc.getTarget() == null) {
            if (npc.getHealth() >= npc.getMaxHealth()) npc.getPersistentData().remove(USED);
            return false;
        }
        // With 20 max health a draught is possible only at 10 or less. Any elixir saturation left
        // blocks drinking.
        if (npc.getHealth() > npc.getMaxHealth() * BELOW || ElixirEffects.saturationLeft(npc) > 0L) return false;
        int used = npc.getPersistentData().getIntOr(USED, 0);
        if (used >= MAX) return false;
        // Without the elixir registry nothing can be chosen.
        Registry<Elixir> lookup = level.registryAccess().lookup(ElixirEffects.ELIXIR).orElse(null);
        if (lookup == null) return false;
        List<Map.Entry<Identifier, Elixir.Remedy>> brews = new ArrayList<>();
        for (Holder.Reference<Elixir> e : lookup.listElements().toList()) {
            e.value().extra().remedy().ifPresent(r -> brews.add(Map.entry(e.key().identifier(), r)));
        }
        // Only elixirs that carry a remedy are candidates; the mob's body points cap which rung it
        // can take.
        Optional<Identifier> pick = choose(brews, Poisons.bodyPoints(npc));
        if (pick.isEmpty()) return false;
        Elixir elixir = lookup.getOrThrow(ResourceKey.create(ElixirEffects.ELIXIR, pick.get())).value();
        ElixirEffects.apply(level, npc, elixir, pick.get(), 1);
        // Counted only after a draught is actually applied.
        npc.getPersistentData().putInt(USED, used + 1);
        level.playSound(null, npc.blockPosition(), SoundEvents.GENERIC_DRINK.value(), SoundSource.HOSTILE, 0.8F, 0.8F);
        return true;
    }

    /**
     * The healing brew with the highest body rung the body can still afford, ties broken by the stronger heal.
     */
    public static Optional<Identifier> choose(List<Map.Entry<Identifier, Elixir.Remedy>> brews, int bodyPoints) {
        Map.Entry<Identifier, Elixir.Remedy> best = null;
        for (Map.Entry<Identifier, Elixir.Remedy> e : brews) {
            Elixir.Remedy r = e.getValue();
            int need = BrewFaces.points(r.rung());
            // Brews that do not heal, or whose rung costs more body points than the mob has, are
            // skipped.
            if (r.heal() <= 0 || need > bodyPoints) continue;
            if (best == null) {
                best = e;
                continue;
            }
            int bestNeed = BrewFaces.points(best.getValue().rung());
            // A higher rung always wins; heal strength only breaks ties. Among equal rung and
            // heal, the first listed stays.
            if (need > bestNeed || need == bestNeed && r.heal() > best.getValue().heal()) best = e;
        }
        // Empty when no brew qualifies, including when the list is empty.
        return Optional.ofNullable(best).map(Map.Entry::getKey);
    }

}
