package com.syrobex.murimcraft.talk;

import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.encounter.EncounterDirector;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Refuses interaction with village NPCs and sect masters while the player is armed, guarding, or
 * fighting the NPC, unless the encounter system marks the interaction as tendable.
 */
public final class TalkGate {
    /** Ticks after the player last hurt the NPC during which it still counts as a fight. */
    static final int FIGHT_MEMORY = 100;

    private TalkGate() {
    }

    static void register() {
        // Highest priority, so a refusal lands before the other interaction handlers hear it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TalkGate::onInteract);
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!talker(e.getTarget())) return;
        // The cast is sound because talker only passes SectVillager or SectMaster, both treated
        // here as Mob.
        if (!refuses(e.getEntity(), (Mob) e.getTarget())) return;
        // Tendable interactions pass even when armed or fighting, so the encounter system has the
        // last say.
        if (EncounterDirector.tendable(e.getEntity(), e.getTarget())) return;
        e.setCanceled(true);
        // PASS as the result lets the interaction fall through to other hand or item use rather
        // than consuming it.
        e.setCancellationResult(InteractionResult.PASS);
    }

    /** Whether this entity is one the gate applies to. */
    public static boolean talker(Entity e) {
        return e instanceof SectVillager || e instanceof SectMaster;
    }

    /** Whether the main hand holds a guard item or a weapon. */
    public static boolean armed(Player player) {
        ItemStack held = player.getMainHandItem();
        return !held.isEmpty() && (held.is(GuardItems.GUARDS) || held.is(GuardItems.WEAPONS));
    }

    /** Whether the NPC is aggressive, targeting this player, or was recently hurt by them. */
    public static boolean fighting(Player player, Mob npc) {
        // Aggression is synced to the client, so this check alone works on both sides.
        if (npc.isAggressive()) return true;
        // Targets and hurt records are only read on the server.
        if (npc.level().isClientSide()) return false;
        if (npc.getTarget() == player) return true;
        // With FIGHT_MEMORY 100, a hit at tick 500 still counts until tick 599 and stops counting
        // at 600.
        return npc.getLastHurtByMob() == player
                && npc.tickCount - npc.getLastHurtByMobTimestamp() < FIGHT_MEMORY;
    }

    /** Whether this player is refused a conversation with this NPC. */
    public static boolean refuses(Player player, Mob npc) {
        return armed(player) || GuardItems.guarding(player) || fighting(player, npc);
    }
}
