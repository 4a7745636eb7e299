package com.syrobex.murimcraft.realm.ai;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.war.HierarchyCommanderGate;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarOrders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The war-backed port: armies are the faction's non-commander units with troops, and orders go
 * through the same command gate a player's order meets.
 */
public final class WarMusterPort implements ArmyPort {
    /**
     * Refused orders are logged here, since the caller only receives a boolean.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The rank the AI leader commands with. */
    private static final int RANK =
            HierarchyCommanderGate.Ladder.ELDER.ordinal();

    /**
     * Builds one view per field unit of the faction; commanders and units with no troops are not
     * armies the planner may move.
     */
    @Override
    public List<Snapshot.ArmyView> armies(MinecraftServer server, String faction) {
        WarLedger ledger = WarLedger.get(server);
        List<Snapshot.ArmyView> out = new ArrayList<>();
        // Units are read from the war ledger on every call, so the list reflects the current
        // campaign.
        for (WarCampaign.Unit u : ledger.campaign().units()) {
            if (!u.sect().equals(faction) || u.commander() || u.troops() <= 0) continue;
            String order = u.order().id();
            int tx = u.targetX(), tz = u.targetZ();
            // A pending order for this faction and war overrides the unit's own; the last one wins.
            for (WarOrders.Pending p : ledger.campaign().orders()) {
                // A pending order with an empty war id applies to every war of the faction.
                if (p.sect().equals(faction)
                        && (p.warId().isEmpty() || p.warId().equals(u.warId()))) {
                    // The loop does not stop at the first match, so the last matching pending
                    // order in the list replaces the unit's order and target.
                    order = p.kind(); tx = p.x(); tz = p.z();
                }
            }
            out.add(new Snapshot.ArmyView(u.warId(), u.cellX(), u.cellZ(), u.morale(),
                    order, tx, tz));
        }
        return out;
    }

    @Override
    public boolean playerHeld(MinecraftServer server, String faction, String warId, int graceMinutes) {
        return WarCampaign.playerHeld(server, faction, warId, graceMinutes);
    }

    /**
     * Returns whether the command gate accepted; the AI acts at ELDER rank under a "(AI)" leader
     * name.
     */
    @Override
    public boolean order(MinecraftServer server, String faction, Intent.Order order) {
        // The command gate decides, as it does for a player's order.
        var answer = WarCampaign.command(server, Identifier.parse(faction), order.kind(), "army",
                order.cellX(), order.cellZ(), false, order.warId(),
                Realm.factionName(faction) + " Leader (AI)", RANK);
        // The refusal key is logged so a refused AI order can be traced.
        if (!answer.ok()) {
            LOGGER.info("RealmAi {}: {} {},{} on {} refused ({})", faction, order.kind(),
                    order.cellX(), order.cellZ(), order.warId(), answer.key());
        }
        return answer.ok();
    }
}
