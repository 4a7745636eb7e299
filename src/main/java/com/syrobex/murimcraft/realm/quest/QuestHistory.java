/*
 * Holds one finished quest's title, holding name, outcome, day, silver and emerald rewards, giver
 * and template for a player's history, built from a Quest by of and read or written through CODEC.
 * Records missing fields still load, because every field except id, title and outcome falls back
 * to a default, and outcome names are matched loosely.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * One closed quest as kept in the player's history. Written once, when the quest closes.
 */
public record QuestHistory(int id, Component title, String holding, RealmQuests.Outcome outcome, long day,
                           int silver, int emeralds, String giver, String template) {
    /** Without giver and template, which are left empty. */
    public QuestHistory(int id, Component title, String holding, RealmQuests.Outcome outcome, long day,
                        int silver, int emeralds) {
        // Records made this way hold giver and template as empty strings, the same values CODEC
        // fills in when those fields are absent.
        this(id, title, holding, outcome, day, silver, emeralds, "", "");
    }
    // Unknown outcome names decode as ABANDONED.
    static final Codec<RealmQuests.Outcome> OUTCOME = Codec.STRING.xmap(s -> {
        // Matching ignores case, so "done" and "DONE" both decode as DONE; encoding writes the
        // lower-case name, which this loop reads back to the same constant.
        for (var o : RealmQuests.Outcome.values()) if (o.name().equalsIgnoreCase(s)) return o;
        return RealmQuests.Outcome.ABANDONED;
    }, o -> o.name().toLowerCase(java.util.Locale.ROOT));
    public static final Codec<QuestHistory> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("id").forGetter(QuestHistory::id),
        ComponentSerialization.CODEC.fieldOf("title").forGetter(QuestHistory::title),
        Codec.STRING.optionalFieldOf("holding", "").forGetter(QuestHistory::holding),
        OUTCOME.fieldOf("outcome").forGetter(QuestHistory::outcome),
        Codec.LONG.optionalFieldOf("day", 0L).forGetter(QuestHistory::day),
        Codec.INT.optionalFieldOf("silver", 0).forGetter(QuestHistory::silver),
        Codec.INT.optionalFieldOf("emeralds", 0).forGetter(QuestHistory::emeralds),
        Codec.STRING.optionalFieldOf("giver", "").forGetter(QuestHistory::giver),
        Codec.STRING.optionalFieldOf("template", "").forGetter(QuestHistory::template)
    ).apply(i, QuestHistory::new));

    /** From a closed {@link Quest}: only a DONE outcome records the reward. */
    static QuestHistory of(Quest q, RealmQuests.Outcome outcome, long day) {
        // Any outcome other than DONE, such as ABANDONED, keeps 0 silver and 0 emeralds whatever
        // the quest offered; the template is kept as its identifier's string form.
        boolean done = outcome == RealmQuests.Outcome.DONE;
        return new QuestHistory(q.id(), QuestText.title(q), q.holdingName(), outcome, day,
            done ? q.reward().silver() : 0,
            done ? q.reward().emeralds() : 0,
            q.giver(),
            q.state().template().toString());
    }
}
