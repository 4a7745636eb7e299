// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the start; a game without it counts as production. */
    public static boolean production = true;
    public static Dist dist = Dist.CLIENT;

    public static boolean isProduction() {
        return production;
    }

    public static Dist getDist() {
        return dist;
    }
}
