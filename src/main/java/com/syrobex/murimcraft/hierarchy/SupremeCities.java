package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.realm.HoldingHall;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.AllianceCity;
import com.syrobex.murimcraft.village.city.CitySites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The demonic supremes living in their cities. Each supreme ({@link DemonicSupremes.Supreme}) has
 * a residence in the overworld and is spawned there when missing and a player is near. Soma
 * villagers near players hold killing intent while fighting, and pulse the Evil Smiling Heart.
 */
public final class SupremeCities {

    /** How close a player must be for a missing supreme to be spawned. */
    private static final int NEAR = 96;

    private SupremeCities() {
    }

    public static void register() {
        DemonicSupremes.residences(SupremeCities::residence);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Runs on ticks where the count mod 100 is 17, so it lands on a different tick from
            // other work running every 100 ticks.
            if (event.getServer().getTickCount() % 100 != 17) {
                return; // every 100 ticks
            }
            tick(event.getServer());
        });
    }

    /** The supreme's residence for a direction: the matching city anchor, overworld only. */
    public static Optional<BlockPos> residence(ServerLevel level, DemonicSupremes.Direction direction) {
        if (level.dimension() != Level.OVERWORLD) {
            return Optional.empty();
        }
        // Anchor slots 3 and up are the supreme residences, one per direction in ordinal order.
        int[] at = CitySites.anchor(level.getSeed(), 3 + direction.ordinal());
        // Y 64 is only a reference height; `seat` finds the real standing spot.
        return Optional.of(new BlockPos(at[0], 64, at[1]));
    }

    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Spawn a missing supreme at a loaded residence with a player nearby.
        for (DemonicSupremes.Supreme supreme : DemonicSupremes.ALL) {
            BlockPos at = residence(level, supreme.direction()).orElse(null);
            // Spawns only where the residence is entity-ticking and a non-spectator is within
            // NEAR, and no supreme is already within 64 blocks.
            if (at == null || !level.isPositionEntityTicking(at) || !playerNear(level, at)
                    || CultHierarchy.supremePresent(level, supreme, at, 64)) {
                continue;
            }
            seat(level, at).ifPresent(stand -> CultHierarchy.spawnSupreme(level, supreme, stand));
        }
        // Soma villagers near players hold killing intent only while fighting.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class,
                    player.getBoundingBox().inflate(16), candidate -> DemonicSupremes.SOMA.key().equals(candidate.persona()))) {
                boolean fighting = villager.getTarget() != null && villager.getTarget().isAlive();
                // Toggles intent only when it differs from the current fighting state, so nothing
                // changes for a villager already in that state.
                if (Pressure.holdsIntent(villager) != fighting) {
                    Pressure.killingIntent(villager, fighting);
                }
                if (fighting) {
                    EvilSmilingHeart.pulse(level, villager);
                }
            }
        }
    }

    /** Where a supreme stands: the holding hall's seat, else the alliance city stand. */
    public static Optional<BlockPos> seat(ServerLevel level, BlockPos at) {
        return HoldingHall.of(level, at.getX(), at.getZ()).flatMap(HoldingHall.Hall::seat)
                .or(() -> AllianceCity.stand(level, at));
    }

    private static boolean playerNear(ServerLevel level, BlockPos at) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.blockPosition().closerThan(at, NEAR)) {
                return true;
            }
        }
        return false;
    }
}
