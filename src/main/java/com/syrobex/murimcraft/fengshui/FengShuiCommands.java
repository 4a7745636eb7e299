package com.syrobex.murimcraft.fengshui;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * {@code /fengshui}: the Feng Shui readings of the chunk the source stands in, and for
 * gamemasters {@code /fengshui set <element> <value>} to change one element there.
 */
public final class FengShuiCommands {

    private FengShuiCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /fengshui is open to every source; only the set branch asks for gamemaster
        // permission.
        dispatcher.register(Commands.literal("fengshui")
                .executes(FengShuiCommands::read)
                .then(Commands.literal("set")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Only the five Wu Xing elements are offered, and set accepts
                                    // no others, so demonic qi cannot be changed here.
                                    for (FengShuiElement e : FengShuiElement.WU_XING) builder.suggest(e.getSerializedName());
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0.0f, FengShuiData.HOLY_LAND_VALUE))
                                        .executes(FengShuiCommands::set)))));
    }

    private static int read(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // containing floors the source's position, so a source at x = -0.5 reads the chunk holding
        // block -1.
        BlockPos pos = BlockPos.containing(source.getPosition());
        FengShuiData data = FengShuiCalculator.getChunkFengShui(source.getLevel(), pos);
        ChunkPos chunk = ChunkPos.containing(pos);
        float balance = FengShuiCalculator.getYinYangBalance(data, source.getLevel(), pos);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Feng Shui [%d, %d]: wood %.1f, fire %.1f, earth %.1f, metal %.1f, water %.1f, demonic %.1f, balance %.2f, %s",
                chunk.x(), chunk.z(), data.getWood(), data.getFire(), data.getEarth(), data.getMetal(), data.getWater(),
                data.getDemonic(), balance, data.getAreaClassification().getDisplayName())), false);
        // Brigadier's success count.
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // word() takes any word; lowercasing lets "Fire" match, and any other word fails below.
        String name = StringArgumentType.getString(context, "element").toLowerCase(Locale.ROOT);
        FengShuiElement element = null;
        for (FengShuiElement e : FengShuiElement.WU_XING) if (e.getSerializedName().equals(name)) element = e;
        if (element == null) {
            source.sendFailure(Component.literal("Unknown element: " + name));
            return 0;
        }
        float value = FloatArgumentType.getFloat(context, "value");
        // Writes into the chunk's own data; a chunk not yet read is seeded from its biome first,
        // then overwritten.
        FengShuiCalculator.getChunkFengShui(source.getLevel(), BlockPos.containing(source.getPosition())).set(element, value);
        // element was reassigned in the loop, so the lambda needs this effectively final copy.
        FengShuiElement shown = element;
        // true also reports the change to other operators.
        source.sendSuccess(() -> Component.literal("Set " + shown.getDisplayName() + " to " + value), true);
        return 1;
    }
}
