// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

/** A player-shaped figure with a profile, kept as plain fields. */
public class Mannequin extends Avatar {
    private ResolvableProfile profile;
    private boolean immovable;
    private Component description;

    public Mannequin(EntityType<? extends Mannequin> type, Level level) {
        super(type, level);
    }

    public static Mannequin create(EntityType<Mannequin> type, Level level) {
        return type.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
    }

    protected void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }

    public ResolvableProfile getProfile() {
        return profile;
    }

    protected void setImmovable(boolean immovable) {
        this.immovable = immovable;
    }

    protected boolean getImmovable() {
        return immovable;
    }

    protected void setDescription(Component description) {
        this.description = description;
    }

    protected Component getDescription() {
        return description;
    }
}
