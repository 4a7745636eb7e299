// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.Music;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A screen: opened with {@link Minecraft#setScreen}, which calls {@link #init(Minecraft, int, int)}; then driven
 * by {@link #tick()}, the key and mouse handlers and {@link #extractRenderState}; closed by {@link #onClose()}.
 * {@link #shownText(int, int)} draws one frame and gives the text the screen shows, with its positions.
 */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /**
     * Lays the screen out for a window size: clears the widgets and runs {@link #init()}, between the
     * {@code ScreenEvent.Init.Pre} and {@code Post} events that the game posts.
     */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, this::addEventWidget, this::removeWidget))
                .isCanceled()) {
            return;
        }
        rebuildWidgets();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget, this::removeWidget));
        setInitialFocus();
    }

    private void addEventWidget(GuiEventListener widget) {
        addRenderableWidget(widget);
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        this.focused = null;
        init();
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void tick() {
    }

    public void removed() {
    }

    public void added() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** The music this screen plays, or null to keep the game's. */
    public Music getBackgroundMusic() {
        return null;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    /** Draws one frame: the background, then the widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(this.renderables)) {
            widget.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing here; the game's screen blurs or darkens the view behind it.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws one frame with the mouse at the position, between the {@code ScreenEvent.Render.Pre} and {@code Post}
     * events that the game posts, and returns the text drawn, in order.
     */
    public List<GuiGraphicsExtractor.Text> shownText(int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(this.width, this.height);
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(this, g, mouseX, mouseY, 1.0F)).isCanceled()) {
            extractRenderState(g, mouseX, mouseY, 1.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(this, g, mouseX, mouseY, 1.0F));
        }
        return g.texts();
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        if (widget instanceof AbstractWidget w) {
            this.renderables.add(w);
        }
        this.children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        this.children.remove(widget);
        this.renderables.remove(widget);
        if (this.focused == widget) {
            this.focused = null;
        }
    }

    protected void clearWidgets() {
        this.children.clear();
        this.renderables.clear();
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    public GuiEventListener getFocused() {
        return this.focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        this.focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** Escape (41) closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys move no focus here, unlike the game's screen.
        return this.focused != null && this.focused.keyPressed(event);
    }

    public boolean keyReleased(KeyEvent event) {
        return this.focused != null && this.focused.keyReleased(event);
    }

    public boolean charTyped(char c, int modifiers) {
        return this.focused != null && this.focused.charTyped(c, modifiers);
    }

    /** The first widget under the mouse that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 1) {
                    this.dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        this.dragging = false;
        return this.focused != null && this.focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return this.focused != null && this.dragging && this.focused.mouseDragged(event, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }
}
