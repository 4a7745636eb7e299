package com.syrobex.murimcraft.settlement.event;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Where a siege can happen: a settlement's dimension, center, kind, radius and name.
 *
 * <p>A site is either a structure worldgen already placed ({@link SettlementLocator#nearest}) or
 * a raw point ({@link #here}).
 */
public record SettlementSite(Identifier dimension, BlockPos center, SettlementKind kind, int radius, String name) {

    public SettlementSite {
        center = center.immutable();
        // The radius is raised to at least 4 so area and approach are never degenerate.
        if (radius < 4) radius = 4;
        // The kind's name is the fallback so a site's name is never blank.
        if (name == null || name.isBlank()) name = kind.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Worded for a player rather than a registry key. */
    public String display() {
        return kind.display();
    }

    public String key() {
        // Ledger key built from dimension and exact center block; moving the center by one block
        // gives a new key and so a fresh baseline.
        return dimension + "@" + center.getX() + "," + center.getY() + "," + center.getZ();
    }

    /** The settlement itself, for finding what is inside it. */
    public AABB area() {
        // Box spans the radius each way horizontally and 16 blocks up and down; a village makes a
        // 64x32x64 box.
        return new AABB(center).inflate(radius, 16, radius);
    }

    /** The settlement plus a 48-block ring of ground around it. */
    public AABB approach() {
        // Vertical reach grows to 24 each way; a village's approach is 160 blocks across.
        return new AABB(center).inflate(radius + 48, 24, radius + 48);
    }

    /** A site for a place that has no structure of its own. The kind still sizes it. */
    public static SettlementSite here(ServerLevel level, BlockPos pos, SettlementKind kind) {
        return new SettlementSite(level.dimension().identifier(), pos.immutable(), kind,
                kind.radius, kind.name().toLowerCase(java.util.Locale.ROOT));
    }
}
