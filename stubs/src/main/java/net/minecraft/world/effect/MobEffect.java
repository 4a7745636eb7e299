// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect: category, colour, attribute modifiers and the tick callbacks that mod effects override. */
public class MobEffect {
    public static final com.mojang.serialization.Codec<Holder<MobEffect>> CODEC =
        net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.holderByNameCodec();
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Holder<MobEffect>> STREAM_CODEC =
        net.minecraft.network.codec.ByteBufCodecs.holderRegistry(net.minecraft.core.registries.Registries.MOB_EFFECT);
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Template> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isInstantenous() {
        return false;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
            return id == null ? "effect.unnamed" : "effect." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    /** Sets the translation key (done when the effect is registered under an id). */
    public void setDescriptionId(String id) {
        this.descriptionId = id;
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }

    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(ServerLevel level, Entity source, Entity indirectSource, LivingEntity target,
                                        int amplifier, double effectiveness) {
        applyEffectTick(level, target, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    public void onEffectAdded(LivingEntity entity, int amplifier) {
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount,
                                         AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new Template(id, amount, operation));
        return this;
    }

    /** Puts this effect's modifiers (scaled by amplifier + 1) on the attributes. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        // This stub reads each attribute instance with no null check and uses it, where Minecraft
        // skips any attribute the entity does not have; an entity lacking one of these attributes
        // makes this loop throw.
        for (Map.Entry<Holder<Attribute>, Template> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = attributes.getInstance(e.getKey());
            inst.removeModifier(e.getValue().id());
            inst.addTransientModifier(e.getValue().create(amplifier));
        }
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        // As above: there is no null check here, where Minecraft skips attributes the entity
        // lacks.
        for (Map.Entry<Holder<Attribute>, Template> e : attributeModifiers.entrySet()) {
            attributes.getInstance(e.getKey()).removeModifier(e.getValue().id());
        }
    }

    record Template(Identifier id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) {
            return new AttributeModifier(id, amount * (amplifier + 1), operation);
        }
    }
}
