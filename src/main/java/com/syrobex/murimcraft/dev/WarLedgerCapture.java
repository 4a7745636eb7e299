package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.Commanders;
import com.syrobex.murimcraft.war.FieldCommand;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarRules;
import com.syrobex.murimcraft.war.WarSize;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Stages a war ledger scene for capture: declares wars, plays a campaign, records ledger events,
 * opens the war table for the player and sends the surveyed map.
 */
public final class WarLedgerCapture {

    public static final String PREFIX = "ui_war_ledger";

    private static final Identifier CULT = id("heavenly_demon");
    private static final Identifier HUA = id("mount_hua");
    private static final Identifier NAMGUNG = id("namgung");

    private WarLedgerCapture() {}

    /**
     * Steps run in a fixed order: the ledger is reset before wars are declared, wars exist before
     * the campaign assembles armies, and the map frame is surveyed early so its origin can place
     * every board coordinate. The id decides the variant: "_sim" adds a third war, a spy and the
     * running clock, "_live" seats the player and makes him attack, "_orders" gives a squad a
     * plan.
     */
    public static int run(CommandSourceStack source, ServerPlayer player, String id) {
        MinecraftServer server = source.getServer();
        ServerLevel level = server.overworld();
        player.setGameMode(GameType.SURVIVAL);

        // 1. The player joins the cult with merit; sim and live runs seat him at the war table.
        MurimAttachments.update(player, c -> c.withSect(java.util.Optional.of(CULT)));
        CultMerit.set(player, 2000);
        boolean sim = id.contains("_sim");
        if (sim || id.contains("_live")) {
            WarHallCapture.Shot seat = WarHallCapture.place(level, "war_table_close");
            // The shot gives an eye position, so the eye height is subtracted to put the feet
            // where the eye should be.
            player.teleportTo(level, seat.x(), seat.y() - player.getEyeHeight(), seat.z(), java.util.Set.of(), seat.yaw(), seat.pitch(), true);
        }

        // 2. A fresh ledger from the current minute; the map window gives the board origin in cells.
        WarLedger ledger = WarLedger.get(server);
        long now = WarTicker.minuteIndex(server);
        // Resetting with the current minute as the last minute keeps the first tick from counting
        // every minute since the world began.
        ledger.reset(WarState.EMPTY.withLastMinute(now));
        WarMapCapture.Frame frame = WarMapCapture.survey(level);
        int bx = WarSurface.cellOfChunk(frame.originX());
        int bz = WarSurface.cellOfChunk(frame.originZ());

        // 3. Wars are declared: Heavenly Demon against Mount Hua, Namgung against the cult, and
        //    in sim also Green Forest against the cult; then 185 minutes are played.
        WarRules rules = WarTicker.rules(server);
        WarHooks.declare(server, CULT, HUA, WarSize.MEDIUM, CasusBelli.SUPREMACY, java.util.Optional.empty(), true);
        WarHooks.declare(server, NAMGUNG, CULT, WarSize.SMALL, CasusBelli.CLAIM_SITE, java.util.Optional.empty(), true);
        if (sim) {
            WarHooks.declare(server, id("green_forest"), CULT, WarSize.SMALL, CasusBelli.CLAIM_SITE, java.util.Optional.empty(), true);
        }
        // Ticking 185 minutes from the declarations ages the wars; the last minute is then set
        // back to now, so the ledger does not count those minutes again later.
        ledger.update(WarMath.tickMinutes(ledger.state(), 185, rules, WarTicker.view(server)).withLastMinute(now));
        // Throws if the first declaration did not produce an active war between the cult and Mount
        // Hua; everything after this depends on that war id.
        String main = ledger.state().activeBetween(CULT, HUA).orElseThrow().id();

        // 4. The campaign: armies assembled on the board, a few abstract steps, and the fronts set.
        WarCampaign.refresh(server);
        WarCampaign.assemble(server, main, bx + 4, bz + 3);
        for (int i = 0; i < 5; i++) WarCampaign.abstractStep(server);
        WarHooks.setFront(server, CULT, HUA, bx + 5, bz + 3);
        WarHooks.setFront(server, HUA, CULT, bx + 3, bz + 2);

        // 5. Ledger events: kills, a robbed and an escorted caravan, a front mission, a fallen
        //    commander and a captured site.
        WarHooks.kill(server, CULT, HUA, 3.0);
        WarHooks.caravanRobbed(server, CULT, HUA);
        WarHooks.caravanEscorted(server, HUA, CULT);
        WarHooks.frontMission(server, CULT, HUA, 2.0);
        WarHooks.commanderDied(server, NAMGUNG, CULT);
        WarHooks.siteCaptured(server, HUA, CULT, 4.0);

        // 5b. Two named recruits enlist with the cult and record kills.
        UUID seo = new UUID(1504L, 1L);
        UUID mun = new UUID(1504L, 2L);
        ledger.rememberName(seo.toString(), "Seo Ha-eun");
        ledger.rememberName(mun.toString(), "Mun Jae-hyuk");
        WarHooks.enlist(server, seo.toString(), CULT);
        WarHooks.enlist(server, mun.toString(), CULT);
        // Seo is given seven kills and one death and Mun one kill, so the two recruits show
        // different tallies.
        for (int i = 0; i < 7; i++) ledger.countKill(seo.toString(), null);
        ledger.countKill(null, seo.toString());
        ledger.countKill(mun.toString(), null);

        // 6. The player's own order: live runs attack a unit assembled ahead of him, order runs
        //    give a cult squad a standing battle plan, the rest order an attack on the board.
        boolean live = id.contains("_live");
        if (live) {
            player.getAbilities().invulnerable = true;
            player.onUpdateAbilities();
            // A unit 12 blocks ahead along the player's facing, attacked one cell further on.
            double yaw = Math.toRadians(player.getYRot());
            // Minecraft yaw is measured from south (+Z), so the step forward is (-sin, +cos). With
            // yaw 90 (facing west) the unit lands 12 blocks toward -X.
            int tx = (int) Math.floor(player.getX() - Math.sin(yaw) * 12.0);
            int tz = (int) Math.floor(player.getZ() + Math.cos(yaw) * 12.0);
            int px = WarSurface.cellOf(tx), pz = WarSurface.cellOf(tz);
            WarCampaign.assemble(server, main, px, pz);
            // Refreshes after assembling, presumably so the new unit exists before the attack
            // order names a cell next to it.
            WarCampaign.refresh(server);
            WarCampaign.command(server, player, "attack", px + 1, pz);
        } else if (id.contains("_orders")) {
            // A two-step plan (push in wedge, then defend in shield wall) for the first cult squad.
            FieldCommand.BattlePlan plan = FieldCommand.BattlePlan.of(
                    FieldCommand.Order.of(FieldCommand.Stance.PUSH, FieldCommand.Formation.WEDGE),
                    FieldCommand.Order.of(FieldCommand.Stance.DEFEND, FieldCommand.Formation.SHIELD_WALL));
            // Takes the first cult line squad in the main war that still has troops; if there is
            // none, no plan is given and nothing fails.
            ledger.campaign().units().stream()
                    .filter(u -> u.sect().equals(CULT.toString()) && !u.commander() && u.troops() > 0 && u.warId().equals(main))
                    .findFirst().ifPresent(u -> Commanders.plan(server, u, plan, player.getGameProfile().name(), WarCampaign.rankOf(player)));
        } else {
            WarCampaign.command(server, player, "attack", bx + 6, bz + 3);
        }

        // 7. The rest of the board: Namgung and, in sim, Green Forest are stationed; a spy is
        //    posted in sim.
        WarCampaign.station(server, NAMGUNG.toString(), bx + 1, bz + 6);
        if (sim) {
            WarCampaign.station(server, id("green_forest").toString(), bx + 5, bz + 3);
        }

        if (sim) {
            WarCampaign.postSpy(server, player, bx + 3, bz + 2);
        }

        // Bring the ledger to the current minute and open the table; sim keeps the war running.
        ledger.update(ledger.state().withLastMinute(WarTicker.minuteIndex(server)));
        WarTable.openForCapture(player);
        if (sim) {
            fastClock(server, player);
        }

        // 8. Send the surveyed map, capped at 256 samples, with the tokens the player can see.
        var samples = frame.samples().size() <= 256
                ? frame.samples()
                : frame.samples().subList(0, 256);
        Broadcast.send(player, new WarMapSync(true, 1L, bx + 4, bz + 4,
                WarCampaign.visible(server, player), samples));

        // The line has a fixed shape, and the zero fields keep it in the same form as other
        // capture lines; it goes to the log and to the player's chat.
        String line = String.format(java.util.Locale.ROOT, "%s id=%s tier=none seed=0 floor=0 eye=0,0,0 yaw=0 pitch=0",
                "MURIM_FXTEST", id);
        Murimcraft.LOGGER.info(line);
        player.sendSystemMessage(Component.literal(line));
        return 1;
    }

    /** Sim clock state: every 20 server ticks the war advances one minute and takes an abstract
     *  step, for at most 12,000 ticks. The tick listener is registered only once. */
    private static MinecraftServer clockServer;
    private static int clockTicks;
    private static boolean listening;

    /**
     * Calling this again rearms the clock on the new server and restarts the count, but never adds
     * a second listener.
     */
    private static void fastClock(MinecraftServer server, ServerPlayer player) {
        clockServer = server;
        clockTicks = 0;
        if (listening) return;
        listening = true;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
            if (clockServer == null || e.getServer() != clockServer) return;
            // 12,000 ticks gives 600 simulated minutes; after that the clock clears its server and
            // stays idle until it is armed again.
            if (++clockTicks > 12_000) {
                clockServer = null;
                return;
            }
            if (clockTicks % 20 != 0) return;
            WarLedger ledger = WarLedger.get(clockServer);
            WarRules rules = WarTicker.rules(clockServer);
            ledger.update(WarMath.tickMinutes(ledger.state(), 1, rules, WarTicker.view(clockServer))
                    .withLastMinute(WarTicker.minuteIndex(clockServer)));
            WarCampaign.abstractStep(clockServer);
            WarCampaign.publishIntel(clockServer);
        });
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
