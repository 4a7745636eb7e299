// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import com.mojang.blaze3d.platform.Window;

/** The local game: player, level, options, the open screen and the font. The start fills player and level. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    /** The game directory, the loader's (so what the client writes there stays beside the world, in run/). */
    public final File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
    public Screen screen;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public Entity crosshairPickEntity;
    public ClientPacketListener connection;
    public ResourceManager resourceManager = ResourceManager.classpath("assets");
    private Entity cameraEntity;
    private boolean paused;
    private boolean shiftDown;
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker.Fixed(1.0F);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running = true;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Created on first call here; the game's getInstance only returns the instance it built at
        // start-up.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Opens a screen (null closes it): the old one is removed, the new one initialised to the window size. */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) {
            old.removed();
        }
        // Null only closes the screen here; the game opens its title screen instead when no level
        // is loaded.
        this.screen = next;
        if (next != null) {
            next.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    /** Runs the task now (the stand-in has one thread for client and server). */
    public void execute(Runnable task) {
        task.run();
    }

    /** Applies the GUI scale option (0 is automatic: 2 here) to the window and lays the open screen out again. */
    public void resizeGui() {
        int scale = this.options.guiScale().get();
        this.window.setGuiScale(scale <= 0 ? 2 : scale);
        if (this.screen != null) {
            this.screen.resize(this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Window getWindow() {
        return this.window;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public boolean hasShiftDown() {
        return this.shiftDown;
    }

    public void setShiftDown(boolean down) {
        this.shiftDown = down;
    }

    /** The entity the camera follows; null means the player. */
    public Entity getCameraEntity() {
        return this.cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ItemModelResolver getItemModelResolver() {
        return this.itemModelResolver;
    }

    public EntityModelSet getEntityModels() {
        return this.entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    /** The music volume (the option value; music plays nowhere in the stand-in). */
    public float getMusicVolume() {
        return 1.0F;
    }

    /**
     * The key presses of a tick, unless a screen is open: each click of the inventory key opens the player's
     * inventory screen, each click of the attack key is an attack.
     */
    public void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            if (screen == null && player != null) setScreen(new InventoryScreen(player));
        }
        while (options.keyAttack.consumeClick()) {
            if (screen == null) startAttack();
        }
    }

    /**
     * An attack: unless the attack key's {@link InputEvent.InteractionKeyMappingTriggered} is cancelled, the game mode
     * attacks the entity picked under the crosshair or starts hitting the picked block; then, unless the event says
     * otherwise, the local player swings its main hand with the held item's attack animation (the swing goes to the
     * server).
     */
    private void startAttack() {
        if (player == null) return;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                0, options.keyAttack, InteractionHand.MAIN_HAND, true, false));
        if (!event.isCanceled() && hitResult instanceof EntityHitResult picked) {
            gameMode.attack(player, picked.getEntity());
        } else if (!event.isCanceled() && hitResult instanceof BlockHitResult picked && picked.getType() == HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock(picked.getBlockPos(), picked.getDirection());
        }
        if (event.shouldSwingHand()) {
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            player.swing(InteractionHand.MAIN_HAND, stack.getAttackAnimation(), false);
        }
    }

    /**
     * Fixed here; the game reports the frames it rendered in the last second.
     */
    public int getFps() {
        return 60;
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }
}
