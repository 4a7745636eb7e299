// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar: name, progress, colour and style (not drawn by the stand-in). */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;
    protected boolean playBossMusic;
    protected boolean createWorldFog;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public BossBarOverlay getOverlay() {
        return overlay;
    }

    public void setOverlay(BossBarOverlay overlay) {
        this.overlay = overlay;
    }

    public boolean shouldDarkenScreen() {
        return darkenScreen;
    }

    public BossEvent setDarkenScreen(boolean darken) {
        this.darkenScreen = darken;
        return this;
    }

    public BossEvent setPlayBossMusic(boolean play) {
        this.playBossMusic = play;
        return this;
    }

    public BossEvent setCreateWorldFog(boolean fog) {
        this.createWorldFog = fog;
        return this;
    }

    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }
}
