// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.projectile;

/** How a projectile is turned aside when it hits something; the stand-in never deflects. */
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity) -> {
    };

    void deflect(Projectile projectile, net.minecraft.world.entity.Entity entity);
}
