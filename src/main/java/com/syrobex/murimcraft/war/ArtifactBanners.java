/*
 * Collects war banners from divine artifacts that players hold in the artifact ledger. Only terror
 * and authority artifacts count, and only when the holder is online, alive, in the overworld,
 * matches the artifact's alignment, carries the marked item in a slot that passes the binding
 * check, and rules at least one holding. Each such bearer yields one banner per side at his war
 * cell. The sides are his holdings' factions plus his own sect.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * War banners raised by divine artifacts carried by players who rule a
 * holding.
 */
final class ArtifactBanners {

    private ArtifactBanners() {}

    static List<WarSim.Banner> of(MinecraftServer server) {
        var out = new ArrayList<WarSim.Banner>();
        // Built only on first need, so the realm is scanned at most once per call and not at all
        // when no bearer gets that far.
        Map<UUID, Set<String>> rulers = null;
        for (var row : ArtifactLedger.get(server).rows()) {
            if (row.state() != ArtifactLedger.State.HELD_PLAYER || row.holder().isEmpty()) continue;
            var def = Artifacts.def(server.registryAccess(), row.id());
            if (def == null) continue;
            // Only terror and authority artifacts raise a banner.
            String property = def.property().id();
            boolean terror = property.equals("terror");
            if (!terror && !property.equals("authority")) continue;

            var p = server.getPlayerList().getPlayer(row.holder().get());
            if (p == null || !p.isAlive() || p.level().dimension() != Level.OVERWORLD) continue;
            // A demonic bearer needs a demonic artifact and a non-demonic bearer a non-demonic
            // one; any mismatch raises no banner.
            if (Demonic.is(p) != (def.alignment() == DivineArtifact.Alignment.DEMONIC)) continue;
            if (!carries(p, row.serial())) continue;

            if (rulers == null) rulers = rulers(server);
            Set<String> sides = rulers.get(p.getUUID());
            // No entry means the bearer rules no holding.
            if (sides == null) continue;
            // The bearer's sect marches under the banner too.
            MurimAttachments.get(p).sect().ifPresent(s -> sides.add(s.toString()));

            var r = def.property();
            // Missing properties default to 0.10 strength, 0.10 morale and 1 cell; army_cells 2.5
            // rounds to a reach of 3.
            double strength = r.get("army_strength", 0.10F);
            double morale = r.get("army_morale", 0.10F);
            int reach = Math.round(r.get("army_cells", 1.0F));
            int cx = WarSurface.cellOf(p.getBlockX());
            int cz = WarSurface.cellOf(p.getBlockZ());
            for (String side : sides) {
                out.add(new WarSim.Banner(side, cx, cz, reach, strength, morale, terror));
            }
        }
        return out;
    }

    private static boolean carries(ServerPlayer p, long serial) {
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var m = Artifacts.mark(inv.getItem(i));
            // Only the first slot with this serial is tested; its binding answer decides.
            if (m != null && m.serial() == serial) return Binding.answers(p, inv.getItem(i));
        }
        return false;
    }

    private static Map<UUID, Set<String>> rulers(MinecraftServer server) {
        var out = new HashMap<UUID, Set<String>>();
        for (var h : Realm.found(server).holdings()) {
            h.ruler().ifPresent(id -> {
                var sides = out.computeIfAbsent(id, k -> new LinkedHashSet<>());
                // A ruler whose holdings all lack a faction still gets an entry, with an empty set
                // that may later gain his sect.
                if (h.faction() != null && !h.faction().isEmpty()) sides.add(h.faction());
            });
        }
        return out;
    }
}
