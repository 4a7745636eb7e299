/*
 * Admin wand that cycles through NPC variant ids and places the selected variant by handing a
 * rebuilt click to that variant's spawn egg. options and label feed the inherited cycling from
 * CyclingAdminTool, and selected reads the current id back off the wand stack in useOn.
 * Shift-click goes to the inherited use. apply only sends an aim hint. A placement is logged
 * through AdminTool.log only when the egg consumed the action.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.npc.NpcVariant;
import com.syrobex.murimcraft.npc.NpcVariants;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Admin authoring wand that places one NPC variant. Default use applies the selected variant's
 * spawn egg to the clicked block, so vanilla spawn-egg rules decide where it can land; shift-use
 * cycles the variant. A fresh egg stack is used for placement, leaving the wand untouched.
 */
public final class NpcSpawnerWandItem extends CyclingAdminTool {

    public static final String NAME = "npc_spawner_wand";

    /**
     * Built from NpcVariants.ALL in the same order, so cycling follows variant order and each
     * option matches a key of NpcSpawnEggs.EGGS.
     */
    private static final List<String> VARIANTS =
            NpcVariants.ALL.stream().map(NpcVariant::id).toList();

    public NpcSpawnerWandItem(final Item.Properties properties) {
        super(properties, NAME);
    }

    @Override
    protected List<String> options() {
        return VARIANTS;
    }

    @Override
    protected Component label(final String option) {
        // Linear scan by id. An option with no matching variant is shown as its raw id.
        return NpcVariants.ALL.stream()
                .filter(v -> v.id().equals(option))
                .findFirst()
                .map(v -> Component.literal(v.label()))
                .orElse(Component.literal(option));
    }

    @Override
    protected boolean apply(
            final ServerPlayer player, final ItemStack wand, final String option) {
        player.sendSystemMessage(Component.translatable("item.murimcraft.npc_spawner_wand.aim"));
        // Only sends the aim hint and reports false. Placement needs a clicked block, so it
        // happens in useOn.
        return false;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // On the client, or for a player that is not a server player, this returns SUCCESS without
        // acting. The server-side call does the work.
        if (!(context.getPlayer() instanceof ServerPlayer admin)
                || !(context.getLevel() instanceof ServerLevel level))
            return InteractionResult.SUCCESS;
        // Permission is checked before the shift branch, so a player without permission cannot
        // cycle either.
        if (!AdminTool.permit(admin, NAME)) return InteractionResult.FAIL;
        if (admin.isShiftKeyDown()) return use(level, admin, context.getHand());

        final String variant = selected(context.getItemInHand());
        final var egg = NpcSpawnEggs.EGGS.get(variant);
        // FAIL when the selected id has no egg in EGGS.
        if (egg == null) return InteractionResult.FAIL;
        // A fresh egg stack carries the egg's default entity data, and whatever the egg does to
        // its stack leaves the wand untouched.
        final ItemStack eggStack = new ItemStack(egg.get());
        // The hit result copies the clicked location, face and block, with false marking the hit
        // as not inside a block, so the egg's own placement rules apply.
        final InteractionResult result = egg.get()
                .useOn(
                        new UseOnContext(
                                level,
                                admin,
                                context.getHand(),
                                eggStack,
                                new BlockHitResult(
                                        context.getClickLocation(),
                                        context.getClickedFace(),
                                        context.getClickedPos(),
                                        false)));
        if (result.consumesAction()) AdminTool.log(admin, NAME, variant + ' ' + context.getClickedPos().toShortString());
        // Any result that consumes the action becomes SUCCESS; every other result becomes FAIL.
        return result.consumesAction() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
