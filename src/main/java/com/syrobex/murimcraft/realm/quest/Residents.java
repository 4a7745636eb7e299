package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Quest actors: sect villagers spawned at a quest place when a player comes near,
 * recorded among the quest's actors, and removed after they are told to leave once
 * no player is close by.
 */
final class Residents {
    private Residents() {}

    /** Tag marking a spawned resident. */
    static final String TAG = "murimcraft.quest_resident";
    /** How close to talk. */
    static final double TALK = 4.5;
    /** A leaving resident is removed once no player is within this distance. */
    static final double GONE = 24;

    /** Residents told to leave, waiting to be removed. */
    private static final Map<UUID, ServerLevel> LEAVING = new HashMap<>();

    /** The living resident of the quest, or a newly spawned one when the player is
     * near the place and it is loaded. Null otherwise. */
    static @Nullable Mob at(ServerPlayer player, Quest q, QuestPlace at, QuestRules rules) {
        return at(player, player, q, at, rules);
    }

    /** As {@link #at}, with the distance to the place measured from {@code near};
     * the quest and the spawned resident belong to {@code owner}. */
    static @Nullable Mob at(ServerPlayer owner, ServerPlayer near, Quest q, QuestPlace at, QuestRules rules) {
        ServerLevel level = owner.level();
        // An existing actor is reused only if it is a living Mob with the resident tag and is in
        // the owner's level; an actor elsewhere is not found.
        for (UUID id : q.actors()) {
            Entity e = level.getEntity(id);
            if (e instanceof Mob m && m.isAlive() && e.entityTags().contains(TAG)) {
                return m;
            }
        }
        // A new resident appears only near the place and only when its chunk is loaded, so it
        // never spawns unseen in an unloaded area.
        if (!RealmQuests.near(near, at.pos(), rules.fetchDropRadius()) || !level.isLoaded(at.pos())) {
            return null;
        }
        SectVillager body = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (body == null) {
            return null;
        }
        Identifier sect = Identifier.tryParse(q.faction());
        if (sect != null) {
            body.setSect(sect);
        }
        /* Stand on the cell floor when the place has one, otherwise on the surface,
         * facing the player who came near. */
        Integer cellFloor = JailBreakWork.floor(at);
        int y = cellFloor != null
                ? cellFloor
                : level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.pos().getX(), at.pos().getZ());
        // The yaw points from the place toward the near player; atan2 gives 0 along +x, and
        // subtracting 90 converts that to Minecraft yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(near.getZ() - at.pos().getZ(), near.getX() - at.pos().getX())) - 90f;
        // Adding 0.5 centres the body in the block.
        body.snapTo(at.pos().getX() + 0.5, y, at.pos().getZ() + 0.5, yaw, 0);
        body.setCustomName(at.who());
        body.setPersistenceRequired();
        // The body has no AI, so it stays where it was placed.
        body.setNoAi(true);
        body.addTag("murimcraft.quest_actor");
        body.addTag("murimcraft.quest_owner." + owner.getUUID());
        body.addTag(TAG);
        List<UUID> actors = new ArrayList<>(q.actors());
        actors.add(body.getUUID());
        // The actor id is written before the entity is added, and is then removed again if
        // spawning fails, so the log never keeps an id that was refused.
        QuestLog.update(owner, l -> l.with(q.withActors(actors)));
        /* If the world refuses the entity, drop its id from the quest again. */
        if (!level.addFreshEntity(body)) {
            QuestLog.update(owner, l -> l.quest(q.id())
                    .map(now -> l.with(now.without(body.getUUID())))
                    .orElse(l));
            return null;
        }
        return body;
    }

    /** Whether a remaining stage of the quest takes place at a resident place
     * that is not a contract. */
    static boolean needed(Quest q, QuestTemplate t) {
        for (int i = q.stage(); i < t.stages().size(); i++) {
            // Only stages from the current one onward are checked; stages already done are
            // ignored.
            if (q.place(t.stage(i).at()).resident() && !q.place(t.stage(i).at()).contract()) {
                return true;
            }
        }
        return false;
    }

    /** A line said by {@code who}, sent to one player. */
    static void say(ServerPlayer player, Mob who, Component line) {
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", who.getName(), line));
    }

    /** Marks the entity for removal once no player is near. */
    static void leave(Entity e) {
        if (e.level() instanceof ServerLevel level) {
            // The level is kept with the id so the entity can be looked up again at tick time;
            // clients are ignored.
            LEAVING.put(e.getUUID(), level);
        }
    }

    /** Removes leaving residents with no player within {@link #GONE}; dead or
     * missing ones are forgotten. */
    static void tick(MinecraftServer server) {
        if (LEAVING.isEmpty()) {
            return;
        }
        // Entries are kept only while a player is within GONE, and dead or unloaded entries are
        // dropped without being discarded.
        LEAVING.entrySet().removeIf(e -> {
            Entity body = e.getValue().getEntity(e.getKey());
            if (body == null || !body.isAlive()) {
                return true;
            }
            if (e.getValue().getNearestPlayer(body, GONE) != null) {
                return false;
            }
            body.discard();
            return true;
        });
    }

    /** The surface position above a place. */
    static BlockPos door(ServerLevel level, QuestPlace at) {
        return new BlockPos(
                at.pos().getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.pos().getX(), at.pos().getZ()),
                at.pos().getZ());
    }

}
