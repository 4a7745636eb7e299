// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.HitResult;

/** The player of this client. */
public class LocalPlayer extends AbstractClientPlayer {
    public ClientPacketListener connection;
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** A message to this player: it goes to the chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addMessage(message);
    }

    /** A swing of this player's hand is also sent to the server. */
    @Override
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        super.swing(hand, animation, updateSelf);
        connection.send(new ServerboundSwingPacket(hand));
    }

    /** A change of the abilities (a take-off or landing) is sent to the server. */
    @Override
    public void onUpdateAbilities() {
        connection.send(new ServerboundPlayerAbilitiesPacket(getAbilities().flying));
    }

    /** Closes the open menu: the server is told, and the client's player is back in its inventory menu. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(this.containerMenu.containerId));
        super.closeContainer();
    }

    /** Turns the player to the rotation at once. */
    public void absSnapRotationTo(float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** The vehicle the player can make jump, or null. */
    public Entity jumpableVehicle() {
        return null;
    }

    /** What the player looks at from the camera entity; the stand-in has no ray casting, so nothing. */
    public HitResult raycastHitResult(float partialTick, Entity camera) {
        return null;
    }

    /** The movement factor while using an item. */
    protected float itemUseSpeedMultiplier() {
        return 0.2F;
    }

    /** Sets health from the server; the hurt effects are the client's (none here). */
    public void hurtTo(float newHealth) {
        setHealth(newHealth);
    }
}
