package com.syrobex.murimcraft.talk;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * One row a conversation can offer: its id, its place in the list (lower first), when it shows,
 * how it is labelled and noted, and what choosing it does.
 */
public record TalkOption(String id, int priority, BiPredicate<Mob, ServerPlayer> visible,
                         BiFunction<Mob, ServerPlayer, Component> label,
                         BiFunction<Mob, ServerPlayer, @Nullable Component> note,
                         BiFunction<Mob, ServerPlayer, Reply> run) {

    /** A row labelled by its id's {@code murimcraft.talk.opt.} key, with no note. */
    public static TalkOption of(String id, int priority, BiPredicate<Mob, ServerPlayer> visible,
                                BiFunction<Mob, ServerPlayer, Reply> run) {
        // The label is built on every call from the id, so the key is murimcraft.talk.opt.<id>.
        return new TalkOption(id, priority, visible,
                (n, p) -> Component.translatable("murimcraft.talk.opt." + id), (n, p) -> null, run);
    }

    /** A row with its own label and no note. */
    public static TalkOption labelled(String id, int priority, BiPredicate<Mob, ServerPlayer> visible,
                                      BiFunction<Mob, ServerPlayer, Component> label,
                                      BiFunction<Mob, ServerPlayer, Reply> run) {
        return new TalkOption(id, priority, visible, label, (n, p) -> null, run);
    }

    /** A row with its own label and a note beside it, such as a price; a null note shows none. */
    public static TalkOption noted(String id, int priority, BiPredicate<Mob, ServerPlayer> visible,
                                   BiFunction<Mob, ServerPlayer, Component> label,
                                   BiFunction<Mob, ServerPlayer, @Nullable Component> note,
                                   BiFunction<Mob, ServerPlayer, Reply> run) {
        return new TalkOption(id, priority, visible, label, note, run);
    }

    /**
     * These overloads apply the stored functions; the record's no-argument accessors return the
     * functions themselves.
     */
    public boolean visible(Mob npc, ServerPlayer player) {
        return visible.test(npc, player);
    }

    public Component label(Mob npc, ServerPlayer player) {
        return label.apply(npc, player);
    }

    public @Nullable Component note(Mob npc, ServerPlayer player) {
        return note.apply(npc, player);
    }

    public Reply run(Mob npc, ServerPlayer player) {
        return run.apply(npc, player);
    }

    /**
     * What choosing a row answers: a line to show (null shows what the option said while it ran),
     * a submenu to open (empty returns to the root), and whether the conversation ends.
     */
    public record Reply(@Nullable Component line, List<TalkOption> menu, boolean close) {

        /** The NPC answers with this line and the root rows come back. */
        public static Reply say(Component line) {
            // A non-null line with an empty menu: the line is shown and the root rows come back.
            return new Reply(line, List.of(), false);
        }

        /** The option already told the player what happened; its words are the reply. */
        public static Reply told() {
            // A null line means the reply shows whatever the option already sent while it ran.
            return new Reply(null, List.of(), false);
        }

        /** Open a submenu of these rows under this line (null shows what the option said). */
        public static Reply menu(@Nullable Component line, List<TalkOption> rows) {
            // The rows are copied, so later changes to the caller's list do not alter an open
            // menu. List.copyOf rejects null rows.
            return new Reply(line, List.copyOf(rows), false);
        }

        /** The conversation ends, e.g. because a screen opened in its place. */
        public static Reply leave() {
            // Only this reply sets close; the others keep the conversation open.
            return new Reply(null, List.of(), true);
        }
    }
}
