/*
 * Works out which branch of its sect an entity belongs to, decides whether a player may switch
 * branch, and carries out the switch, charging merit and enforcing a wait between switches. join
 * runs its checks in a fixed order: known branch, own sect, not already current, rank or realm,
 * wait, then merit. Merit is spent only once every earlier check has passed. The sect master talk
 * options registered here use the same checks: one lists the other branches of the master's sect,
 * the other sells the current branch's manuals for emeralds when the sect has no hierarchy.
 * npcSide gives each non-player entity a fixed side taken from its UUID.
 */
package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hierarchy.SectSeats;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Branch membership within a sect. A switch is sect-relative: only branches of
 * the player's own sect can be joined.
 */
public final class Branches {

    /** The saved branch if it belongs to the entity's sect, otherwise the sect's core branch. */
    public static Optional<Identifier> current(LivingEntity entity) {
        // An entity without a sect has no branch, even if one is saved.
        Optional<Identifier> sect = MurimAttachments.get(entity).sect();
        if (sect.isEmpty()) return Optional.empty();
        // The saved branch is kept only if it still resolves in the registry and belongs to the
        // entity's present sect. A branch saved under an earlier sect is ignored here but not
        // cleared.
        Optional<Identifier> saved = Bodies.get(entity).branch().filter(b -> SectBranch
                .of(entity.level().registryAccess(), b)
                .filter(x -> x.sect().equals(sect.get())).isPresent());
        // Falls back to the sect's core branch, and the result can still be empty when
        // SectBranch.core finds none.
        return saved.or(() -> SectBranch.core(entity.level().registryAccess(), sect.get()));
    }

    public static Optional<SectBranch> currentBranch(LivingEntity entity) {
        return current(entity).flatMap(id -> SectBranch.of(entity.level().registryAccess(), id));
    }

    /**
     * Rounds ticks up to whole 24000-tick days and never goes below 1. For example, 1 tick gives
     * 1, 24000 gives 1, 24001 gives 2 and 0 gives 1. Used only to show waits to the player.
     */
    static long days(long ticks) { return Math.max(1, (ticks + 23999) / 24000); }

    /**
     * Whether the player may ask for a branch: the required rank within the
     * sect's hierarchy, or the required realm when there is no hierarchy.
     */
    public static boolean mayAsk(ServerPlayer p) {
        BodyRules.Manuals m = Bodies.rules(p).manuals();
        Optional<Hierarchy> h = CultMerit.hierarchy(p);
        if (h.isEmpty()) return MurimAttachments.get(p).realm() >= m.joinRealm();
        // Turns the seat index into a height counted from the other end of the rank list. With 5
        // ranks and a seat index of 1, the height is 5-1-1=3, so a joinRank of 3 passes and 4
        // fails.
        return h.get().ranks().size() - 1 - SectSeats.rank(p, h.get()) >= m.joinRank();
    }

    private static Component needed(ServerPlayer p) {
        BodyRules.Manuals m = Bodies.rules(p).manuals();
        Optional<Hierarchy> h = CultMerit.hierarchy(p);
        if (h.isEmpty()) return Component.translatable("murimcraft.body.branch.need_realm",
                SectSeats.realmName(p.level().getServer(), m.joinRealm()));
        // Reverses mayAsk's formula to name the rank index that meets joinRank. It is clamped at 0
        // so that a joinRank at or above the rank count names index 0 instead of a negative index.
        int index = Math.max(0, h.get().ranks().size() - 1 - m.joinRank());
        return Component.translatable("murimcraft.body.branch.need_rank", SectRanks.rankName(h.get(), index));
    }

    /** True when the player has no saved branch of their current sect yet. */
    public static boolean firstHall(ServerPlayer p) {
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        BodyState b = Bodies.get(p);
        // The result is also empty when the saved branch no longer resolves, belongs to another
        // sect, or the player has no sect. In every such case the player is treated as choosing a
        // first hall.
        return b.branch().flatMap(id -> SectBranch.of(p.level().registryAccess(), id))
                .filter(x -> sect.filter(x.sect()::equals).isPresent()).isEmpty();
    }

    public static int cost(ServerPlayer p) {
        // The amount comes from BodyMath, using current merit, whether this is the first hall, and
        // the manual rules.
        return BodyMath.switchCost(CultMerit.merit(p), firstHall(p), Bodies.rules(p).manuals());
    }

    /** Ticks until the next switch is allowed; zero for the first hall. */
    public static long wait(ServerPlayer p) {
        if (firstHall(p)) return 0;
        // Measured from the game time saved by the last switch, which join records through
        // withBranch.
        return BodyMath.switchWait(p.level().getGameTime(), Bodies.get(p).switched(), Bodies.rules(p).manuals());
    }

    /**
     * Move to another branch of the player's own sect. {@code tell} sends the
     * reason or the success to the player.
     */
    public static Result join(ServerPlayer p, Identifier branch, boolean tell) {
        // An unregistered branch returns UNKNOWN without a message, even when tell is true.
        SectBranch target = SectBranch.of(p.level().registryAccess(), branch).orElse(null);
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        if (target == null)
            return Result.UNKNOWN;
        if (sect.filter(target.sect()::equals).isEmpty())
            return say(p, tell, Result.NOT_MEMBER, Component.translatable("murimcraft.body.branch.not_member"));
        // Compared against current(), so asking for the core branch while no valid branch is saved
        // counts as SAME.
        if (current(p).filter(branch::equals).isPresent())
            return say(p, tell, Result.SAME, Component.translatable("murimcraft.body.branch.same", name(branch)));
        if (!mayAsk(p))
            return say(p, tell, Result.RANK, Component.translatable("murimcraft.body.branch.rank", needed(p)));

        long wait = wait(p);
        if (wait > 0)
            return say(p, tell, Result.WAIT, Component.translatable("murimcraft.body.branch.wait", days(wait)));

        int cost = cost(p);
        // A cost of zero or less skips spending. Because this is the last check, an earlier
        // refusal never costs merit.
        if (cost > 0 && !CultMerit.spend(p, cost))
            return say(p, tell, Result.MERIT, Component.translatable("murimcraft.body.branch.merit", cost));

        // This time becomes the switched() value that the next wait() is measured from.
        long now = p.level().getGameTime();
        Bodies.update(p, b -> b.withBranch(Optional.of(branch), now));
        // Runs after the state update so the effects follow the new branch.
        BodyEffects.refresh(p);
        Component line = cost > 0
                ? Component.translatable("murimcraft.body.branch.joined_paid", name(branch), cost)
                : Component.translatable("murimcraft.body.branch.joined", name(branch));
        // The line is copied before styling so the component built above is not changed.
        return say(p, tell, Result.OK, line.copy().withStyle(ChatFormatting.GOLD));
    }

    private static Result say(ServerPlayer p, boolean tell, Result r, Component line) {
        if (tell) p.sendSystemMessage(line);
        return r;
    }

    /**
     * Outcome of join: OK when the switch was made, otherwise the check that refused it.
     */
    public enum Result {OK, SAME, NOT_MEMBER, UNKNOWN, RANK, WAIT, MERIT}

    public static Component name(Identifier branch) {
        // Shows the identifier's path when the branch name has no translation.
        return Component.translatableWithFallback(SectBranch.nameKey(branch), branch.getPath());
    }

    // ---- sect master talk options ----

    static void register() {
        // Offered only to members of the master's own sect, and only when that sect has more than
        // one branch to choose from.
        TalkOptions.register(TalkOption.of("branch_join", 94,
                (n, p) -> n instanceof SectMaster m && m.ownSect(p)
                        && SectBranch.ofSect(p.level().registryAccess(), m.sect()).size() > 1,
                Branches::hallMenu));
        // Offered only when the player's master is this one, the sect has no hierarchy, and the
        // current branch has at least one emerald sale.
        TalkOptions.register(TalkOption.of("branch_manuals", 97,
                (n, p) -> n instanceof SectMaster m && m.ownMaster(p) && CultMerit.hierarchy(p).isEmpty()
                        && !emeraldSales(p).isEmpty(),
                Branches::bookMenu));
    }

    private static TalkOption.Reply hallMenu(Mob npc, ServerPlayer p) {
        SectMaster m = (SectMaster) npc;
        if (!mayAsk(p))
            return TalkOption.Reply.say(Component.translatable("murimcraft.talk.branch.too_low", needed(p)));
        long wait = wait(p);
        if (wait > 0)
            return TalkOption.Reply.say(Component.translatable("murimcraft.talk.branch.wait", days(wait)));

        List<TalkOption> rows = new ArrayList<>();
        int order = 1;
        Optional<Identifier> now = current(p);
        // Every branch of the master's sect is listed except the current one. order counts only
        // the rows actually added.
        for (Map.Entry<Identifier, SectBranch> e : SectBranch.ofSect(p.level().registryAccess(), m.sect())) {
            Identifier id = e.getKey();
            if (now.filter(id::equals).isPresent()) continue; // the current branch is not offered
            // Each row checks ownSect again when shown and works out the cost at display time.
            // Picking it calls join with tell set, so all of join's checks run again and the
            // player hears the outcome.
            rows.add(TalkOption.noted("branch_pick_" + id.getPath(), order++,
                    (n, q) -> n instanceof SectMaster sm && sm.ownSect(q),
                    (n, q) -> Component.translatable("murimcraft.talk.branch.pick", name(id)),
                    (n, q) -> {int c = cost(q); return c > 0
                            ? Component.translatable("murimcraft.talk.note.merit", c)
                            : Component.translatable("murimcraft.talk.note.free");},
                    (n, q) -> { join(q, id, true); return TalkOption.Reply.told(); }));
        }
        // The intro key depends on firstHall. Its arguments are the current branch name, empty
        // when there is none, and the cost.
        Component intro = Component.translatable(firstHall(p)
                ? "murimcraft.talk.branch.ask" : "murimcraft.talk.branch.switch",
                now.map(Branches::name).orElse(Component.empty()), cost(p));
        return TalkOption.Reply.menu(intro, rows);
    }

    /** The current branch's manuals sold for merit; without a rank they default to the lowest one. */
    public static List<Hierarchy.ManualSale> meritSales(ServerPlayer p, Hierarchy h) {
        // Stays empty when the player has no current branch.
        List<Hierarchy.ManualSale> out = new ArrayList<>();
        currentBranch(p).ifPresent(b -> {
            for (SectBranch.Sale s : b.manuals())
                if (s.merit() > 0)
                    out.add(new Hierarchy.ManualSale(s.item(),
                            s.rank().orElse(h.rank(h.lowest()).id()), s.merit()));
        });
        return out;
    }

    public static List<SectBranch.Sale> emeraldSales(ServerPlayer p) {
        // Keeps sales with a positive emerald price, or returns an empty list when there is no
        // current branch.
        return currentBranch(p).map(b -> b.manuals().stream().filter(s -> s.emeralds() > 0).toList()).orElse(List.of());
    }

    private static TalkOption.Reply bookMenu(Mob npc, ServerPlayer p) {
        List<TalkOption> rows = new ArrayList<>();
        int order = 1;
        // Each row's note shows the realm requirement while the player's realm is below it, and
        // the emerald price otherwise. Picking a row calls buyForEmeralds, which checks the realm
        // again.
        for (SectBranch.Sale s : emeraldSales(p))
            rows.add(TalkOption.noted("branch_book_" + s.item().getPath(), order++,
                    (n, q) -> n instanceof SectMaster sm && sm.ownMaster(q),
                    (n, q) -> BodyManuals.name(s.item()),
                    (n, q) -> MurimAttachments.get(q).realm() < s.realm()
                            ? Component.translatable("murimcraft.talk.note.realm", s.realm())
                            : Component.translatable("murimcraft.talk.note.emeralds", s.emeralds()),
                    (n, q) -> { buyForEmeralds(q, s); return TalkOption.Reply.told(); }));
        return TalkOption.Reply.menu(Component.translatable("murimcraft.talk.branch.books"), rows);
    }

    /** Sells a branch manual for emeralds once the player's realm is high enough. */
    public static boolean buyForEmeralds(ServerPlayer p, SectBranch.Sale sale) {
        Component name = BodyManuals.name(sale.item());
        if (MurimAttachments.get(p).realm() < sale.realm()) {
            p.sendSystemMessage(Component.translatable("murimcraft.body.branch.book_realm",
                    name, SectSeats.realmName(p.level().getServer(), sale.realm())));
            return false;
        }
        Inventory inv = p.getInventory();
        // The full count is checked before anything is removed, so a short player loses no
        // emeralds.
        if (inv.countItem(Items.EMERALD) < sale.emeralds()) {
            p.sendSystemMessage(Component.translatable("murimcraft.body.branch.book_emeralds", sale.emeralds(), name));
            return false;
        }
        int left = sale.emeralds();
        // Takes emeralds from slots in index order until the price is covered. For example, with a
        // price of 10 and stacks of 4 and 16, it takes all 4 from the first stack and 6 from the
        // second.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(Items.EMERALD)) {int take = Math.min(left, st.getCount()); st.shrink(take); left -= take;}
        }
        // The book is handed over only after all emeralds have been removed.
        ManualDrops.give(p, ManualItem.book(sale.item()));
        p.sendSystemMessage(Component.translatable("murimcraft.body.branch.book_given", name)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * NPC branch side, deterministic from the uuid bits: 60% core, 20% external,
     * 20% internal. floorMod keeps the roll non-negative.
     */
    public static SectBranch.Side npcSide(UUID id) {
        // Multiplication binds tighter than XOR, so the most significant bits are multiplied by 31
        // before being XORed with the least significant bits. floorMod maps the result to 0–99;
        // for example, -7 becomes 93. Rolls 0–59 give core, 60–79 external and 80–99 internal.
        int roll = Math.floorMod(id.getLeastSignificantBits() ^ id.getMostSignificantBits() * 31L, 100);
        return roll < 60 ? SectBranch.Side.CORE : roll < 80 ? SectBranch.Side.EXTERNAL : SectBranch.Side.INTERNAL;
    }

    private Branches() {}
}
