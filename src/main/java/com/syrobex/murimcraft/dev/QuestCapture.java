/*
 * Stages quest screens for captures by founding test holdings with frozen quest givers, setting
 * employer standing, accepting errands and rumours, and building notice boards, cargo or tales as
 * the capture id asks. arm is the entry point: it routes by id prefix to the tale, contract, board
 * or cargo handlers, and otherwise builds the three-giver fixture and applies the id's suffix
 * tweaks. Delayed steps are stored as a Runnable plus a target game time in static fields. A
 * server tick listener runs each one once the overworld time reaches that target and nulls the
 * field first. CityPlaces.test is set only around quest generation and cleared in finally blocks.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.AllianceShare;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.quest.Cargo;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlockEntity;
import com.syrobex.murimcraft.realm.quest.NoticeBoards;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestSpec;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.realm.quest.QuestType;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.realm.quest.Rumours;
import com.syrobex.murimcraft.realm.quest.Tales;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.names.CityPlaces;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/** Quest screen captures: stages quest givers, holdings, notice boards, cargo and tales with test fixtures, then
 * leaves the player at the screen the capture id asks for. */
final class QuestCapture {
    static final String PREFIX = "ui_quest_";
    static final String DIAMOND = "ui_quest_track_diamond";
    static final String BOARD = "ui_quest_board";
    static final String CARGO = "ui_quest_cargo";
    static final String CARGO_TALK = "ui_quest_cargo_talk";
    static final String AGAIN = "ui_quest_again";
    static final String TALE = "ui_quest_tale";

    /**
     * Pending dialog step and the overworld time at or after which it runs; null means nothing is
     * pending. The AGAIN branch and cargoTalk both write these, so a later schedule replaces an
     * earlier one that has not fired yet.
     */
    private static long talkAt = -1L;
    private static @Nullable Runnable talk;

    /**
     * Same scheme as talk/talkAt, but used only by the tale stage step, so a tale and a dialog can
     * be pending at once.
     */
    private static long taleAt = -1L;
    private static @Nullable Runnable taleScene;

    private QuestCapture() {}

    /**
     * The order of checks matters: CARGO_TALK also starts with CARGO, so "ui_quest_cargo_talk"
     * first runs cargo and then adds the clerk through the equals test.
     */
    static void arm(ServerLevel level, ServerPlayer player, String captureId, int floor) {
        if (captureId.startsWith(TALE)) { tale(level, player, captureId, floor); return; }
        if (captureId.startsWith("ui_quest_contract")) { ContractCapture.arm(level, player, captureId, floor); return; }
        if (captureId.startsWith(BOARD)) { board(level, player, captureId, floor); return; }
        if (captureId.startsWith(CARGO)) {
            cargo(level, player);
            if (captureId.equals(CARGO_TALK)) cargoTalk(level, player, floor);
            return;
        }
        RealmLedger ledger = Realm.found(level.getServer());
        // Fixed standings per employer, so the screens show three different standing levels.
        EmployerStanding.set(player, id("merchant_guild"), 34);
        EmployerStanding.set(player, id("escort_agency"), 12);
        EmployerStanding.set(player, id("beggars_union"), 4);
        BlockPos at = player.blockPosition();
        // A "_city" suffix makes the first holding a city and adds a second debt errand drawn from
        // that city's plan.
        boolean city = captureId.endsWith("_city");
        // The three holdings sit far apart around the player: 48 east and 96 north, 160 west and
        // 64 south, and 220 east and 180 south.
        Mob pine = giver(level, ledger, city ? HoldingTier.CITY : HoldingTier.VILLAGE, at.offset(48, 0, -96),
            city ? "Black Pine City" : "Black Pine Village");
        Mob lantern = giver(level, ledger, HoldingTier.TOWN, at.offset(-160, 0, 64), "Red Lantern Town");
        Mob willow = giver(level, ledger, HoldingTier.VILLAGE, at.offset(220, 0, 180), "Willow Ford");
        if (city) {
            // City errands draw their places from the city's own plan.
            BlockPos cityAt = at.offset(48, 0, -96);
            // The plan uses the same centre as the first giver's holding, with ground one block
            // below the player.
            CityLayout.Plan plan = CityLayout.plan(cityAt.getX(), cityAt.getZ(), at.getY() - 1,
                CitySites.radius(level.getSeed(), cityAt.getX(), cityAt.getZ()));
            CityPlaces.test = List.of(CityPlaces.of(level.getSeed(), plan, CityStyle.ALLIANCE));
        }
        // The finally clears the test places even if an errand throws, so the lantern debt below
        // draws its places normally.
        try {
            take(player, pine, RealmQuests.errand(player, pine, id("letter")).orElse(null));
            if (city) {
                take(player, pine, RealmQuests.errand(player, pine, id("debt")).orElse(null));
            }
        } finally {
            CityPlaces.test = null;
        }
        take(player, lantern, RealmQuests.errand(player, lantern, id("debt")).orElse(null));
        // Only the first kill-type spec offered by the willow giver is taken; if none is offered,
        // nothing is taken.
        RealmQuests.specs(player, willow).stream().filter(s -> s.type() == QuestType.KILL).findFirst()
            .ifPresent(s -> take(player, willow, s));
        // If a giver has no holding, orElseThrow aborts the capture with an exception.
        Holding lanternHolding = QuestGivers.holdingOf(level, lantern).orElseThrow();
        Holding willowHolding = QuestGivers.holdingOf(level, willow).orElseThrow();
        Rumours.lead(player, id("letter"), QuestGivers.identity(lanternHolding), lanternHolding.name,
            new BlockPos(lanternHolding.x, at.getY(), lanternHolding.z), 1);
        Rumours.lead(player, id("debt"), QuestGivers.identity(willowHolding), willowHolding.name,
            new BlockPos(willowHolding.x, at.getY(), willowHolding.z), 0);
        if (captureId.equals(AGAIN)) {
            // Bring the first giver in front of the player and open its work dialog a moment later.
            pine.snapTo(0.5, floor, 12.0, 0, 0);
            pine.setYHeadRot(0);
            // 150 ticks is 7.5 seconds at 20 ticks per second.
            talkAt = level.getGameTime() + 150L;
            talk = () -> {
                Talk.open(player, pine);
                Talk.choose(player, pine.getId(), "work");
            };
            // Using >= instead of == lets the step fire on the first tick at or after the target.
            // Nulling talk before running makes it fire only once.
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
                if (talk != null && e.getServer().overworld().getGameTime() >= talkAt) {
                    Runnable r = talk;
                    talk = null;
                    r.run();
                }
            });
        }
        if (captureId.equals(DIAMOND)) {
            // Three seconds in, put the player 22 blocks south of the tracked quest's goal, facing it.
            QuestLog log = QuestLog.get(player);
            // Picks the active quest whose id equals the log's tracked id; if none matches, no
            // teleport is scheduled.
            log.active().stream().filter(q -> q.id() == log.tracked()).findFirst().ifPresent(q -> {
                BlockPos goal = q.goal(QuestTemplate.of(level.registryAccess(), q.state().template(), q.type())).pos();
                long when = level.getGameTime() + 60L;
                NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
                    // Unlike the talk listener, this one fires only on the exact tick when and
                    // does nothing on every other tick.
                    if (e.getServer().overworld().getGameTime() != when) return;
                    // Loads the chunk so the heightmap read below is valid; >> 4 turns block
                    // coordinates into chunk coordinates, e.g. z 122 gives chunk 7.
                    level.getChunk(goal.getX() >> 4, (goal.getZ() + 22) >> 4);
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, goal.getX(), goal.getZ() + 22);
                    // Yaw 180 faces north, toward the goal, and pitch 10 tilts the view slightly
                    // downward.
                    player.teleportTo(level, goal.getX() + 0.5, y, goal.getZ() + 22.5, Set.of(), 180.0F, 10.0F, false);
                    Murimcraft.LOGGER.info("MURIM_CAPTURE diamond goal {} player at {},{},{}",
                        goal, goal.getX(), y, goal.getZ() + 22);
                });
            });
        }
        // A "_done" suffix ends the first kill quest as done, then abandons the second of the
        // non-kill quests by skipping the first one.
        if (captureId.endsWith("_done")) {
            // Finish the kill quest and drop the second of the others.
            QuestLog log = QuestLog.get(player);
            log.active().stream().filter(q -> q.type() == QuestType.KILL).findFirst()
                .ifPresent(q -> RealmQuests.end(player, q, RealmQuests.Outcome.DONE));
            log.active().stream().filter(q -> q.type() != QuestType.KILL).skip(1L).findFirst()
                .ifPresent(q -> RealmQuests.abandon(player, q.id()));
        }
    }

    /** Clears a flat pad, places the guild hall on it and claims its notice board. */
    private static void board(ServerLevel level, ServerPlayer player, String id, int floor) {
        RealmLedger ledger = Realm.found(level.getServer());
        // The board scene gets its own town holding at the origin, and the 40 tael give the board
        // screen something to spend.
        RealmGovernance.addForTest(ledger, RealmFactions.CULT_ID, HoldingTier.TOWN, AllianceShare.OUTRIGHT, "", 0, 0,
            "Black Pine Town");
        EmployerStanding.set(player, id("merchant_guild"), 34);
        player.getInventory().add(new ItemStack(MurimItems.TAEL.get(), 40));
        // The pad runs from x 18 to 47 and z -44 to -15. It is laid in smooth stone one block
        // below floor and cleared of anything that is not air for 16 layers above it.
        int x0 = 24;
        int z0 = -40;
        for (int x = x0 - 6; x < x0 + 24; x++) {
            for (int z = z0 - 4; z < z0 + 26; z++) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(new BlockPos(x, floor - 1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                for (int y = floor; y < floor + 16; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Air is left alone to avoid needless block writes over the 30 by 30 by 16
                    // volume.
                    if (!level.getBlockState(p).isAir()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        // The origin sits one block below floor, so the template's base lines up with the pad
        // surface.
        BlockPos origin = new BlockPos(x0, floor - 1, z0);
        // If the template is missing, nothing is placed, the scan below finds no board, and the
        // method warns and returns.
        level.getStructureTemplateManager().get(Identifier.parse("murimcraft:city/market/guild_hall_17x15"))
            .ifPresent(t -> t.placeInWorld(level, origin, origin, new StructurePlaceSettings(),
                RandomSource.create(1L), 2));
        BlockPos board = null;
        // Scans the 17 by 7 by 15 box the hall covers and keeps the last board found.
        // betweenClosed reuses one mutable position, hence immutable().
        for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(16, 6, 14))) {
            if (level.getBlockState(p).is(NoticeBoardBlock.BLOCK.get())) {
                board = p.immutable();
            }
        }
        if (board == null) {
            Murimcraft.LOGGER.warn("MURIM_CAPTURE no notice board in the guild hall");
            return;
        }
        NoticeBoards.claimForCapture(level, board, 1);
        // Only the exact BOARD id stands the player two blocks south of the board, facing it, and
        // opens it; longer ids with this prefix only empty the inventory.
        if (id.equals(BOARD)) {
            player.teleportTo(level, board.getX() + 0.5, floor, board.getZ() + 2.5, Set.of(), 180.0F, 10.0F, false);
            NoticeBoards.open(player, board);
        } else {
            player.getInventory().clearContent();
        }
    }

    /** Takes a goods run and fills the hotbar with its crate plus a loose letter and bounty token. */
    private static void cargo(ServerLevel level, ServerPlayer player) {
        RealmLedger ledger = Realm.found(level.getServer());
        BlockPos at = player.blockPosition();
        Mob pine = giver(level, ledger, HoldingTier.VILLAGE, at.offset(48, 0, -96), "Black Pine Village");
        // Clearing first leaves the crate as the only item the errand puts in the inventory.
        player.getInventory().clearContent();
        take(player, pine, RealmQuests.errand(player, pine, id("goods_run")).orElse(null));
        Inventory inv = player.getInventory();
        // Each heavy stack outside slot 0 is swapped into slot 0. With a single crate it ends
        // selected in the first hotbar slot; with several, the last one found wins.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (Cargo.isHeavy(inv.getItem(i)) && i != 0) {
                ItemStack crate = inv.getItem(i);
                inv.setItem(i, inv.getItem(0));
                inv.setItem(0, crate);
            }
        }
        // Slots 1 and 2 are overwritten whatever they hold.
        inv.setItem(1, Cargo.loose(Cargo.SEALED_LETTER.get(), id("merchant_guild"), 6, "Black Pine Village"));
        inv.setItem(2, Cargo.loose(Cargo.BOUNTY_TOKEN.get(), id("justice_hall"), 60, ""));
        inv.setSelectedSlot(0);
        // Writes each active quest's line to chat, so the log text appears beside the hotbar.
        for (Quest q : QuestLog.get(player).active()) {
            player.sendSystemMessage(RealmQuests.line(player, q));
        }
    }

    /** A merchant clerk at a counter board in front of the player; the dialog opens a moment later. */
    private static void cargoTalk(ServerLevel level, ServerPlayer player, int floor) {
        // If the villager cannot be created, no board, clerk or dialog is staged.
        SectVillager npc = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        if (npc == null) {
            return;
        }
        // The board stands at (2, floor + 1, 11) with planks behind it on the north side. The
        // clerk stands just south of it at z 12.
        BlockPos board = new BlockPos(2, floor + 1, 11);
        level.setBlock(board.north(), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
        level.setBlock(board, NoticeBoardBlock.BLOCK.get().defaultBlockState(), 3);
        // The counter setup only applies if the placed block produced a notice board block entity.
        if (level.getBlockEntity(board) instanceof NoticeBoardBlockEntity be) {
            be.setup("counter", "murimcraft:merchant_guild");
        }
        npc.setProfession(VillageProfession.MERCHANT);
        npc.setCustomName(Component.literal("Clerk Mo"));
        npc.setSect(id("mount_hua"));
        npc.snapTo(0.5, floor, 12.0, 0, 0);
        npc.setYHeadRot(0);
        // With no AI the clerk keeps the place and facing set by snapTo.
        npc.setNoAi(true);
        level.addFreshEntity(npc);
        talkAt = level.getGameTime() + 150L;
        // Unlike AGAIN, only the dialog is opened; no choice is made.
        talk = () -> Talk.open(player, npc);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (talk != null && e.getServer().overworld().getGameTime() >= talkAt) {
                Runnable r = talk;
                talk = null;
                r.run();
            }
        });
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    private static Mob giver(ServerLevel level, RealmLedger ledger, HoldingTier tier, BlockPos at, String name) {
        // Givers default to the cult faction; only tale passes a different faction.
        return giver(level, ledger, tier, at, name, RealmFactions.CULT_ID);
    }

    /** Founds a test holding at {@code at} and returns its quest giver, frozen in place. */
    private static Mob giver(ServerLevel level, RealmLedger ledger, HoldingTier tier, BlockPos at, String name,
            String faction) {
        Holding h = RealmGovernance.addForTest(ledger, faction, tier, AllianceShare.OUTRIGHT, "", at.getX(), at.getZ(),
            name);
        // Ensures a totem exists in the holding's chunk; if none can be placed, orElseThrow
        // aborts.
        BlockPos totem = HoldingTotems.ensure(level, ledger, level.getChunk(h.id.chunkX(), h.id.chunkZ()))
            .orElseThrow();
        Mob giver = QuestGivers.ensure(level, h, totem).orElseThrow();
        giver.setNoAi(true);
        return giver;
    }

    /** Accepts the spec with every place shifted 40 blocks south; a missing spec is skipped. */
    private static void take(ServerPlayer player, Mob giver, QuestSpec spec) {
        // Errand lookups here pass orElse(null), so a missing errand just leaves that quest out.
        if (spec == null) {
            return;
        }
        // Each place is rebuilt with its position moved 40 blocks toward +z (south), keeping every
        // other field. The result is accepted with the giver.
        for (Map.Entry<String, QuestPlace> e : spec.places().entrySet()) {
            QuestPlace p = e.getValue();
            spec = spec.withPlace(e.getKey(),
                new QuestPlace(p.pos().offset(0, 0, 40), p.settlement(), p.district(), p.street(), p.building(),
                    p.house(), p.form(), p.surname()));
        }
        RealmQuests.accept(player, giver, spec);
    }

    /** Starts a tale in a test city and advances it to the step the capture id names. */
    private static void tale(ServerLevel level, ServerPlayer player, String id, int floor) {
        RealmLedger ledger = Realm.found(level.getServer());
        BlockPos at = player.blockPosition();
        BlockPos cityAt = at.offset(48, 0, -96);
        Mob giver = giver(level, ledger, HoldingTier.CITY, cityAt, "Black Pine City", RealmFactions.ALLIANCE_ID);
        Holding h = QuestGivers.holdingOf(level, giver).orElseThrow();
        // "_magistrate" selects masked_magistrate, "_jade" selects beggars_jade, and any other id
        // selects missing_escort. The two named tales always count as choice scenes.
        boolean magistrate = id.endsWith("_magistrate");
        boolean jade = id.endsWith("_jade");
        Identifier escort = id(magistrate ? "masked_magistrate" : jade ? "beggars_jade" : "missing_escort");
        boolean choice = id.endsWith("_choice") || magistrate || jade;
        CityLayout.Plan plan = CityLayout.plan(cityAt.getX(), cityAt.getZ(), at.getY() - 1,
            CitySites.radius(level.getSeed(), cityAt.getX(), cityAt.getZ()));
        CityPlaces.test = List.of(CityPlaces.of(level.getSeed(), plan, CityStyle.ALLIANCE));
        // The tale draws its places from the test city only while starting; the finally clears
        // them even if start throws.
        try {
            Tales.start(player, h, escort, null);
        } finally {
            CityPlaces.test = null;
        }
        // missing_escort jumps through porter and trail. Without "_choice" it also jumps to
        // strongbox and schedules nothing. With it, the master moves in front of the player and
        // the reckoning step is staged.
        if (!magistrate && !jade) {
            Tales.jumpForTest(player, escort, "porter");
            Tales.jumpForTest(player, escort, "trail");
            if (!choice) {
                Tales.jumpForTest(player, escort, "strongbox");
                return;
            }
            Tales.moveForTest(player, escort, "master", new BlockPos(0, floor, 12));
            stage(level, player, escort, "reckoning");
            return;
        }
        // The magistrate tale stages the captain step with its gate figure, and the jade tale
        // stages thief for both.
        String step = magistrate ? "captain" : "thief";
        String slot = magistrate ? "gate" : "thief";
        Tales.moveForTest(player, escort, slot, new BlockPos(0, floor, 12));
        stage(level, player, escort, step);
    }

    /** A moment later, jumps the tale to {@code step} and opens the tale figure's dialog. */
    private static void stage(ServerLevel level, ServerPlayer player, Identifier escort, String step) {
        // 150 ticks is 7.5 seconds at 20 ticks per second.
        taleAt = level.getGameTime() + 150L;
        taleScene = () -> {
            Tales.jumpForTest(player, escort, step);
            Mob master = Tales.figureForTest(player, escort);
            // If the tale has no figure, the jump to step still stands but no dialog opens.
            if (master == null) {
                return;
            }
            Talk.open(player, master);
            Talk.choose(player, master.getId(), "tale_word");
        };
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (taleScene != null && e.getServer().overworld().getGameTime() >= taleAt) {
                Runnable r = taleScene;
                taleScene = null;
                r.run();
            }
        });
    }
}
