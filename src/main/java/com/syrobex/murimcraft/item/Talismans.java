/*
 * Keeps an in-memory map from mob UUID to a fear expiry and the point it was scared from. scare
 * fills it for living undead around a position and clears their targets. The tick listener, which
 * register must install, then acts on every fifth tick of each feared server-side mob: it clears
 * the target again and walks the mob away from the source. The entry is removed once the mob is
 * dead or its level's game time reaches the expiry.
 */
package com.syrobex.murimcraft.item;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * 辟邪符的恐懼狀態：有時限，到期即移除。資料只活在記憶體。
 */
public final class Talismans {
    /**
     * until is an absolute game time, not a remaining duration.
     */
    private record Fear(long until, Vec3 from) {
    }

    private static final Map<UUID, Fear> FEAR = new HashMap<>();

    private Talismans() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Talismans::onTick);
    }

    /** 半徑內活著的亡魂一律恐懼，回傳受影響的數量。 */
    public static int scare(ServerLevel level, Vec3 from, int radius, int ticks) {
        // Example: game time 5000 with 600 ticks gives an expiry of 5600.
        long until = level.getGameTime() + ticks;
        int n = 0;
        // A zero-size box inflated by radius is a cube 2 × radius wide, so corners reach beyond a
        // true radius.
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(from, from).inflate(radius),
                x -> x.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD) && x.isAlive())) {
            // Scaring an already feared mob overwrites its expiry and source with the new ones.
            FEAR.put(m.getUUID(), new Fear(until, from));
            m.setTarget(null);
            n++;
        }
        return n;
    }

    public static boolean scared(Mob mob) {
        return FEAR.containsKey(mob.getUUID());
    }

    private static void onTick(EntityTickEvent.Post e) {
        // Cheap exits first; the modulo throttles the work to one tick in five for each mob.
        if (FEAR.isEmpty() || !(e.getEntity() instanceof Mob mob) || mob.level().isClientSide() || mob.tickCount % 5 != 0) {
            return;
        }
        Fear f = FEAR.get(mob.getUUID());
        if (f == null) {
            return;
        }
        if (!mob.isAlive() || mob.level().getGameTime() >= f.until()) {
            FEAR.remove(mob.getUUID());
            return;
        }
        mob.setTarget(null); // 不攻擊
        if (mob instanceof PathfinderMob p) {
            // Looks for land within 14 blocks horizontally and 6 vertically in a direction away
            // from the source; a null result leaves the mob's navigation as it was.
            Vec3 away = LandRandomPos.getPosAway(p, 14, 6, f.from());
            if (away != null) {
                p.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
            }
        }
    }

    /** 測試鉤子：清狀態。 */
    public static void clearForTest() {
        FEAR.clear();
    }
}
