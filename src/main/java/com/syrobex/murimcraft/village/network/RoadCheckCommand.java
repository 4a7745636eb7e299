/*
 * Handles the admin command roads check, whose optional radius defaults to 32 and is limited to
 * 4..96. It refuses to run unless every chunk around the caller is loaded. It then scans with
 * RoadProfileCheck twice, reports per-rule counts, echoes up to eight violations and returns their
 * total.
 */
package com.syrobex.murimcraft.village.network;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** 읽기 전용 로드 프로파일 점검기. 고치지 않고 위반 수와 앞의 몇 건만 돌려준다. */
public final class RoadCheckCommand {
    private RoadCheckCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
                .then(MurimPerms.admin("roads")
                        .then(MurimPerms.admin("check")
                                .executes(c -> run(c, 32))
                                .then(MurimPerms.arg("radius", IntegerArgumentType.integer(4, 96))
                                        .executes(c -> run(c, IntegerArgumentType.getInteger(c, "radius"))))))
        );
    }

    private static int run(CommandContext<CommandSourceStack> c, int radius) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        BlockPos origin = BlockPos.containing(source.getPosition());
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        // Example: radius 32 gives 32>>4 = 2 and a fringe of 3, so a 7 by 7 chunk square around
        // the caller's chunk must be loaded; radius 4 still checks 3 by 3.
        int fringe = (radius >> 4) + 1; // 반경보다 한 청크 더 넓게 로드 여부를 확인한다
        for (int x = cx - fringe; x <= cx + fringe; x++) {
            for (int z = cz - fringe; z <= cz + fringe; z++) {
                // A single unloaded chunk aborts with result 0 before any scan runs.
                if (!level.hasChunk(x, z)) {
                    source.sendFailure(Component.literal("roads check: chunk "
                            + x + " " + z + " is not loaded; use a smaller radius"));
                    return 0;
                }
            }
        }

        // R1 hits from this scan are only counted as drops, while every other rule from it goes to
        // hard.
        List<RoadProfileCheck.Violation> roadOnly =
                RoadProfileCheck.scan(level, origin, radius, 8);
        long drop = roadOnly.stream().filter(v -> v.rule() == RoadProfileCheck.Rule.R1).count();
        List<RoadProfileCheck.Violation> hard = roadOnly.stream()
                .filter(v -> v.rule() != RoadProfileCheck.Rule.R1).toList();
        // R3는 인자 16으로 다시 스캔한 결과에서만 센다.
        List<RoadProfileCheck.Violation> path =
                RoadProfileCheck.scan(level, origin, radius, 16).stream()
                        .filter(v -> v.rule() == RoadProfileCheck.Rule.R3).toList();
        // The R3 figure comes from the second scan, while R4 and R5 are counted from hard.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "roads check r=%d: R1 (>0.5) %d, R3 (>1) %d, R4 stairs %d, R5 headroom %d",
                        radius, drop, path.size(),
                        hard.stream().filter(v -> v.rule() == RoadProfileCheck.Rule.R4).count(),
                        hard.stream().filter(v -> v.rule() == RoadProfileCheck.Rule.R5).count())),
                false);
        // At most eight lines follow, with R3 entries first; R1 entries are never listed.
        Stream.concat(path.stream(), hard.stream()).limit(8)
                .forEach(v -> source.sendSuccess(() -> Component.literal("  " + v), false));
        // The sum is a long, so it is capped at Integer.MAX_VALUE before becoming the command
        // result.
        return (int) Math.min(Integer.MAX_VALUE, drop + path.size() + hard.size());
    }
}
