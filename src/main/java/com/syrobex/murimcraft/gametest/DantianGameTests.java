/*
 * Tests for the dantian colour attachment. persistence checks that the colour carries to a second
 * player through copyAttachmentsFrom, and to a zombie restored from its saved tag. syncScope
 * places three cultivator players and checks which receivers DantianColours.syncTo accepts from
 * the near player's body. It also checks that a null holder and the level as holder are both
 * refused.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.Broadcast;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** The dantian colour: validation, persistence and sync scope. */
final class DantianGameTests {

    private DantianGameTests() {
    }

    static void register() {
        CoreGameTests.test("dantian_persistence", 5, DantianGameTests::persistence);
        CoreGameTests.test("dantian_sync_scope", 20, DantianGameTests::syncScope);
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** Copied on death, saved with a non-player body. */
    private static void persistence(GameTestHelper helper) {
        ServerPlayer body = helper.makeMockServerPlayerInLevel();
        DantianColour chosen = new DantianColour(0x3ce08a, 0x000000, 0xffc83c, 0.7f);
        body.setData(MurimAttachments.DANTIAN, chosen);
        ServerPlayer respawned = helper.makeMockServerPlayerInLevel();
        // The flag is passed as true, the case the assertion calls copied on death, and the
        // respawned player must then report the same colour.
        respawned.copyAttachmentsFrom(body, true);
        helper.assertValueEqual(DantianColours.of(respawned), Optional.of(chosen), "copied on death");

        // A non-player body keeps its colour through save and load.
        ServerLevel level = helper.getLevel();
        Zombie corpse = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 1, 1));
        corpse.setData(MurimAttachments.DANTIAN, chosen);
        // The zombie is written to a tag with the level's registry access. EntityType.create
        // builds a new entity from that tag with the LOAD reason, which exercises the attachment's
        // save and load path.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        corpse.save(out);
        CompoundTag saved = out.buildResult();
        Entity restored = EntityType.create(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), saved), level, EntitySpawnReason.LOAD)
                .orElseThrow();
        helper.assertTrue(restored instanceof Zombie, "the body loads back");
        helper.assertValueEqual(DantianColours.of((Zombie) restored), Optional.of(chosen),
                "the colour is saved with the entity");
        // Both the restored entity and the original corpse are discarded so that neither outlives
        // the test.
        restored.discard();
        corpse.discard();
        helper.succeed();
    }

    /** Synced to the owner and players in view; refused for far players and holders that are not bodies. */
    private static void syncScope(GameTestHelper helper) {
        ServerPlayer near = CultivationGameTests.cultivator(helper, 2, 5);
        ServerPlayer watcher = CultivationGameTests.cultivator(helper, 1, 5);
        // Moved three chunks and a half beyond its view distance below.
        ServerPlayer faraway = CultivationGameTests.cultivator(helper, 1, 5);
        // Only near and watcher are settled here. faraway is settled after its teleport, at its
        // final position.
        CoreGameTests.settle(near);
        CoreGameTests.settle(watcher);

        int view = Broadcast.viewChunks(faraway);
        // With a view distance of 10 chunks this gives (10 + 3) * 16 + 8 = 216 blocks along x from
        // the near player.
        double blocks = (view + 3) * 16.0 + 8.0;
        faraway.teleportTo(helper.getLevel(), near.getX() + blocks, near.getY(), near.getZ(),
                Set.of(), 0, 0, true);
        CoreGameTests.settle(faraway);

        helper.assertTrue(DantianColours.syncTo(near, near), "the owner receives their colour");
        helper.assertTrue(DantianColours.syncTo(near, watcher),
                "a player in view receives it (not owner-only)");
        helper.assertFalse(DantianColours.syncTo(near, faraway),
                "a player " + Math.round(blocks) + " blocks away, view " + view
                        + " chunks, is refused");
        // Both checks use the watcher, who is accepted as a receiver above, so the refusal comes
        // from the holder alone.
        helper.assertFalse(DantianColours.syncTo(null, watcher), "a missing body is not synced");
        helper.assertFalse(DantianColours.syncTo(helper.getLevel(), watcher),
                "a holder that is not a body is refused");
        CombatGameTests.done(helper, near, watcher, faraway);
    }
}
