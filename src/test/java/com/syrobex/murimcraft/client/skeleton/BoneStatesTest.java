/*
 * Checks the per-bone state table computed from a realm number and a deviation flag. It also
 * checks that the skeleton renderer finds no bones for a mannequin named only with the prefix and
 * separators.
 */
package com.syrobex.murimcraft.client.skeleton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.skeleton.BoneStates.Bone;
import com.syrobex.murimcraft.client.skeleton.BoneStates.State;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import org.junit.jupiter.api.Test;

class BoneStatesTest {

    @Test
    void bonesLightByRealmCrackWhenDeviatingAndReforgeAtFive() {
        // Realm 0 lights nothing, even with deviation set.
        assertFalse(BoneStates.anyLit(BoneStates.of(0, true)));
        State[] one = BoneStates.of(1, false);
        // At realm 1 without deviation the hand is lit while the forearm stays dark.
        assertEquals(State.LIT, one[Bone.HAND.ordinal()]);
        assertEquals(State.DARK, one[Bone.FOREARM.ordinal()]);
        assertTrue(BoneStates.anyLit(one));
        State[] four = BoneStates.of(4, true);
        // At realm 4 with deviation the spine is cracked while the skull is still dark.
        assertEquals(State.CRACKED, four[Bone.SPINE.ordinal()]);
        assertEquals(State.DARK, four[Bone.SKULL.ordinal()]);
        State[] five = BoneStates.of(5, false);
        // Realm 5 without deviation reforges every bone. With deviation the skull is cracked
        // instead.
        for (State s : five) assertEquals(State.REFORGED, s);
        assertEquals(State.CRACKED, BoneStates.of(5, true)[Bone.SKULL.ordinal()]);
    }

    @Test
    void aMannequinNamedOnlyThePrefixAndSeparatorsGetsNoBones() {
        ScreenDriver.client("sk_bones");
        Mannequin figure = new Mannequin(EntityType.MANNEQUIN, Minecraft.getInstance().level);
        figure.setCustomName(Component.literal("murim_bones::"));
        // A name with nothing after the separators yields null from bonesFor rather than any
        // bones.
        assertNull(SkeletonRenderer.bonesFor(figure));
    }
}
