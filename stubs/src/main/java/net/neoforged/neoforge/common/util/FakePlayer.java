// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A player with no client, that mods act through (for example to break blocks as "someone"). */
public class FakePlayer extends ServerPlayer {
    /**
     * Unlike NeoForge's fake player, this one sets no network handler and can take damage.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }

    /** Nobody reads a fake player's messages. */
    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public void sendSystemMessage(Component message, boolean overlay) {
    }
}
