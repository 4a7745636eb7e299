package com.syrobex.murimcraft.entity.cart;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/** Harness, release and drive: the one place that knows what a right-click on a wagon means. */
public final class CartHitch {
    /** A ridden horse further than this from the wagon cannot be hitched to it. */
    public static final double REACH = 6.0;

    /** A horse further off than this is no longer driving that cart. */
    static final double PULL_SEARCH = 32.0;

    private CartHitch() {}

    /**
     * Acts on a right-clicked wagon: hitches horses the player leads, handles a
     * ridden horse, or unhitches onto a held lead. False when none of these apply.
     */
    public static boolean use(ServerPlayer player, CartEntity cart, ItemStack held) {
        // Led horses take priority over a ridden horse and over a held lead, and such a click is
        // always consumed even when no horse could be hitched.
        List<AbstractHorse> led = cart.leashedBy(player);
        if (!led.isEmpty()) {
            boolean any = false;
            for (AbstractHorse horse : led) {
                if (cart.hitch(horse)) {
                    any = true;
                }
            }
            if (any) {
                player.sendSystemMessage(Component.translatable("murimcraft.cart.hitched"), true);
            } else {
                refuse(player, cart);
            }
            return true;
        }

        // A ridden horse always consumes the click, whether it detaches, is too far, is refused or
        // is hitched.
        if (player.getVehicle() instanceof AbstractHorse horse && horse.isAlive()) {
            return ridden(player, horse, cart);
        }

        // Carts pulled on foot are released with sneak-use in handles, not onto a lead.
        if (held.is(Items.LEAD) && cart.isHitched() && !pulledOnFoot(cart)) {
            unhitchOntoLead(player, cart, held);
            return true;
        }

        return false;
    }

    /**
     * With a horse under the player: detach it from every cart it pulls, or
     * hitch it to this one if it is within {@link #REACH}.
     */
    private static boolean ridden(ServerPlayer player, AbstractHorse horse, CartEntity cart) {
        if (cart.isPulling(horse)) {
            // Detaching covers every cart within PULL_SEARCH that this horse pulls, not just the
            // clicked one.
            for (CartEntity c : pullingAll(horse)) {
                c.detach(horse);
            }
            player.sendSystemMessage(Component.translatable("murimcraft.cart.detached"), true);
            return true;
        }
        if (horse.distanceTo(cart) > REACH) {
            player.sendSystemMessage(Component.translatable("murimcraft.cart.too_far"), true);
            return true;
        }
        if (!cart.hitch(horse)) {
            refuse(player, cart);
            return true;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.cart.hitched"), true);
        return true;
    }

    /**
     * Detaches every puller; the horses taken off this cart end up leashed to the
     * player, one lead each unless in creative.
     */
    private static void unhitchOntoLead(ServerPlayer player, CartEntity cart, ItemStack held) {
        // The puller list is taken before detachAll, which would otherwise leave nothing to leash.
        List<net.minecraft.world.entity.Entity> horses = cart.pullers();
        cart.detachAll();
        for (net.minecraft.world.entity.Entity e : horses) {
            // Non-horse pullers and horses already leashed are skipped and cost no lead.
            if (!(e instanceof AbstractHorse horse) || horse.isLeashed()) {
                continue;
            }
            if (!player.getAbilities().instabuild) {
                // Outside creative, leads run out before horses do: with 2 leads and 3 horses, the
                // third is detached but left loose.
                if (held.isEmpty()) {
                    break;
                }
                held.shrink(1);
            }
            horse.setLeashedTo(player, true);
        }
        player.sendSystemMessage(Component.translatable("murimcraft.cart.detached"), true);
    }

    /**
     * A click that does nothing should say why. The answer depends on whether
     * the cart is pulled on foot.
     */
    private static void refuse(ServerPlayer player, CartEntity cart) {
        player.sendSystemMessage(Component.translatable(pulledOnFoot(cart)
                ? "murimcraft.cart.pull_on_foot" : "murimcraft.cart.hitch_fail"), true);
    }

    /** Whether players may pull this cart type, per its puller tag. */
    public static boolean pulledOnFoot(CartEntity cart) {
        // The player entity type is tested against the cart type's puller tag, so the tag alone
        // decides on-foot pulling.
        return EntityTypes.PLAYER.builtInRegistryHolder().is(cart.type().pullerTag());
    }

    /**
     * Take or let go of the handles with sneak + right-click, when the player is
     * on foot and the cart can be pulled by a player. False when this does not
     * apply, so the click falls through to other handling.
     */
    public static boolean handles(ServerPlayer player, CartEntity cart) {
        // Returns false without acting, so a normal sneak-click, a mounted player, or a horse-only
        // cart falls through to other handling.
        if (!player.isShiftKeyDown() || player.getVehicle() != null || !pulledOnFoot(cart)) {
            return false;
        }
        if (cart.isPulling(player)) {
            cart.detach(player);
            player.sendSystemMessage(Component.translatable("murimcraft.cart.let_go"), true);
            return true;
        }
        if (!cart.hitch(player)) {
            // Say whether someone else holds the handles or the cart cannot be pulled.
            player.sendSystemMessage(Component.translatable(cart.isHitched()
                    ? "murimcraft.cart.handles_taken" : "murimcraft.cart.cannot_pull"), true);
            return true;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.cart.took_handles"), true);
        return true;
    }

    /**
     * The nearest cart this horse is pulling, or {@code null} when it is
     * pulling nothing.
     */
    public static CartEntity pulling(net.minecraft.world.entity.Entity horse) {
        // With several carts in range, the one closest by squared distance wins.
        return pullingAll(horse).stream()
                .min(Comparator.comparingDouble(horse::distanceToSqr)).orElse(null);
    }

    public static List<CartEntity> pullingAll(net.minecraft.world.entity.Entity horse) {
        // Only carts whose bounds lie within PULL_SEARCH of the horse's box are found; a puller
        // further off is not reported.
        AABB box = horse.getBoundingBox().inflate(PULL_SEARCH);
        return horse.level().getEntitiesOfClass(CartEntity.class, box, c -> c.isPulling(horse));
    }
}
