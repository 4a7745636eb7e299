package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Overheard quests.
 *
 * <p>A player in the overworld near two sect villagers standing close together may
 * overhear a rumour about a quest of the nearest quest-giving holding, which is kept
 * as a {@link Lead}. Innkeepers can tell the same rumours on request.
 *
 * <p>Hearing is limited to once per {@link #GAP} ticks, and only about half of the
 * chances produce a rumour. A lead expires {@link #FRESH} ticks after it was heard.
 */
public final class Rumours {
    private Rumours() {}

    /**
     * Unused in the code shown here.
     */
    static final int EVERY = 100;
    /** Game ticks between two chances to hear a rumour. */
    static final long GAP = 6000;
    /** How long a lead lasts, in game ticks from when it was heard. */
    static final long FRESH = 72_000;
    /** How close the pair must be to the player. */
    static final double EAR = 7;
    /** How close together two villagers must stand to count as a pair. */
    static final double PAIR = 4;
    /** How far the quest-giving holding may be from the player. */
    static final int REACH = 192;

    /** Gives the player a chance to overhear a rumour. */
    static void listen(ServerPlayer player) {
        listen(player, false);
    }

    /** One forced listen, ignoring the gap and the coin flip. Returns whether a
     * lead was gained. */
    public static boolean listenForTest(ServerPlayer player) {
        int before = QuestLog.get(player).leads().size();
        /* Reset the last hearing far into the past so the gap check passes. */
        QuestLog.update(player, l -> l.heardAt(-4611686018427387904L));
        listen(player, true);
        return QuestLog.get(player).leads().size() > before;
    }

    private static void listen(ServerPlayer player, boolean sure) {
        ServerLevel level = player.level();
        if (level.dimension() != Level.OVERWORLD || !player.isAlive() || player.isSpectator()) {
            return;
        }
        long now = level.getServer().overworld().getGameTime();
        // The visited address is recorded before the gap check, so it updates on every listen.
        QuestAddresses.get().visitKey(level, player.blockPosition())
                .ifPresent(k -> QuestLog.update(player, l -> l.visiting(k)));
        QuestLog log = QuestLog.get(player);

        // The gap is counted from the last chance that was spent, not from the last lead gained.
        if (now - log.heard() < GAP) {
            return;
        }
        /* Quest actors and quest givers do not gossip. */
        List<SectVillager> near = level.getEntitiesOfClass(SectVillager.class,
                player.getBoundingBox().inflate(EAR),
                v -> v.isAlive()
                        && !v.entityTags().contains("murimcraft.quest_actor")
                        && QuestGivers.identityOf(v) == null);
        /* The first two villagers standing within PAIR of each other. */
        Mob a = null;
        Mob b = null;
        // Pairs are tried in the order the entity list gives them; the first pair within PAIR is
        // used.
        outer:
        for (int i = 0; i < near.size(); i++) {
            for (int j = i + 1; j < near.size(); j++) {
                if (near.get(i).distanceTo(near.get(j)) <= PAIR) {
                    a = near.get(i);
                    b = near.get(j);
                    break outer;
                }
            }
        }
        if (a == null) {
            return;
        }
        Holding h = giverNear(level, player.blockPosition(), REACH);
        if (h == null) {
            return;
        }
        /* Seeded by holding, day and player. */
        long roll = TownErrands.salt(h, Math.floorDiv(now, 24_000L), player.getUUID().toString());
        /* The chance is spent even if no rumour follows. */
        QuestLog.update(player, l -> l.heardAt(now));
        // Bit 0 of the roll decides about half of the chances; bits from 8 up pick the template
        // and bits from 16 up pick the line, so all three choices come from one roll.
        if (!sure && (roll & 1L) == 0L) {
            return;
        }
        var pick = pick(level, player, h, roll);
        if (pick == null) {
            return;
        }
        overhear(player, a, b, h, pick.getKey(), Math.floorMod((int) (roll >>> 16), pick.getValue().leads()));
    }

    /** A template with rumour lines that the player neither has a lead for at this
     * giver nor is already doing, chosen by {@code roll} from the giver and lead
     * templates. Null when there is none or the holding has no giver. */
    static Map.@Nullable Entry<Identifier, QuestTemplate> pick(ServerLevel level, ServerPlayer player, Holding h, long roll) {
        String identity = QuestGivers.identity(h);
        if (identity == null) {
            return null;
        }
        QuestLog log = QuestLog.get(player);
        long now = level.getServer().overworld().getGameTime();
        List<Map.Entry<Identifier, QuestTemplate>> pool = new ArrayList<>();
        /* Giver and lead templates, without duplicates. */
        List<Map.Entry<Identifier, QuestTemplate>> all = new ArrayList<>(TownErrands.templates(level, "giver"));
        for (Map.Entry<Identifier, QuestTemplate> e : TownErrands.templates(level, "lead")) {
            // This is entry equality, so a template in both lists is kept once.
            if (!all.contains(e)) {
                all.add(e);
            }
        }
        for (Map.Entry<Identifier, QuestTemplate> e : all) {
            // A template with no rumour lines would make the line modulus zero, so such templates
            // are left out.
            if (e.getValue().leads() <= 0) {
                continue;
            }
            if (log.leadsAt(identity, now).stream().anyMatch(l -> l.template().equals(e.getKey()))
                    || log.active().stream().anyMatch(q -> q.state().template().equals(e.getKey()))) {
                continue;
            }
            pool.add(e);
        }
        // floorMod keeps the index non-negative even when the shifted roll is negative.
        return pool.isEmpty() ? null : pool.get(Math.floorMod((int) (roll >>> 8), pool.size()));
    }

    /** Each villager says one half of the rumour line, then the lead is kept. */
    static void overhear(ServerPlayer player, Mob a, Mob b, Holding h, Identifier template, int line) {
        String root = "murimcraft.quest.t." + template.getPath() + ".rumour." + line;
        Residents.say(player, a, Component.translatable(root + ".a", h.name).withStyle(ChatFormatting.ITALIC));
        Residents.say(player, b, Component.translatable(root + ".b", h.name).withStyle(ChatFormatting.ITALIC));
        String identity = QuestGivers.identity(h);
        if (identity != null) {
            lead(player, template, identity, h.name, RealmQuestSource.home(player.level(), h), line);
        }
    }

    /** A rumour told by an innkeeper about the nearest quest-giving holding.
     * Returns whether one was told. */
    public static boolean fromInnkeeper(ServerPlayer player, Mob innkeeper) {
        ServerLevel level = player.level();
        // Innkeepers reach twice as far as overhearing, and are measured from the innkeeper; they
        // ignore the gap, the coin flip and the dimension check.
        Holding h = giverNear(level, innkeeper.blockPosition(), 384);
        if (h == null) {
            return false;
        }
        long now = level.getServer().overworld().getGameTime();
        long roll =
                TownErrands.salt(h, Math.floorDiv(now, 24_000L), "inn/" + player.getUUID());
        var pick = pick(level, player, h, roll);
        String identity = QuestGivers.identity(h);
        if (pick == null || identity == null) {
            return false;
        }
        int line = Math.floorMod((int) (roll >>> 16), pick.getValue().leads());
        Residents.say(
                player,
                innkeeper,
                Component.translatable("murimcraft.quest.t." + pick.getKey().getPath() + ".rumour." + line + ".a", h.name));
        lead(player, pick.getKey(), identity, h.name, RealmQuestSource.home(level, h), line);
        return true;
    }

    /** Stores a lead in the player's log, valid for {@link #FRESH} ticks from now,
     * and tells the player. */
    public static void lead(ServerPlayer player, Identifier template, String giver, String holding, BlockPos home, int line) {
        long now = player.level().getServer().overworld().getGameTime();
        // The expiry is stored as an absolute overworld game time.
        Lead lead = new Lead(template, giver, holding, home, line, now + FRESH);
        QuestLog.update(player, l -> l.withLead(lead, now));
        player.sendSystemMessage(Component.translatable(
                "murimcraft.quest.lead.new",
                Component.translatable("murimcraft.quest.t." + template.getPath() + ".lead", holding))
                .withStyle(ChatFormatting.GRAY));
    }

    /** The nearest holding with a quest giver in this dimension, within {@code reach}
     * blocks horizontally. */
    static @Nullable Holding giverNear(ServerLevel level, BlockPos at, int reach) {
        Holding best = null;
        double bestD = (double) reach * reach;
        for (Holding h : RealmLedger.get(level.getServer()).holdings()) {
            // Dimensions are compared, but a holding does not need to be confirmed; the reach
            // limit is strict, as in the other nearest searches.
            if (h.id.dimension().equals(level.dimension().identifier()) && QuestGivers.identity(h) != null) {
                double dx = h.x - at.getX();
                double dz = h.z - at.getZ();
                double d = dx * dx + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    best = h;
                }
            }
        }
        return best;
    }
}
