// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    private int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Null here; in Minecraft this method is abstract and every subclass supplies its offspring.
     */
    public AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, AgeableMob partner) {
        return null;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
        setBaby(age < 0);
    }

    public static class AgeableMobGroupData implements SpawnGroupData {
        private final float babySpawnChance;

        public AgeableMobGroupData(float babySpawnChance) {
            this.babySpawnChance = babySpawnChance;
        }

        public AgeableMobGroupData(boolean shouldSpawnBaby) {
            this(shouldSpawnBaby ? 0.05F : 0.0F);
        }

        public float getBabySpawnChance() {
            return babySpawnChance;
        }
    }
}
