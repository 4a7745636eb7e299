/*
 * Decides whether a player knows a forge pattern or book, and builds the chat lines for new ranks.
 * The first knows overload holds the rule, and the player overloads gather its inputs: the read
 * set from SmithMastery, the smith rank, creative instabuild and the global lock. books and
 * taughtBy give stable, sorted listings. opened finds books that become auto-open between two
 * ranks and are still unread; rankUp sends the rank line plus those books whenever rank rises,
 * while remember sends only the book list and only if it is non-empty.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** 锻造谱的掌握判定，以及段位提升时自动开放分册的聊天通知。 */
public final class PatternKnowledge {

    private PatternKnowledge() {}

    /** 一律视为已掌握。 */
    public static final Predicate<Identifier> ALL = id -> true;

    /** 不挂册、未上锁或创造模式即掌握；否则须读过该册，或段位已达该册的自动开放门槛。 */
    public static boolean knows(ForgePattern pattern, @Nullable ForgeBook book,
                                java.util.Set<String> read, int rank, boolean creative, boolean locked) {
        // A pattern with no book, an unlocked rule set or a creative player short-circuits to
        // known. Otherwise a read book or a reached auto rank decides.
        if (pattern.book().isEmpty() || !locked || creative) {
            return true;
        }
        if (read.contains(pattern.book().get().toString())) {
            return true;
        }
        // A null book, such as an id missing from the registry, counts as not known unless read.
        return book != null && book.autoAt(rank);
    }

    /** 按注册名查谱；谱不存在视为未掌握。 */
    public static boolean knows(Player p, net.minecraft.resources.Identifier id) {
        var access = p.registryAccess();
        var pattern = Smithing.patterns(access).getValue(id);
        // An id missing from the pattern registry counts as unknown.
        return pattern != null && knows(p, pattern);
    }

    public static boolean knows(Player p, ForgePattern pattern) {
        var access = p.registryAccess();
        // If the book id is not registered, getValue returns null, map turns that into an empty
        // Optional, and book becomes null.
        var book = pattern.book()
                .map(b -> access.lookupOrThrow(MurimRegistries.FORGE_BOOK).getValue(b))
                .orElse(null);
        return knows(pattern, book, SmithMastery.of(p).books(), Smithing.rank(p),
                p.getAbilities().instabuild, locked(access));
    }

    public static Predicate<Identifier> of(Player p) {
        return id -> knows(p, id);
    }

    public static boolean locked(net.minecraft.core.RegistryAccess access) {
        ForgeRules rules = ForgeGrades.rules(access);
        // With no rules loaded, patterns count as locked.
        return rules == null || rules.knowledge().locked();
    }

    // ---- 段位提升时的分册通知 ----

    /** 全部谱册，按自动开放段位升序（无门槛排最后），再按注册名排序 */
    public static java.util.List<java.util.Map.Entry<net.minecraft.resources.Identifier, ForgeBook>> books(
            net.minecraft.core.RegistryAccess access) {
        var out = new java.util.ArrayList<java.util.Map.Entry<net.minecraft.resources.Identifier, ForgeBook>>();
        access.lookupOrThrow(com.syrobex.murimcraft.data.MurimRegistries.FORGE_BOOK).listElements()
                .forEach(h -> out.add(java.util.Map.entry(h.key().identifier(), h.value())));
        // Books with no autoRank sort as 99, after ranked ones, and ties sort by id string. Ranks
        // 3, none and 1 come out as 1, 3, none.
        out.sort(java.util.Comparator
                .comparingInt((java.util.Map.Entry<net.minecraft.resources.Identifier, ForgeBook> e)
                        -> e.getValue().autoRank().orElse(99))
                .thenComparing(e -> e.getKey().toString()));
        return out;
    }

    /** 挂在给定册下的全部谱，按最低段位、再按注册名排序。 */
    public static java.util.List<net.minecraft.resources.Identifier> taughtBy(
            net.minecraft.core.RegistryAccess access,
            java.util.Optional<net.minecraft.resources.Identifier> book) {
        // Matches on Optional equality, so passing Optional.empty lists the patterns that belong
        // to no book.
        return Smithing.patterns(access).listElements()
                .filter(h -> h.value().book().equals(book))
                .sorted(java.util.Comparator.<net.minecraft.core.Holder.Reference<ForgePattern>>comparingInt(
                                h -> h.value().minRank())
                        .thenComparing(h -> h.key().identifier().toString()))
                .map(h -> h.key().identifier()).toList();
    }

    /** 册的掌握判定：未上锁、创造模式、已读过或段位已达自动开放门槛。 */
    public static boolean knowsBook(Player p, net.minecraft.resources.Identifier id, ForgeBook book) {
        // Any one condition is enough; the lock is checked first.
        return !locked(p.registryAccess()) || p.getAbilities().instabuild
                || SmithMastery.of(p).read(id.toString()) || book.autoAt(Smithing.rank(p));
    }

    /** 段位从 before 升到 after 时新自动开放、且尚未读过的分册。 */
    public static java.util.List<net.minecraft.resources.Identifier> opened(
            net.minecraft.core.RegistryAccess access, java.util.Set<String> read, int before, int after) {
        // A book is listed when autoAt is false at before and true at after, and it has not been
        // read. Keeping the books order keeps the chat list sorted.
        return books(access).stream()
                .filter(e -> e.getValue().autoAt(after) && !e.getValue().autoAt(before)
                        && !read.contains(e.getKey().toString()))
                .map(java.util.Map.Entry::getKey).toList();
    }

    /** 段位提升的聊天通知，附上随之自动开放的分册。 */
    public static void rankUp(ServerPlayer p, int before, int after) {
        // Equal or lower ranks send nothing.
        if (after <= before) {
            return;
        }
        var line = net.minecraft.network.chat.Component.translatable("murimcraft.smithy.rank_up",
                net.minecraft.network.chat.Component.translatable(SmithMastery.rankKey(after)));
        var opened = opened(p.registryAccess(), SmithMastery.of(p).books(), before, after);
        if (!opened.isEmpty()) {
            line.append(" ").append(net.minecraft.network.chat.Component.translatable(
                    "murimcraft.smithy.rank_up.books",
                    net.minecraft.network.chat.ComponentUtils.formatList(
                            opened.stream().map(b -> net.minecraft.network.chat.Component.translatable(
                                    ForgeBook.groupKey(b))).toList(),
                            net.minecraft.network.chat.Component.literal(", "))));
        }
        p.sendSystemMessage(line.withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /** 只通知段位提升后新开放的分册，没有则不发消息。 */
    public static void remember(ServerPlayer p, int before, int after) {
        // A rank that did not rise gives an empty list, and no message is sent.
        var opened = after > before
                ? opened(p.registryAccess(), SmithMastery.of(p).books(), before, after)
                : java.util.List.<net.minecraft.resources.Identifier>of();
        if (opened.isEmpty()) {
            return;
        }
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "murimcraft.smithy.rank_up.books",
                net.minecraft.network.chat.ComponentUtils.formatList(
                        opened.stream().map(b -> net.minecraft.network.chat.Component.translatable(
                                ForgeBook.groupKey(b))).toList(),
                        net.minecraft.network.chat.Component.literal(", "))
        ).withStyle(net.minecraft.ChatFormatting.GOLD));
    }
}
