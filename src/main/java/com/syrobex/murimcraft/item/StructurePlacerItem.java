/*
 * Admin wand that places MurimCraft structures and city templates by running a vanilla place
 * command. Its options are the built-in STRUCTURES followed by "city/"-prefixed ids from
 * CityCatalogue, cached on first use. A plain click targets the block above the one clicked, warns
 * when that spot lies in a claimed site, runs the command built by command, and logs the
 * placement. Shift-click goes to the inherited use, and apply only sends an aim hint.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.claim.ClaimService;
import com.syrobex.murimcraft.village.city.CityCatalogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Admin authoring wand for MurimCraft structures. Default use places the selected structure above
 * the clicked block through a vanilla {@code place} command; shift-use cycles.
 */
public final class StructurePlacerItem extends CyclingAdminTool {

    public static final String NAME = "structure_placer";
    /** Built-in structure ids. */
    public static final List<String> STRUCTURES = List.of(
            "alliance_city",
            "armoury_of_ten_calamities",
            "bandit_camp",
            "black_market",
            "cultivator_tomb",
            "demonic_city",
            "demonic_cult_seat",
            "demonic_great_farm",
            "demonic_greenhouse",
            "demonic_hamlet",
            "demonic_mine",
            "demonic_nether_village",
            "demonic_outpost",
            "demonic_river_dock",
            "demonic_sea_harbor",
            "demonic_tavern",
            "demonic_town",
            "demonic_village",
            "demonic_windmill",
            "emei",
            "kaifeng",
            "kunlun",
            "longquan",
            "meteor_crater",
            "mount_hua",
            "namgung",
            "orthodox_town",
            "orthodox_village",
            "qingcheng",
            "seat_emei",
            "seat_kunlun",
            "seat_mount_hua",
            "seat_namgung",
            "seat_qingcheng",
            "seat_shaolin",
            "seat_wudang",
            "shaolin",
            "spear_master",
            "tang_city",
            "wudang",
            "five_poisons",
            "thunderbolt_hall",
            "north_sea_ice_palace",
            "beast_palace",
            "eastern_sea_palace");

    /** City template ids carry this prefix. */
    public static final String CITY = "city/";

    /** Built-in structures first, city templates after; built once on first use. */
    private static volatile List<String> options;

    public StructurePlacerItem(final Item.Properties properties) {
        super(properties, NAME);
    }

    /**
     * The catalogue is read only on the first call, so later CityCatalogue changes are not seen.
     * Concurrent first calls may each build a list; volatile makes whichever was written visible
     * to other threads.
     */
    public static List<String> all() {
        var cached = options;
        if (cached == null) {
            final var list = new ArrayList<String>(STRUCTURES);
            for (final var e : CityCatalogue.all()) list.add(CITY + e.id());
            // List.copyOf gives an unmodifiable list, so callers cannot alter the cached options.
            options = cached = List.copyOf(list);
        }
        return cached;
    }

    @Override
    protected List<String> options() {
        return all();
    }

    @Override
    protected Component label(final String option) {
        // Underscores and slashes become spaces, so "demonic_cult_seat" shows as "demonic cult
        // seat".
        return Component.literal(option.replace('_', ' ').replace('/', ' '));
    }

    /**
     * For id "kaifeng" at (10, 65, -3), the result is "place structure murimcraft:kaifeng 10 65
     * -3". A "city/..." id at the same position gives "place template murimcraft:city/... 10 64
     * -3".
     */
    public static String command(final String id, final BlockPos clicked) {
        return id.startsWith(CITY)
                // Templates are placed one block lower than structures.
                ? "place template murimcraft:" + id + ' ' + clicked.getX() + ' ' + (clicked.getY() - 1)
                        + ' ' + clicked.getZ()
                : "place structure murimcraft:" + id + ' ' + clicked.getX() + ' ' + clicked.getY() + ' '
                        + clicked.getZ();
    }

    @Override
    protected boolean apply(
            final ServerPlayer player, final ItemStack wand, final String option) {
        player.sendSystemMessage(Component.translatable("item.murimcraft.structure_placer.aim"));
        // Only sends the aim hint and reports false. Placement needs a clicked block and happens
        // in useOn.
        return false;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // On the client, or for a player that is not a server player, this returns SUCCESS without
        // acting.
        if (!(context.getPlayer() instanceof ServerPlayer admin)
                || !(context.getLevel() instanceof ServerLevel level))
            return InteractionResult.SUCCESS;
        // Permission is checked before the shift branch, so a player without permission cannot
        // cycle either.
        if (!AdminTool.permit(admin, NAME)) return InteractionResult.FAIL;
        if (admin.isShiftKeyDown()) return use(level, admin, context.getHand());

        final String structure = selected(context.getItemInHand());
        // Clicking y 64 gives pos y 65. Structures start at 65, and templates, after command
        // subtracts one, start at 64.
        final var pos = context.getClickedPos().above();
        // Warn when placing inside a claimed site.
        ClaimService.siteAt(level, pos).ifPresent(site -> admin.sendSystemMessage(Component.translatable(
                "item.murimcraft.structure_placer.claim_warning",
                site.kind().name().toLowerCase(Locale.ROOT))));
        // The command's outcome is not inspected here, so the log entry and SUCCESS follow
        // regardless.
        run(admin, command(structure, pos));
        AdminTool.log(admin, NAME, structure + ' ' + pos.toShortString());
        return InteractionResult.SUCCESS;
    }
}
