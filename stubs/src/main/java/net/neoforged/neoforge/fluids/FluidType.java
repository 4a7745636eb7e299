// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.SoundAction;

/** The physical properties of a fluid, shared by its source and flowing forms. */
public class FluidType {
    public record DripstoneDripInfo(float chance, ParticleOptions dripParticle, Block cauldron, SoundEvent fillSound) {
    }

    private final int viscosity;
    private final int density;
    private final boolean canExtinguish;
    private final boolean canConvertToSource;
    private final Map<SoundAction, SoundEvent> sounds;
    private final DripstoneDripInfo dripInfo;

    public FluidType(Properties properties) {
        this.viscosity = properties.viscosity;
        this.density = properties.density;
        this.canExtinguish = properties.canExtinguish;
        this.canConvertToSource = properties.canConvertToSource;
        this.sounds = Map.copyOf(properties.sounds);
        this.dripInfo = properties.dripInfo;
    }

    public int getViscosity() {
        return viscosity;
    }

    public int getDensity() {
        return density;
    }

    public boolean canExtinguish() {
        return canExtinguish;
    }

    public boolean canConvertToSource() {
        return canConvertToSource;
    }

    public SoundEvent getSound(SoundAction action) {
        return sounds.get(action);
    }

    public SoundEvent getSound(Player player, BlockGetter getter, BlockPos pos, SoundAction action) {
        return getSound(action);
    }

    public DripstoneDripInfo getDripInfo() {
        return dripInfo;
    }

    /** Called when a dripstone drips this fluid into a cauldron; true when handled. */
    public boolean handleCauldronDrip(Fluid fluid, Level level, BlockPos cauldronPos) {
        return false;
    }

    public static final class Properties {
        private int viscosity = 1000;
        private int density = 1000;
        private boolean canExtinguish;
        private boolean canConvertToSource;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();
        private DripstoneDripInfo dripInfo;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }

        public Properties addDripstoneDripping(float chance, ParticleOptions dripParticle, Block cauldron,
                SoundEvent fillSound) {
            this.dripInfo = new DripstoneDripInfo(chance, dripParticle, cauldron, fillSound);
            return this;
        }
    }
}
