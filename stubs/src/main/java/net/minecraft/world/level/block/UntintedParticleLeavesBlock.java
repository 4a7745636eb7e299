// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class UntintedParticleLeavesBlock extends LeavesBlock {
    public UntintedParticleLeavesBlock(float leafParticleChance, ParticleOptions particle, AmbientLeavesBlockSoundPlayer ambientSound, BlockBehaviour.Properties properties) {
        // Unlike Minecraft, particle and ambientSound are ignored.
        super(leafParticleChance, properties);
    }
}
