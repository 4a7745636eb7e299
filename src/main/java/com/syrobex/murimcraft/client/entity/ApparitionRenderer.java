/*
 * Draws the heart demon apparition by handing all the work to one of two inner player-body
 * renderers, one wide and one slim. Each frame, extractRenderState looks up the owner's skin and
 * picks the body whose model type matches it. That body then builds an inner avatar state, which
 * is stored in the outer State, and submit sends the inner state back to the same body. Each body
 * draws a translucent player model tinted with SHADOW. On top of it come an armour layer, the
 * Swirl layer over a second set of chest and feet armour models, and the eye layer from
 * HeartDemonAura.
 */
package com.syrobex.murimcraft.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.fx.HeartDemonAura;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.entity.HeartDemonApparition;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.Nullable;

/**
 * The heart demon apparition: a tinted, translucent player body wearing its owner's skin,
 * with an energy swirl coloured by its dantian and the demon's eye layer on top.
 */
public final class ApparitionRenderer extends EntityRenderer<HeartDemonApparition, ApparitionRenderer.State> {
    /** Holds the inner body's render state and whether the slim or wide body draws it;
     *  the choice follows the owner's skin model. */
    public static final class State extends EntityRenderState {
        /**
         * Stays null until extractRenderState has run; submit draws nothing while it is null.
         */
        @Nullable AvatarRenderState inner;
        /**
         * Must agree with the body that built inner, because submit picks the body again by this
         * same flag.
         */
        boolean slim;
    }

    public ApparitionRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
        // Both bodies are built once here, so moving between skin models from frame to frame only
        // changes which body is used.
        this.wide = new Body(context, false);
        this.slim = new Body(context, true);
    }

    private final Body wide;
    private final Body slim;

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HeartDemonApparition entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The skin is fetched once so that the model choice and the inner state's skin both come
        // from the same lookup.
        PlayerSkin skin = skin(entity);
        state.slim = skin.model() == PlayerModelType.SLIM;
        // EntityRenderer.createRenderState(entity, partial) makes a fresh AvatarRenderState
        // through the chosen body and runs that body's extractRenderState on it.
        AvatarRenderState inner = (state.slim ? slim : wide).createRenderState(entity, partialTicks);
        inner.skin = skin;
        state.inner = inner;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.inner != null) {
            (state.slim ? slim : wide).submit(state.inner, pose, collector, camera);
        }
    }

    /** The owner's skin, or the default skin when the owner isn't loaded on this client. */
    static PlayerSkin skin(HeartDemonApparition entity) {
        // The owner is resolved by id in the apparition's own level. A missing owner, or one that
        // is not a ClientAvatarEntity, falls back to the default skin.
        Entity owner = entity.level().getEntity(entity.ownerId());
        return owner instanceof ClientAvatarEntity avatar ? avatar.getSkin() : DefaultPlayerSkin.getDefaultSkin();
    }

    /** The swirl colour: the entity's dantian primary colour darkened to 55%, with a fixed
     *  fallback when the entity or its dantian is missing. */
    static int swirl(int id) {
        var level = Minecraft.getInstance().level;
        Entity e = level == null ? null : level.getEntity(id);
        int rgb = e == null ? 0xB0102A
                : e.getExistingData(MurimAttachments.DANTIAN).map(DantianColour::primary).orElse(0xB0102A);
        // Each channel is scaled by 11/20, which is 0.55, multiplying before dividing so integer
        // truncation happens once. For the fallback 0xB0102A: red is 176*11/20 = 96, green is
        // 16*11/20 = 8, and blue is 42*11/20 = 23.
        int r = (rgb >> 16 & 0xFF) * 11 / 20;
        int g = (rgb >> 8 & 0xFF) * 11 / 20;
        int b = (rgb & 0xFF) * 11 / 20;
        return ARGB.color(255, r, g, b);
    }

    /** One body model; a wide and a slim one exist and the caller picks by {@link State#slim}. */
    public static final class Body extends HumanoidMobRenderer<HeartDemonApparition, AvatarRenderState, PlayerModel> {
        private static final float PLAYER_SCALE = 0.9375f;

        /**
         * The body is given shadow radius 0, and the outer renderer carries the 0.5 shadow.
         */
        Body(EntityRendererProvider.Context context, boolean slim) {
            super(context,
                    new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
                    0);
            addLayer(new HumanoidArmorLayer<>(this,
                    ArmorModelSet.bake(slim ? ModelLayers.PLAYER_SLIM_ARMOR : ModelLayers.PLAYER_ARMOR,
                            context.getModelSet(), part -> new PlayerModel(part, slim)),
                    context.getEquipmentRenderer()));
            // A second bake so the swirl layer has model instances of its own
            var shells = ArmorModelSet.bake(slim ? ModelLayers.PLAYER_SLIM_ARMOR : ModelLayers.PLAYER_ARMOR,
                    context.getModelSet(), part -> new PlayerModel(part, slim));
            // The swirl covers only the chest and feet shells, drawn in that list order.
            addLayer(new Swirl(this, List.of(shells.chest(), shells.feet())));
            // The eye layer is added last, so it is submitted after the armour and the swirl.
            addLayer(HeartDemonAura.eyes(this));
        }

        @Override
        public AvatarRenderState createRenderState() {
            return new AvatarRenderState();
        }

        @Override
        public void extractRenderState(HeartDemonApparition entity, AvatarRenderState state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            // Swirl reads this id to look up the dantian colour, so it must be set on every
            // extract.
            state.id = entity.getId();
            state.skin = skin(entity);
        }

        @Override
        public Identifier getTextureLocation(AvatarRenderState state) {
            return state.skin.body().texturePath();
        }

        @Override
        protected @Nullable RenderType getRenderType(AvatarRenderState state, boolean bodyVisible,
                                                     boolean forceTransparent, boolean glowing) {
            // Translucent is used whatever the visibility flags are, so that the alpha of 226 in
            // SHADOW shows through.
            return RenderTypes.entityTranslucent(getTextureLocation(state));
        }

        @Override
        protected int getModelTint(AvatarRenderState state) {
            return SHADOW;
        }

        @Override
        protected void scale(AvatarRenderState state, PoseStack pose) {
            pose.scale(PLAYER_SCALE, PLAYER_SCALE, PLAYER_SCALE); // player model scale
        }
    }

    /** Dark violet tint applied to the whole body. */
    static final int SHADOW = ARGB.color(226, 92, 64, 112);

    /** An energy swirl drawn over the chest and feet armour shells. */
    static final class Swirl extends RenderLayer<AvatarRenderState, PlayerModel> {
        private final List<PlayerModel> shells;

        Swirl(Body parent, List<PlayerModel> shells) {
            super(parent);
            this.shells = shells;
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state,
                           float yRot, float xRot) {
            // The texture scroll is driven by age: u moves 0.004 per tick and v moves -0.012. Java
            // % keeps the sign, so at t = 100 the offsets are 0.4 and -0.2.
            float t = state.ageInTicks;
            // The colour is re-read from the client level on each submit, so a change of dantian
            // shows without delay.
            int colour = swirl(state.id);
            for (PlayerModel shell : shells) {
                // Each shell is posed from the same state, so the swirl follows the body's current
                // animation.
                shell.setupAnim(state);
                // The swirl is submitted under order 1, apart from the body's own submission,
                // using the computed colour and the entity's outline colour.
                collector.order(1).submitModel(shell, state, pose,
                        RenderTypes.energySwirl(SWIRL, t * 0.004f % 1f, t * -0.012f % 1f), light,
                        OverlayTexture.NO_OVERLAY, colour, null, state.outlineColor);
            }
        }

        /**
         * The vanilla creeper armour texture is reused as the scrolling swirl pattern.
         */
        private static final Identifier SWIRL =
                Identifier.withDefaultNamespace("textures/entity/creeper/creeper_armor.png");
    }
}
