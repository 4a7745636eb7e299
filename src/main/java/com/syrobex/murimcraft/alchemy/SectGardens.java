/*
 * Treats blocks inside this mod's sect structures as owned by a sect, and turns a block break
 * there by a non-creative outsider into a theft. onBreak finds the owning sect with ownerAt and
 * checks the breaker with outsider. It then calls theft, which records a faction deed, tells the
 * player and sets nearby warriors of that sect on them, and finally files a crime valued from the
 * broken block's item. When the static testOwner hook is set, it replaces the structure lookup
 * entirely.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.crime.Stolen;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * 宗门园地——宗门结构范围内的方块归该宗所有。外人在别宗结构里动土即为盗窃:
 * 记门派恶行、按 {@link Crimes} 立案(赃物按 {@link Stolen} 估价),并惊动附近的宗门武者。
 */
public final class SectGardens {
    /**
     * One key serves as both the faction deed and the crime id, so theft and Crimes.commit record
     * the act under the same name.
     */
    public static final String DEED = "garden_theft";

    /** 盗窃时惊动宗门武者的范围(格)。 */
    public static final int ALARM_RADIUS = 24;

    /** 按路径名认作宗门领地的结构;{@code seat_*} 结构另行识别。 */
    private static final List<String> SITES = List.of("mount_hua", "wudang", "shaolin", "namgung",
            "emei", "qingcheng", "kunlun", "demonic_outpost");

    /** 测试用:非空时 {@code ownerAt} 直接交由它判定。 */
    public static @Nullable BiFunction<ServerLevel, BlockPos, Optional<Identifier>> testOwner;

    private SectGardens() {
    }

    /** pos 所在宗门结构对应的宗门:{@code seat_*} 去前缀,demonic_outpost 归天魔。不在宗门结构内 → empty。 */
    public static Optional<Identifier> ownerAt(ServerLevel level, BlockPos pos) {
        // The test hook decides alone; the structure manager is not consulted at all.
        if (testOwner != null) return testOwner.apply(level, pos);
        // A map of structures whose bounds contain pos; an empty map means pos is outside every
        // structure.
        var here = level.structureManager().getAllStructuresAt(pos);
        if (here.isEmpty()) return Optional.empty();
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // The first structure that qualifies, in the map's iteration order, decides the owner.
        for (var structure : here.keySet()) {
            var id = registry.getKey(structure);
            // Unregistered structures and those outside the murimcraft namespace are skipped.
            if (id == null || !"murimcraft".equals(id.getNamespace())) continue;
            var path = id.getPath();
            // Any seat_ structure counts without checking SITES, e.g. murimcraft:seat_wudang
            // yields murimcraft:wudang; murimcraft:demonic_outpost yields
            // murimcraft:heavenly_demon.
            if (path.startsWith("seat_")) path = path.substring("seat_".length());
            else if (!SITES.contains(path)) continue;
            return Optional.of(Identifier.fromNamespaceAndPath("murimcraft",
                    "demonic_outpost".equals(path) ? "heavenly_demon" : path));
        }
        return Optional.empty();
    }

    /** 无宗门,或既非本门也非盟门 → 外人。 */
    public static boolean outsider(Optional<Identifier> playerSect, Identifier sect) {
        // Examples: no sect gives true; the same sect gives false; a sect allied through
        // Factions.allied gives false.
        return playerSect.map(mine -> !mine.equals(sect) && !Factions.allied(mine, sect))
                .orElse(true);
    }

    /** 非创造模式的外人在宗门结构内破坏方块:记盗窃,并按该方块的物品估价立案。 */
    public static void onBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Creative players are exempt before any structure lookup is done.
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE) return;
        ownerAt(level, pos).ifPresent(sect -> {
            if (outsider(MurimAttachments.get(player).sect(), sect)) {
                // The deed, message and alarm fire first, and then the crime is filed with the
                // value of the block's item form.
                theft(player, sect);
                Crimes.commit(player, pos, SectGardens.DEED,
                        Stolen.value(level.registryAccess(),
                                new ItemStack(level.getBlockState(pos).getBlock().asItem())),
                        null);
            }
        });
    }

    /**
     * Public, so callers can also report a theft without a block break; the deed is recorded only
     * if the sect maps to a faction.
     */
    public static void theft(ServerPlayer player, Identifier sect) {
        Factions.ofSect(player.level().registryAccess(), sect)
                .ifPresent(faction -> Factions.deed(player, DEED, faction));
        if (TangClan.SECT.equals(sect)) TangClan.noteDeed(player, DEED);
        // The sect name key is built as sect.<namespace>.<path>, e.g. sect.murimcraft.wudang.
        player.sendSystemMessage(Component.translatable("murimcraft.garden.theft",
                Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath())));
        // 范围内该宗的武者都以盗者为目标
        AABB box = player.getBoundingBox().inflate(ALARM_RADIUS);
        // The box reaches 24 blocks out on every side of the player's bounding box; only
        // SectVillager warriors whose sect equals the robbed one are retargeted.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, box,
                m -> m instanceof SectVillager v && v.isWarrior() && v.sect().equals(sect)))
            mob.setTarget(player);
    }
}
