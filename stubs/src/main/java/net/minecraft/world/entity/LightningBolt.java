// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    public void setCause(ServerPlayer cause) {
        this.cause = cause;
    }

    public ServerPlayer getCause() {
        return cause;
    }

    @Override
    public void tick() {
        super.tick();
        // Only expires here; the game also sets fires and hurts entities.
        if (--life < 0) {
            discard();
        }
    }
}
