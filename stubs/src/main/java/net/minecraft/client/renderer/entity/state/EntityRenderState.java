// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What an entity renderer draws from: plain fields filled each frame, plus data by key. */
public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 0xF000F0;
    public int outlineColor = NO_OUTLINE;
    public List<LeashState> leashStates;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) this.renderData.get(key);
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) {
            this.renderData.remove(key);
        } else {
            this.renderData.put(key, value);
        }
    }

    public void resetRenderData() {
        this.renderData.clear();
    }

    /** A leash from this entity to its holder. */
    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight;
        public int endSkyLight;
        public boolean slack = true;
    }
}
