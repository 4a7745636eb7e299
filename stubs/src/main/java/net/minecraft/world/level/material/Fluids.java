// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty") {
        @Override
        protected boolean isEmptyFluid() {
            return true;
        }
    };
    public static final FlowingFluid WATER = new FlowingFluid("water", true);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("water", false);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", true);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("lava", false);

    static {
        Registry.register(BuiltInRegistries.FLUID, "empty", EMPTY);
        Registry.register(BuiltInRegistries.FLUID, "water", WATER);
        Registry.register(BuiltInRegistries.FLUID, "flowing_water", FLOWING_WATER);
        Registry.register(BuiltInRegistries.FLUID, "lava", LAVA);
        Registry.register(BuiltInRegistries.FLUID, "flowing_lava", FLOWING_LAVA);
        WATER.pair(FLOWING_WATER);
        FLOWING_WATER.pair(WATER);
        LAVA.pair(FLOWING_LAVA);
        FLOWING_LAVA.pair(LAVA);
    }
}
