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
        CoreGameTests.test("dantian_validation", 5, DantianGameTests::validation);
        CoreGameTests.test("dantian_persistence", 5, DantianGameTests::persistence);
        CoreGameTests.test("dantian_sync_scope", 20, DantianGameTests::syncScope);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** Near-black refused for an orthodox body, accepted for a demonic one; cooldown; reset. */
    private static void validation(GameTestHelper helper) {
        // An ordinary body choosing a near-black colour: refused, keeps its own.
        ServerPlayer orthodox = helper.makeMockServerPlayerInLevel();
        // An empty colour means the player falls back to the authored palettes.
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(),
                "a new player has no colour: the authored palettes");
        // 0x050505 is near-black.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(DantianColour.of(0x050505, 0xffffff, 0xffffff)))),
                DantianColours.Result.TOO_DARK, "near-black refused for an orthodox player");
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(), "a refused request changes nothing");

        // Ordinary colours pass, with the alpha byte masked off and the strength clamped.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(new DantianColour(0xff3fa9ff, 0x000000, 0x5ae6ff, 9f)))),
                DantianColours.Result.SET, "azure with a black accent accepted for an orthodox player");
        helper.assertValueEqual(DantianColours.of(orthodox),
                Optional.of(new DantianColour(0x003fa9ff, 0x000000, 0x5ae6ff, 1f)),
                "alpha masked, strength clamped, black accent kept");
        // A second change immediately after is ignored.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(DantianColour.of(0xffc83c, 0xffffff, 0xffa040)))),
                DantianColours.Result.COOLDOWN, "a second change inside the cooldown is ignored");
        // Without this reset the clear below would also come back as COOLDOWN.
        DantianColours.resetCooldown(orthodox);
        helper.assertValueEqual(DantianColours.apply(orthodox,
                new DantianColours.Request(Optional.empty())),
                DantianColours.Result.CLEARED, "reset clears the choice");
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(), "cleared");

        // A demonic body may choose black.
        ServerPlayer demon = helper.makeMockServerPlayerInLevel();
        // Realm 3 and the heavenly_demon sect make this body demonic, which permits a black
        // primary.
        MurimAttachments.update(demon, c -> c.withRealm(3).withSect(Optional.of(id("heavenly_demon"))));
        helper.assertTrue(DantianColours.demonic(demon), "the Heavenly Demon sect is demonic");
        helper.assertFalse(DantianColours.demonic(orthodox), "a wanderer is not");
        helper.assertValueEqual(DantianColours.apply(demon, new DantianColours.Request(
                Optional.of(new DantianColour(0x000000, 0x000000, 0xe0202e, 0.6f)))),
                DantianColours.Result.SET, "demonic black qi is canon");
        helper.assertValueEqual(DantianColours.of(demon).map(DantianColour::primary),
                Optional.of(0x000000), "stored black");

        helper.succeed();
    }

    /** Copied on death, saved with a non-player body. */
    private static void persistence(GameTestHelper helper) {
        ServerPlayer body = helper.makeMockServerPlayerInLevel();
        DantianColour chosen = new DantianColour(0x3ce08a, 0x000000, 0xffc83c, 0.7f);
        body.setData(MurimAttachments.DANTIAN, chosen);
        ServerPlayer respawned = helper.makeMockServerPlayerInLevel();
        // The true flag stands for a death copy, the case the colour must survive.
        respawned.copyAttachmentsFrom(body, true);
        helper.assertValueEqual(DantianColours.of(respawned), Optional.of(chosen), "copied on death");

        // A non-player body keeps its colour through save and load.
        ServerLevel level = helper.getLevel();
        Zombie corpse = (Zombie) helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 1, 1));
        corpse.setData(MurimAttachments.DANTIAN, chosen);
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        corpse.save(out);
        CompoundTag saved = out.buildResult();
        Entity restored = EntityType.create(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), saved), level, EntitySpawnReason.LOAD)
                .orElseThrow();
        helper.assertTrue(restored instanceof Zombie, "the body loads back");
        helper.assertValueEqual(DantianColours.of((Zombie) restored), Optional.of(chosen),
                "the colour is saved with the entity");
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
        CoreGameTests.settle(near);
        CoreGameTests.settle(watcher);

        int view = Broadcast.viewChunks(faraway);
        // View distance plus three and a half chunks: with view 10 that is 13 * 16 + 8 = 216
        // blocks, clear of the view edge and away from chunk boundaries.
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
        helper.assertFalse(DantianColours.syncTo(null, watcher), "a missing body is not synced");
        // The level is a holder of attachments but not an entity, so it must be refused.
        helper.assertFalse(DantianColours.syncTo(helper.getLevel(), watcher),
                "a holder that is not a body is refused");
        CombatGameTests.done(helper, near, watcher, faraway);
    }
}
