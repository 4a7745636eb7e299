package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Jobs offered by villagers through talk options, the once-a-second shift
 * tick, and hiring a hand-cart from a courier.
 */
public final class JobWork {

    private JobWork() {}

    /** How near a wanted player has to stand for a guard's second to count double. */
    private static final double BESIDE = 6;

    /** The job a villager offers and who pays for it, or null if she offers none. */
    @Nullable
    public static Offer offer(Mob npc) {
        // Only sect villagers offer jobs.
        if (!(npc instanceof SectVillager v)) return null;
        JobKind kind = kind(v);
        return kind == null ? null : new Offer(kind, employer(v, kind));
    }

    /** The job a villager's city role or profession offers. */
    @Nullable
    static JobKind kind(SectVillager v) {
        String role = v.cityRole();
        // The city role wins over profession, so a guard-role baker offers guard work.
        if (role.equals("guard") || role.equals("guard_captain")) return JobKind.GUARD;
        return switch (v.profession()) {
            case SOLDIER, MARTIAL_ARTIST -> JobKind.GUARD;
            case BAKER, BUTCHER -> JobKind.COOK;
            case TAVERN_KEEPER, BREWER, BEGGAR -> JobKind.TEA;
            case PORTER -> JobKind.PORTER;
            case COURIER -> JobKind.ESCORT;
            default -> null;
        };
    }

    /** Who pays for the job: beggars hire for the beggars, everyone else by job kind. */
    static Identifier employer(SectVillager v, JobKind kind) {
        // Beggars hire for the beggars whatever the job kind, ahead of the kind-based employer.
        if (v.profession() == VillageProfession.BEGGAR) return LivingPerks.BEGGARS;
        return switch (kind) {
            case GUARD -> LivingPerks.YAMEN;
            case ESCORT -> LivingPerks.ESCORT;
            case COOK, TEA, PORTER -> LivingPerks.GUILD;
        };
    }

    public record Offer(JobKind kind, Identifier employer) {}

    public static void register() {
        // The shift, checked once a second.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Every 20 ticks, on the tick where the count modulo 20 is 11, which is about once a
            // second.
            if (e.getEntity() instanceof ServerPlayer p && p.isAlive() && p.tickCount % 20 == 11) {
                // The check avoids building a beat for players without a shift.
                if (JobService.of(p) != null) JobService.second(p, beat(p));
            }
        });
        // Dying or logging out drops the job.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) -> {
                    // A death or logout drops the shift and with it all progress; nothing is paid.
                    if (e.getEntity() instanceof ServerPlayer p) JobService.clear(p);
                });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer p) JobService.clear(p);
                });

        // Taking a job; the note shows what it pays.
        TalkOptions.register(TalkOption.noted("job_take", 32, JobWork::canTake,
                (n, p) -> Component.translatable("murimcraft.talk.opt.job_take"),
                JobWork::payNote, JobWork::take));

        // How the shift is going.
        TalkOptions.register(TalkOption.of("job_report", 33, JobWork::onShift, JobWork::report));

        Ownership.register();

        // Hiring a hand-cart from a courier; a full inventory gets the price back.
        TalkOptions.register(TalkOption.noted("cart_hire", 34, JobWork::canHireCart,
                (n, p) -> Component.translatable("murimcraft.talk.opt.cart_hire"),
                (n, p) -> Component.translatable("murimcraft.living.cart.note", LivingPerks.cartPrice(p)),
                JobWork::hireCart));

        EscortWork.register();
        CourtWork.register();
    }

    private static boolean canTake(Mob npc, ServerPlayer p) {
        // One job at a time.
        return offer(npc) != null && JobService.of(p) == null;
    }

    private static boolean onShift(Mob npc, ServerPlayer p) {
        Offer offer = offer(npc);
        JobService.Active a = JobService.of(p);
        // Reporting is offered only to the same job kind and the same employer as the running
        // shift.
        return offer != null && a != null && a.kind() == offer.kind()
                && a.employer().equals(offer.employer().toString());
    }

    @Nullable
    private static Component payNote(Mob npc, ServerPlayer p) {
        Offer offer = offer(npc);
        LivingRules rules = LivingRules.get(p.level().registryAccess());
        // With no offer or no rules there is no note to show.
        return offer == null || rules == null ? null
                : Component.translatable("murimcraft.living.job.note", rules.jobs().taels(offer.kind()));
    }

    private static TalkOption.Reply take(Mob npc, ServerPlayer p) {
        Offer offer = offer(npc);
        if (offer == null) return TalkOption.Reply.say(Component.translatable("murimcraft.living.job.none"));
        // The speaker's own position becomes the post, so the shift must be worked within 24
        // blocks of where she stood.
        if (!JobService.start(p, offer.kind(), offer.employer(), npc.blockPosition()))
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.job.busy"));
        return TalkOption.Reply.told();
    }

    private static TalkOption.Reply report(Mob npc, ServerPlayer p) {
        JobService.Active a = JobService.of(p);
        if (a == null) return TalkOption.Reply.say(Component.translatable("murimcraft.living.job.none"));
        // Clamped so a guard whose double step overran the goal never reads a negative remainder.
        int left = Math.max(0, a.shift().goal() - a.shift().progress());
        return TalkOption.Reply.say(Component.translatable("murimcraft.living.job.progress", left));
    }

    /** What the live world looked like this second, as far as the shift can see it. */
    public static JobShift.Beat beat(ServerPlayer player) {
        boolean wanted = false;
        JobService.Active a = JobService.of(player);
        // Only guards look for wanted players; other kinds leave wanted false.
        if (a != null && a.kind() == JobKind.GUARD) {
            for (Player q : player.level().players()) {
                if (q == player || q.distanceToSqr(player) > BESIDE * BESIDE) continue;
                // A player with any bounty lines counts as wanted; one is enough.
                if (!Crime.bounty(q).lines().isEmpty()) { wanted = true; break; }
            }
        }
        // Only wanted is read from the world; the other conditions are always true, and the post
        // distance is checked in JobService.second.
        return new JobShift.Beat(true, wanted, true, true, true, true);
    }

    // ===== the hand-cart =====

    private static boolean canHireCart(Mob npc, ServerPlayer player) {
        // Only couriers rent carts, and only to someone not already carrying one.
        return npc instanceof SectVillager v
                && v.profession() == VillageProfession.COURIER
                && !holdingCart(player);
    }

    /** Whether she already carries a hand-cart. */
    private static boolean holdingCart(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(MurimItems.HAND_CART.get())) return true;
        return false;
    }

    private static TalkOption.Reply hireCart(Mob npc, ServerPlayer player) {
        int price = LivingPerks.cartPrice(player);
        // A price of zero or less rents the cart free, with no taels checked or taken.
        if (price > 0 && JobService.taels(player) < price)
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.cart.short", price));
        // Taken before the cart is placed; a full inventory below gives the same amount back.
        if (price > 0) JobService.take(player, price);
        ItemStack cart = new ItemStack(MurimItems.HAND_CART.get());
        if (!player.getInventory().add(cart)) {
            // No room for the cart: refund the price.
            if (price > 0) JobService.give(player, price);
            return TalkOption.Reply.say(Component.translatable("murimcraft.living.cart.full"));
        }
        player.sendSystemMessage(Component.translatable("murimcraft.living.cart.hired"));
        return TalkOption.Reply.told();
    }
}
