package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The cast of the hand-written settlement events (raid, assassin, fire, beast): spawning foes
 * tagged to their event, finding and dismissing them, and the ground they stand on.
 */
public final class EventActors {
    /** Carried by every foe an event spawned; counted back as unspawned when it unloads. */
    public static final String FOE = "murimcraft.event_foe";

    private EventActors() {
    }

    /** Whether a position lies within the settlement's radius, measured across the ground. */
    public static boolean inside(SettlementSite site, BlockPos pos) {
        double dx = pos.getX() - site.center().getX();
        double dz = pos.getZ() - site.center().getZ();
        // Height is ignored. The radius is widened to double before squaring so a large radius
        // cannot overflow int.
        return dx * dx + dz * dz <= (double) site.radius() * site.radius();
    }

    /** Walks a mob toward a point at this speed; a mob with its AI off stays put. */
    public static void march(Mob mob, Vec3 to, double speed) {
        // A null mob or target is ignored rather than thrown on.
        if (mob == null || mob.isNoAi() || to == null) return;
        mob.getNavigation().moveTo(to.x, to.y, to.z, speed);
    }

    /** The event's living foes around the settlement. */
    public static List<Mob> present(ServerLevel level, EventState state) {
        String tag = HordeOrders.eventTag(state.id);
        // Both tags are required, so actors spawned with foe false are neither counted nor
        // dismissed.
        return level.getEntitiesOfClass(Mob.class, state.site.approach(), mob -> mob.isAlive()
                && mob.entityTags().contains(tag) && mob.entityTags().contains(FOE));
    }

    /** Takes the event's foes out of the world. */
    public static void dismiss(ServerLevel level, EventState state) {
        // Removed outright rather than killed, so no death takes place.
        for (Mob mob : present(level, state)) mob.discard();
    }

    /** Whether a test is driving the event by hand, so its own tick stands aside. */
    public static boolean scripted(EventState state) {
        // Only the exact note "1" marks a scripted event; absence or any other value does not.
        return "1".equals(state.notes.get("script"));
    }

    /**
     * A spot on the ground {@code out} blocks beyond the settlement's edge, at ring slot
     * {@code slot}; slots are spread around the circle by the event's seed. Null when the column is
     * not loaded.
     */
    public static @Nullable BlockPos ring(ServerLevel level, EventState state, int slot, int out) {
        // The golden angle keeps consecutive slots far apart around the circle.
        double angle = Math.floorMod(state.seed, 360L) * Math.PI / 180.0 + slot * 2.399963229728653;
        // A negative out is taken as 0, the edge itself. Radius 40 with out 6 puts the spot 46
        // blocks from the centre.
        double d = state.site.radius() + Math.max(0, out);
        BlockPos c = state.site.center();
        // Rounded to the nearest block; the seed fixes slot 0's angle, and floorMod keeps it in 0
        // to 359 degrees for a negative seed too.
        return ground(level, c.getX() + (int) Math.round(Math.cos(angle) * d),
                c.getZ() + (int) Math.round(Math.sin(angle) * d));
    }

    /** The top of the ground at a column, or null when it is not loaded. */
    public static @Nullable BlockPos ground(ServerLevel level, int x, int z) {
        return HordeSpawner.ground(level, x, z);
    }

    /**
     * Spawns one actor of the event at a spot, tagged to the event (and as a foe when {@code foe}),
     * dressed by {@code dress} before it enters the world. Null when the spot is not loaded or the
     * body could not be made.
     */
    public static @Nullable Mob spawn(ServerLevel level, EventState state, EntityType<?> type,
                                      BlockPos at, boolean foe, Consumer<Mob> dress) {
        // An unloaded spot yields null before any entity is created.
        if (at == null || !level.hasChunkAt(at)) return null;
        // A type that does not make a Mob, or fails to make anything, yields null.
        if (!(type.create(level, EntitySpawnReason.EVENT) instanceof Mob mob)) return null;
        mob.addTag(HordeOrders.eventTag(state.id));
        if (foe) mob.addTag(FOE);
        // Kept from despawning while the event runs.
        mob.setPersistenceRequired();
        // Placed at the block centre before finalizeSpawn, so the difficulty and setup rolled
        // there match the spot.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        // Dressing runs after finalizeSpawn, so it overrides what that step rolled, and before
        // addFreshEntity, so the mob enters the world already dressed.
        dress.accept(mob);
        level.addFreshEntity(mob);
        return mob;
    }

    /** A hidden actor steps into the open: visible, and named if it has a name. */
    public static void reveal(Mob mob) {
        mob.removeEffect(MobEffects.INVISIBILITY);
        mob.removeTag("murimcraft.event_stealth");
        // An unnamed actor shows no name tag.
        if (mob.hasCustomName()) mob.setCustomNameVisible(true);
    }
}
