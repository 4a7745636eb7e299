/*
 * Parses a self capture id, re-seeds the player's cultivation from the default progression, moves
 * them to the stage origin and builds the scene the id names. setup is the entry point. For
 * circulate and sense it calls cycle, whose tick listener reads the static circulating player and
 * cycleStart, so a later setup retargets that listener rather than adding a second one. Sense also
 * calls senseStage, which sets the test hooks on Jurisdictions and CirculationSense and registers
 * a new alert listener on every call.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.body.Baths;
import com.syrobex.murimcraft.body.BodyBlocks;
import com.syrobex.murimcraft.body.MedicineVatBlock;
import com.syrobex.murimcraft.body.MedicineVatBlockEntity;
import com.syrobex.murimcraft.body.Tub;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.CirculationSense;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Captures of the player's own cultivation. A capture id
 * {@code self-{meditate|bathe|qv|cast|circulate|sense}-rN[-<sect>][-front|back]}
 * re-seeds the player's realm, sect (by path) and inner qi for realm N,
 * teleports the player onto the stage and sets up the requested scene.
 */
final class SelfCapture {

    static final String PREFIX = "self-";

    /**
     * Realm is a single digit from 0 to 8, and the sect segment may hold only lowercase letters
     * and underscores. Anything after a '+' is accepted and ignored; for example
     * "self-bathe-r5-emei+x" gives what=bathe, realm 5, sect murimcraft:emei.
     */
    private static final Pattern ID =
            Pattern.compile("self-(meditate|bathe|qv|cast|circulate|sense)-r([0-8])(?:-([a-z_]+?))?(?:-(front|back))?(?:\\+.*)?");

    /** Look pitch for cast captures. */
    static final float CAST_PITCH = -40.0f;

    /**
     * The player whose circulation the shared tick listener drives; each circulate or sense setup
     * replaces it.
     */
    private static @Nullable ServerPlayer circulating;
    /**
     * Game time that counts as tick 0 of the 100-tick circulation cycle.
     */
    private static long cycleStart;
    /**
     * Set once the circulation listener is on the event bus, so it is registered only once.
     */
    private static boolean listening;

    private SelfCapture() {}

    /**
     * Re-seeds the player for this capture and stages the spot; null on success,
     * otherwise an error message.
     */
    static @Nullable String setup(ServerPlayer player, ServerLevel level, String id, int floor) {
        Matcher m = ID.matcher(id);
        // On a mismatch, nothing about the player has been changed yet.
        if (!m.matches()) return "self capture id must match " + ID.pattern();
        String what = m.group(1);
        int realm = Integer.parseInt(m.group(2));
        // Group 3 is null when the id has no sect segment, which gives an empty Optional; a
        // present sect becomes murimcraft:<segment>.
        Optional<Identifier> sect = Optional.ofNullable(m.group(3))
                .map(s -> Identifier.fromNamespaceAndPath("murimcraft", s));
        Progression prog = level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // With no progression registered, inner qi falls back to 10; otherwise it is the realm's
        // qiYears plus 0.5, so qiYears 40 gives 40.5.
        float inner = prog == null ? 10f : prog.realms().get(realm).qiYears() + 0.5f;

        player.setGameMode(GameType.SURVIVAL);
        MurimAttachments.update(player, c -> {
            // Current qi is set equal to inner qi.
            Cultivation next = c.withRealm(realm).withSect(sect).withInnerQi(inner).withQi(inner);
            /* Cast captures get the technique learned and put in slot 0. */
            if (what.equals("cast")) {
                Identifier fang = Identifier.fromNamespaceAndPath("murimcraft", "demonic_shadow_fang");
                next = next.learn(fang).withSlot(0, fang);
            }
            return next;
        });
        /* Sect captures are handed the sect's method. */
        if ((what.equals("meditate") || what.equals("bathe") || what.equals("circulate")
                || what.equals("sense")) && sect.isPresent()) {
            // Only meditate, bathe, circulate and sense receive the sect method, and only when the
            // id names a sect; cast and qv never do.
            CultivationMethods.handSectMethod(player);
        }
        float pitch = what.equals("cast") ? CAST_PITCH : 0f;
        float yaw = what.equals("cast") ? 180f : 0f;
        // Cast captures face yaw 180 and look upward at -40 pitch; every other kind faces yaw 0,
        // level. All land on the centre of block (0, floor, 0).
        player.teleportTo(level, 0.5, floor, 0.5, Set.of(), yaw, pitch, true);
        // Zeroing motion and marking the player grounded stops them from carrying momentum or a
        // fall into the scene.
        player.setDeltaMovement(Vec3.ZERO);
        player.setOnGround(true);
        if (what.equals("bathe")) {
            BlockPos tub = BlockPos.containing(0.5, floor, 0.5);
            // The campfire goes one block below the tub position, then the vat is placed filled
            // with water.
            level.setBlock(tub.below(), Blocks.CAMPFIRE.defaultBlockState(), 3);
            Tub.place(level, tub, BodyBlocks.MEDICINE_VAT.get().defaultBlockState()
                    .setValue(MedicineVatBlock.WATER, true));
            // If no vat block entity is found, no lingzhi is added and no brew happens, but
            // entering the bath is still tried.
            if (level.getBlockEntity(tub) instanceof MedicineVatBlockEntity vat) {
                vat.add(new ItemStack(BuiltInRegistries.ITEM.getValue(
                        Identifier.fromNamespaceAndPath("murimcraft", "lingzhi"))), 3);
                vat.brewNowForTest(level);
            }
            // An error returned here, or from meditation below, leaves the realm, qi and teleport
            // already applied.
            if (!Baths.enter(player, tub)) return "the bath refused";
            FxTestLoop.holdSeat(player);
        }
        if (what.equals("meditate")) {
            if (!CultivationLoop.startMeditation(player)) {
                // The two messages separate a refusal where the player holds a cultivation method
                // from one where they hold none.
                return CultivationMethods.has(player) ? "meditation refused"
                        : "meditation refused: no method";
            }
            FxTestLoop.holdSeat(player);
        }
        if (what.equals("cast")) {
            /* A floating target five blocks along the line of sight. */
            Vec3 look = Vec3.directionFromRotation(pitch, yaw);
            Vec3 at = player.getEyePosition().add(look.scale(5.0));
            Husk husk = EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
            if (husk != null) {
                husk.setNoAi(true);
                husk.setNoGravity(true);
                husk.setPersistenceRequired();
                // The husk is lowered by half its height, so its middle sits on the point five
                // blocks from the eyes.
                husk.snapTo(at.x, at.y - husk.getBbHeight() / 2.0f, at.z, 0f, 0f);
                level.addFreshEntity(husk);
            }
            FxTestLoop.holdSeat(player);
        }
        if (what.equals("circulate") || what.equals("sense")) cycle(player);
        if (what.equals("sense")) senseStage(player, level, sect, floor);
        Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                "MURIM_SELF id=%s what=%s realm=%d sect=%s", id, what, realm,
                sect.map(Identifier::getPath).orElse("none")));
        return null;
    }

    /**
     * Drives circulation for the current player: begins it every 100 ticks
     * from the cycle start and settles it 60 ticks in. The tick listener is
     * registered only once.
     */
    private static void cycle(ServerPlayer player) {
        // Each call retargets the shared listener and restarts the cycle from the current game
        // time.
        SelfCapture.circulating = player;
        SelfCapture.cycleStart = player.level().getGameTime();
        if (listening) return;
        listening = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tick) -> {
            ServerPlayer p = SelfCapture.circulating;
            if (p == null || p.isRemoved()) return;
            // floorMod keeps the phase within 0..99 even if game time falls below cycleStart. With
            // cycleStart 1000, circulation begins at 1000, 1100, … and settles at 1060, 1160, ….
            long t = Math.floorMod(p.level().getGameTime() - SelfCapture.cycleStart, 100L);
            if (t == 0L) Circulation.begin(p, Circulation.Cause.MANUAL, false);
            else if (t == 60L) Circulation.settle(p);
        });
    }

    /**
     * Stages the sense scene: a test jurisdiction and city flag, three sect
     * warriors around the player, and sense alerts every 20 ticks.
     */
    private static void senseStage(ServerPlayer player, ServerLevel level,
                                   Optional<Identifier> sect, int floor) {
        // The hook ignores its arguments, so every jurisdiction lookup yields "moyong".
        Jurisdictions.test = (l, x, z) -> "moyong";
        CirculationSense.testCity = true;
        // The ally takes the requested sect, or wudang when none was given.
        SectVillager ally = stageWarrior(level, sect.orElse(
                Identifier.fromNamespaceAndPath("murimcraft", "wudang")),
                4, 1.6, floor, 1.6, CAST_PITCH);
        // The moyong warrior is not kept, so it gets no alerts.
        stageWarrior(level,
                Identifier.fromNamespaceAndPath("murimcraft", "moyong"),
                4, -2.5, floor, 3.5, 160f);
        SectVillager cult = stageWarrior(level,
                Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon"),
                4, -1.5, floor, -5.5, 0f);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post tick) -> {
            if (player.isRemoved()) return;
            // Alerts fire once every 20 ticks, on game times such as 1003 and 1023.
            if (level.getGameTime() % 20L != 3L) return;
            long now = level.getGameTime();
            CirculationSense.alert(ally, now);
            CirculationSense.alert(cult, now);
            CirculationSense.npcBeat(cult, player, now);
        });
    }

    private static SectVillager stageWarrior(ServerLevel level, Identifier sect, int realm,
                                             double x, int floor, double z, float yaw) {
        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        // The offsets are measured from the block centre (0.5, 0.5), the same spot the player was
        // teleported to.
        v.snapTo(0.5 + x, floor, 0.5 + z, yaw, 0f);
        v.setYHeadRot(yaw);
        v.setYBodyRot(yaw);
        v.setSect(sect);
        v.setNoAi(true);
        v.setPersistenceRequired();
        level.addFreshEntity(v);
        // Every staged warrior gets a fixed 60 inner and current qi, whatever its realm.
        MurimAttachments.update(v, c -> c
                .withRealm(realm).withInnerQi(60.0f).withQi(60.0f).withSect(Optional.of(sect)));
        v.setData(NpcTiers.STANDING, NpcStanding.miscellaneous(realm, realm, 0.0f,
                v.blockPosition(), level.dimension().identifier().toString()));
        return v;
    }
}
