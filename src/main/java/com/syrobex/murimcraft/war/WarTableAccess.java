package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

/**
 * Who may use the battle table and issue orders from it, per the
 * {@code WAR_TABLE_MIN_RANK} game rule.
 */
public final class WarTableAccess {
    private WarTableAccess() {}

    public static boolean admin(ServerPlayer player) {
        // Needs both gamemaster permission and creative or spectator mode; survival operators go
        // through the rank checks.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                && (player.gameMode() == GameType.CREATIVE
                || player.gameMode() == GameType.SPECTATOR);
    }

    /** May this player open a battle table right now? */
    public static boolean mayUse(ServerPlayer player) {
        if (admin(player)) return true;
        if (MurimAttachments.get(player).sect().isEmpty()) return false;
        // Compares ladder positions; a rank at or above the game-rule floor may open the table.
        return HierarchyCommanderGate.ladder(WarAuthority.rankId(player)).ordinal()
                >= minRank(player.level().getServer()).ordinal();
    }

    /** The sect-rank floor (MurimGameRules.WAR_TABLE_MIN_RANK), clamped to the ladder. */
    public static HierarchyCommanderGate.Ladder minRank(MinecraftServer server) {
        int step = server.overworld().getGameRules()
                .get(MurimGameRules.WAR_TABLE_MIN_RANK.get());
        HierarchyCommanderGate.Ladder[] steps = HierarchyCommanderGate.Ladder.values();
        // Out-of-range rule values pin to the lowest or highest ladder step instead of throwing.
        return steps[Math.max(0, Math.min(steps.length - 1, step))];
    }

    /** May this player author an order of this size? */
    public static boolean mayOrder(ServerPlayer player, WarSize size) {
        if (admin(player)) return true;
        Optional<Identifier> sect = MurimAttachments.get(player).sect();
        // Sect members still need command rights for the order's size; the table rank floor is not
        // consulted here.
        return !sect.isEmpty() && HierarchyCommanderGate.INSTANCE.mayCommand(
                WarAuthority.rankId(player), size);
    }
}
