package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.KillList;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.TangCity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Who may walk the Tang inner ground, the gate guard's answer to players asking
 * to join, and the trespass crime for anyone found inside without leave.
 */
public final class TangInnerHall {
    private TangInnerHall() {}

    /** The offence: walking the inner ground without leave. */
    public static final String CRIME = "trespass";
    public static final String GATE_ROLE = "tang_gate_guard";

    /** Half-width of the avenue in front of the inner hall that received visitors may walk. */
    static final int AVENUE = 10;
    /** Margin around the inner hall that still counts as inside it. */
    static final int HALL_MARGIN = 2;

    /**
     * Players currently latched as trespassers, so the crime fires once per entry. Cleared on
     * server start, so a restart lets a player still inside be flagged again.
     */
    private static final Set<UUID> INSIDE = new HashSet<>();

    static void register() {
        // A fresh server start forgets every latch; without this, an integrated server reopened in
        // the same JVM would keep old entries and stay silent.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> INSIDE.clear());
        NeoForge.EVENT_BUS.addListener(TangInnerHall::onTick);

        TalkOptions.register(TalkOption.of("tang_ask_join", 94,
                (n, p) -> n instanceof SectVillager v
                        && GATE_ROLE.equals(v.cityRole())
                        && MurimAttachments.get(p).sect().isEmpty()
                        && !TangClan.state(p).received(),
                (n, p) -> TalkOption.Reply.say(Component.translatable(
                        "murimcraft.tang.gate_guard." + askAtGate(p)))));
    }

    /**
     * The gate guard's answer to a player asking to join: {@code "sect"}, {@code "hated"},
     * {@code "sealed"} or {@code "sent"}. A {@code "sent"} answer marks the player as received.
     */
    public static String askAtGate(ServerPlayer player) {
        if (MurimAttachments.get(player).sect().isPresent()) return "sect";
        if (hated(player)) return "hated";
        // Checked before marking the player received, so a sealed gate never leaves a stale
        // invitation behind.
        if (TangGate.shuts(player.level(), TangClan.SECT)) return "sealed";
        // The only place that sets received; every earlier answer returns without changing state.
        TangClan.set(player, TangClan.state(player).withReceived(true));
        return "sent";
    }

    /** Hostile to the clan, a deserter, or on its kill list. */
    private static boolean hated(ServerPlayer player) {
        return TangClan.attitude(player) == Standing.Attitude.HOSTILE
                || TangClan.state(player).deserter()
                || KillList.listed(player.level().getServer(), TangClan.SECT,
                        player.getUUID());
    }

    /**
     * Received at the gate, not hated, and either without a sect or of the Tang.
     */
    public static boolean received(ServerPlayer player) {
        // being hated cancels the invitation
        if (!TangClan.state(player).received() || hated(player)) return false;
        Optional<Identifier> sect =
                MurimAttachments.get(player).sect();
        // A player of any other sect is never received, even if the flag was set before he joined
        // it.
        return sect.isEmpty() || sect.get().equals(TangClan.SECT);
    }

    /**
     * May a received visitor stand at this {@code (x, z)}?
     *
     * <p>Inside the inner hall itself, or on the avenue in front of it.
     */
    public static boolean approach(TangCity.Plan plan, int x, int z) {
        TangCity.Hall hall = plan.hall(TangCity.HallKind.INNER_HALL);
        // The hall counts as inside with a margin of HALL_MARGIN blocks, so standing just past its
        // walls is still allowed.
        if (hall.contains(x, z, HALL_MARGIN)) return true;
        // The avenue runs from the hall's z1 edge to 63 blocks south of the city centre, within
        // AVENUE blocks of the centre line; e.g. with centre x 0, x from -10 to 10.
        return Math.abs(x - plan.centreX()) <= AVENUE
                && z >= hall.z1() && z <= plan.centreZ() + 63;
    }

    /** Tang members whose story has reached the inner hall. */
    public static boolean allowed(Player player) {
        boolean tang = MurimAttachments.get(player).sect()
                .filter(TangClan.SECT::equals).isPresent();
        return tang && TangStory.innerHall(player);
    }

    /**
     * Is this player on the inner ground without leave?
     *
     * <p>Creative and spectator players are never trespassers.
     */
    public static boolean trespasser(ServerLevel level, Player player) {
        return trespasser(TangCity.of(level.getSeed()), player,
                player.getBlockX(), player.getBlockZ());
    }

    public static boolean trespasser(TangCity.Plan plan, Player player,
                                     int x, int z) {
        // Checked first so game-mode players never reach the sect or story lookups.
        if (player.isCreative() || player.isSpectator()) return false;
        if (!TangCity.innerGround(plan, x, z)) return false;
        if (allowed(player)) return false;
        // received visitors may use the inner hall and its avenue
        if (player instanceof ServerPlayer sp && received(sp)
                && approach(plan, x, z)) {
            return false;
        }
        return true;
    }

    /**
     * Once a second, flags players who have stepped onto the inner ground without
     * leave. The latch clears when they are no longer trespassing.
     */
    private static void onTick(ServerTickEvent.Post e) {
        // Runs on ticks 7, 27, 47..., once every 20 ticks; only overworld players are checked.
        if (e.getServer().getTickCount() % 20 != 7) return;
        ServerLevel level = e.getServer().overworld();
        for (ServerPlayer p : level.players()) {
            if (!trespasser(level, p)) {
                INSIDE.remove(p.getUUID());
                continue;
            }
            // Add returns false when the player was already latched, so a lingering trespasser is
            // flagged only once until he leaves.
            if (!INSIDE.add(p.getUUID())) continue;
            // Once per entry, not once per second.
            p.sendSystemMessage(Component.translatable("murimcraft.tang.trespass"));
            Crimes.commit(p, p.blockPosition(), CRIME, 0, null);
        }
    }
}
