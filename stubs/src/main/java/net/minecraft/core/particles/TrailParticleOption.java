// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.particles;

import net.minecraft.world.phys.Vec3;

public record TrailParticleOption(Vec3 target, int color, int duration) implements ParticleOptions {
    @Override
    public ParticleType<TrailParticleOption> getType() {
        return ParticleTypes.TRAIL;
    }
}
