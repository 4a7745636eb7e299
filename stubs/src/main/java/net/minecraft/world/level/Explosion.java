// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

/** An explosion as the explosion events show it (added by helper neoforge for ExplosionEvent). */
public interface Explosion {
    Vec3 center();

    float radius();
}
