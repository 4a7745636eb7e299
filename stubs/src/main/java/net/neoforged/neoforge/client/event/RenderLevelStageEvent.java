// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.commands.RenderPass;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Posted at stages of drawing the level, so mods can draw their own geometry there. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final Matrix4f modelViewMatrix;
    private final RenderPass renderPass;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, Matrix4f modelViewMatrix, RenderPass renderPass) {
        this.levelRenderState = levelRenderState;
        this.modelViewMatrix = modelViewMatrix;
        this.renderPass = renderPass;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** The pass the stage draws in, or null when none is open. */
    public RenderPass getRenderPass() {
        return renderPass;
    }

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderState state, Matrix4f modelView, RenderPass pass) {
            super(state, modelView, pass);
        }
    }

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        public AfterOpaqueFeatures(LevelRenderState state, Matrix4f modelView, RenderPass pass) {
            super(state, modelView, pass);
        }
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState state, Matrix4f modelView, RenderPass pass) {
            super(state, modelView, pass);
        }
    }
}
