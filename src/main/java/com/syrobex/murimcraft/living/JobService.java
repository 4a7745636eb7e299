package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Taking work, paying out, and keeping the tally: one running job per player,
 * paid in taels when the shift is done, with standing at the employer on top.
 */
public final class JobService {

    /** The job a player is working and where her post is. */
    public record Active(JobKind kind, String employer, BlockPos post, JobShift shift) {}

    /**
     * One entry per player UUID; an entry exists exactly while a shift is running, so its presence
     * is what "already at work" means.
     */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    /** How close "on the post" has to be. */
    private static final double POST = 24;

    private JobService() {}

    @Nullable
    public static Active of(ServerPlayer player) {
        return ACTIVE.get(player.getUUID());
    }

    public static void clear(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
    }

    /** Start her shift. False when she is already at work or there is nothing set. */
    public static boolean start(ServerPlayer player, JobKind kind, Identifier employer, BlockPos post) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        // Without job rules there is no goal to count towards, so no shift starts; a second start
        // while one runs is refused rather than replacing it.
        if (rules == null || ACTIVE.containsKey(player.getUUID())) return false;
        // The shift begins at zero progress; a goal below one is raised to one by JobShift, so a
        // shift always takes at least one counted second.
        JobShift shift = new JobShift(kind, employer.toString(), 0, rules.jobs().steps(), false);
        // The post is stored immutable so a caller's mutable position cannot move it afterwards.
        ACTIVE.put(player.getUUID(), new Active(kind, employer.toString(), post.immutable(), shift));
        player.sendSystemMessage(Component.translatable("murimcraft.living.job.start",
                Component.translatable("murimcraft.living.job." + kind.id())));
        return true;
    }

    /**
     * One second of her shift. Pays out the moment it runs to the end; true
     * only when it did.
     */
    public static boolean second(ServerPlayer player, JobShift.Beat beat) {
        Active active = ACTIVE.get(player.getUUID());
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        if (active == null || rules == null) return false;
        // Wandering off ends no contract, but a step only counts from the post.
        boolean onPost = player.blockPosition().distSqr(active.post()) <= POST * POST;
        // Both must hold: the caller's beat may say she is on post, but standing more than 24
        // blocks away still counts as off it.
        JobShift.Beat here = new JobShift.Beat(onPost && beat.onPost(),
                beat.wantedBeside(), beat.meal(), beat.cup(), beat.carrying(), beat.guestNear());
        JobShift next = active.shift().tick(here);
        // tick returns the same instance when the second did not count or the shift was already
        // done, so nothing changed and nothing is stored.
        if (next == active.shift()) return false;
        // Announce the rumour only on the second it first turns true, not on every later second.
        if (next.rumour() && !active.shift().rumour())
            player.sendSystemMessage(Component.translatable("murimcraft.living.job.rumour"));
        if (!next.done()) {
            ACTIVE.put(player.getUUID(), new Active(active.kind(), active.employer(), active.post(), next));
            return false;
        }
        // Removed before paying, so a second call for the same finished shift finds no entry and
        // cannot pay twice.
        ACTIVE.remove(player.getUUID());
        JobShift.Pay pay = next.pay(rules.jobs());
        int taels = pay.taels();
        // The full pay is handed over first; for an escort the settle result only changes the
        // number shown in the paid message.
        give(player, taels);
        if (active.kind() == JobKind.ESCORT) taels = EscortWork.settle(player, taels);
        Identifier employer = Identifier.tryParse(active.employer());
        // Standing is only ever raised here; an employer string that no longer parses as an
        // identifier simply gets none.
        if (employer != null && pay.standing() > 0) EmployerStanding.change(player, employer, pay.standing());
        player.sendSystemMessage(Component.translatable("murimcraft.living.job.paid",
                taels));
        // The book hears she worked her post.
        LivingBook.onShift(player, active.kind(), active.post());
        return true;
    }

    /** A second of ordinary standing — feet on the post, nothing else happening. */
    public static JobShift.Beat onPost() {
        // Every condition true, so any job kind counts this second; wantedBeside is false, so a
        // guard counts single.
        return new JobShift.Beat(true, false, true, true, true, true);
    }

    /**
     * Hand her taels, in stacks the inventory will actually hold, and whatever
     * the pockets will not take goes into a tael bag first and onto the ground
     * last.
     */
    public static void give(ServerPlayer player, int taels) {
        // Zero or negative pay hands out nothing.
        if (taels <= 0) return;
        int max = MurimItems.TAEL.get().getDefaultMaxStackSize();
        // Paid in chunks of one stack size, so each ItemStack stays within its maximum; e.g. 150
        // taels with a stack size of 64 goes out as 64, 64, 22.
        for (int left = taels; left > 0; ) {
            int n = Math.min(max, left);
            ItemStack stack = new ItemStack(MurimItems.TAEL.get(), n);
            if (!player.getInventory().add(stack)) {
                // Only the part add left unplaced is carried on, read from the stack's count after
                // the add.
                int rest = pouch(player, stack.getCount());
                if (rest > 0) player.drop(new ItemStack(MurimItems.TAEL.get(), rest), false, Prediction.PREDICTED);
            }
            left -= n;
        }
    }

    /** Every tael she is carrying — the loose stacks and anything in tael bags. */
    public static int taels(ServerPlayer player) {
        int n = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL.get())) n += s.getCount();
            else if (s.getItem() instanceof TaelBagItem) n += TaelBagItem.count(s);
        }
        return n;
    }

    /**
     * Take taels back off her — for fines, a hire, tolls. Loose first, the bags
     * after. Returns what was actually taken.
     */
    public static int take(ServerPlayer player, int need) {
        if (need <= 0) return 0;
        int left = need;
        Inventory inv = player.getInventory();
        // First pass: loose tael stacks, emptied in slot order.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(MurimItems.TAEL.get())) continue;
            int out = Math.min(left, s.getCount());
            s.shrink(out);
            left -= out;
        }
        // Second pass runs only if loose taels fell short, drawing down bags in slot order.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!(s.getItem() instanceof TaelBagItem)) continue;
            int out = Math.min(left, TaelBagItem.count(s));
            TaelBagItem.set(s, TaelBagItem.count(s) - out);
            left -= out;
        }
        // Less than need when she carried too little; callers can compare the result with what
        // they asked for.
        return need - left;
    }

    /**
     * Whatever the pockets refuse, into tael bags up to a million each.
     * Returns what is left for {@link #give} to drop.
     */
    private static int pouch(ServerPlayer player, int left) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack bag = inv.getItem(i);
            if (!(bag.getItem() instanceof TaelBagItem)) continue;
            // Each bag holds at most 1,000,000; a bag already at or above that gets nothing.
            int room = 1000000 - TaelBagItem.count(bag);
            int take = Math.min(left, room);
            if (take > 0) {
                TaelBagItem.set(bag, TaelBagItem.count(bag) + take);
                left -= take;
            }
        }
        return left;
    }
}
