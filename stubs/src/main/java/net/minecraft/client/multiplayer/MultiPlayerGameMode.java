// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

/** The local player's game mode and the actions the client asks of the server (attacks, block hits, menu buttons and slot clicks). */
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

    /** An attack on the entity goes to the server, whose player attacks it; outside spectator the player attacks it here too. */
    public void attack(Player player, Entity target) {
        Minecraft.getInstance().getConnection().send(new ServerboundAttackPacket(target.getId()));
        if (this.localMode != GameType.SPECTATOR) {
            player.attack(target);
            player.resetAttackStrengthTicker();
        }
    }

    /** The player starts hitting the block: the server's player left-clicks it. */
    public void startDestroyBlock(BlockPos pos, Direction face) {
        Minecraft.getInstance().getConnection().send(
                new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
    }

    /**
     * This stub returns null; Minecraft always gives a result, PASS when nothing happens.
     */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return null;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return null;
    }

    public void stopDestroyBlock() {
    }

    /** A press of a button of the open menu's screen goes to the server, whose menu runs it. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Minecraft.getInstance().getConnection().send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /** A click on a slot of the open menu goes to the server, whose menu runs it; the client's menu follows the server's. */
    public void handleInventoryMouseClick(int containerId, int slot, int button, ContainerInput input) {
        Minecraft.getInstance().getConnection().send(new ServerboundContainerClickPacket(containerId, slot, button, input));
    }
}
