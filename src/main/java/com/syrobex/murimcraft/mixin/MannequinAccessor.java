/*
 * Mixin invoker interface on Mannequin: casting a mannequin to it lets other code call the three
 * setters, each generated method forwarding straight to the setter its annotation names.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the mannequin's profile, immovable and description setters. */
@Mixin(Mannequin.class)
public interface MannequinAccessor {
    /**
     * The profile is passed as a ResolvableProfile, so a profile not yet resolved can be set here.
     */
    @Invoker("setProfile")
    void murimcraft$setProfile(ResolvableProfile profile);

    @Invoker("setImmovable")
    void murimcraft$setImmovable(boolean immovable);

    @Invoker("setDescription")
    void murimcraft$setDescription(Component description);
}
