/*
 * Collects skeleton submissions from avatar layers during the level pass and draws them all in one
 * render pass once the level is done. A render-state modifier stores each avatar's Bones under the
 * BONES key. The submit method queues a copy of the pose only while inLevel is set, which happens
 * between frameStart and afterLevel. afterLevel then fills one quad buffer with bodies, then
 * bones, then halos, and draw runs clear, mask, tint, halo, bones and clear against the main
 * target's stencil. The static queue and byte buffer are shared by every layer instance.
 */
package com.syrobex.murimcraft.client.skeleton;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.syrobex.murimcraft.client.feel.ImpactFrames;
import com.syrobex.murimcraft.client.fx.render.ImmediateUpload;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Draws glowing skeletons for avatars. Submissions are collected during the level
 * pass and drawn after it: the bodies mark a stencil area, then a tint, the halos
 * and the bones are drawn inside that area, and the stencil is cleared again.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SkeletonRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** What to draw, read off the render state rather than the entity. */
    record Bones(BoneStates.State[] states, int glow) {
    }

    /** A layer submission kept for drawing after the level. */
    private record Deferred(SkeletonRenderer layer, PoseStack.Pose pose, AvatarRenderState state, Bones bones) {
    }

    /**
     * markEntities stores the result of bonesFor under this key on each render state, and submit
     * reads it back.
     */
    private static final ContextKey<Bones> BONES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("murimcraft", "bones"));
    private static final String NAME_PREFIX = "murim_bones:";

    /** Submissions collected during the current level pass. */
    private static final List<Deferred> deferred = new ArrayList<>();

    /**
     * Scratch memory reused by the BufferBuilder in every afterLevel call, starting at 64 KiB.
     */
    private static final ByteBufferBuilder bytes = new ByteBufferBuilder(64 * 1024);
    /**
     * Set by frameStart and cleared by afterLevel; submissions while it is false are ignored.
     */
    private static boolean inLevel;

    /**
     * Each layer owns the mesh for its arm width, so slim and wide skins emit different geometry.
     */
    private final SkeletonMesh mesh;

    private SkeletonRenderer(AvatarRenderer<?> parent, boolean slim) {
        super((RenderLayerParent) parent);
        this.mesh = new SkeletonMesh(slim);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        Bones bones = state.getRenderData(BONES);
        // Nothing is queued for avatars without bones, outside the level window, when invisible,
        // or while an impact frame is shown.
        if (bones == null || !inLevel || state.isInvisible || ImpactFrames.current() != null) {
            return;
        }
        // The pose stack is reused after this call, so keep a copy of the current pose.
        PoseStack.Pose copy = new PoseStack().last();
        // The copy lives in its own PoseStack, so later pushes and pops on poseStack leave it
        // unchanged.
        copy.set(poseStack.last());
        deferred.add(new Deferred(this, copy, state, bones));
    }

    /**
     * The bones to draw for an avatar, or null for none. The local player's come from
     * their cultivation; other non-player avatars are read from a custom name of the
     * form {@code murim_bones:<realm>[:<sect>[:cracked]]}.
     */
    static @Nullable Bones bonesFor(Avatar avatar) {
        if (!SkeletonConfig.enabled()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        // The local player needs qi vision on; its states come from realm and current deviation,
        // and it gets no bones when no bone is lit.
        if (avatar == mc.player) {
            if (!QiVision.visible()) {
                return null;
            }
            Cultivation c = MurimAttachments.get(mc.player);
            BoneStates.State[] states = BoneStates.of(c.realm(),
                    mc.level != null && c.deviating(mc.level.getGameTime()));
            // A missing sect becomes an empty path before sectGlow, and moteColour then derives
            // the final glow from the player and that colour.
            int glow = DantianColours.moteColour(mc.player, BoneStates.sectGlow(c.sect().map(Identifier::getPath).orElse("")));
            return BoneStates.anyLit(states) ? new Bones(states, glow) : null;
        }
        if (avatar.getCustomName() == null) {
            return null;
        }
        String name = avatar.getCustomName().getString();
        // Players other than the local one never use the name form.
        if (avatar instanceof Player || !name.startsWith(NAME_PREFIX)) {
            return null;
        }
        // For example "murim_bones:3:iron:cracked" splits into ["3", "iron", "cracked"], giving
        // realm 3, sect "iron" and cracked true; "murim_bones:3" gives realm 3, sect "" and not
        // cracked.
        String[] parts = name.substring(NAME_PREFIX.length()).split(":");
        try {
            int realm = Integer.parseInt(parts[0]);
            boolean cracked = parts.length > 2 && parts[2].equals("cracked");
            return new Bones(BoneStates.of(realm, cracked), BoneStates.sectGlow(parts.length > 1 ? parts[1] : ""));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException broken) {
            return null;
        }
    }

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // Registering every pipeline here lets getCompiledPipeline resolve them in draw.
        SkeletonPipelines.ALL.forEach(event::registerPipeline);
    }

    @SubscribeEvent
    static void markEntities(RegisterRenderStateModifiersEvent event) {
        // Runs for each avatar render state; a null result stays null, and submit treats that as
        // nothing to draw.
        event.registerEntityModifier(AvatarRenderer.class,
                (Avatar avatar, AvatarRenderState state) -> state.setRenderData(BONES, bonesFor(avatar)));
    }

    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        // One layer is added per skin type to both the player and the mannequin renderer.
        for (PlayerModelType skin : event.getSkins()) {
            boolean slim = skin == PlayerModelType.SLIM;
            AvatarRenderer<?> player = event.getPlayerRenderer(skin);
            if (player != null) {
                player.addLayer(new SkeletonRenderer(player, slim));
            }
            // Mannequins have renderers of their own.
            AvatarRenderer<?> mannequin = event.getMannequinRenderer(skin);
            if (mannequin != null) {
                mannequin.addLayer(new SkeletonRenderer(mannequin, slim));
            }
        }
    }

    @SubscribeEvent
    static void frameStart(RenderFrameEvent.Pre event) {
        // Drops anything left over from the previous frame and opens the submission window.
        deferred.clear();
        inLevel = true;
    }

    /**
     * Draws everything collected during the level pass. Needs a depth target with a
     * stencil aspect and is skipped while an impact frame is shown.
     */
    @SubscribeEvent
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The window closes before any early return, so later submissions this frame are never
        // queued.
        inLevel = false;
        if (deferred.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // The pipelines' stencil tests need a stencil aspect; without one, or during an impact
        // frame, the queue is discarded undrawn.
        if (main.getDepthTexture() == null || !main.getDepthTexture().getFormat().hasStencilAspect()
                || ImpactFrames.current() != null) {
            deferred.clear();
            return;
        }
        // Time in ticks including the partial tick, e.g. game time 100 at partial 0.25 gives
        // 100.25; 0 with no level.
        float time = mc.level == null ? 0.0f : mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR_NORMAL);
        PoseStack pose = new PoseStack();
        // Buffer layout: all bodies first, then all bones, then all halos.
        int[] colors = new int[BoneStates.Bone.values().length];
        for (Deferred d : deferred) {
            // The parent model is shared by every entry of the same layer, so it is posed again
            // for each state before its parts are read.
            d.layer().getParentModel().setupAnim(d.state());
            pose.last().set(d.pose());
            d.layer().mesh.emitBody(pose, d.layer().getParentModel(), builder);
        }
        // draw relies on emitHalo writing exactly as many quads as emit, which mesh.quads()
        // reports.
        int boneQuads = 0;
        for (Deferred d : deferred) {
            boneQuads += d.layer().mesh.quads();
            for (int i = 0; i < colors.length; i++) {
                colors[i] = BoneStates.color(d.bones().states()[i], d.bones().glow(), time, i);
            }
            d.layer().getParentModel().setupAnim(d.state());
            pose.last().set(d.pose());
            d.layer().mesh.emit(pose, d.layer().getParentModel(), colors, builder);
        }
        // Colours are recomputed because the previous loop left the array holding the last entry's
        // colours.
        for (Deferred d : deferred) {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = BoneStates.color(d.bones().states()[i], d.bones().glow(), time, i);
            }
            d.layer().getParentModel().setupAnim(d.state());
            pose.last().set(d.pose());
            d.layer().mesh.emitHalo(pose, d.layer().getParentModel(), colors, builder);
        }
        // The queue is emptied before building, since the vertex data now holds everything.
        deferred.clear();
        try (MeshData data = builder.build()) {
            // No mesh data means no vertices were written.
            if (data == null) {
                return;
            }
            // Body quads are the total minus bones and halos, e.g. 300 quads with boneQuads 100
            // leaves 100 body quads.
            draw(main, data, data.drawState().vertexCount() / 4 - 2 * boneQuads, boneQuads, event);
        }
    }

    private static void draw(RenderTarget main, MeshData data, int bodyQuads, int boneQuads, RenderLevelStageEvent event) {
        // Every range below is a slice of this single buffer, four vertices per quad.
        int quads = data.drawState().vertexCount() / 4;
        GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_COLOR_NORMAL, data.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // The shared sequential index buffer supplies six indices per quad for at least the whole
        // mesh.
        GpuBuffer indexBuffer = indices.getBuffer(quads * 6);
        // Poses are already baked into the vertices, so only the level's model-view matrix is
        // applied here.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new DynamicGpuData.Transform(
                event.getModelViewMatrix(), new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f()));
        // No clear values are given, so the pass draws over the level's existing colour and depth.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "murimcraft skeleton", main.getColorTextureView(), Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indexBuffer, indices.type());
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.CLEAR));
            // A full-screen triangle zeroes the bit first, so the mask starts from an empty area.
            pass.draw(3, 1, 0, 0);
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.MASK));
            // Body quads sit at the start of the buffer, vertex 0.
            pass.drawIndexed(bodyQuads * 6, 1, 0, 0, 0);
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.TINT));
            pass.draw(3, 1, 0, 0);
            // Halos first, so the bone lines are drawn over them.
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.HALO));
            // Halos follow bodies and bones, e.g. 100 body and 100 bone quads give base vertex
            // 800.
            pass.drawIndexed(boneQuads * 6, 1, 0, (bodyQuads + boneQuads) * 4, 0);
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.BONES));
            // Bone quads start right after the bodies, at bodyQuads * 4.
            pass.drawIndexed(boneQuads * 6, 1, 0, bodyQuads * 4, 0);
            // Reset the stencil bit so later passes don't see it.
            pass.setPipeline(RenderSystem.getCompiledPipeline(SkeletonPipelines.CLEAR));
            pass.draw(3, 1, 0, 0);
        }
    }
}
