// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

/** The local player's game mode and the actions the client asks of the server (the stand-in sends only slot clicks). */
public class MultiPlayerGameMode {
    private GameType localMode;

    public GameType getGameModeForPlayer() {
        return this.localMode;
    }

    public void setLocalMode(GameType mode) {
        this.localMode = mode;
    }

    public boolean canHurtPlayer() {
        String mode = String.valueOf(this.localMode);
        return !mode.equals("CREATIVE") && !mode.equals("SPECTATOR");
    }

    public void attack(Player player, Entity target) {
    }

    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return null;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return null;
    }

    public void stopDestroyBlock() {
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    /** A click on a slot of the open menu goes to the server, whose menu runs it; the client's menu follows the server's. */
    public void handleInventoryMouseClick(int containerId, int slot, int button, ContainerInput input) {
        Minecraft.getInstance().getConnection().send(new ServerboundContainerClickPacket(containerId, slot, button, input));
    }
}
