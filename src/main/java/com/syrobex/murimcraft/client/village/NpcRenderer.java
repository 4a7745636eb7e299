package com.syrobex.murimcraft.client.village;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.client.combat.ChargeCues;
import com.syrobex.murimcraft.client.combat.QiSpinLayer;
import com.syrobex.murimcraft.client.combat.pose.AttackPoses;
import com.syrobex.murimcraft.forge.divine.CustomDivineItem;
import com.syrobex.murimcraft.item.ChainWeaponItem;
import com.syrobex.murimcraft.npc.PlayerBody;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;

/**
 * Renderer for sect NPCs. Each NPC is drawn either with a player body or with one of two
 * illager-layout bodies (villager or illager base), the sect's look supplying the overlay
 * texture. {@link #submitFigure} draws a posed figure that has no entity behind it.
 */
public final class NpcRenderer<T extends Mob> extends EntityRenderer<T, NpcRenderer.State> {

    /** An NPC's look: its sect and its role. */
    public record Look(Identifier sect, String role) {
        boolean illager() { return sect.getPath().equals("heavenly_demon"); }
        /** The overlay texture drawn over the body for this look. */
        Identifier overlay() {
            return NpcSkins.overlay(this);
        }
    }

    private final Function<T, Look> look;
    private final Body<T> villager, illager;
    /** The player-bodied renderers, one per body kind. */
    private final PlayerBodyRenderer<T> steve, herobrine, slimPlayer;

    /** The renderer made by {@link #warriors}, or null if none was made. */
    private static NpcRenderer<?> war;

    public static NpcRenderer<?> war() { return war; }

    /** Creates a renderer and keeps it as the shared one returned by {@link #war()}. */
    public static <T extends Mob> NpcRenderer<T> warriors(EntityRendererProvider.Context context,
            Function<T, Look> look) {
        NpcRenderer<T> r = new NpcRenderer<>(context, look);
        // Each call replaces the shared renderer, so war() returns the most recently made one.
        war = r;
        return r;
    }

    public NpcRenderer(EntityRendererProvider.Context context, Function<T, Look> look) {
        super(context);
        this.look = look;
        this.shadowRadius = 0.5f;
        this.villager = new Body<>(context, look, false);
        this.illager = new Body<>(context, look, true);
        this.steve = new PlayerBodyRenderer<>(context, false, false);
        this.herobrine = new PlayerBodyRenderer<>(context, true, false);
        this.slimPlayer = new PlayerBodyRenderer<>(context, false, true);
    }

    /** Wraps the chosen body's render state together with the choice of body. */
    public static final class State extends EntityRenderState {
        EntityRenderState inner;
        boolean illager;
        boolean slim;
        PlayerBody.Skin player = PlayerBody.Skin.NONE;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(T entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Which illager-layout body is used depends on the look's sect; a player body, when there
        // is one, takes priority over it.
        state.illager = look.apply(entity).illager();
        if (entity instanceof SectVillager v) {
            state.player = PlayerBody.of(v.rank(), v.persona());
            state.slim = PlayerBody.slim(v.persona());
        } else {
            state.player = PlayerBody.Skin.NONE;
            state.slim = false;
        }
        // The inner state must come from the same renderer that submit later picks, since submit
        // casts inner to that renderer's state type.
        if (state.player != PlayerBody.Skin.NONE) {
            state.inner = body(state.player, state.slim).createRenderState(entity, partialTicks);
            return;
        }
        state.inner = (state.illager ? illager : villager).createRenderState(entity, partialTicks);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // This branch test mirrors the one in extractRenderState, so the cast of inner matches the
        // type that was built.
        if (state.player != PlayerBody.Skin.NONE) {
            body(state.player, state.slim).submit((PlayerBodyRenderer.State) state.inner, pose, collector, camera);
        } else {
            (state.illager ? illager : villager).submit((Body.S) state.inner, pose, collector, camera);
        }
    }

    /**
     * One drawn figure without an entity: pose numbers filled by the caller, reused across
     * frames so its render state is built once.
     */
    public static final class Figure {
        public double x, y, z;
        public float bodyRot, walkPos, walkSpeed, swing, ageInTicks, deathTime;
        public boolean armed, hurt;
        public int light;
        public Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
        public ItemStack item = ItemStack.EMPTY;
        public int tint = -1;

        /** Lean (pitch about the facing), crouch (drop) and head yaw. */
        public float lean;
        public float crouch;
        public float head;
        /** The arm spec: 0 default, 1 bow, 2 loose, 3 hold. */
        public int arms;
        /** The lead fist's throw this swing. */
        public boolean jab;
        public static final int ARMS_DEFAULT = 0, ARMS_BOW = 1, ARMS_LOOSE = 2, ARMS_HOLD = 3;
        // Cached render state and the item it was last resolved for.
        EntityRenderState state;
        ItemStack resolved;
    }

    /**
     * Submits a figure at the given offset, lowered by its crouch and, when it leans,
     * pitched about its own facing.
     */
    public void submitFigure(Figure f, double dx, double dy, double dz,
                             PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Every transform below is wrapped in push and pop so the caller's pose is left as it was.
        pose.pushPose();
        pose.translate(dx, dy - f.crouch, dz);
        if (f.lean != 0) {
            // Undo the facing, pitch, restore it.
            pose.rotate(Axis.YP.rotationDegrees(-f.bodyRot));
            pose.rotate(Axis.XP.rotationDegrees(f.lean));
            pose.rotate(Axis.YP.rotationDegrees(f.bodyRot));
        }
        // The body comes from the sect alone; the role is fixed because illager() reads only the
        // sect.
        Body<T> body = new Look(f.sect, "warrior").illager() ? illager : villager;
        // The cached state is replaced only when it is missing or of another type, so one Body.S
        // lasts across frames for this figure.
        if (!(f.state instanceof Body.S)) f.state = new Body.S();
        Body.S s = (Body.S) f.state;
        poseFigure(f, s, body.villagerBody);
        // The item is compared by identity, so a new stack object is resolved again even when it
        // equals the last one, while a changed stack kept in the same object is not.
        if (f.resolved != f.item) {
            body.items().updateForTopItem(s.rightHandItemState, f.item,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    null, null, 0);
            s.rightHandItemStack = f.item;
            f.resolved = f.item;
        }
        // The tint lives on the shared body, so it is set just for this submit and put back to -1
        // so entity draws that follow stay untinted.
        body.tint = f.tint;
        body.submit(s, pose, collector, camera);
        body.tint = -1;
        pose.popPose();
    }

    /**
     * Fills a warrior figure's render state from the {@link Figure}: arm pose, whether the
     * held item is drawn, grip, overlay and base texture.
     */
    static void poseFigure(Figure f, Body.S s, boolean villagerBody) {
        fill(f, s);
        s.mainArm = HumanoidArm.RIGHT;
        s.swingAnimation = f.swing;
        // A bow spec is aggressive even when unarmed, so the bow pose keeps its aim.
        s.isAggressive = f.armed || f.arms == Figure.ARMS_BOW;
        s.armPose = f.arms == Figure.ARMS_BOW ? AbstractIllager.IllagerArmPose.BOW_AND_ARROW
                : (f.arms == Figure.ARMS_LOOSE || f.arms == Figure.ARMS_HOLD)
                        // Loose and hold both keep the arms down.
                        ? AbstractIllager.IllagerArmPose.NEUTRAL
                        : (f.armed ? AbstractIllager.IllagerArmPose.ATTACKING
                                   : AbstractIllager.IllagerArmPose.CROSSED);
        // Bow and hold always show the item, loose never does, and default shows it only when
        // armed.
        s.drawn = f.arms == Figure.ARMS_BOW || f.arms == Figure.ARMS_HOLD
                || (f.arms != Figure.ARMS_LOOSE && f.armed);
        s.grip = Grip.of(f.item);
        s.jab = f.jab;
        s.overlay = warriorOverlay(f.sect);
        s.base = villagerBody ? VILLAGER_BASE : ILLAGER_BASE;
    }

    static Identifier warriorOverlay(Identifier sect) {
        return new Look(sect, "warrior").overlay();
    }

    static final Identifier ILLAGER_BASE = Identifier.withDefaultNamespace("textures/entity/illager/vindicator.png");
    /** The villager body's base texture. */
    static final Identifier VILLAGER_BASE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");

    /** How far a riding body is lowered onto its mount. */
    static final float RIDE_DROP = 0.6f;

    /** Copies the figure's numbers into the state, with fixed values for the rest. */
    private static void fill(Figure f, LivingEntityRenderState s) {
        s.x = f.x; s.y = f.y; s.z = f.z;
        s.bodyRot = f.bodyRot;
        s.yRot = f.head; s.xRot = 0;
        s.walkAnimationPos = f.walkPos;
        s.walkAnimationSpeed = f.walkSpeed;
        s.wornHeadAnimationPos = f.walkPos;
        s.ageInTicks = f.ageInTicks;
        s.deathTime = f.deathTime;
        // A death time above zero keeps the red overlay on while the figure dies, even when it is
        // not hurt.
        s.hasRedOverlay = f.hurt || f.deathTime > 0;
        s.lightCoords = f.light;
        s.scale = 1; s.ageScale = 1;
        s.pose = Pose.STANDING;
        s.isInvisible = false; s.isInvisibleToPlayer = false;
        s.nameTag = null; s.outlineColor = 0;
        // These are the fixed humanoid sizes, since a figure has no entity to measure.
        s.boundingBoxWidth = 0.6f; s.boundingBoxHeight = 1.95f; s.eyeHeight = 1.62f;
    }

    /** How the body holds its main-hand item, chosen by the item's type and tags. */
    enum Grip {
        BLADE, POLE, FIST, CHAIN, HIDDEN;

        private static final TagKey<Item> SPEAR = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("murimcraft", "weapons/spear"));
        private static final TagKey<Item> STAFF = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("murimcraft", "weapons/staff"));
        private static final TagKey<Item> HAND = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("murimcraft", "weapons/hand"));
        private static final TagKey<Item> HIDDEN_WEAPON = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("murimcraft", "weapons/hidden"));

        /** Whether the held item uses a spear model: a tagged spear or a divine spear. */
        static boolean spearModel(ItemStack held) {
            return held.is(SPEAR)
                    || held.getItem() instanceof CustomDivineItem d && d.path().equals("spear");
        }

        /**
         * The grip for a main-hand item: empty hands and hand weapons are fists, chain
         * weapons chain, divine items by their path, spears, staves and tridents poles,
         * hidden weapons hidden, anything else a blade.
         */
        static Grip of(ItemStack main) {
            if (main.isEmpty()) return FIST;
            if (main.getItem() instanceof ChainWeaponItem) return CHAIN;
            // A divine item is sorted by its path before any tags are checked, so a divine spear
            // is a pole only through its path.
            if (main.getItem() instanceof CustomDivineItem d) return switch (d.path()) {
                case "spear" -> POLE;
                case "hidden" -> HIDDEN;
                default -> BLADE;
            };
            // Tags are checked in this order, so an item tagged both hand and spear is a fist.
            return main.is(HAND) ? FIST
                    : (main.is(SPEAR) || main.is(STAFF) || main.is(Items.TRIDENT)) ? POLE
                    : main.is(HIDDEN_WEAPON) ? HIDDEN : BLADE;
        }

        /** Turns a held trident or spear model into its lance orientation. */
        static void lanceTurn(ItemStack held, PoseStack pose) {
            // A trident is turned on its own pivot and returns early, so it never also gets the
            // spear turn.
            if (held.is(Items.TRIDENT)) {
                pose.rotateAround(Axis.XP.rotationDegrees(-66f), 0, -0.083125f, 0.09f);
                return;
            }
            if (!spearModel(held)) return;
            // A spear model gets two turns: pitched 70 degrees forward, then yawed 90 degrees,
            // both about points 0.125 forward.
            pose.rotateAround(Axis.XN.rotationDegrees(70f), 0, -0.03125f, 0.125f);
            pose.rotateAround(Axis.YP.rotationDegrees(90f), 0, 0, 0.125f);
        }
    }

    private PlayerBodyRenderer<T> body(PlayerBody.Skin skin, boolean slim) {
        if (skin == PlayerBody.Skin.HEROBRINE) return herobrine;
        return slim ? slimPlayer : steve;
    }

    /** A layer drawing the parent model again with the given texture, unless invisible. */
    private static <S extends LivingEntityRenderState,
                    M extends EntityModel<? super S>>
            RenderLayer<S, M> robe(RenderLayerParent<S, M> parent, Function<S, Identifier> texture) {
        return new RenderLayer<>(parent) {
            @Override
            public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state,
                               float yRot, float xRot) {
                if (!state.isInvisible) {
                    renderColoredCutoutModel(getParentModel(), texture.apply(state), pose, collector,
                            light, state, -1, 1);
                }
            }
        };
    }

    /** An illager-layout body with a villager or illager base texture. */
    static final class Body<T extends Mob> extends MobRenderer<T, Body.S, NpcBodyModel> {

        static final class S extends IllagerRenderState {
            Identifier overlay;
            /** The body's base texture. */
            Identifier base;
            Grip grip = Grip.FIST;
            /** Whether the held item is shown. */
            boolean drawn;
            /** The fist's beat: this swing's alternating jab. */
            boolean jab;
        }

        /** Per mob: the last swing progress and which fist leads. */
        private final WeakHashMap<Mob, float[]> punches = new WeakHashMap<>();

        /**
         * Alternates the lead fist each time a new swing starts, detected as the swing
         * rising from rest or dropping back below its previous value.
         */
        private boolean jab(T entity, float swing) {
            // A mob never seen swinging gets no map entry while at rest, so idle mobs add nothing
            // to the weak map and report the first fist.
            if (swing <= 0f && !punches.containsKey(entity)) return true;
            // The entry is {last swing, lead flag}; the flag starts at 1 so the first new swing
            // flips it to the other fist.
            float[] p = punches.computeIfAbsent(entity, e -> new float[]{0f, 1f});
            // A new swing is seen when the swing rises from rest or falls more than 0.05 below its
            // last value; either flips the lead fist held in p[1].
            if (swing > 0f && (p[0] <= 0f || swing < p[0] - 0.05f)) p[1] = 1f - p[1];
            p[0] = swing;
            return p[1] > 0.5f;
        }

        private final Function<T, Look> look;
        /** Whether this instance draws the villager body rather than the illager one. */
        final boolean villagerBody;

        /** Colour multiplier for the model; -1 leaves it untinted. */
        int tint = -1;

        ItemModelResolver items() { return itemModelResolver; }

        @Override protected int getModelTint(S state) { return tint; }

        Body(EntityRendererProvider.Context context, Function<T, Look> look, boolean illager) {
            super(context, NpcBodyModel.create(!illager), 0);
            this.look = look;
            this.villagerBody = !illager;
            addLayer(robe(this, s -> s.overlay));
            addLayer(new QiSpinLayer<>(this, context.getModelSet()));
            addLayer(new ItemInHandLayer<>(this) {
                @Override
                public void submit(PoseStack pose, SubmitNodeCollector collector,
                                   int light, S state, float yRot, float xRot) {
                    // Held items show only while drawn, or while a spin holds them.
                    if (state.drawn || spinHold(state)) super.submit(pose, collector, light, state, yRot, xRot);
                }

                @Override
                protected void submitArmWithItem(S state, ItemStackRenderState item,
                        ItemStack stack, HumanoidArm arm,
                        PoseStack pose, SubmitNodeCollector collector, int light) {
                    // Spears and tridents held as poles are seated in the hand as lances.
                    if (!item.isEmpty() && state.grip == Grip.POLE
                            && (Grip.spearModel(stack) || stack.is(Items.TRIDENT))) {
                        pose.pushPose();
                        getParentModel().translateToHand(state, arm, pose);
                        pose.rotateDegrees(Axis.XP, -90f);
                        pose.rotateDegrees(Axis.YP, 180f);
                        // The one-pixel sideways offset mirrors with the arm: -1/16 on the left,
                        // +1/16 on the right.
                        pose.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16f, 0.125f, -0.625f);
                        Grip.lanceTurn(stack, pose);
                        item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY,
                                state.outlineColor);
                        pose.popPose();
                        return;
                    }
                    super.submitArmWithItem(state, item, stack, arm, pose, collector, light);
                }
            });
        }

        /** True while the figure spins and {@link AttackPoses} owns its pose. */
        static boolean spinHold(S state) {
            return state.isAutoSpinAttack && AttackPoses.owns(state);
        }

        @Override public S createRenderState() { return new S(); }

        @Override
        public void extractRenderState(T entity, S state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, itemModelResolver, partialTicks);
            state.isRiding = entity.isPassenger();
            Look l = look.apply(entity);
            state.overlay = l.overlay();
            state.mainArm = entity.getMainArm();
            state.swingAnimation = entity.getSwingAnimation(partialTicks);
            state.isAggressive = entity.isAggressive();
            state.grip = Grip.of(entity.getMainHandItem());
            state.jab = state.grip == Grip.FIST && jab(entity, state.swingAnimation);
            // A soul lantern in the off hand raises the arms.
            boolean lantern = entity.getOffhandItem().is(Items.SOUL_LANTERN);
            if (lantern) {
                state.armPose = AbstractIllager.IllagerArmPose.ATTACKING;
            } else if (entity.isAggressive() && entity.getMainHandItem().getItem() instanceof ProjectileWeaponItem) {
                state.armPose = AbstractIllager.IllagerArmPose.BOW_AND_ARROW;
            } else if (ChargeCues.charging(entity) >= 0) {
                // Charging: the crossbow-charge hold, topped out at ten ticks.
                state.armPose = AbstractIllager.IllagerArmPose.CROSSBOW_CHARGE;
                state.maxCrossbowChargeDuration = 10;
                // The use time is capped at the ten-tick maximum, so the pose stops at full draw.
                state.ticksUsingItem = Math.min(10f,
                        ChargeCues.charging(entity) + partialTicks);
            } else if (entity.isAggressive()) {
                state.armPose = AbstractIllager.IllagerArmPose.ATTACKING;
            } else {
                if (villagerBody) {
                    state.armPose = AbstractIllager.IllagerArmPose.CROSSED;
                } else {
                    // An illager-bodied master casts for a while every 200 ticks.
                    boolean teacher = l.role().equals("master");
                    state.armPose = !teacher ? AbstractIllager.IllagerArmPose.CROSSED
                            : entity.tickCount / 40 % 5 == 0
                            ? AbstractIllager.IllagerArmPose.SPELLCASTING : AbstractIllager.IllagerArmPose.CROSSED;
                }
            }
            // Only an attacking, aiming or charging pose draws the item, and never while sitting.
            state.drawn = !state.hasPose(Pose.SITTING)
                    && (state.armPose == AbstractIllager.IllagerArmPose.ATTACKING
                    || state.armPose == AbstractIllager.IllagerArmPose.BOW_AND_ARROW
                    || state.armPose == AbstractIllager.IllagerArmPose.CROSSBOW_CHARGE);
            if (villagerBody) {
                state.base = VILLAGER_BASE;
            } else {
                String base = switch (l.role()) {
                    case "warrior" -> "vindicator";
                    case "master" -> "evoker";
                    // Every role other than warrior and master falls back to the pillager texture.
                    default -> "pillager";
                };
                state.base = Identifier.withDefaultNamespace("textures/entity/illager/" + base + ".png");
            }
        }

        /** Sitters and riders are lowered onto their seat. */
        @Override
        protected void scale(S state, PoseStack pose) {
            if (state.hasPose(Pose.SITTING)) {
                // Sitting is checked before riding, so a seated rider drops 0.7 rather than
                // RIDE_DROP.
                pose.translate(0f, 0.7f, 0f);
            } else if (state.isRiding) {
                pose.translate(0f, RIDE_DROP, 0f);
            }
        }

        @Override
        public Identifier getTextureLocation(S state) {
            return state.base;
        }
    }

    /** The illager-layout model both bodies share, with the parts the poses move. */
    static final class NpcBodyModel extends IllagerModel<Body.S> {
        private final ModelPart rightArm, leftArm, body, rightLeg, leftLeg;
        /** The fist guard's solver. */
        private final FistGuard guard = new FistGuard();

        NpcBodyModel(ModelPart root) {
            super(root);
            rightArm = root.getChild("right_arm");
            leftArm = root.getChild("left_arm");
            body = root.getChild("body");
            rightLeg = root.getChild("right_leg");
            leftLeg = root.getChild("left_leg");
        }

        static NpcBodyModel create(boolean villager) {
            NpcBodyModel m = new NpcBodyModel((villager ? SeatedVillagerBody.create() : SeatedIllagerBody.create()).bakeRoot());
            m.getHat().visible = true;
            return m;
        }

        @Override
        public void setupAnim(Body.S state) {
            boolean sit = state.hasPose(Pose.SITTING);
            // Sitters keep neutral arms and take the riding leg pose.
            if (sit) {
                state.armPose = AbstractIllager.IllagerArmPose.NEUTRAL;
                state.isRiding = true;
            }
            // The base animation runs first; the grip, spin and part-visibility changes below
            // override it.
            super.setupAnim(state);
            // Attacking arms are posed by grip.
            if (!sit && state.armPose == AbstractIllager.IllagerArmPose.ATTACKING) {
                switch (state.grip) {
                    case BLADE -> {
                        if (ArmedPoses.stabbing(state)) {
                            ArmedPoses.stab(rightArm, leftArm,
                                    state.mainArm, state.swingAnimation, state.ageInTicks);
                        } else {
                            ArmedPoses.fanGuard(rightArm, leftArm,
                                    state.mainArm, state.getMainHandItemStack(), state.swingAnimation);
                        }
                    }
                    case POLE -> ArmedPoses.pole(rightArm, leftArm,
                            state.swingAnimation, ArmedPoses.stabbing(state),
                            state.ageInTicks);
                    case FIST -> fists(state);
                    case CHAIN -> chain(state);
                    case HIDDEN -> ArmedPoses.hidden(rightArm, leftArm,
                            state.mainArm, state.swingAnimation, state.ageInTicks);
                }
            }
            // A spin poses the separate arms, so the crossed-arms part is hidden.
            if (!sit && AttackPoses.npcSpin(rightArm, leftArm, rightLeg, leftLeg, state, state.isRiding)) {
                rightArm.visible = true;
                leftArm.visible = true;
                // The shared arms part is hidden only when the model has one, since the separate
                // arms now carry the pose.
                if (root().hasChild("arms")) root().getChild("arms").visible = false;
            }
            // The coat is hidden while sitting.
            if (root().hasChild("coat")) root().getChild("coat").visible = !sit;
            // Veiled overlays cover the face, so the nose is hidden under them.
            ModelPart head = root().getChild("head");
            if (head.hasChild("nose")) {
                // With no overlay the nose always shows.
                head.getChild("nose").visible = state.overlay == null || !veiled(state.overlay.getPath());
            }
        }

        /** Chain weapon arms: the holding arm swings its cast, both sway slightly. */
        private void chain(Body.S state) {
            // The cast curve sin(sqrt(swing) * pi) is 0 at both ends of the swing and peaks at 1
            // when swing is 0.25, so the arm lifts early and falls back slowly.
            float cast = Mth.sin(Mth.sqrt(state.swingAnimation) * 3.1415927f);
            float sway = Mth.cos(state.ageInTicks * 0.11f) * 0.05f;
            boolean right = state.mainArm == HumanoidArm.RIGHT;
            ModelPart hold = right ? rightArm : leftArm;
            ModelPart free = right ? leftArm : rightArm;
            float side = right ? 1f : -1f;
            hold.xRot = -0.3f + sway - cast * 1.7f;
            hold.yRot = 0;
            hold.zRot = side * 0.12f;
            free.xRot = -0.15f - sway;
            free.yRot = 0;
            free.zRot = -side * 0.08f;
        }

        /** Boxing guard: torso twist, both arms, and legs when on foot. */
        private void fists(Body.S state) {
            FistGuard g = guard.solve(state.swingAnimation, state.jab, state.ageInTicks,
                    state.isRiding ? 1f : state.walkAnimationSpeed);
            body.yRot = g.twist;
            if (root().hasChild("coat")) root().getChild("coat").yRot = g.twist;
            leftArm.x = g.shoulderX(1);
            leftArm.z = g.leadZ;
            leftArm.xRot = g.leadXRot;
            leftArm.yRot = g.leadYRot;
            leftArm.zRot = 0;
            rightArm.x = g.shoulderX(-1);
            rightArm.z = g.rearZ;
            rightArm.xRot = g.rearXRot;
            rightArm.yRot = g.rearYRot;
            rightArm.zRot = 0;
            // Riders keep their riding legs; only figures on foot get leg moves.
            if (state.isRiding) return;
            // With a coat the legs turn with the torso; without one they step.
            if (root().hasChild("coat")) {
                // With a twist of 0 the legs sit 2 units to each side with no z offset; as the
                // twist grows they turn about the body centre with the torso.
                float c = Mth.cos(g.twist), sn = Mth.sin(g.twist);
                leftLeg.x = 2.0f * c;
                leftLeg.z = -2.0f * sn;
                leftLeg.yRot = g.twist;
                rightLeg.x = -2.0f * c;
                rightLeg.z = 2.0f * sn;
                rightLeg.yRot = g.twist;
            } else {
                // These are added to the walking pose that setupAnim already set, not written over
                // it.
                leftLeg.xRot += g.leadLeg;
                rightLeg.xRot += g.rearLeg;
            }
        }
    }

    /**
     * True for an overlay that covers the face: the Tang, Thunderbolt and Five Poisons
     * skins, except the Tang master, plotter and villager.
     */
    private static boolean veiled(String path) {
        // These exact Tang skins are checked before the broader prefix test, so they stay unveiled
        // even though they start with "/tang_".
        if (path.endsWith("/tang_master.png") || path.endsWith("/tang_plotter.png")
                || path.endsWith("/tang_villager.png")) {
            return false;
        }
        return path.contains("/tang_") || path.contains("/thunderbolt_")
                || path.contains("/five_poisons_");
    }
}
