package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.item.ReadManualEvent;
import com.syrobex.murimcraft.item.TalismanItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

/** Runtime owner for body manuals: reading a manual item learns it, two active slots hold the selected manuals, and swapping
 *  is refused in combat. */
public final class BodyManuals {
    public enum Result { OK, NOT_LEARNED, COMBAT, SLOT, UNKNOWN }

    private BodyManuals() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(BodyManuals::onRead);
    }

    private static void onRead(ReadManualEvent e) {
        // An event another listener already handled is left alone.
        if (e.handled()) return;
        // Only body manuals are handled here; other manuals are left unhandled.
        if (BodyManual.of(e.player().level().registryAccess(), e.manual()).isEmpty()) return;
        // The event is marked handled before learning, so it is consumed even when learning then
        // fails.
        e.handle(false);
        learn(e.player(), e.manual());
    }

    /** Learn a manual unless its prerequisites are missing. A manual learned while no manual is active becomes active. */
    public static boolean learn(ServerPlayer p, Identifier id) {
        var m = BodyManual.of(p.level().registryAccess(), id).orElse(null);
        if (m == null) return false;
        var name = name(id);
        var b = Bodies.get(p);
        // Relearning a known manual only tells the player it is known and returns false.
        if (b.learned().contains(id)) {
            p.sendSystemMessage(Component.translatable("murimcraft.body.manual.known", name), true);
            return false;
        }
        var missing = m.requires().stream().filter(r -> !b.learned().contains(r)).toList();
        if (!missing.isEmpty()) {
            // Only the first missing prerequisite is named.
            p.sendSystemMessage(Component.translatable("murimcraft.body.manual.requires", name, name(missing.getFirst())).withStyle(ChatFormatting.GRAY));
            return false;
        }
        Bodies.update(p, x -> {
            var next = x.withLearned(id);
            // The first manual learned with no manual active fills slot 0.
            return next.active().isEmpty() ? next.withActive(List.of(id)) : next;
        });
        p.sendSystemMessage(Component.translatable(Bodies.get(p).active().contains(id)
            ? "murimcraft.body.manual.learned_active" : "murimcraft.body.manual.learned", name).withStyle(ChatFormatting.GOLD));
        // Learning can change rungs and open roads, so effects are refreshed and roads offered
        // again.
        BodyEffects.refresh(p); roads(p);
        return true;
    }

    public static Result setActive(ServerPlayer p, int slot, Optional<Identifier> manual) {
        // Only slots 0 and 1 exist.
        if (slot < 0 || slot > 1) return Result.SLOT;
        var b = Bodies.get(p);
        if (manual.isPresent()) {
            // Clearing a slot skips both checks; setting one needs a registered, learned manual.
            if (BodyManual.of(p.level().registryAccess(), manual.get()).isEmpty()) return Result.UNKNOWN;
            if (!b.learned().contains(manual.get())) return Result.NOT_LEARNED;
        }
        // Combat refuses every change, clearing included.
        if (TalismanItem.inCombat(p)) {
            p.sendSystemMessage(Component.translatable("murimcraft.body.manual.combat"), true);
            return Result.COMBAT;
        }
        var next = slotted(b.active(), slot, manual);
        // An unchanged roster returns OK without refreshing effects or offering roads.
        if (next.equals(b.active())) return Result.OK;
        Bodies.update(p, x -> x.withActive(next));
        BodyEffects.refresh(p); roads(p);
        return Result.OK;
    }

    /** Offers body roads open at the current rungs ({@link BodyLoop#roads}). */
    private static void roads(ServerPlayer p) {
        int[] r = BodyEffects.rungs(p);
        BodyLoop.roads(p, r[0], r[1]);
    }

    /** Build the two-slot roster. A manual already equipped in the other slot is swapped rather than duplicated;
     *  an empty manual clears the slot. */
    public static List<Identifier> slotted(List<Identifier> active, int slot, Optional<Identifier> manual) {
        var next = new ArrayList<>(active);
        if (manual.isEmpty()) {
            // Clearing a slot past the end does nothing; clearing slot 0 of two shifts slot 1 into
            // slot 0.
            if (slot < next.size()) next.remove(slot);
            return List.copyOf(next);
        }
        int at = next.indexOf(manual.get());
        // A manual already in the other slot trades places, so [A, B] with A set into slot 1 gives
        // [B, A] and never a duplicate.
        if (at >= 0 && slot < next.size() && at != slot) Collections.swap(next, at, slot);
        else if (at < 0) { if (slot < next.size()) next.set(slot, manual.get()); else next.add(manual.get()); }
        while (next.size() > 2) next.removeLast();
        return List.copyOf(next);
    }

    /** The active body manuals that exist in the registry, in slot order. */
    public static List<Map.Entry<Identifier, BodyManual>> active(LivingEntity e) { return active(e, Bodies.get(e)); }

    public static List<Map.Entry<Identifier, BodyManual>> active(LivingEntity e, BodyState b) {
        var out = new ArrayList<Map.Entry<Identifier, BodyManual>>();
        // Ids missing from the registry are skipped, so the list can be shorter than the roster.
        for (var id : b.active()) BodyManual.of(e.level().registryAccess(), id)
            .ifPresent(m -> out.add(Map.entry(id, m)));
        return out;
    }

    /** The active manual with the lowest {@code internal}; slot order decides ties. */
    public static Optional<BodyManual> mainExternal(LivingEntity e) {
        BodyManual best = null;
        // Strict less-than keeps the earlier slot on ties; empty when no active manual exists.
        for (var m : active(e)) if (best == null || m.getValue().internal() < best.internal()) best = m.getValue();
        return Optional.ofNullable(best);
    }

    /** Whether the current cultivation method counts as dual for its body profile. */
    public static boolean dual(LivingEntity e) {
        // Without a cultivation method nothing counts as dual.
        if (!CultivationMethods.has(e)) return false;
        return BodyProfile.of(e.level().registryAccess(), CultivationMethods.id(e)).dual(CultivationMethods.of(e));
    }

    public static QiFamily methodFamily(LivingEntity e) {
        return QiTypes.get(e.level().registryAccess(), QiTypes.methodType(e)).family();
    }

    public static float compatibility(LivingEntity e, BodyManual m) {
        return m.compatibility(methodFamily(e), Bodies.rules(e).manuals());
    }

    public static Component name(Identifier id) {
        return Component.translatableWithFallback(BodyManual.nameKey(id), id.getPath());
    }
}
