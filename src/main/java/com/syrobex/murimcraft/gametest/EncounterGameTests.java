/*
 * Tests for road encounters started through EncounterDirector, registered by register(). Most
 * tests lay a stone floor, make a player with a chosen realm and sometimes a sect, and start one
 * encounter from the registry at a spot in the test area. They then deal blows, post interaction
 * or death events, or tick the director, and assert on the returned Active record (resolved,
 * engaged, actors, sides, participants) and on faction regard, Cult merit and chat keys.
 * register() also adds two event-bus listeners that fill the static BLOWS and INCOMING maps.
 * realBlows and roadMerit add entries to those maps before acting and remove them afterwards.
 */
package com.syrobex.murimcraft.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.encounter.Encounter;
import com.syrobex.murimcraft.encounter.EncounterDirector;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.MeritMath;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Holds only static test bodies and helpers; the private constructor stops it from being
 * instantiated.
 */
final class EncounterGameTests {
    private EncounterGameTests() {
    }

    /**
     * Must run once before the tests. Each call adds another pair of bus listeners, so a second
     * call would log every watched blow twice. battle is registered through testOwnBatch because
     * it first waits for forced chunks to tick.
     */
    static void register() {
        CoreGameTests.test("encounter_data_loads", 20, EncounterGameTests::data);
        CoreGameTests.test("encounter_ambush_capped_and_cleared", 80, 32, EncounterGameTests::ambush);
        CoreGameTests.test("encounter_duel_never_lethal", 60, 32, EncounterGameTests::duel);
        CoreGameTests.test("encounter_wounded_helped", 60, 32, EncounterGameTests::wounded);
        CoreGameTests.test("encounter_ends_when_the_player_dies", 60, 32, EncounterGameTests::death);
        CoreGameTests.test("encounter_hermit_prepares_once", 40, 32, EncounterGameTests::hermit);
        CoreGameTests.test("encounter_cult_raiders_spare_only_the_cult", 40, 32, EncounterGameTests::raiders);
        CoreGameTests.test("encounter_rival_school_challenges", 40, 32, EncounterGameTests::rival);
        CoreGameTests.testOwnBatch("encounter_border_battle_two_sides", 3600, 32, EncounterGameTests::battle);
        CoreGameTests.test("encounter_spoils_after_a_fight", 40, 32, EncounterGameTests::spoils);
        CoreGameTests.test("encounter_spirit_wolves_hunt_a_survivor", 80, 32, EncounterGameTests::wolves);
        CoreGameTests.test("encounter_real_blows_are_capped_solo", 600, 32, EncounterGameTests::realBlows);
        CoreGameTests.test("encounter_bandits_wave_a_brother_through", 40, 32, EncounterGameTests::brothers);
        CoreGameTests.test("encounter_road_traders_sell_their_goods", 40, 32, EncounterGameTests::traders);
        CoreGameTests.test("encounter_road_merit", 80, 32, EncounterGameTests::roadMerit);
        // Logs a blow only if the hurt entity has a BLOWS entry and the damage came from an entity
        // that EncounterDirector.isActor accepts. Damage from anything else, and blows on
        // unwatched players, are ignored.
        NeoForge.EVENT_BUS.addListener(
                (LivingDamageEvent.Post e) -> {
                    var hits = BLOWS.get(e.getEntity().getUUID());
                    if (hits != null
                            && e.getSource().getEntity() != null
                            && EncounterDirector.isActor(e.getSource().getEntity())) {
                        // Stored as a share of max health. For example, 7 health damage on a
                        // player with 20 max health logs 0.35, the most realBlows accepts.
                        hits.add(e.getHealthDamage() / e.getEntity().getMaxHealth());
                    }
                });
        // Runs before damage is applied and records which players struck a watched entity.
        // roadMerit uses it to show that its hurtServer calls arrive as real player attacks.
        NeoForge.EVENT_BUS.addListener(
                (LivingIncomingDamageEvent e) -> {
                    var hits = INCOMING.get(e.getEntity().getUUID());
                    // Only a ServerPlayer source counts; blows from mobs or from the environment
                    // add nothing.
                    if (hits != null && e.getSource().getEntity() instanceof ServerPlayer attacker) {
                        hits.add(attacker.getUUID());
                    }
                });
    }

    /**
     * Looks the definition up in the level's dynamic encounter registry under the murimcraft
     * namespace. An id that is not loaded throws, so the test fails there instead of getting null.
     */
    private static Encounter encounter(ServerLevel level, String id) {
        return level.registryAccess()
                .lookupOrThrow(MurimRegistries.ENCOUNTER)
                .getValueOrThrow(ResourceKey.create(MurimRegistries.ENCOUNTER,
                        Identifier.fromNamespaceAndPath("murimcraft", id)));
    }

    /**
     * Lays stone at y 0 from -1 to 16 on both axes, so the player and the spawned actors have
     * ground. It then places a mock player at (2.5, 1, 2.5) relative to the test origin.
     */
    private static ServerPlayer traveller(GameTestHelper h, int realm) {
        for (int x = -1; x <= 16; ++x)
            for (int z = -1; z <= 16; ++z)
                h.setBlock(new BlockPos(x, 0, z), net.minecraft.world.level.block.Blocks.STONE);
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        p.snapTo(h.absoluteVec(new Vec3(2.5, 1.0, 2.5)), 0.0f, 0.0f);
        // Survival is requested, but the raiders test still allows for the mock reporting
        // creative.
        p.setGameMode(GameType.SURVIVAL);
        // The realm is written through the cultivation attachment; the tests use realms 0, 1 and
        // 2.
        MurimAttachments.update(p, c -> c.withRealm(realm));
        return p;
    }

    /**
     * Walks the actor UUIDs in order and returns the first one that resolves to a loaded Mob,
     * skipping ids whose entity is gone. If none resolves it throws, failing the test.
     */
    private static Mob first(GameTestHelper h, EncounterDirector.Active a) {
        for (var id : a.actors)
            if (h.getLevel().getEntity(id) instanceof Mob m)
                return m;
        throw new AssertionError("no actor spawned");
    }

    /**
     * Checks that at least nineteen encounters are loaded and that each one is well formed. That
     * means its message keys are in en_us.json, its regions are known, its actor entity types are
     * registered and any profession names a VillageProfession.
     */
    private static void data(GameTestHelper h) {
        var all = EncounterDirector.all(h.getLevel());
        h.assertTrue(all.size() >= 19, "the nineteen shipped encounters load: " + all.size());
        // Every encounter message key must be present in en_us.json.
        JsonObject lang;
        // The lang file is read from the classpath. An IOException is turned into an
        // AssertionError so the test fails instead of being skipped.
        try (InputStream in = EncounterGameTests.class
                .getResourceAsStream("/assets/murimcraft/lang/en_us.json")) {
            h.assertTrue(in != null, "en_us.json on the classpath");
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
        for (var e : all) {
            // Patrols have hostile and friendly keys; battles add one
            // "<message>.won.<side>" key per side to the message itself.
            String k = e.encounter().message();
            // For example, a BATTLE whose message is "m" must have "m", "m.won.first" and
            // "m.won.second". A PATROL needs only "m.hostile" and "m.friendly", not the bare "m".
            List<String> keys = switch (e.encounter().kind()) {
                case PATROL ->
                    List.of(k + ".hostile", k + ".friendly");
                case BATTLE ->
                    List.of(k, k + ".won.first", k + ".won.second");
                default ->
                    List.of(k);
            };
            for (String key : keys) {
                h.assertTrue(lang.has(key), e.id() + " message " + key + " missing from en_us.json");
            }
            for (var r : e.encounter().regions()) {
                // Only the two region names "cult" and "plains" are accepted.
                h.assertTrue(r.equals("cult") || r.equals("plains"), e.id() + " region " + r);
            }
            for (var actor : e.encounter().actors()) {
                h.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(actor.entity()),
                        e.id() + " actor " + actor.entity());
                // The profession is optional and is only checked when present; names are compared
                // ignoring case against the enum constants.
                actor.profession().ifPresent(p -> h.assertTrue(
                        java.util.Arrays.stream(VillageProfession.values())
                                .anyMatch(v -> v.name().equalsIgnoreCase(p)),
                        e.id() + " profession " + p));
            }
        }
        h.succeed();
    }

    // A road ambush: two to four bandits of realm three at most (so none can
    // freeze the player), and cleared when they're all gone.
    private static void ambush(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 1);
        // start returns the live Active record, and this test reads its actors and resolved fields
        // directly.
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:ambush_green_forest"),
                encounter(level, "ambush_green_forest"), h.absolutePos(new BlockPos(10, 1, 10)));
        h.assertTrue(a.actors.size() >= 2 && a.actors.size() <= 4, "two to four bandits: " + a.actors.size());
        for (var id : a.actors) {
            Mob m = (Mob) level.getEntity(id);
            // The cast assumes every actor id resolves to a loaded Mob right after start.
            h.assertTrue(MurimAttachments.get(m).realm() <= 3, "no bandit can freeze the player");
        }
        // One blow is capped at 35 % of max health; a small one is left alone.
        Mob bandit = first(h, a);
        // hitOnPlayer returns the damage after the encounter's cap. On a player with 20 max
        // health, 1000 must come back as at most 7, with 0.01 of float slack.
        float blow = EncounterDirector.hitOnPlayer(p, bandit, 1000.0f);
        h.assertTrue(blow > 0.0f && blow <= p.getMaxHealth() * 0.35f + 0.01f, "one blow takes at most 35 %: " + blow);
        // 2 is below the 7-point cap, so it must come back unchanged.
        h.assertTrue(EncounterDirector.hitOnPlayer(p, bandit, 2.0f) == 2.0f, "a small blow is not touched");
        // The ids are copied before killing, in case deaths remove entries from a.actors while it
        // is being iterated.
        for (var id : List.copyOf(a.actors)) {
            if (level.getEntity(id) instanceof LivingEntity m) {
                m.kill(level);
            }
        }
        // The assertions run 25 ticks later, so resolution does not have to happen during the kill
        // calls themselves.
        h.runAfterDelay(25, () -> {
            h.assertTrue(a.resolved, "the ambush is cleared once the last bandit falls");
            h.assertTrue(EncounterDirector.active(p).isEmpty(), "and it ends");
            h.succeed();
        });
    }

    // A duel: the first blow accepts it, the challenger's sect-mates keep out,
    // and not even a killing blow kills in a duel - he yields.
    private static void duel(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:duel_wandering_swordsman"),
                encounter(level, "duel_wandering_swordsman"), h.absolutePos(new BlockPos(10, 1, 10)));
        // The cast on the following lines assumes this actor is a SectVillager.
        Mob swordsman = first(h, a);
        // A sect-mate standing with the challenger must not pile in.
        SectVillager mate = MurimVillages.WARRIOR.get()
                .create(level, EntitySpawnReason.EVENT);
        mate.snapTo(h.absoluteVec(new Vec3(12.5, 1.0, 12.5)), 0.0f, 0.0f);
        // The mate gets the challenger's own sect, which makes it the sect-mate the duel rules
        // must hold back.
        mate.setSect(((com.syrobex.murimcraft.village.SectVillager) swordsman).sect());
        level.addFreshEntity(mate);
        // The first blow accepts the duel; his sect-mates still keep out.
        swordsman.hurtServer(level, level.damageSources().playerAttack(p), 1.0f);
        h.assertTrue(a.engaged, "the first blow accepts the duel");
        // The target is set and then read back: the director has to refuse or undo it, or the next
        // assertion fails.
        mate.setTarget(p);
        h.assertTrue(mate.getTarget() != p, "his sect-mates keep out of a duel");
        // Discarded so the mate cannot take part in the rest of this test.
        mate.discard();
        // Even a sword through the chest does not kill in a duel - and a
        // rightful win is remembered by the Alliance.
        int standing = Factions.get(p).get(Factions.RIGHTEOUS);
        // 1000 damage would kill an ordinary mob, so the challenger surviving shows that the duel
        // turns the killing blow into a yield.
        swordsman.hurtServer(level, level.damageSources().playerAttack(p), 1000.0f);
        h.assertTrue(swordsman.isAlive(), "the challenger is not killed: he yields");
        h.assertTrue(a.resolved && a.engaged, "the duel is over");
        h.assertTrue(Factions.get(p).get(Factions.RIGHTEOUS) > standing,
                "an honourable win raises the Alliance's regard");
        // A fresh challenge: a weakened player is spared the blow and loses.
        var b = EncounterDirector.start(level, p, Identifier.parse("murimcraft:duel_wandering_swordsman"),
                encounter(level, "duel_wandering_swordsman"), h.absolutePos(new BlockPos(10, 1, 10)));
        Mob second = first(h, b);
        // At 30 % health the player is weak enough that the challenger holds back. hitOnPlayer
        // must then return 0 and end the duel as a loss.
        p.setHealth(p.getMaxHealth() * 0.3f);
        h.assertTrue(EncounterDirector.hitOnPlayer(p, second, 1000.0f) == 0.0f,
                "the challenger stops short of the blow");
        h.assertTrue(b.resolved, "and the duel ends with the player's loss");
        EncounterDirector.stop(p);
        h.succeed();
    }

    // A wounded disciple: dirt does nothing, a golden apple heals him and
    // earns Alliance regard.
    private static void wounded(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 1);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:wounded_disciple"),
                encounter(level, "wounded_disciple"), h.absolutePos(new BlockPos(6, 1, 6)));
        Mob disciple = first(h, a);
        // The disciple has to spawn below half health for healing to be testable.
        h.assertTrue(disciple.getHealth() < disciple.getMaxHealth() * 0.5f, "wounded");
        // Dirt helps nobody.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
        // The interaction event is posted straight to the bus instead of through a real
        // right-click, which is enough for the director's listener to see it.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, disciple));
        h.assertFalse(a.resolved, "dirt does not tend a wound");
        // A healing item in the OFF hand counts: a sword in the main hand
        // must not veto healing.
        int standing = Factions.get(p).get(Factions.RIGHTEOUS);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.GOLDEN_APPLE, 2));
        // The event still names the main hand, where the sword is. Resolution therefore depends on
        // the off-hand apple being considered.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, disciple));
        h.assertTrue(a.resolved, "a golden apple in the off hand does (a sword in the main hand)");
        // The off-hand stack is copied into the main hand so that getMainHandItem can show the
        // count. It goes from 2 to 1 if one apple was eaten.
        p.setItemInHand(InteractionHand.MAIN_HAND, p.getOffhandItem());
        h.assertTrue(disciple.getHealth() == disciple.getMaxHealth(), "healed");
        h.assertTrue(p.getMainHandItem().getCount() == 1, "the apple is used up");
        h.assertTrue(Factions.get(p).get(Factions.RIGHTEOUS) > standing, "the Alliance hears of it");
        EncounterDirector.stop(p);
        h.succeed();
    }

    // Reclusive elder: paying respects adds 10 % breakthrough preparation,
    // but only once.
    private static void hermit(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:hermit_master"),
                encounter(level, "hermit_master"), h.absolutePos(new BlockPos(6, 1, 6)));
        Mob hermit = first(h, a);
        h.assertTrue(hermit.isInvulnerable() && hermit.isNoAi(), "the hermit sits still and cannot be hurt");
        // prep is a fraction, so 10 % shows up as 0.1.
        float before = MurimAttachments.progress(p).prep();
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, hermit));
        h.assertTrue(a.resolved, "paying respects resolves it");
        // Float subtraction is compared within 0.0001 instead of with ==.
        h.assertTrue(Math.abs(MurimAttachments.progress(p).prep() - before - 0.1f) < 0.0001f,
                "breakthrough preparation +10 %: " + MurimAttachments.progress(p).prep());
        // And only once.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, hermit));
        h.assertTrue(Math.abs(MurimAttachments.progress(p).prep() - before - 0.1f) < 0.0001f, "only once");
        EncounterDirector.stop(p);
        h.succeed();
    }

    // The Cult's raiders: armed, aggressive toward a sectless stranger, and
    // they pass one of their own by.
    private static void raiders(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The definition is fetched once and reused for all three starts.
        Encounter raid = encounter(level, "patrol_cult_raiders");
        h.assertTrue(raid.aggressive(), "the raiders are aggressive");
        // They come with their sect's own weapon in hand.
        ServerPlayer watcher = traveller(h, 2);
        var w = EncounterDirector.start(level, watcher, Identifier.parse("murimcraft:patrol_cult_raiders"),
                raid, h.absolutePos(new BlockPos(8, 1, 8)));
        h.assertTrue(EncounterDirector.actors(level, w).stream()
                        .allMatch(m -> !m.getMainHandItem().isEmpty()),
                "encounter warriors carry their sect's weapon: "
                        + EncounterDirector.actors(level, w).stream()
                                .map(m -> m.getMainHandItem().toString()).toList());
        // Each run is stopped before the next player starts the same encounter, so earlier actors
        // do not carry over.
        EncounterDirector.stop(watcher);
        // This player has no sect attachment set, which is what makes him a stranger to the
        // raiders.
        ServerPlayer stranger = traveller(h, 2);
        var a = EncounterDirector.start(level, stranger, Identifier.parse("murimcraft:patrol_cult_raiders"),
                raid, h.absolutePos(new BlockPos(8, 1, 8)));
        // Every raider wants the sectless stranger; actual targeting is only
        // checked when the mock player is not in creative mode.
        h.assertTrue(EncounterDirector.actors(level, a).stream()
                .allMatch(m -> EncounterDirector.attacks(a, m, stranger)),
                "every raider goes for a sectless stranger (creative mock: "
                        + stranger.isCreative() + ")");
        h.assertTrue(stranger.isCreative() || EncounterDirector.actors(level, a).stream()
                .allMatch(m -> m.getTarget() == stranger),
                "and targets him");
        EncounterDirector.stop(stranger);
        ServerPlayer brother = traveller(h, 2);
        // Membership of the heavenly_demon sect is what the raiders check for sparing a player.
        MurimAttachments.update(brother, c -> c.withSect(
                Optional.of(Identifier.parse("murimcraft:heavenly_demon"))));
        var b = EncounterDirector.start(level, brother, Identifier.parse("murimcraft:patrol_cult_raiders"),
                raid, h.absolutePos(new BlockPos(8, 1, 8)));
        h.assertTrue(EncounterDirector.actors(level, b).stream().noneMatch(
                m -> EncounterDirector.attacks(b, m, brother) || m.getTarget() == brother),
                "a Cult member is passed by");
        EncounterDirector.stop(brother);
        h.succeed();
    }

    // A disciple of another school challenges a sect member to a duel.
    private static void rival(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        // The player's sect is set before start so that the director can choose a challenger from
        // a different school.
        var hua = Identifier.parse("murimcraft:mount_hua");
        MurimAttachments.update(p, c -> c.withSect(Optional.of(hua)));
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:duel_rival_disciple"),
                encounter(level, "duel_rival_disciple"), h.absolutePos(new BlockPos(6, 1, 6)));
        Mob challenger = first(h, a);
        // The pattern variable is repeated in the message because the first binding is not in
        // scope there.
        h.assertTrue(challenger instanceof com.syrobex.murimcraft.village.SectVillager sv
                        && !sv.sect().equals(hua),
                "the challenger is from another school: "
                        + (challenger instanceof com.syrobex.murimcraft.village.SectVillager sv ? sv.sect() : challenger));
        h.assertTrue(a.encounter.kind() == Encounter.Kind.DUEL, "a duel: never to the death");
        EncounterDirector.stop(p);
        h.succeed();
    }

    // A border battle: the director gives each fighter a side, each goes for
    // the other side, and one side wins. It runs in its own batch because it
    // first waits for the forced chunks to tick entities.
    private static void battle(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        // A wide, flat field.
        for (int x = -8; x <= 24; ++x)
            for (int z = -8; z <= 24; ++z)
                h.setBlock(new BlockPos(x, 0, z), net.minecraft.world.level.block.Blocks.STONE);
        // Absolute corners of the 0..16 area; >> 4 turns a block coordinate into a chunk
        // coordinate.
        BlockPos min16 = h.absolutePos(new BlockPos(0, 0, 0));
        BlockPos max16 = h.absolutePos(new BlockPos(16, 0, 16));
        // Force the battle chunks and a ring of neighbours around them.
        java.util.Set<net.minecraft.world.level.ChunkPos> forced = new java.util.HashSet<>();
        // The loops add one chunk on each side. For example, absolute x from 100 to 116 gives
        // chunks 6 to 7, so 5 to 8 are forced.
        for (int cx = (min16.getX() >> 4) - 1; cx <= (max16.getX() >> 4) + 1; ++cx)
            for (int cz = (min16.getZ() >> 4) - 1; cz <= (max16.getZ() >> 4) + 1; ++cz) {
                var c = new net.minecraft.world.level.ChunkPos(cx, cz);
                forced.add(c);
                level.setChunkForced(c.x(), c.z(), true);
            }
        // Wait, up to 60 s, until every forced chunk ticks its entities.
        CoreGameTests.await(h, () -> forced.stream().allMatch(level::areEntitiesActuallyLoadedAndTicking),
                System.nanoTime() + 60_000_000_000L,
                () -> "battle chunks tick entities: "
                        + forced.stream().filter(c -> !level.areEntitiesActuallyLoadedAndTicking(c)).count()
                        + " of " + forced.size() + " waiting after 60 s",
                () -> fight(h, level, p, forced));
    }

    /** The fight itself, once the forced chunks tick entities. */
    private static void fight(GameTestHelper h, ServerLevel level, ServerPlayer p,
            java.util.Set<net.minecraft.world.level.ChunkPos> forced) {
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:battle_border_clash"),
                encounter(level, "battle_border_clash"), h.absolutePos(new BlockPos(10, 1, 10)));
        // sides maps each actor UUID to 0 or 1; both values must be present from the start.
        h.assertTrue(a.sides.containsValue(0) && a.sides.containsValue(1), "two sides: " + a.sides.values());
        // Once both sides are in the level, place them within reach of each
        // other and tick the battle directly.
        boolean[] placed = {false};
        boolean[] aimed = {false};
        // succeedWhen reruns this lambda each tick and only succeeds when a pass finishes without
        // a failed assertion. The failing asserts below therefore mean "try again next tick",
        // until the test's time runs out.
        h.succeedWhen(() -> {
            var fighters = EncounterDirector.actors(level, a);
            // Integer.valueOf(0).equals handles actors with no side entry, where get returns null.
            boolean side0 = fighters.stream().anyMatch(m -> Integer.valueOf(0).equals(a.sides.get(m.getUUID())));
            boolean side1 = fighters.stream().anyMatch(m -> Integer.valueOf(1).equals(a.sides.get(m.getUUID())));
            // Placement happens once, on the first pass where both sides have a loaded fighter.
            if (side0 && side1 && !placed[0]) {
                placeInReach(h, a, fighters);
                placed[0] = true;
            }
            if (placed[0]) {
                // The director is ticked directly on every pass after placement.
                EncounterDirector.tickForTest(p);
            }
            // The aim check is retried until it holds once, and aimed then stops it from being
            // checked again as fighters lose targets or die.
            if (placed[0] && !aimed[0] && side0 && side1) {
                h.assertTrue(fighters.stream().allMatch(m -> aimsAcross(a, m)),
                        "every fighter goes for the other side");
                aimed[0] = true;
            }
            // Before placement this fails the pass on purpose, so the lambda is retried.
            if (!placed[0]) {
                h.assertTrue(false, "both sides join the level before the fight is ticked: "
                        + fighters.size());
            }
            h.assertTrue(a.resolved, "one side has won");
            EncounterDirector.stop(p);
            // The chunks are only unforced on the passing run, because a failed assertion above
            // ends the pass first.
            for (var c : forced) level.setChunkForced(c.x(), c.z(), false);
        });
    }

    /**
     * Lines the two sides up face to face within reach of each other, at
     * health no higher than 20, with their AI enabled and navigation stopped.
     */
    private static void placeInReach(GameTestHelper h, EncounterDirector.Active a,
            List<Mob> fighters) {
        // Separate counters for side 0 and side 1 space each side's fighters one block apart along
        // z.
        int[] n = new int[] {0, 0};
        for (Mob m : fighters) {
            // A fighter missing from sides is treated as side 0.
            int side = a.sides.getOrDefault(m.getUUID(), 0);
            // Math.min folds any side above 1 into counter 1. For example, the second side-1
            // fighter gets i = 1 and goes to x 10.1, z 9.0, facing yaw 90.
            int i = n[Math.min(side, 1)]++;
            // The sides stand 1.1 blocks apart and face each other, side 0 at x 9.0 with yaw -90
            // and side 1 at x 10.1 with yaw 90.
            m.snapTo(h.absoluteVec(new Vec3(side == 0 ? 9.0 : 10.1, 1.0, 8.0 + i)),
                    side == 0 ? -90.0f : 90.0f, 0.0f);
            // A mob whose max health is below 20 keeps its own maximum; for example, 16 stays 16.
            m.setHealth(Math.min(20.0f, m.getMaxHealth()));
            m.setNoAi(false);
            m.getNavigation().stop();
        }
    }

    /** True when {@code m} has picked a target on the other side. */
    private static boolean aimsAcross(EncounterDirector.Active a, Mob m) {
        // A player target, or no target, does not count.
        if (!(m.getTarget() instanceof Mob other)) {
            return false;
        }
        Integer mine = a.sides.get(m.getUUID());
        Integer theirs = a.sides.get(other.getUUID());
        // An actor with no side entry never counts as aiming across.
        return mine != null && theirs != null && !mine.equals(theirs);
    }

    // A pill peddler sells Qi Gathering Pills and asks nothing of the player.
    private static void traders(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:merchant_pill_peddler"),
                encounter(level, "merchant_pill_peddler"), h.absolutePos(new BlockPos(8, 1, 4)));
        // The cast assumes the peddler is a SectVillager with trade offers.
        var seller = (com.syrobex.murimcraft.village.SectVillager) first(h, a);
        h.assertTrue(seller.getOffers().stream().anyMatch(
                o -> o.getResult().is(com.syrobex.murimcraft.alchemy.AlchemyItems.QI_GATHERING_PILL.get())),
                "the peddler sells Qi Gathering Pills: "
                        + seller.getOffers().stream().map(o -> o.getResult().getItem().toString()).toList());
        // The encounter must already be resolved right after start, since it asks nothing of the
        // player.
        h.assertTrue(a.resolved, "a merchant encounter asks nothing of the player");
        // The player is removed from the player list, which the test's success does not clear.
        h.getLevel().getServer().getPlayerList().remove(p);
        h.succeed();
    }

    // Road spoils: fighting encounters have a reward table, and cutting the
    // party down leaves drops.
    private static void spoils(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Every listed party has a loaded table.
        for (var id : List.of("ambush_green_forest", "ambush_night_raiders", "patrol_cult_raiders",
                "vendetta_alliance_hunters", "vendetta_cult_hunters", "ambush_bounty_hunters",
                "battle_bandits_and_alliance")) {
            h.assertTrue(level.getServer().reloadableRegistries()
                            .getLootTable(EncounterDirector.rewardTable(
                                    Identifier.fromNamespaceAndPath("murimcraft", id)))
                            != LootTable.EMPTY,
                    "spoils table for " + id);
        }
        ServerPlayer p = traveller(h, 2);
        var a = EncounterDirector.start(level, p,
                Identifier.parse("murimcraft:ambush_green_forest"),
                encounter(level, "ambush_green_forest"), h.absolutePos(new BlockPos(8, 1, 8)));
        // engaged is set directly, in place of a token blow, so that the kills below count as a
        // fight.
        a.engaged = true;
        for (Mob m : EncounterDirector.actors(level, a)) {
            // 10000 damage is far above any bandit's health, so each blow should kill.
            m.hurtServer(level, level.damageSources().playerAttack(p), 10000.0f);
        }
        // Counts item stacks in a box that starts as the block at the test origin and is grown by
        // 24 blocks in every direction.
        int drops = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(h.absolutePos(new BlockPos(0, 0, 0))).inflate(24))
                .size();
        h.assertTrue(a.resolved && drops > 0, "the ambush is cleared and leaves spoils ("
                + drops + " item stacks)");
        EncounterDirector.stop(p);
        h.succeed();
    }

    // Spirit wolves keep hunting a real survival player, and their reward
    // table exists.
    private static void wolves(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        for (int x = -1; x <= 16; ++x)
            for (int z = -1; z <= 16; ++z)
                h.setBlock(new BlockPos(x, 0, z), net.minecraft.world.level.block.Blocks.STONE);
        // A real survival player, not the mock, because the wolves' lasting targeting is what is
        // being checked.
        ServerPlayer p = survivor(h, 2);
        var a = EncounterDirector.start(level, p,
                Identifier.parse("murimcraft:ambush_spirit_wolves"),
                encounter(level, "ambush_spirit_wolves"), h.absolutePos(new BlockPos(10, 1, 10)));
        h.assertTrue(!a.actors.isEmpty(), "a pack spawns");
        h.assertTrue(level.getServer().reloadableRegistries()
                .getLootTable(EncounterDirector.rewardTable(a.id))
                != LootTable.EMPTY,
                "spirit herbs to find");
        // Two seconds later the whole pack still targets the player.
        h.runAfterDelay(40, () -> {
            var pack = EncounterDirector.actors(level, a);
            h.assertTrue(!pack.isEmpty() && pack.stream().allMatch(m -> m.getTarget() == p),
                    "the wolves still hunt the survivor: "
                            + pack.stream().map(m -> String.valueOf(m.getTarget())).toList());
            EncounterDirector.stop(p);
            // A player that joined through the player list has to be removed from it again.
            level.getServer().getPlayerList().remove(p);
            h.succeed();
        });
    }

    /**
     * Uses a fixed name, while the UUID is still random on each call.
     */
    static ServerPlayer survivor(GameTestHelper h, int realm) {
        return survivor(h, realm, "road-survivor");
    }

    /**
     * A real ServerPlayer in survival mode, joined over an embedded
     * connection under its own random profile with the given name.
     */
    static ServerPlayer survivor(GameTestHelper h, int realm, String name) {
        ServerLevel level = h.getLevel();
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        // The ServerPlayer is built from the cookie's profile and client information, so it
        // matches the login that placeNewPlayer completes.
        var p = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // Creating the EmbeddedChannel attaches the connection to it. Packets sent to this player
        // then queue up as outbound messages, which systemKeys reads.
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        // The game mode and position are set after joining, so the join does not override them.
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(h.absoluteVec(new Vec3(2.5, 1.0, 2.5)), 0.0f, 0.0f);
        MurimAttachments.update(p, c -> c.withRealm(realm));
        return p;
    }

    // Per watched player: the share of max health each blow from an
    // encounter actor took, from LivingDamageEvent.
    static final Map<UUID, List<Float>> BLOWS = new java.util.concurrent.ConcurrentHashMap<>();
    // Per watched entity: the players whose blows reached it, from
    // LivingIncomingDamageEvent.
    static final Map<UUID, List<UUID>> INCOMING = new java.util.concurrent.ConcurrentHashMap<>();

    // Real blows from night raiders on a survival player stay within the
    // 35 % cap; the blows are logged for the harness.
    private static void realBlows(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A field from -12 to 28, larger than the others, so the raiders can close in on foot.
        for (int x = -12; x <= 28; ++x)
            for (int z = -12; z <= 28; ++z)
                h.setBlock(new BlockPos(x, 0, z), net.minecraft.world.level.block.Blocks.STONE);
        // Realm 0, so the player's own cultivation does nothing to dampen the blows.
        ServerPlayer p = survivor(h, 0);
        // The listener appends to this list while succeedWhen reads it, so a copy-on-write list is
        // used.
        List<Float> hits = new CopyOnWriteArrayList<>();
        // The player is watched before start, so even the first blow is logged.
        BLOWS.put(p.getUUID(), hits);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:ambush_night_raiders"),
                encounter(level, "ambush_night_raiders"), h.absolutePos(new BlockPos(6, 1, 6)));
        // Aim at the player immediately, so the real blows land inside the
        // test's time.
        for (Mob m : EncounterDirector.actors(level, a)) {
            m.setTarget(p);
        }
        // Retried each tick until at least two real blows have landed and the worst is within the
        // cap.
        h.succeedWhen(() -> {
            h.assertTrue(hits.size() >= 2, "the raiders land blows: " + hits);
            // With no blows yet, max is empty and orElse gives 0, but the size check has already
            // failed the pass by then.
            float worst = (float) hits.stream().mapToDouble(Float::doubleValue).max().orElse(0);
            // 0.351 allows float slack over the 0.35 cap.
            h.assertTrue(worst <= 0.351f, "every blow at most 35 % of max health: worst "
                    + worst + " of " + hits);
            // The line carries a fixed MURIM_ENCOUNTER_BLOWS tag, followed by the hit shares, max
            // health and current health.
            Murimcraft.LOGGER.info("MURIM_ENCOUNTER_BLOWS {} (max health {}, health now {})",
                    hits, p.getMaxHealth(), p.getHealth());
            // The cleanup runs only on the passing attempt, after every assertion has held.
            BLOWS.remove(p.getUUID());
            EncounterDirector.stop(p);
            level.getServer().getPlayerList().remove(p);
        });
    }

    // A brother of the bandits rides through their ambush untouched.
    private static void brothers(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 2);
        // Membership of green_forest is what makes the bandits treat him as a brother.
        MurimAttachments.update(p, c -> c.withSect(
                Optional.of(Identifier.parse("murimcraft:green_forest"))));
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:ambush_green_forest"),
                encounter(level, "ambush_green_forest"), h.absolutePos(new BlockPos(8, 1, 8)));
        // For a brother the ambush must be resolved at start, without any fight.
        h.assertTrue(a.resolved, "a brother is waved through");
        h.assertTrue(EncounterDirector.actors(level, a).stream().noneMatch(
                m -> EncounterDirector.attacks(a, m, p)), "no bandit robs a brother");
        EncounterDirector.stop(p);
        // A stranger is robbed.
        ServerPlayer stranger = traveller(h, 2);
        var b = EncounterDirector.start(level, stranger, Identifier.parse("murimcraft:ambush_green_forest"),
                encounter(level, "ambush_green_forest"), h.absolutePos(new BlockPos(8, 1, 8)));
        // The stranger's encounter must stay open, with every bandit set against him.
        h.assertTrue(!b.resolved && EncounterDirector.actors(level, b).stream()
                .allMatch(m -> EncounterDirector.attacks(b, m, stranger)), "a stranger is robbed");
        EncounterDirector.stop(stranger);
        h.succeed();
    }

    // Road merit: an encounter pays its JSON merit once, to the player who
    // fought, on top of kill merit; bystanders and the wrong side get nothing.
    private static void roadMerit(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        for (int x = -2; x <= 20; ++x)
            for (int z = -2; z <= 20; ++z)
                h.setBlock(new BlockPos(x, 0, z), net.minecraft.world.level.block.Blocks.STONE);

        Encounter patrol = encounter(level, "patrol_alliance");
        Encounter duel = encounter(level, "duel_wandering_swordsman");
        // These values come from the shipped encounter data, so changing that data changes these
        // expectations.
        h.assertTrue(patrol.merit() == 12 && duel.merit() == 15,
                "shipped patrol 12, wandering duel 15");
        h.assertTrue(encounter(level, "duel_rival_disciple").merit() == 0,
                "a rival duel is orthodox-only, so it carries no Cult merit");
        h.assertTrue(encounter(level, "vendetta_alliance_hunters").merit() == 25,
                "alliance hunters pay 25");
        h.assertTrue(encounter(level, "patrol_cult").merit() == 12
                        && encounter(level, "patrol_cult_raiders").merit() == 15
                        && encounter(level, "vendetta_cult_hunters").merit() == 25,
                "cult fights pay orthodox merit 12, 15, 25");
        h.assertTrue(encounter(level, "ambush_green_forest").merit() == 0,
                "a bandit ambush carries no lump (bandit kills pay)");

        // The sect-standing key is checked here because the ambush and raid steps below count that
        // message.
        try (InputStream in = EncounterGameTests.class
                .getResourceAsStream("/assets/murimcraft/lang/en_us.json")) {
            h.assertTrue(in != null, "en_us.json");
            var lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            h.assertTrue(lang.has("murimcraft.encounter.sect_standing"),
                    "sect-standing lang key");
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }

        // Both players join the Cult through DivineCult.SECT. Only cult takes part; watcher shows
        // that standing by earns nothing.
        ServerPlayer cult = survivor(h, 2, "road-cult");
        MurimAttachments.update(cult, c -> c.withSect(Optional.of(DivineCult.SECT)));
        ServerPlayer watcher = survivor(h, 2, "road-watch");
        MurimAttachments.update(watcher, c -> c.withSect(Optional.of(DivineCult.SECT)));
        // Merit checks need real survival players, so both are checked here before anything is
        // measured.
        assertSurvival(h, cult, "the cult fighter");
        assertSurvival(h, watcher, "the bystander");

        var fight = EncounterDirector.start(level, cult, Identifier.parse("murimcraft:patrol_alliance"),
                patrol, h.absolutePos(new BlockPos(8, 1, 8)));
        // The foes are copied because their deaths can change the live actor list.
        List<Mob> foes = List.copyOf(EncounterDirector.actors(level, fight));
        h.assertTrue(foes.size() >= 2,
                "a patrol is more than one warrior, so a per-foe payout would show: " + foes.size());
        int killPay = 0;
        // Kill merit is worked out before the blows, while every foe still exists and its realm
        // can be read.
        for (Mob foe : foes) killPay += allianceKillMerit(cult, foe);

        int before = CultMerit.earned(cult);
        // An empty INCOMING list is registered for each foe, so assertIncoming can see which
        // player struck it.
        for (Mob foe : foes) INCOMING.put(foe.getUUID(), new CopyOnWriteArrayList<>());
        // Real player attacks, which LivingIncomingDamageEvent must see.
        for (Mob foe : foes) {
            foe.hurtServer(level, level.damageSources().playerAttack(cult), 10000.0f);
        }
        for (Mob foe : foes) assertIncoming(h, foe, cult);
        int gained = CultMerit.earned(cult) - before;
        h.assertTrue(fight.participants.contains(cult.getUUID())
                        && !fight.participants.contains(watcher.getUUID()),
                "only the player who struck is credited");
        // For example, two foes paying 4 kill merit each would give gained = 8 + 12, since the
        // patrol's JSON merit is 12.
        h.assertTrue(gained - killPay == patrol.merit(),
                "encounter merit is the JSON amount once, on top of Alliance kill merit: total "
                        + gained + ", kills " + killPay);
        h.assertTrue(CultMerit.earned(watcher) == 0, "a Cult bystander earns nothing");
        h.assertTrue(EncounterDirector.active(cult).isEmpty(),
                "the patrol ends when its last warrior falls");

        // A won duel pays its merit once, and the challenger lives.
        int afterPatrol = CultMerit.earned(cult);
        var swords = EncounterDirector.start(level, cult, Identifier.parse("murimcraft:duel_wandering_swordsman"),
                duel, h.absolutePos(new BlockPos(8, 1, 8)));
        Mob swordsman = first(h, swords);
        // The 1-point blow accepts the duel, and the 10000 blow is the one that must be turned
        // into a yield.
        swordsman.hurtServer(level, level.damageSources().playerAttack(cult), 1.0f);
        swordsman.hurtServer(level, level.damageSources().playerAttack(cult), 10000.0f);
        h.assertTrue(swords.resolved && swordsman.isAlive(),
                "the duel is won, and the challenger lives");
        h.assertTrue(CultMerit.earned(cult) - afterPatrol == duel.merit(),
                "a nonlethal win pays the JSON merit exactly once: "
                        + (CultMerit.earned(cult) - afterPatrol));
        h.assertTrue(CultMerit.earned(watcher) == 0, "watching the duel pays nothing");
        EncounterDirector.stop(cult);
        // The watcher leaves now, since the rest of the test needs only cult and orthodox.
        level.getServer().getPlayerList().remove(watcher);

        // An orthodox disciple earns nothing from an Alliance patrol.
        ServerPlayer orthodox = survivor(h, 2, "road-hua");
        MurimAttachments.update(orthodox, c -> c.withSect(
                Optional.of(Identifier.parse("murimcraft:mount_hua"))));
        assertSurvival(h, orthodox, "the orthodox fighter");
        // The baseline runs through all the steps below, so the ambush check compares the total
        // against the ambush kills alone.
        int orthodoxBefore = CultMerit.earned(orthodox);
        var passed = EncounterDirector.start(level, orthodox, Identifier.parse("murimcraft:patrol_alliance"),
                patrol, h.absolutePos(new BlockPos(8, 1, 8)));
        for (Mob foe : List.copyOf(EncounterDirector.actors(level, passed))) {
            foe.hurtServer(level, level.damageSources().playerAttack(orthodox), 10000.0f);
        }
        // Participation is checked, so a zero gain cannot be put down to the player never
        // fighting.
        h.assertTrue(passed.participants.contains(orthodox.getUUID()), "the orthodox disciple did fight");
        h.assertTrue(CultMerit.earned(orthodox) == orthodoxBefore,
                "an orthodox fighter earns nothing from an Alliance patrol");

        // A Cult ambush with merit 0: breaking it pays only kill merit and
        // sends the sect-standing message exactly once.
        systemKeys(orthodox); // drain the earlier packets
        // A hand-built encounter that is not in the registry. It has two sect_warrior actors of
        // the heavenly_demon sect and 0 as its last argument, so no lump merit.
        var ambush = new Encounter(Encounter.Kind.AMBUSH, 1, List.of(), 0, 3, 0.0, 1_000_000_000.0,
                "any", 0, 9, 1_000,
                List.of(new Encounter.Actor(Identifier.parse("murimcraft:sect_warrior"),
                        List.of(Identifier.parse("murimcraft:heavenly_demon")),
                        2, 2, 0, 0, Optional.empty())),
                "murimcraft.encounter.ambush.green_forest", true, false, Optional.empty(), 0);
        // The id is not a registry entry; start receives the definition object directly.
        var broken = EncounterDirector.start(level, orthodox, Identifier.parse("murimcraft:test_cult_ambush"),
                ambush, h.absolutePos(new BlockPos(8, 1, 8)));
        h.assertTrue(EncounterDirector.actors(level, broken).size() == 2,
                "two cult ambushers");
        int ambushKills = 0;
        for (Mob foe : List.copyOf(EncounterDirector.actors(level, broken))) {
            ambushKills += allianceKillMerit(orthodox, foe);
        }
        for (Mob foe : List.copyOf(EncounterDirector.actors(level, broken))) {
            foe.hurtServer(level, level.damageSources().playerAttack(orthodox), 10000.0f);
        }
        List<String> ambushLines = systemKeys(orthodox);
        h.assertTrue(countKey(ambushLines, "murimcraft.encounter.sect_standing") == 1,
                "breaking the ambush says so once: " + ambushLines);
        // Requiring ambushKills > 0 keeps the equality from passing trivially with no merit at
        // all.
        h.assertTrue(ambushKills > 0
                        && CultMerit.earned(orthodox) - orthodoxBefore == ambushKills,
                "a cult ambush with merit 0 pays only the kill merit: "
                        + (CultMerit.earned(orthodox) - orthodoxBefore) + " vs " + ambushKills);

        // The ambush's packets are drained so that the raid's sect-standing message is counted on
        // its own.
        systemKeys(orthodox); // drain the ambush's packets
        var raid = encounter(level, "patrol_cult_raiders");
        var raiders = EncounterDirector.start(level, orthodox,
                Identifier.parse("murimcraft:patrol_cult_raiders"), raid,
                h.absolutePos(new BlockPos(8, 1, 8)));
        int raidKills = 0;
        for (Mob foe : List.copyOf(EncounterDirector.actors(level, raiders))) {
            raidKills += allianceKillMerit(orthodox, foe);
        }
        // The baseline is taken after the kill pay is computed, just before the blows.
        int beforeRaid = CultMerit.earned(orthodox);
        for (Mob foe : List.copyOf(EncounterDirector.actors(level, raiders))) {
            foe.hurtServer(level, level.damageSources().playerAttack(orthodox), 10000.0f);
        }
        // Whatever the raid pays beyond the kills must equal its JSON merit; for example, 8 from
        // kills means 23 in total with merit 15.
        h.assertTrue(CultMerit.earned(orthodox) - beforeRaid - raidKills == raid.merit(),
                "an orthodox member who breaks the raid gains its merit once on top of kills: "
                        + (CultMerit.earned(orthodox) - beforeRaid));
        List<String> raidLines = systemKeys(orthodox);
        h.assertTrue(countKey(raidLines, "murimcraft.encounter.sect_standing") == 1,
                "breaking the shipped cult raid says so once: " + raidLines);

        EncounterDirector.stop(cult);
        EncounterDirector.stop(orthodox);
        // Both remaining players are taken off the player list.
        level.getServer().getPlayerList().remove(cult);
        level.getServer().getPlayerList().remove(orthodox);
        h.succeed();
    }

    private static void assertSurvival(GameTestHelper h, ServerPlayer player, String who) {
        // An exact class match rules out the mock player, whatever its game mode.
        h.assertTrue(player.getClass() == ServerPlayer.class,
                who + " is a server player, not the creative mock");
        h.assertTrue(player.gameMode() == GameType.SURVIVAL
                        && !player.isCreative() && !player.isSpectator(),
                who + " is survival, not creative or spectator: " + player.gameMode());
    }

    private static void assertIncoming(GameTestHelper h, Mob foe, ServerPlayer attacker) {
        // remove both reads the list and stops watching the foe, so no entry is left in the map.
        List<UUID> hits = INCOMING.remove(foe.getUUID());
        h.assertTrue(hits != null && hits.contains(attacker.getUUID()),
                "the patrol blow is LivingIncomingDamageEvent from the survival player");
    }

    /**
     * Works out the kill merit expected for one victim from the killer's hierarchy and the two
     * realms, through the same MeritMath calls. It gives 0 when the killer has no hierarchy, the
     * victim is not a SectVillager, or killPays refuses.
     */
    private static int allianceKillMerit(ServerPlayer killer, Mob victim) {
        Optional<Hierarchy> hierarchy = CultMerit.hierarchy(killer);
        if (hierarchy.isEmpty() || !(victim instanceof SectVillager villager)) return 0;
        // alliance is true when the faction of the victim's sect is one of the hierarchy's
        // enemies.
        boolean alliance = Factions.ofSect(victim.level().registryAccess(), villager.sect())
                .filter(hierarchy.get().enemies()::contains)
                .isPresent();
        // own is true when the killer belongs to the victim's own sect.
        boolean own = MurimAttachments.get(killer).sect()
                .equals(Optional.of(villager.sect()));
        // The literal arguments fix the rest of killPays's conditions for this expectation; only
        // own, alliance and the hierarchy's cooldown vary.
        if (!MeritMath.killPays(true, false, own, alliance, null, 0,
                hierarchy.get().kills().cooldownTicks())) {
            return 0;
        }
        // Scales the hierarchy's kill settings by the killer's and the victim's realms.
        return MeritMath.killMerit(hierarchy.get().kills(), MurimAttachments.get(killer).realm(),
                MurimAttachments.get(victim).realm());
    }

    /**
     * Drains every outbound message queued for a player who joined through survivor. Chat packets
     * that carry a translation give their key, and any other message gives its class name.
     */
    private static List<String> systemKeys(ServerPlayer player) {
        List<String> keys = new ArrayList<>();
        // A player without an EmbeddedChannel, such as the mock, gets an empty list.
        if (!(player.connection.getConnection().channel() instanceof EmbeddedChannel channel)) {
            return keys;
        }
        // Runs writes still waiting on the channel, so that they reach the outbound queue before
        // it is read.
        channel.runPendingTasks();
        Object next;
        while ((next = channel.readOutbound()) != null) {
            if (next instanceof ClientboundSystemChatPacket packet
                    && packet.content().getContents() instanceof TranslatableContents text) {
                keys.add(text.getKey());
            } else {
                // Other messages are listed by class name, so they stay visible in failure text
                // but never match a lang key.
                keys.add(next.getClass().getSimpleName());
            }
            if (next instanceof ByteBuf buf) {
                buf.release(); // EmbeddedChannel data is reference-counted.
            }
        }
        return keys;
    }

    /**
     * Counts exact matches; a missing key gives 0.
     */
    private static int countKey(List<String> keys, String key) {
        int n = 0;
        for (String k : keys) if (key.equals(k)) ++n;
        return n;
    }

    // The player dies: the live encounter ends and its attackers leave.
    private static void death(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = traveller(h, 0);
        var a = EncounterDirector.start(level, p, Identifier.parse("murimcraft:ambush_green_forest"),
                encounter(level, "ambush_green_forest"), h.absolutePos(new BlockPos(10, 1, 10)));
        // The ids are copied before the death, because ending the encounter may clear a.actors.
        var ids = List.copyOf(a.actors);
        // The death event is posted directly; the player is not actually killed, but the
        // director's death handler still runs.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, level.damageSources().genericKill()));
        h.assertTrue(EncounterDirector.active(p).isEmpty(), "the player's death ends the encounter");
        for (UUID id : ids) {
            // An actor counts as gone if it is unloaded or marked removed.
            h.assertTrue(level.getEntity(id) == null
                    || level.getEntity(id).isRemoved(), "and its bandits leave (no corpse camping)");
        }
        h.succeed();
    }
}
