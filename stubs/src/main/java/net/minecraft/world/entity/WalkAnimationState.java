// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

/** How far a living entity's legs have walked and how fast they swing. */
public class WalkAnimationState {
    private float position;
    private float speed;
    private float speedOld;

    /** Adds one tick of walking at the given speed. */
    public void update(float newSpeed, float factor) {
        this.speedOld = this.speed;
        this.speed += (newSpeed - this.speed) * factor;
        this.position += this.speed;
    }

    public float position(float partialTick) {
        return this.position - this.speed * (1.0F - partialTick);
    }

    public float speed(float partialTick) {
        return this.speedOld + (this.speed - this.speedOld) * partialTick;
    }
}
