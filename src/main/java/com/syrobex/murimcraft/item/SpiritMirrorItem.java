/*
 * Lets a player inspect another living entity's cultivation data. On the server, use calls
 * findLookTarget, which gathers living entities in a box around the player, keeps those
 * isInSightCone accepts and picks the nearest. report then prints the target's QiData attachment
 * to the user as five chat lines. The client side only returns SUCCESS.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.Comparator;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spirit Mirror — right-click to reveal the realm of whoever you're looking at.
 *
 * Mechanics:
 *  - Use (right-click) to scan the target in the player's crosshair (nearest
 *    living entity within a forward cone).
 *  - Server performs the lookup; owning player sees realm/path/org/qi in chat.
 */
public class SpiritMirrorItem extends Item {

    /** Maximum range to inspect another cultivator. */
    private static final double INSPECTION_RANGE = 16.0;
    /** Cosine of max angle between view direction and target direction (~23°). */
    private static final double CONE_DOT_THRESHOLD = 0.92;

    public SpiritMirrorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Null means nothing alive lay inside the cone within range, so the use fails with a hint
        // instead of a report.
        LivingEntity target = findLookTarget(player);
        if (target == null) {
            player.sendSystemMessage(Component.literal("The spirit mirror finds no one to inspect. Look at a target and try again."));
            return InteractionResult.FAIL;
        }

        QiData data = target.getData(HPAttachments.QI_DATA.get());
        report(player, target, data);
        return InteractionResult.SUCCESS;
    }

    /** Finds the nearest living entity inside the player's forward sight cone, or null. */
    private static LivingEntity findLookTarget(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The inflated box is only a coarse pre-filter reaching 16 blocks past the player's box on
        // every side. The exact range test in isInSightCone is a 16-block distance from the eye to
        // the target's box center.
        AABB box = player.getBoundingBox().inflate(INSPECTION_RANGE);

        // Among entities in the cone the nearest to the player wins, compared by squared distance,
        // which keeps the same order without square roots; a closer entity at the cone's edge
        // beats a farther one dead center.
        return player.level()
                .getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive())
                .stream()
                .filter(e -> isInSightCone(eye, look, e))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .orElse(null);
    }

    private static boolean isInSightCone(Vec3 eye, Vec3 look, Entity entity) {
        Vec3 toTarget = entity.getBoundingBox().getCenter().subtract(eye);
        double distance = toTarget.length();
        // Zero distance is rejected because a zero vector has no direction to normalize.
        if (distance > INSPECTION_RANGE || distance <= 0.0) return false;
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them. Example: a target 10 blocks ahead and 3 to the side gives 10/√109 ≈ 0.958, which
        // is accepted; 5 to the side gives 10/√125 ≈ 0.894, which is rejected.
        return look.dot(toTarget.normalize()) >= CONE_DOT_THRESHOLD;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.accept(Component.literal("Reveals the cultivation of those you gaze upon.").withStyle(ChatFormatting.GRAY));
        tooltipComponents.accept(Component.literal("Look at a living entity and use to inspect.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static void report(Player viewer, LivingEntity target, QiData data) {
        String name = target.getDisplayName().getString();
        String org = data.getOrganization() == null ? "None" : data.getOrganization().getDisplayName();
        viewer.sendSystemMessage(Component.literal("=== Spirit Mirror: " + name + " ==="));
        viewer.sendSystemMessage(Component.literal("Realm: " + data.getRealmDisplayName() + " (Level " + data.getLevel() + ")"));
        viewer.sendSystemMessage(Component.literal("Path: " + data.getPath().getDisplayName() + " | Organization: " + org));
        viewer.sendSystemMessage(Component.literal("Inner Qi: " + data.getQi() + "/" + data.getMaxQi()
                + " | Type: " + data.getQiType().getDisplayName()));
        // Purity is multiplied by 100 and rounded to a whole percent, e.g. 0.876 becomes 88%. A
        // null organization was already printed as "None" above.
        viewer.sendSystemMessage(Component.literal("Qi Purity: " + Math.round(data.getQiPurity() * 100) + "% | Innate Qi: "
                + data.getInnateQi()));
    }
}
