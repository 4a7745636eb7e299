package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.life.DistrictLife;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Keeps cult couriers from crowding around players and from travelling through portals.
 */
public final class CourierCrowd {

    /** Most couriers allowed near one spot or player. */
    public static final int LOCAL_CAP = 8;

    private CourierCrowd() {}

    /** Registers the portal listener. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(CourierCrowd::onTravel);
    }

    /** Whether the couriers near {@code at} have reached the cap. */
    public static boolean crowded(ServerLevel level, BlockPos at) {
        return near(level, at) >= LOCAL_CAP;
    }

    /** Search radius around a spot or player, in blocks. */
    public static final int RADIUS = 48;

    public static int near(ServerLevel level, BlockPos at) {
        return level.getEntitiesOfClass(SectVillager.class,
                new AABB(at).inflate(RADIUS), CourierCrowd::cultCourier).size();
    }

    /**
     * Removes excess couriers around each player. Couriers that are {@link #kept} are counted but
     * never removed; of the others, the nearest fill the room left under the cap and the rest are
     * discarded.
     */
    public static void trim(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) continue;
            for (ServerPlayer player : level.players()) {
                List<SectVillager> found = level.getEntitiesOfClass(SectVillager.class, player.getBoundingBox().inflate(RADIUS), CourierCrowd::cultCourier);
                // Nothing is trimmed until there are more than LOCAL_CAP couriers, not just
                // LOCAL_CAP.
                if (found.size() <= LOCAL_CAP) continue;
                int kept = 0;
                List<SectVillager> extra = new ArrayList<>();
                for (SectVillager v : found) if (kept(v)) kept++; else extra.add(v);
                // When kept couriers alone reach the cap, spare is 0 and every other courier is
                // discarded.
                int spare = Math.max(0, LOCAL_CAP - kept);
                extra.sort(Comparator.comparingDouble(player::distanceToSqr));
                for (int i = spare; i < extra.size(); i++) discard(extra.get(i));
            }
        }
    }

    /**
     * Cancels portal travel for a cult courier, for a donkey carrying one, and for a donkey that
     * is a tracked courier's mount. Caravan members and quest actors are let through.
     */
    private static void onTravel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        // Exempt entities leave at once, before any courier or network check.
        if (exempt(entity)) return;
        boolean seat = cultCourier(entity);
        if (!seat && entity instanceof Donkey donkey) {
            // A courier that is itself exempt does not hold its donkey back.
            for (Entity passenger : donkey.getPassengers()) seat |= cultCourier(passenger) && !exempt(passenger);
            if (!seat && donkey.level() instanceof ServerLevel level) {
                String uuid = donkey.getStringUUID();
                // Couriers are tracked in the overworld network whatever dimension the donkey is
                // in.
                var network = DemonicNetwork.get(level.getServer().overworld());
                for (var state : network.courierMap().values()) {
                    if (uuid.equals(state.mount())) { seat = true; break; }
                }
            }
        }
        if (!seat) return;
        // The cooldown keeps the portal from retrying right away.
        entity.setPortalCooldown(200);
        event.setCanceled(true);
    }

    private static boolean cultCourier(Entity entity) {
        return entity instanceof SectVillager v
                && v.isAlive()
                && v.profession() == VillageProfession.COURIER
                && DivineCult.SECT.equals(v.sect());
    }

    /** Couriers that are never trimmed: exempt ones, those embodied by a district life, and those
     *  the demonic network tracks as a body or a courier. */
    private static boolean kept(SectVillager v) {
        if (exempt(v)) return true;
        // Only a villager bearing the district life key and currently embodied is kept.
        if (v.getPersistentData().contains("murimcraft.district_life") && DistrictLife.embodied(v.getUUID())) return true;
        if (v.level() instanceof ServerLevel level) {
            var network = DemonicNetwork.get(level.getServer().overworld());
            String uuid = v.getStringUUID();
            if (network.body(uuid) != null || network.courierMap().containsKey(uuid)) return true;
        }
        return false;
    }

    /** Caravan members, caravan mounts and quest actors. */
    private static boolean exempt(Entity entity) {
        return entity.entityTags().contains(CaravanParty.TAG)
                || entity.entityTags().contains(CaravanParty.MOUNT_TAG)
                || entity.entityTags().contains("murimcraft.quest_actor");
    }

    private static void discard(SectVillager courier) {
        Entity mount = courier.getVehicle();
        // The courier dismounts first so the donkey's passengers can be seen to be empty
        // afterwards.
        courier.stopRiding();
        courier.discard();
        // An emptied donkey that is not exempt goes with its rider.
        if (mount instanceof Donkey donkey && !exempt(donkey) && donkey.getPassengers().isEmpty())
            donkey.discard();
    }
}
