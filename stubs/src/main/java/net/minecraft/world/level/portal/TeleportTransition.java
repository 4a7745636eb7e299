// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.portal;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/** Where a teleport goes: level, position, motion, rotation and what runs after it. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        boolean missingRespawnBlock, boolean asPassenger, Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };
    /**
     * Does nothing in this stub; in Minecraft it plays the portal travel sound to a player.
     */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity -> {
    };
    /**
     * Does nothing in this stub; in Minecraft it adds a portal chunk ticket at the entity's
     * position.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
    };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, Set.of(), postTeleportTransition);
    }

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, relatives, postTeleportTransition);
    }

    public TeleportTransition(ServerLevel newLevel, Entity entity, PostTeleportTransition postTeleportTransition) {
        this(newLevel, entity.position(), Vec3.ZERO, entity.getYRot(), entity.getXRot(), postTeleportTransition);
    }

    /** To the player's level's respawn point. */
    public static TeleportTransition createDefault(ServerPlayer player, PostTeleportTransition postTeleportTransition) {
        ServerLevel level = player.level();
        BlockPos spawn = level.getRespawnData().pos();
        return new TeleportTransition(level, Vec3.atBottomCenterOf(spawn), Vec3.ZERO, level.getRespawnData().yaw(), 0.0F,
                true, false, Set.of(), postTeleportTransition);
    }

    public TeleportTransition withRotation(float yRot, float xRot) {
        return new TeleportTransition(newLevel, position, deltaMovement, yRot, xRot, missingRespawnBlock, asPassenger, relatives,
                postTeleportTransition);
    }

    public TeleportTransition withPosition(Vec3 position) {
        return new TeleportTransition(newLevel, position, deltaMovement, yRot, xRot, missingRespawnBlock, asPassenger, relatives,
                postTeleportTransition);
    }

    /** Runs after an entity has been moved. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
