package com.syrobex.murimcraft.living;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Where Kaifeng's rulings are heard: at the prefecture yamen landmark, looked
 * up through {@link KaifengFrame}.
 */
public final class KaifengCourt {

    /** The landmark the court sits at. */
    public static final String YAMEN = "kaifeng_prefecture_yamen";

    private KaifengCourt() {}

    /** Where the court sits. Empty when the city's frame cannot place the landmark. */
    public static Optional<BlockPos> column(MinecraftServer server) {
        // Must equal KaifengAnchors.YAMEN, or the court cannot be placed from the plan.
        return KaifengFrame.get(server).world(YAMEN);
    }
}
