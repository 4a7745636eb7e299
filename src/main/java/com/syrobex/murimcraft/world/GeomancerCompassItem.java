/*
 * Reports the feng shui of the player's spot as three chat lines when the item is used on the
 * server. The first line names the chunk's dominant element and the hour's element with its
 * yin-yang phase. The second gives each element's energy over capacity, and the third gives the
 * cultivation factor. On a client level no lines are sent and no cooldown is set, but use still
 * returns SUCCESS.
 */
package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.data.ElementTable;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * 지관의 나침반. 쓰면 이 자리의 풍수(오행의 기운, 시간의 음양, 수련 배율)를 채팅으로 알려 준다.
 */
public final class GeomancerCompassItem extends Item {
    public GeomancerCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            for (Component line : report(server, sp)) sp.sendSystemMessage(line);
            // The cooldown is 20 ticks, one second at the normal tick rate, and applies to the
            // item in the hand that was used.
            player.getCooldowns().addCooldown(player.getItemInHand(hand), 20);
        }
        return InteractionResult.SUCCESS;
    }

    /** 원소별 글자색 — {@link ElementTable.Element}의 순서와 같다. */
    static final ChatFormatting[] COLORS = {ChatFormatting.GREEN, ChatFormatting.RED,
            ChatFormatting.YELLOW, ChatFormatting.WHITE, ChatFormatting.DARK_AQUA};

    /**
     * The translation key comes from the lower-cased constant name, and the colour is chosen by
     * ordinal through COLORS, so the enum order and the array order must stay in step.
     */
    static Component element(ElementTable.Element e) {
        return Component.translatable("element.murimcraft"
                + "." + e.name().toLowerCase(Locale.ROOT)).withStyle(COLORS[e.ordinal()]);
    }

    public static List<Component> report(ServerLevel level, ServerPlayer player) {
        ChunkQi qi = FengShui.read(level, player.blockPosition());
        ElementTable.Element hour = FengShui.hour(level.getDefaultClockTime());
        // Dimensions with fixed time always get the "none" phase key. Otherwise yinYang's result
        // of 1 or -1 selects yang or yin, and any other value selects balance.
        String phase = level.dimensionType().hasFixedTime()
                ? "none" : switch (FengShui.yinYang(hour)) {
                    case 1 -> "yang"; case -1 -> "yin"; default -> "balance";
                };

        Component head = Component.translatable("message.murimcraft"
                + ".feng_shui.head", element(qi.dominant()),
                Component.translatable("message.murimcraft.feng_shui."
                        + "hour." + phase, element(hour))).withStyle(ChatFormatting.GOLD);
        MutableComponent values = Component.empty();
        for (ElementTable.Element e : ElementTable.Element.values()) {
            // Each element adds its name and energy/capacity rounded to whole numbers, so 12.6 and
            // 40 print as " 13/40  ". Locale.ROOT keeps the number format the same on every
            // server.
            values.append(element(e)).append(String.format(Locale.ROOT,
                    " %.0f/%.0f  ", qi.energy(e), qi.capacity(e)));
        }

        float f = FengShui.factor(level, player);
        // The factor is printed with two decimals, for example 1.25. It shows aqua when it is 1 or
        // more and gray when it is below 1.
        Component factor = Component.translatable("message.murimcraft"
                + ".feng_shui.factor", String.format(Locale.ROOT, "%.2f", f))
                .withStyle(f >= 1f ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        return List.of(head, values, factor);
    }

}
