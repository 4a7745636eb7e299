// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/** The tags the mod names (their members come from data files; the stand-in has none). */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<DamageType> IS_FALL = create("is_fall");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
