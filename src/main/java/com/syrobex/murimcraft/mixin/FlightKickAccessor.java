/*
 * Gives read and write access to the private aboveGroundTickCount field of the server packet
 * listener through the generated murimcraft-prefixed getter and setter.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface FlightKickAccessor {

    @Accessor("aboveGroundTickCount")
    void murimcraft$setAboveGroundTickCount(int value);

    @Accessor("aboveGroundTickCount")
    int murimcraft$getAboveGroundTickCount();
}
