/*
 * Overlays a face tattoo texture on player models whose tattoo data is not empty. A render-state
 * modifier reads that data from the player while the state is extracted and stores a flag under
 * MARKED, and the layer's submit reads only that flag, since the render state carries no player.
 * One layer is added to each player skin renderer, and it draws the parent model again with the
 * translucent tattoo texture and the same light and overlay.
 */
package com.syrobex.murimcraft.client.crime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.crime.Crime;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * The face tattoo. Draws the tattoo texture over the player's own model, translucent so
 * the skin shows through, for every player whose tattoo data is set.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FaceTattooLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/face_tattoo.png");

    /**
     * Flag written by mark during extraction and read back in submit.
     */
    private static final ContextKey<Boolean> MARKED =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "face_tattoo"));

    private FaceTattooLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        // A state the modifier never flagged returns null here, which counts as unmarked.
        if (!Boolean.TRUE.equals(state.getRenderData(MARKED))) return;
        // Invisible players show no mark.
        if (state.isInvisible) return;
        // Redraws the parent player model in order 1 with the tattoo texture; the colour -1 is
        // opaque white, so the texture's own colours come through unchanged.
        collector.order(1).submitModel(getParentModel(), state, poseStack,
                RenderTypes.entityTranslucent(TEXTURE),
                light, LivingEntityRenderer.getOverlayCoords(state, 0f), -1, null,
                state.outlineColor);
    }

    @SubscribeEvent
    static void mark(RegisterRenderStateModifiersEvent event) {
        // Only Player avatars can carry the tattoo data; any other avatar gets false.
        event.registerEntityModifier(AvatarRenderer.class,
                (avatar, state) -> state.setRenderData(MARKED,
                        avatar instanceof Player p && !p.getData(Crime.TATTOO).isEmpty()));
    }

    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<?> player = event.getPlayerRenderer(skin);
            // Each skin model type has its own renderer, and a type with no renderer is skipped.
            if (player != null) player.addLayer(new FaceTattooLayer(player));
        }
    }
}
