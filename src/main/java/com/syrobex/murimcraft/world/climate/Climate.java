/*
 * Collects the mod's density function codecs into a deferred register for the density function
 * type registry, and exposes the cult territory centre for a world seed. The static block queues
 * all eight entries when the class is initialised, before register can hand the register to the
 * mod event bus.
 */
package com.syrobex.murimcraft.world.climate;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.palace.SeatTerrain;
import com.syrobex.murimcraft.village.seat.SectClimate;
import com.syrobex.murimcraft.village.seat.SectMountain;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's density function types.
 */
public final class Climate {

    private static final DeferredRegister<MapCodec<? extends DensityFunction>> TYPES =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "murimcraft");

    static {
        // The registry calls each supplier only when it fires, so the codec fields are read then,
        // not during this static block.
        TYPES.register("z_gradient", () -> ZGradientFunction.MAP_CODEC);
        TYPES.register("cult_mountains", () -> CultMountainsFunction.MAP_CODEC);
        TYPES.register("province_climate", () -> ProvinceClimate.MAP_CODEC);
        TYPES.register("geo_rivers", () -> GeoRivers.MAP_CODEC);
        TYPES.register("city_plateau", () -> CityTerrain.MAP_CODEC);
        TYPES.register("sect_mountain", () -> SectMountain.MAP_CODEC);
        TYPES.register("sect_climate", () -> SectClimate.MAP_CODEC);
        TYPES.register("seat_valley", () -> SeatTerrain.MAP_CODEC);
    }

    /** Cult territory centre under a world seed. */
    public static int cultCenterX(long seed) {
        // Delegates straight to CultTerritory, the same source that CultMountainsFunction uses for
        // its seeded centre.
        return CultTerritory.centerX(seed);
    }

    public static int cultCenterZ(long seed) {
        return CultTerritory.centerZ(seed);
    }

    private Climate() {
    }

    public static void register(IEventBus modBus) {
        // Attaches the queued entries to the mod bus, so they are added when the registry event
        // runs.
        TYPES.register(modBus);
    }
}
