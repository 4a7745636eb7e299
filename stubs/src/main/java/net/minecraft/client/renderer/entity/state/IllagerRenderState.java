// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.monster.illager.AbstractIllager;

/** The render state of an illager. */
public class IllagerRenderState extends ArmedEntityRenderState {
    public boolean isRiding;
    public boolean isAggressive;
    public AbstractIllager.IllagerArmPose armPose = AbstractIllager.IllagerArmPose.NEUTRAL;
    public int maxCrossbowChargeDuration;
}
