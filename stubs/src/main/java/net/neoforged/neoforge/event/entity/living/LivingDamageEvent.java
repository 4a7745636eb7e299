// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    protected final DamageContainer container;

    protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    public DamageContainer getContainer() {
        return container;
    }

    public DamageSource getSource() {
        return container.getSource();
    }

    /** Posted after armor and absorption, before health is reduced; the damage may still be changed. */
    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity, container);
        }

        public float getOriginalDamage() {
            return container.getOriginalDamage();
        }

        public float getNewDamage() {
            return container.getNewDamage();
        }

        public void setNewDamage(float damage) {
            container.setNewDamage(damage);
        }
    }

    /** Posted after health was reduced. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float inflictedDamage;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity, container);
            this.originalDamage = container.getOriginalDamage();
            this.inflictedDamage = container.getNewDamage();
            this.healthDamage = container.getHealthDamage();
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getNewDamage() {
            return inflictedDamage;
        }

        public float getInflictedDamage() {
            return inflictedDamage;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
