package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.cultivation.Breakthrough;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.CombatInput;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A new cultivator's first steps, end to end.
 * <ul>
 *   <li>{@link #chain}: meditate, reach the bottleneck within
 *       {@link #ACTIVE_SECONDS_LIMIT} seconds of active play, break through, join a
 *       sect, read its manual, and cast the starter art from the loadout.</li>
 *   <li>{@link #starters}: every sect has a realm-1 slot skill.</li>
 * </ul>
 */
final class AcceptanceGameTests {
    /** Active-play seconds allowed to reach the first bottleneck; {@link #chain}
     *  logs the measured number every run. */
    static final int ACTIVE_SECONDS_LIMIT = 14400;

    private AcceptanceGameTests() {}

    static void register() {
        CoreGameTests.test("acceptance_new_cultivator_chain", 400, 72, AcceptanceGameTests::chain);
        CoreGameTests.test("acceptance_every_sect_has_a_starter", 20, AcceptanceGameTests::starters);
    }

    /**
     * Runs over several ticks: the first part runs in one go, then the breakthrough is ticked
     * until it resolves, and the rest is chained through joinReadAssignCast and a delayed
     * deeperPages. Only deeperPages calls succeed, so the test fails on timeout if any stage
     * stalls.
     */
    private static void chain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0, 0);
        p.setNoGravity(true);
        p.setOnGround(true);
        Cultivation fresh = MurimAttachments.get(p);
        helper.assertTrue(fresh.realm() == 0 && fresh.innerQi() == 0F && fresh.sect().isEmpty()
                        && fresh.learned().isEmpty(),
                "a new character has nothing: " + fresh);

        // The test progression is read once and used both for the meditation share and for the
        // bottleneck checks, so both loops measure against the same curve.
        Progression prog = CultivationGameTests.progression(helper);

        // The Cultivate key sits a new character down to meditate.
        CultivationLoop.cultivateKey(p);
        helper.assertTrue(Session.of(p).meditating(), "the Cultivate key sits a new character down");

        // Meditate one second at a time until the meditation share (a quarter of
        // the span) is reached.
        int seconds = 0;
        // The target is a quarter of the realm-0 span. The loop stops 0.0001 short so float
        // rounding cannot leave it one second too far, and the check below allows 0.001.
        float share = QiGain.span(prog, 0) * 0.25F;
        // The 10000-second cap stops the loop if meditation never reaches its share, so the
        // assertion below fails instead of the test hanging.
        while (MurimAttachments.progress(p).meditated() < share - 0.0001F && seconds < 10000) {
            // Meditation can end between seconds, so the key is pressed again before each second
            // to keep the gain coming from meditation.
            if (!Session.of(p).meditating()) CultivationLoop.cultivateKey(p);
            CultivationLoop.second(p);
            seconds++;
        }
        helper.assertTrue(MurimAttachments.get(p).innerQi() > 0F, "first qi from meditation");
        helper.assertTrue(MurimAttachments.progress(p).meditated() >= share - 0.001F,
                "meditation reaches its share in " + seconds + " s");
        // Meditation alone must leave the player short of the bottleneck, or the active-play loop
        // below would measure nothing.
        helper.assertFalse(QiGain.atBottleneck(MurimAttachments.get(p), prog),
                "meditation alone does not reach the bottleneck");

        // Active play fills the rest, one source a second, up to the limit.
        int active = 0;
        // Each pass counts as one second of active play at strength 0.5. The count is capped at
        // ACTIVE_SECONDS_LIMIT, so a slow curve ends here and fails the assertion below.
        while (!QiGain.atBottleneck(MurimAttachments.get(p), prog) && active < ACTIVE_SECONDS_LIMIT) {
            CultivationLoop.source(p, CultivationMethod.Source.ACTIVE, 0.5F, null);
            active++;
        }
        helper.assertTrue(QiGain.atBottleneck(MurimAttachments.get(p), prog),
                "active play reaches the first bottleneck within " + ACTIVE_SECONDS_LIMIT
                        + " s: " + MurimAttachments.get(p).innerQi());
        Murimcraft.LOGGER.info("MURIM_ACCEPTANCE first bottleneck: {} s meditating, {} s active play",
                seconds, active);

        // At the bottleneck the key starts a breakthrough, which the key cannot
        // call off; the first one is certain.
        if (!Session.of(p).meditating()) CultivationLoop.cultivateKey(p);
        CultivationLoop.cultivateKey(p);
        Breakthrough.Attempt attempt = Session.of(p).attempt();
        helper.assertTrue(attempt != null, "the key at the bottleneck starts the first breakthrough");
        helper.assertValueEqual(attempt.chance(), 1F, "the first breakthrough is certain");
        // A third press must leave the same attempt in place and must not put the player back into
        // meditation.
        CultivationLoop.cultivateKey(p);
        helper.assertTrue(Session.of(p).attempt() == attempt && !Session.of(p).meditating(),
                "the key cannot call a breakthrough off");

        // Once the attempt resolves and the cinematic unlocks, the player joins a
        // sect and works through the manual.
        boolean[] through = {false};
        helper.onEachTick(() -> {
            if (through[0]) return;
            // The breakthrough is ticked here by hand, every game tick, until it clears and the
            // cinematic lock lifts.
            Breakthrough.tick(p);
            if (Session.of(p).attempt() == null && !Cinematics.locked(p)) {
                through[0] = true;
                helper.assertValueEqual(MurimAttachments.get(p).realm(), 1, "realm after the first breakthrough");
                joinReadAssignCast(helper, level, p);
            }
        });
    }

    /** Joins Mount Hua through its master, reads the manual, and casts the starter
     *  art from slot 1. */
    private static void joinReadAssignCast(GameTestHelper helper, ServerLevel level, ServerPlayer p) {
        Identifier hua = CoreGameTests.id("mount_hua");
        Identifier step = CoreGameTests.id("plum_fragrance_step");

        // The join step is skipped if the player already has a sect. Either way, the assertion
        // below requires that sect to be Mount Hua.
        if (MurimAttachments.get(p).sect().isEmpty()) {
            SectMaster master = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
            master.setup(hua, true);
            master.snapTo(helper.absoluteVec(new Vec3(3.5, 1.0, 1.5)), 180, 0);
            level.addFreshEntity(master);
            // The master is used while sneaking, which this test treats as kneeling. The flag is
            // cleared at once so later actions run without sneaking.
            p.setShiftKeyDown(true);
            master.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
            p.setShiftKeyDown(false);
            // The master is removed as soon as it has been used, so it stays out of later steps.
            master.discard();
        }
        helper.assertTrue(MurimAttachments.get(p).sect().equals(Optional.of(hua)),
                "kneeling before the master joins Mount Hua");

        // The master hands over the manual; read at Third-Rate it teaches only the
        // starter art.
        ItemStack book = ItemStack.EMPTY;
        // If several matching manuals are carried, the last one found is used.
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            if (s.is(MurimItems.MANUAL_ITEM.get()) && hua.equals(s.get(MurimItems.MANUAL.get()))) book = s;
        }
        helper.assertFalse(book.isEmpty(), "the master gives the sect manual");
        p.setItemInHand(InteractionHand.MAIN_HAND, book);
        book.getItem().use(level, p, InteractionHand.MAIN_HAND);
        Identifier starter = CoreGameTests.id("plum_budding_thrust");
        helper.assertTrue(MurimAttachments.get(p).knows(starter)
                        && starter.equals(MurimAttachments.get(p).slots().get(0)),
                "at Third-Rate the manual teaches the starter art into slot 1: "
                        + MurimAttachments.get(p).slots());
        helper.assertFalse(MurimAttachments.get(p).knows(step), "the Fragrance Step waits for realm 3");

        // The starter art casts with the slot key.
        float full = MurimAttachments.get(p).qi();
        // The packet is encoded and decoded first, so the server handler receives exactly what the
        // wire format carries. Slot index 0 is the key shown to the player as slot 1.
        CombatInputs.handle(p, roundTripInput(new CombatInput(0)));
        helper.assertTrue(MurimAttachments.get(p).qi() < full,
                "a new Third-Rate disciple casts the starter art with the slot key ("
                        + full + " -> " + MurimAttachments.get(p).qi() + ")");

        // A final copy is needed because the lambda cannot capture book, which is reassigned
        // above.
        ItemStack manual = book;
        // The 40-tick delay gives the first cast time to run before the realm is raised.
        helper.runAfterDelay(40L, () -> deeperPages(helper, level, p, manual, step));
    }

    /** At realm 3 the manual teaches the Fragrance Step, which is assigned to slot 5
     *  and cast with its key. */
    private static void deeperPages(GameTestHelper helper, ServerLevel level,
                                    ServerPlayer p, ItemStack book, Identifier step) {
        // Realm 3 with inner qi at the realm-2 cap stands in for the two breakthroughs in between.
        // The following update fills the qi meter to that inner qi so the slot-5 cast can pay its
        // cost.
        MurimAttachments.update(p, c -> c.withRealm(3)
                .withInnerQi(QiGain.cap(CultivationGameTests.progression(helper), 2)));
        MurimAttachments.update(p, c -> c.withQi(c.innerQi()));
        book.getItem().use(level, p, InteractionHand.MAIN_HAND);
        helper.assertTrue(MurimAttachments.get(p).knows(step),
                "the manual teaches the Fragrance Step at realm 3: "
                        + MurimAttachments.get(p).learned());

        // Index 4 is the loadout's fifth slot. The packet is sent through the codec so the
        // optional technique id is checked on the wire.
        AssignSlot assign = roundTrip(new AssignSlot(4, Optional.of(step)));
        helper.assertTrue(CombatInputs.assign(p, assign), "the loadout packet puts the art in slot 5");
        helper.assertTrue(step.equals(MurimAttachments.get(p).slots().get(4)),
                "slot 5 holds it: " + MurimAttachments.get(p).slots());

        float before = MurimAttachments.get(p).qi();
        CombatInputs.handle(p, roundTripInput(new CombatInput(4)));
        helper.assertTrue(MurimAttachments.get(p).qi() < before,
                "the slot key packet casts it (qi " + before + " -> " + MurimAttachments.get(p).qi() + ")");
        // The mock player is removed from the player list so it does not outlast the test.
        level.getServer().getPlayerList().remove(p);
        helper.succeed();
    }

    /**
     * Crawls the whole technique catalogue and asserts every sect teaches at least
     * one realm-1 slot skill.
     */
    private static void starters(GameTestHelper helper) {
        Registry<Tiered<Technique>> techniques = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE);
        Set<Identifier> sects = new TreeSet<>();
        Set<Identifier> started = new TreeSet<>();
        techniques.forEach(t -> {
            // Each technique is resolved with a null tier argument, and its sect and requirement
            // are read from that result.
            Technique technique = t.at(null);
            sects.add(technique.sect());
            if (technique.kind() == Technique.Kind.QI_SKILL
                    && technique.requirement().realm() <= 1) started.add(technique.sect());
        });
        // What remains are the sects that teach techniques but have no QI_SKILL at realm 1 or
        // below. TreeSet keeps the failure message sorted.
        sects.removeAll(started);
        helper.assertTrue(sects.isEmpty(), "sects without a realm-1 slot skill: " + sects);
        helper.succeed();
    }

    private static AssignSlot roundTrip(AssignSlot in) {
        // A fresh unpooled heap buffer is used once and then dropped, so it is not released.
        ByteBuf buf = Unpooled.buffer();
        AssignSlot.STREAM_CODEC.encode(buf, in);
        return AssignSlot.STREAM_CODEC.decode(buf);
    }

    private static CombatInput roundTripInput(CombatInput in) {
        ByteBuf buf = Unpooled.buffer();
        CombatInput.STREAM_CODEC.encode(buf, in);
        return CombatInput.STREAM_CODEC.decode(buf);
    }
}
