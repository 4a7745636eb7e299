// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The GUI drawing context. It draws nothing; the text drawn through it is kept with its position (after the
 * pose transform), and so are the tooltip asked for and the filled boxes, so that what a screen shows can be read.
 */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();
    private final List<Text> tooltip = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A piece of text drawn at a GUI position. */
    public record Text(String text, int x, int y, int color) {
    }

    public List<Text> texts() {
        return this.texts;
    }

    /** A box filled with a colour, at GUI positions as given. */
    public record Fill(int x0, int y0, int x1, int y1, int color) {
    }

    public List<Fill> fills() {
        return this.fills;
    }

    public List<Text> tooltip() {
        return this.tooltip;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    public void nextStratum() {
    }

    /**
     * Recorded with the corners as passed, whereas the game's fill swaps them so x0 and y0 are the
     * smaller; a box given right to left keeps that order here.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        this.fills.add(new Fill(x0, y0, x1, y1, color));
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, color);
    }

    /**
     * Kept nowhere, unlike fill, so fills() has no gradient boxes where the game would draw one.
     */
    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void hLine(int x0, int x1, int y, int color) {
    }

    public void vLine(int x, int y0, int y1, int color) {
    }

    /**
     * Clipping is ignored: text drawn outside the box is still kept, where the game would cut it
     * off.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    /**
     * The font and the shadow flag are ignored; only the plain text, position and colour are kept.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        keep(this.texts, Font.plain(text), x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        keep(this.texts, Font.plain(text), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        keep(this.texts, Font.plain(text), x, y, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void item(ItemStack stack, int x, int y, int seed) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1,
            float v0, float v1) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v,
            int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v,
            int x, int y, int width, int height, int color) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        this.tooltip.clear();
        keep(this.tooltip, Font.plain(text), x, y, -1);
    }

    /**
     * Keeps the stack's string form as one line, whereas the game shows the item's tooltip lines.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        this.tooltip.clear();
        keep(this.tooltip, String.valueOf(stack), x, y, -1);
    }

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, x, y, (Identifier) null);
    }

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y,
            Identifier background) {
        this.tooltip.clear();
        for (int i = 0; i < lines.size(); i++) {
            keep(this.tooltip, Font.plain(lines.get(i)), x, y + i * font.lineHeight, -1);
        }
    }

    /**
     * The positioner and focus flag are ignored; the lines keep the given position rather than one
     * the game's positioner would choose.
     */
    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines,
            ClientTooltipPositioner positioner, int x, int y, boolean focused) {
        setTooltipForNextFrame(font, lines, x, y, (Identifier) null);
    }

    private void keep(List<Text> into, String text, int x, int y, int color) {
        Vector2f at = this.pose.transformPosition(x, y, new Vector2f());
        into.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
    }
}
