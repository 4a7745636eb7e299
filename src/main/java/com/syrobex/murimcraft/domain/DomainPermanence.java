package com.syrobex.murimcraft.domain;

import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.aftermath.BlockModes;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Block damage mode for domain openings. */
final class DomainPermanence {
    private DomainPermanence() {}

    /** The effective block mode; non-player casters are capped at TEMPORARY. */
    static BlockDamageMode mode(ServerLevel level, LivingEntity caster, Identifier technique) {
        BlockDamageMode m = BlockModes.effective(level, caster, technique);
        // Players keep their effective mode; any other caster is limited to at most TEMPORARY, so
        // it cannot leave permanent block damage.
        return caster instanceof ServerPlayer ? m : m.min(BlockDamageMode.TEMPORARY);
    }
}
