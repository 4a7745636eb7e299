package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Replays a scripted clash on the war table: the capture player is moved between seats at set
/// wall times, and token positions and troop counts are streamed to him from wall-clock time.
final class WarTableReel {

    /// Wall-clock ticks into the reel at which each seat is taken.
    private static final int[] SEAT_TICKS = {475, 565};

    private static WarHallCapture.Shot[] seats = new WarHallCapture.Shot[0];
    private static int seat;

    private WarTableReel() {}

    private static ServerPlayer player;
    private static int originX;
    private static int originZ;
    private static int tick;
    private static long startNanos;
    private static int lastLogged = -1;

    private static long revision = 100L;
    /// The sides of the first active war in the theatre.
    private static String attacker = "";
    private static String defender = "";

    private static boolean listening;

    static void start(ServerPlayer who, int ox, int oz, WarTableView theatre, WarHallCapture.Shot mid, WarHallCapture.Shot hall) {
        player = who;
        originX = ox;
        originZ = oz;
        tick = 0;
        startNanos = System.nanoTime();
        for (WarTableView.WarLine war : theatre.wars()) {
            if ("active".equals(war.end())) {
                attacker = war.attacker();
                defender = war.defender();
                break;
            }
        }
        seats = new WarHallCapture.Shot[]{mid, hall};
        seat = 0;
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> step());
        }
        Murimcraft.LOGGER.info("MURIM_CAPTURE war_table_reel attacker={} defender={}", attacker, defender);
    }

    private static void step() {
        if (player == null || attacker.isEmpty()) return;
        tick++;
        // At 6000 server ticks the reel stops; it rearms only through another start, which clears
        // the count.
        if (tick > 6000) { // safety cap: the reel stops itself
            player = null;
            return;
        }
        // Seat changes follow real time in 50 ms beats, not server ticks, so a slow server still
        // reaches each seat on time; seat 475 comes after 23.75 s.
        int wall = (int) ((System.nanoTime() - startNanos) / 50_000_000L);
        // Move to the next seat once its time has come.
        if (seat < seats.length && seat < SEAT_TICKS.length && wall >= SEAT_TICKS[seat]) {
            WarHallCapture.Shot shot = seats[seat++];
            if (shot != null) {
                player.teleportTo(player.level(), shot.x(), shot.y() - player.getEyeHeight(), shot.z(),
                        java.util.Set.of(), shot.yaw(), shot.pitch(), true);
            }
        }
        if (tick % 10 != 0) return;
        // Story time follows wall time in 50 ms beats, shifted by the reel offset property.
        int t = (int) ((System.nanoTime() - startNanos) / 50_000_000L)
                - Integer.getInteger("murimcraft.reel.offset", 250);
        // Unit positions by story time: the cult column moves once, Hua's column twice.
        int[] cult = t < 150 ? new int[]{5, 4} : new int[]{4, 4};
        int[] hua = t < 140 ? new int[]{2, 3} : t < 190 ? new int[]{3, 3} : new int[]{3, 4};
        // The commanders follow later.
        int[] cultCmd = t < 200 ? new int[]{5, 4} : new int[]{4, 4};
        int[] huaCmd = t < 230 ? new int[]{2, 3} : new int[]{3, 3};
        int contact = Math.max(0, t - 220);
        // After contact the cult loses two troops every 12 beats and Hua two every 10.
        int cultTroops = Math.max(6, 44 - (contact / 12) * 2);
        int huaTroops = Math.max(4, 36 - (contact / 10) * 2);
        List<WarToken> tokens = new ArrayList<>();
        tokens.add(new WarToken(attacker, false, cult[0], cult[1], cultTroops));
        tokens.add(new WarToken(attacker, true, cultCmd[0], cultCmd[1], 1));
        tokens.add(new WarToken(defender, false, hua[0], hua[1], huaTroops));
        tokens.add(new WarToken(defender, true, huaCmd[0], huaCmd[1], 1));
        tokens.add(new WarToken("murimcraft:shaolin", false, 3, 6, 14));
        // Logs once for each 50-beat span of story time, not once for every update.
        if (t / 50 != lastLogged) {
            lastLogged = t / 50;
            Murimcraft.LOGGER.info("MURIM_CAPTURE war_table_reel t={} cult={},{} troops={} hua={},{} troops={}",
                    t, cult[0], cult[1], cultTroops, hua[0], hua[1], huaTroops);
        }
        int bx = WarSurface.cellOfChunk(originX);
        int bz = WarSurface.cellOfChunk(originZ);
        // Tokens are sent as board offsets moved onto absolute cells; each send raises the
        // revision so the client takes the newest state.
        Broadcast.send(player, new WarMapSync(false, ++revision, bx + WarMapCapture.CHUNKS / 4,
                bz + WarMapCapture.CHUNKS / 4,
                tokens.stream().map(k -> k.shifted(bx, bz)).toList(), List.of()));
    }
}
