// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Cancelling it keeps the effect. */
    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        private final Holder<MobEffect> effect;

        public Remove(LivingEntity living, Holder<MobEffect> effect, MobEffectInstance instance) {
            super(living, instance);
            this.effect = effect;
        }

        public Holder<MobEffect> getEffect() {
            return effect;
        }
    }

    public static class Applicable extends MobEffectEvent {
        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }

        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effect, Entity source) {
            super(living, effect);
            this.source = source;
        }

        public Entity getEffectSource() {
            return source;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }

    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;
        private final Entity source;

        public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }

        public MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        public Entity getEffectSource() {
            return source;
        }
    }

    public static class Expired extends MobEffectEvent implements ICancellableEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
