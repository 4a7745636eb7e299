package com.syrobex.murimcraft.entity.cart;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Drives the pull tick of hitched carts once per level tick, separately for the client and the
 * server side.
 */
public final class CartTickHandler {
    /** Carts with a hitched line, per level. Entries are pruned during the tick once no longer hitched. */
    private static final WeakHashMap<Level, Set<CartEntity>> SERVER = new WeakHashMap<>();
    /**
     * Client-side carts are kept apart from server ones, so a level's client and server instances
     * never tick each other's carts.
     */
    private static final WeakHashMap<Level, Set<CartEntity>> CLIENT = new WeakHashMap<>();

    private CartTickHandler() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre event) -> tick(event.getLevel()));
    }

    /**
     * Chooses the map by the level's side, so one handler serves both the client and the server
     * tick.
     */
    private static WeakHashMap<Level, Set<CartEntity>> side(Level level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    /** Register a cart while it is hitched; it ticks from the set until it unhitches or is removed. */
    public static void track(CartEntity cart) {
        // Unhitched carts are never added; a cart must be tracked again after it hitches anew.
        if (!cart.isHitched()) {
            return;
        }
        var level = cart.level();
        // The per-level set is weak-keyed too, so a cart that is unloaded without unhitching does
        // not stay reachable from here.
        side(level).computeIfAbsent(level, l -> Collections.newSetFromMap(new WeakHashMap<>())).add(cart);
    }

    /** Runs the pull tick of every cart still hitched in this level. */
    public static void tick(Level level) {
        Set<CartEntity> carts = side(level).get(level);
        if (carts == null || carts.isEmpty()) {
            return;
        }
        // The copy is taken before pruning, and each entry is checked again inside the loop,
        // because an earlier cart's pull tick can remove or unhitch a later one.
        List<CartEntity> now = List.copyOf(carts);
        // Iterate a snapshot, so a pull tick may change the set.
        carts.removeIf(c -> c.isRemoved() || !c.isHitched() || c.level() != level);
        for (CartEntity cart : now) {
            if (cart.isRemoved() || !cart.isHitched() || cart.level() != level) {
                continue;
            }
            cart.pulledTick();
        }
    }
}
