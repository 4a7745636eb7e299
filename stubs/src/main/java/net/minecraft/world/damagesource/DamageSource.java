// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** What dealt damage: its type and the entities (direct and causing) behind it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) {
            return damageSourcePosition;
        }
        return directEntity != null ? directEntity.position() : null;
    }

    public Vec3 sourcePositionRaw() {
        return damageSourcePosition;
    }

    /**
     * Reads the weapon only from a causing entity that is a LivingEntity, where Minecraft asks the
     * direct entity, so for a projectile this gives the owner's weapon.
     */
    public ItemStack getWeaponItem() {
        return causingEntity instanceof net.minecraft.world.entity.LivingEntity l ? l.getWeaponItem() : null;
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public float getFoodExhaustion() {
        return type.value().exhaustion();
    }

    public DamageType type() {
        return type.value();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(k -> k.equals(key)).orElse(false);
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean isCreativePlayerBypass() {
        return causingEntity instanceof Player p && p.getAbilities().instabuild;
    }

    @Override
    public String toString() {
        // Prints the type's registered name, where Minecraft prints the type's message id.
        return "DamageSource (" + type.getRegisteredName() + ")";
    }
}
