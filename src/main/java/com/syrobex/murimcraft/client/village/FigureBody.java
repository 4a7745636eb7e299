package com.syrobex.murimcraft.client.village;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * A humanoid NPC figure posed outside the world: wraps an {@link NpcRenderer.NpcBodyModel} and its
 * render state, and resolves the held item for the right hand.
 *
 * <p>Call {@link #pose} before reading {@link #root()} so the model parts carry the current pose.
 */
public final class FigureBody {

    /** True for the illager figure, false for the villager one. */
    public final boolean illager;
    private final NpcRenderer.NpcBodyModel model;
    private final NpcRenderer.Body.S state = new NpcRenderer.Body.S();
    private final ItemModelResolver items;
    private ItemStack resolved;

    private FigureBody(final boolean illager) {
        this.illager = illager;
        this.items = Minecraft.getInstance().getItemModelResolver();
        // The model takes the villager flag, the opposite of illager.
        this.model = NpcRenderer.NpcBodyModel.create(!illager);
    }

    /** Both figures: {illager, villager}. */
    public static FigureBody[] create() {
        return new FigureBody[]{new FigureBody(true), new FigureBody(false)};
    }

    /** 0 = illager, 1 = villager — the index into {@link #create()}'s array for a sect's warrior. */
    public static int kind(final Identifier sect) {
        return new NpcRenderer.Look(sect, "warrior").illager() ? 0 : 1;
    }

    public ModelPart root() { return model.root(); }

    public Identifier base() {
        return illager ? NpcRenderer.ILLAGER_BASE : NpcRenderer.VILLAGER_BASE;
    }

    /** The sect's warrior overlay texture. */
    public static Identifier overlay(final Identifier sect) {
        return NpcRenderer.warriorOverlay(sect);
    }

    /** Pose the figure for {@code f}. True while drawn and holding an item. */
    public boolean pose(final NpcRenderer.Figure f) {
        NpcRenderer.poseFigure(f, state, !illager);
        // re-resolve the held item only when it changes
        if (resolved != f.item) {
            items.updateForTopItem(state.rightHandItemState, f.item, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, null, null, 0);
            state.rightHandItemStack = f.item;
            resolved = f.item;
        }
        model.setupAnim(state);
        return state.drawn && !f.item.isEmpty();
    }

    /** The limb the held item hangs on. */
    public String itemPart() { return "right_arm"; }

    /** Where the item sits relative to that arm: in the hand, with lances turned by their grip. */
    public void itemTransform(final PoseStack pose, final ItemStack held) {
        // Turns the item from model space to hang from the arm, then flips it to face forward.
        pose.rotate(Axis.XP.rotationDegrees(-90f));
        pose.rotate(Axis.YP.rotationDegrees(180f));
        // move from the arm pivot down into the hand
        pose.translate(0.0625f, 0.125f, -0.625f);
        // Applied last, so the lance turn happens in hand space after the move into the hand.
        NpcRenderer.Grip.lanceTurn(held, pose);
    }

    /**
     * Builds a fresh render state each call, independent of the figure's own held item state.
     */
    public ItemStackRenderState resolve(final ItemStack item) {
        final ItemStackRenderState s = new ItemStackRenderState();
        items.updateForTopItem(s, item, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, null, null, 0);
        return s;
    }
}
