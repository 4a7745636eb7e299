/*
 * Using the compass prints a feng shui report for the player's current chunk as a block of chat
 * lines. The server pass gets the chunk's FengShuiData from FengShuiCalculator and prints a header
 * with the chunk coordinates, then one bar line per element, the yin-yang balance, the dominant
 * element, a harmony grade, the demonic reading and, if it is not NORMAL, the area classification.
 * The two static helpers only format and send lines and keep no state.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.fengshui.AreaClassification;
import com.syrobex.murimcraft.fengshui.FengShuiCalculator;
import com.syrobex.murimcraft.fengshui.FengShuiData;
import com.syrobex.murimcraft.fengshui.FengShuiElement;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class FengShuiCompassItem extends Item {

    public FengShuiCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only returns success; the calculation and all messages come from the server
        // pass.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // A server-side player that is not a ServerPlayer gets PASS and no report.
        if (player instanceof ServerPlayer serverPlayer) {
            FengShuiData data = FengShuiCalculator.getChunkFengShui(level, player.blockPosition());
            ChunkPos chunk = ChunkPos.containing(player.blockPosition());
            // The balance takes the level and block position as well as the chunk data, so two
            // spots in one chunk can show different balance values.
            float balance = FengShuiCalculator.getYinYangBalance(data, level, player.blockPosition());
            AreaClassification classification = data.getAreaClassification();

            // The empty first message leaves a blank chat line that sets the report apart from
            // earlier chat.
            serverPlayer.sendSystemMessage(Component.empty());
            serverPlayer.sendSystemMessage(styled("═══ Feng Shui — Chunk [" + chunk.x() + ", " + chunk.z() + "] ═══", ChatFormatting.GOLD));

            sendElementLine(serverPlayer, "Wood", data.getWood(), ChatFormatting.GREEN);
            sendElementLine(serverPlayer, "Fire", data.getFire(), ChatFormatting.RED);
            sendElementLine(serverPlayer, "Earth", data.getEarth(), ChatFormatting.YELLOW);
            sendElementLine(serverPlayer, "Metal", data.getMetal(), ChatFormatting.WHITE);
            sendElementLine(serverPlayer, "Water", data.getWater(), ChatFormatting.BLUE);

            serverPlayer.sendSystemMessage(styled("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", ChatFormatting.GRAY));

            String balanceStr;
            // The sign picks the leaning: zero counts as Yang and negatives as Yin. For example,
            // -0.30 gives "Yin-leaning (-0.30)".
            if (balance >= 0) {
                balanceStr = "Yang-leaning (" + String.format("%.2f", balance) + ")";
            } else {
                balanceStr = "Yin-leaning (" + String.format("%.2f", balance) + ")";
            }
            // This check runs after the sign test and overrides it for any magnitude under 0.1. So
            // 0.05 first becomes Yang-leaning and is then replaced by "Balanced (0.05)".
            if (Math.abs(balance) < 0.1f) {
                balanceStr = "Balanced (" + String.format("%.2f", balance) + ")";
            }
            serverPlayer.sendSystemMessage(styled("  Balance: " + balanceStr, ChatFormatting.GRAY));

            FengShuiElement dominant = data.getDominantElement();
            serverPlayer.sendSystemMessage(styled("  Dominant: " + dominant.getDisplayName() + " (" + String.format("%.1f", data.getDominantValue()) + ")", ChatFormatting.GRAY));

            float stdDev = data.getHarmonyStdDev();
            String harmonyLabel;
            // A lower standard deviation across the elements means higher harmony. For example,
            // σ=18.4 fails the first test and passes the second, so it shows as Moderate.
            if (stdDev < 10) harmonyLabel = "High";
            else if (stdDev < 25) harmonyLabel = "Moderate";
            else harmonyLabel = "Low";
            serverPlayer.sendSystemMessage(styled("  Harmony: " + harmonyLabel + " (σ=" + String.format("%.1f", stdDev) + ")", ChatFormatting.GRAY));

            // Demonic qi
            float demonic = data.getDemonic();
            // Readings below 5 show as None. Above 30 the whole line turns dark red.
            String demonicStr = demonic < 5 ? "None" : String.format("%.1f", demonic);
            serverPlayer.sendSystemMessage(styled("  Demonic: " + demonicStr + " (" + String.format("%.1f", demonic) + ")", demonic > 30 ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));

            // Area classification
            if (classification != AreaClassification.NORMAL) {
                serverPlayer.sendSystemMessage(styled("  Area: " + classification.getDisplayName(), classification.getColor()));
            }

            serverPlayer.sendSystemMessage(styled("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", ChatFormatting.GOLD));

            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }

    private static void sendElementLine(ServerPlayer player, String name, float value, ChatFormatting color) {
        // Each block of the ten-block bar stands for 15 points, truncated and capped at ten. A
        // value of 47 gives 3 filled and 7 empty, and anything from 150 up fills all ten.
        int barFilled = Math.min(10, (int)(value / 15));
        int barEmpty = 10 - barFilled;
        String bar = "\u2588".repeat(barFilled) + "\u2591".repeat(barEmpty);
        // Pad name to fixed width for alignment
        String padded = String.format("%-6s", name + ":");
        // Label and bar share the element's colour, and the numeric value after them is gray with
        // one decimal.
        player.sendSystemMessage(Component.literal("  " + padded + " ").withStyle(color)
                .append(Component.literal(bar).withStyle(color))
                .append(Component.literal("  " + String.format("%.1f", value)).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Wraps plain text in a single-colour literal component, for the report's one-style lines.
     */
    private static MutableComponent styled(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }
}
