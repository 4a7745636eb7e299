// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head toward what it looks at (at once; there is no smoothing). */
public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 v) {
        setLookAt(v.x, v.y, v.z);
    }

    public void setLookAt(Entity e) {
        setLookAt(e.getX(), e.getEyeY(), e.getZ());
    }

    public void setLookAt(Entity e, float yMax, float xMax) {
        setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    /**
     * Turns the head at once and ignores yMax and xMax, whereas the game only stores the target
     * here and turns gradually in tick. The flag is never cleared, whereas the game's runs out
     * after a couple of ticks.
     */
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtCooldown = true;
        double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
        mob.setYHeadRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        mob.setXRot((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
    }

    public boolean isLookingAtTarget() {
        return lookAtCooldown;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    public void tick() {
    }
}
