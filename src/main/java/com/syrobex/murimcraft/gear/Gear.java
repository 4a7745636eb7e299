package com.syrobex.murimcraft.gear;

import com.syrobex.murimcraft.compat.curios.CuriosGearSlots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Gear facade: the calls the event handlers reach into. */
public final class Gear {
    private Gear() {
    }

    /** Tag for blade main-hand items. */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> BLADES =
        net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
            net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "weapons/blade"));

    /** Farthest distance at which a striker still takes barbs damage. */
    public static final double BARBS_REACH = 3.0;

    /** Hard ceiling on returned barbs damage per hit. */
    public static final float BARBS_CAP = 4.0F;

    /** Registers the gear registries and the game-bus listeners. */
    public static void register(IEventBus modBus) {
        // Registries go onto the mod bus first; the game-bus listeners below depend on these types
        // existing.
        GearAttachments.register(modBus);
        TreasureSlotItem.register(modBus);
        ArmourWeight.register(modBus);
        com.syrobex.murimcraft.forge.ArmourItems.register(modBus);
        GearItems.register(modBus);
        GearMenus.register(modBus);

        // Game-bus listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Gear::onIncoming);
        NeoForge.EVENT_BUS.addListener(Gear::onDrops);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW,
            (PlayerEvent.PlayerLoggedInEvent e) -> onLogin(e.getEntity()));
        // Recording the mirror at logout captures what curios held, so a later login without
        // curios can return those pieces.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> writeMirror(e.getEntity()));

        // Curios listeners are attached only when curios is present, since its classes are needed
        // by that path.
        if (GearSlots.curiosLoaded()) CuriosGearSlots.listen();
    }

    /*── Catalog assembly ─────────────────────────────────────────────────── */

    /** Every treasure stat worn by {@code player}, scaled by each item's factor. */
    public static List<GearStats.Worn> worn(Player player) {
        // Each slot can add up to two entries, the main stat and an optional second one; the
        // capacity is only a starting size.
        List<GearStats.Worn> out = new ArrayList<>(GearSlot.COUNT);
        GearSlots slots = GearSlots.backend();
        for (GearSlot slot : GearSlot.values()) {
            ItemStack stack = slots.get(player, slot);
            TreasureSlotItem t = TreasureSlotItem.of(stack);
            if (t == null) continue;
            // The item factor scales both the main and the secondary stat alike.
            float f = TreasureSlotItem.factor(stack);
            out.add(new GearStats.Worn(slot.kind, t.slot(), t.stat(), t.value() * f));
            t.also().ifPresent(l -> out.add(
                new GearStats.Worn(slot.kind, t.slot(), l.stat(), l.value() * f)));
        }
        return out;
    }

    /** The value of {@code stat} worn by {@code entity}; {@code 0} for non-players. */
    public static float stat(LivingEntity entity, GearStat stat) {
        // Non-players wear no treasure slots, so every stat reads as 0 for them.
        return entity instanceof Player p ? GearStats.value(worn(p), stat) : 0.0F;
    }

    /** Multiplier for the qinggong cost: armour weight factor scaled by the
     *  worn qinggong-cost reduction. {@code 1.0} with no weight and no reduction. */
    public static float qinggongFactor(LivingEntity entity) {
        // Example: factor 1.5 with a 0.2 cost reduction gives 1.5 * 0.8 = 1.2; a reduction of 1 or
        // more drives the cost to 0 or below.
        return ArmourWeight.factor(entity) * (1.0F - stat(entity, GearStat.QINGGONG_COST));
    }

    /*── Combat hooks ─────────────────────────────────────────────────────── */

    /** A blade hit: any projectile, or a direct player/mob attack with a
     *  {@link #BLADES} item in the attacker's main hand. */
    public static boolean blade(DamageSource source) {
        // Every projectile counts as a blade hit, whatever the shooter holds.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) return true;
        // Requiring the direct entity to be the attacker excludes hits relayed through another
        // entity.
        return source.getEntity() instanceof LivingEntity a
            && source.getDirectEntity() == a
            && (source.is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)
                || source.is(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK))
            && a.getMainHandItem().is(BLADES);
    }

    /** Server side: blade hits are reduced by the worn blade guard, then barbs
     *  reflect part of the hit back at the striker. */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        // Guard and barbs run on the server only, so damage is not changed twice.
        if (!(e.getEntity() instanceof Player p) || p.level().isClientSide()) return;
        if (blade(e.getSource())) {
            float guard = stat(p, GearStat.BLADE_GUARD);
            if (guard > 0.0F) {
                // Example: guard 0.25 turns 8 damage into 6; a guard of 1 or more zeroes or
                // inverts the hit.
                e.setAmount(e.getAmount() * (1.0F - guard));
            }
        }
        // Barbs see the already-guarded amount, so guard also lowers reflected damage.
        barbs(p, e.getSource(), e.getAmount());
    }

    /** A direct melee hit from a player or mob. */
    public static boolean melee(DamageSource source) {
        return source.getEntity() instanceof LivingEntity a
            && source.getDirectEntity() == a
            && (source.is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)
                || source.is(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK));
    }

    /** Reflected melee damage: the {@code value} share of the hit, clamped to
     *  {@code 0..}{@link #BARBS_CAP}. */
    public static float barbsDamage(float value, float damage) {
        // Example: value 0.5 on 10 damage gives 5, capped to 4; a negative value gives 0.
        return Math.min(BARBS_CAP, Math.max(0.0F, value * damage));
    }

    /** Reflects {@link Gear#barbsDamage} of one incoming melee hit back at its
     *  striker as thorns damage, if the striker is within {@link #BARBS_REACH}.
     *  Player strikers are only hit when PvP is on and the wearer may harm them. */
    public static void barbs(Player wearer, DamageSource source, float damage) {
        // Self-inflicted melee is skipped so a wearer never reflects onto themself.
        if (!melee(source) || !(source.getEntity() instanceof LivingEntity striker)
            || striker == wearer) return;
        // Squared distances avoid a square root; reach 3 compares against 9.
        if (striker.distanceToSqr(wearer) > BARBS_REACH * BARBS_REACH) return;
        if (!(wearer.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // Player strikers are spared unless PvP is on and the wearer may hurt them, so barbs never
        // bypass PvP rules.
        if (striker instanceof Player other
            && (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.PVP)
                || !wearer.canHarmPlayer(other))) return;
        float back = barbsDamage(stat(wearer, GearStat.BARBS), damage);
        if (back > 0.0F) {
            striker.hurtServer(level, level.damageSources().thorns(wearer), back);
        }
    }

    /** Standalone death drops: unless keepInventory is on, spills every
     *  non-empty treasure slot with the death drops and empties the slots.
     *  Skipped entirely while the curios backend is active. */
    private static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Under curios the curios side owns death drops, so spilling here would duplicate items.
        if (GearSlots.backend().curios()) return;
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY))
            return;
        TreasureSlots slots = GearAttachments.get(p);
        for (GearSlot slot : GearSlot.values()) {
            ItemStack stack = slots.get(slot);
            if (stack.isEmpty()) continue;
            net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level,
                    p.getX(), p.getEyeY() - 0.3, p.getZ(), stack.copy());
            // Forty ticks, two seconds, before anyone can pick it up.
            item.setPickUpDelay(40);
            e.getDrops().add(item);
            // TreasureSlots is replaced, not mutated, so the new value must be reassigned before
            // writing back.
            slots = slots.with(slot, ItemStack.EMPTY);
        }
        // Written even when nothing dropped; the attachment is copied on death, so emptied slots
        // must be stored before respawn.
        GearAttachments.set(p, slots);
    }

    /** Login reconciliation between the attachment and the active backend.
     *  Under curios, attachment pieces move into empty curios slots and the rest
     *  (plus mirrored pieces curios doesn't hold) go to the inventory; without
     *  curios, mirrored pieces return to empty slots or the inventory. */
    static void onLogin(Player player) {
        if (player.level().isClientSide()) return;
        TreasureSlots own = GearAttachments.get(player);
        GearSlots backend = GearSlots.backend();
        if (backend.curios()) {
            for (GearSlot slot : GearSlot.values()) {
                ItemStack mine = own.get(slot);
                ItemStack theirs = backend.get(player, slot);
                if (!mine.isEmpty()) {
                    // An empty curios slot takes the attachment piece directly.
                    if (theirs.isEmpty()) backend.set(player, slot, mine);
                    // Curios occupant wins; never strip a curios item.
                    else if (!ItemStack.matches(mine, theirs)) give(player, mine);
                }
                // A mirrored piece curios doesn't hold goes to the inventory.
                ItemStack mirrored = own.mirror().get(slot.ordinal());
                // Compared against the slot after the step above, so a piece just placed there is
                // not given twice.
                if (!mirrored.isEmpty() && !ItemStack.matches(mirrored, backend.get(player, slot)))
                    give(player, mirrored);
            }
            // Clear the attachment, then record the current curios contents.
            GearAttachments.set(player, TreasureSlots.empty());
            // Refresh the mirror to what curios now holds.
            writeMirror(player);
        } else if (!own.mirrorEmpty()) {
            // Without curios: mirrored pieces return to their slots.
            TreasureSlots next = own;
            for (GearSlot slot : GearSlot.values()) {
                ItemStack mirrored = own.mirror().get(slot.ordinal());
                // Matching pieces are already in place; skipping them avoids a duplicate.
                if (mirrored.isEmpty() || ItemStack.matches(mirrored, next.get(slot)))
                    continue;
                if (next.get(slot).isEmpty()) next = next.with(slot, mirrored);
                else give(player, mirrored);
            }
            // The mirror is dropped once returned, so the next login does not give the pieces
            // again.
            GearAttachments.set(player, next.withMirror(List.of()));
        }
    }

    /** Under curios, records a copy of the curios slot contents as the
     *  attachment's mirror (server side only). */
    public static void writeMirror(Player player) {
        GearSlots backend = GearSlots.backend();
        // Without curios there is nothing to mirror, and the client must not write the attachment.
        if (!backend.curios() || player.level().isClientSide()) return;
        List<ItemStack> mirror = new ArrayList<>(GearSlot.COUNT);
        for (GearSlot slot : GearSlot.values()) {
            // Copies, so later changes to the curios stacks do not alter the stored mirror.
            mirror.add(backend.get(player, slot).copy());
        }
        GearAttachments.set(player, GearAttachments.get(player).withMirror(mirror));
    }

    static void give(Player player, ItemStack stack) {
        ItemStack copy = stack.copy();
        // Inventory add may take part of the stack; only a nonempty remainder is dropped.
        if (!player.getInventory().add(copy) && !copy.isEmpty()) {
            player.drop(copy, false,
                net.minecraft.util.Prediction.PREDICTED);
        }
    }
}
