/*
 * Item that, used on an unripe herb crop, advances it by one age step, at most once per position,
 * as tracked by the dusted flag in FieldLedger. On the server it refuses ripe or already-dusted
 * crops with an action-bar message. Otherwise it grows the crop, rewrites the ledger entry keeping
 * spirit and ripeAt, and hands a crop that has just ripened to SpiritField.onRipe. It then spawns
 * particles and consumes one item.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** 灵土粉——对未熟的草药作物使用,催长一档;每株只能撒一次。 */
public final class SpiritSoilDustItem extends Item {
    public SpiritSoilDustItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState state = context.getLevel().getBlockState(pos);

        // Non-herb blocks pass, so other use handling can take over.
        if (!(state.getBlock() instanceof HerbCropBlock crop)) return InteractionResult.PASS;
        // The client only reports success; all checks and changes happen on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // The player may be absent, and say and the consume step both handle null.
        var player = context.getPlayer() instanceof ServerPlayer sp ? sp : null;

        if (crop.isMaxAge(state)) {
            say(player, "murimcraft.spirit_soil.ripe");
            return InteractionResult.SUCCESS;
        }

        FieldLedger ledger = FieldLedger.get(level);
        var entry = ledger.get(pos);
        if (entry != null && entry.dusted()) {
            say(player, "murimcraft.spirit_soil.once");
            return InteractionResult.SUCCESS;
        }

        // 长一档,并在账上记下已撒过;长到成熟就记成熟时刻
        int age = crop.getAge(state) + 1;
        // Only clients are updated; no neighbour update flag is passed.
        level.setBlock(pos, crop.getStateForAge(age), Block.UPDATE_CLIENTS);
        // Without an entry, a non-spirit entry is created with the not-ripe sentinel, which marks
        // the spot as dusted.
        ledger.put(pos, new FieldLedger.Entry(entry != null && entry.spirit(),
                entry == null ? Long.MIN_VALUE : entry.ripeAt(), true));
        // The ledger is written first because onRipe reads that entry; it stamps a time only for
        // spirit entries.
        if (age >= crop.getMaxAge()) SpiritField.onRipe(level, pos);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 6, 0.25, 0.2, 0.25, 0);

        // One dust is used unless the player has infinite materials; a use with no player also
        // consumes it.
        if (player == null || !player.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void say(ServerPlayer player, String key) {
        if (player != null) player.sendSystemMessage(Component.translatable(key), true);
    }
}
