package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.QuestBoard;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * One {@link QuestType} errand offered at a holding and waiting to be taken — pure data.
 *
 * @param target     the errand's destination
 * @param targetName display name of the destination, for the board (empty: the coordinates are shown)
 * @param item       material for item errands; empty for non-item types
 * @param cause      a need id (see {@link RealmNeeds.Need}) when a need posted this, empty otherwise
 * @param posted     whether this errand was posted (shown with the posted title)
 * @param template   the acceptance program this rides; {@link QuestTemplate#portId} for the type's own daily engine
 * @param places     resolved slots; empty on every ordinary errand
 * @param lead       whether this errand is marked a lead
 */
public record QuestSpec(QuestType type, String giver, String faction, BlockPos home, String holdingName,
                        BlockPos target, String targetName, int count, Optional<Identifier> item, QuestReward reward,
                        String cause, boolean posted, Identifier template, Map<String, QuestPlace> places,
                        boolean lead) {

    /**
     * Defensive copy so withPlace cannot alias, and null slots or places are rejected.
     */
    public QuestSpec {
        places = Map.copyOf(places);
    }

    /** An errand on the type's own daily template, with no places and no lead. */
    public QuestSpec(QuestType type, String giver, String faction, BlockPos home, String holdingName,
                     BlockPos target, String targetName, int count, Optional<Identifier> item, QuestReward reward,
                     String cause, boolean posted) {
        // Daily template, no places, not a lead; town() is false for specs built this way.
        this(type, giver, faction, home, holdingName, target, targetName, count, item, reward, cause, posted,
                QuestTemplate.portId(type), Map.of(), false);
    }

    /** An ordinary (uncaused, unposted) errand. */
    public QuestSpec(QuestType type, String giver, String faction, BlockPos home, String holdingName,
                     BlockPos target, String targetName, int count, Optional<Identifier> item, QuestReward reward) {
        // Empty cause and not posted: supply() is false and the board uses the plain detail key.
        this(type, giver, faction, home, holdingName, target, targetName, count, item, reward, "", false);
    }

    /** The same errand with its resolved destination. */
    public QuestSpec at(BlockPos at, String name) {
        // Copied with immutable() so a mutable position passed in cannot later move the target.
        return new QuestSpec(type, giver, faction, home, holdingName, at.immutable(), name, count, item, reward, cause, posted, template, places, lead);
    }

    /** The same errand re-sized to `n` with reward `r`. */
    public QuestSpec sized(int n, QuestReward r) {
        return new QuestSpec(type, giver, faction, home, holdingName, target, targetName, n, item, r, cause, posted, template, places, lead);
    }

    /** The same errand with its cause set to `why`. */
    public QuestSpec because(String why) {
        return new QuestSpec(type, giver, faction, home, holdingName, target, targetName, count, item, reward, why, posted, template, places, lead);
    }

    /** The same errand marked as posted. */
    public QuestSpec asPosted() {
        return new QuestSpec(type, giver, faction, home, holdingName, target, targetName, count, item, reward, cause, true, template, places, lead);
    }

    /** The same errand marked as a lead. */
    public QuestSpec asLead() {
        return new QuestSpec(type, giver, faction, home, holdingName, target, targetName, count, item, reward, cause, posted, template, places, true);
    }

    /** The same errand with `slot` resolved to `place`. */
    public QuestSpec withPlace(String slot, QuestPlace place) {
        // Copied into a HashMap because `places` is immutable; an existing slot is overwritten.
        var next = new HashMap<>(places);
        next.put(slot, place);
        return new QuestSpec(type, giver, faction, home, holdingName, target, targetName, count, item, reward, cause, posted, template, next, lead);
    }

    /** The template's path. */
    public String key() {
        return template.getPath();
    }

    /** A town errand: its template is not the type's own daily template. */
    public boolean town() {
        // Any template other than the type's own daily one renders through TownErrands instead of
        // the detail keys below.
        return !template.equals(QuestTemplate.portId(type));
    }

    /** A SUPPLY errand — a delivery caused by hunger. */
    public boolean supply() {
        return supply(type, cause);
    }

    /** The supply predicate for a type and cause, usable before a spec is built. */
    static boolean supply(QuestType type, String cause) {
        // Constant-first equals, so a null cause reads as not supply.
        return type == QuestType.DELIVER && RealmNeeds.Need.HUNGER.id().equals(cause);
    }

    /** Straight-line distance from home to target. */
    public int distance() {
        // Horizontal distance only, matching Place.distanceFrom.
        return (int) Math.round(Math.hypot(target.getX() - home.getX(), target.getZ() - home.getZ()));
    }

    /** The board's view of this errand — town errands render through {@link TownErrands}. */
    public QuestBoard.Offer offer() {
        if (town()) return TownErrands.offer(this);
        String where = targetName.isEmpty() ? target.getX() + ", " + target.getZ() : targetName;
        Component title = Component.translatable("murimcraft.quest.type." + type.id());
        if (posted) title = Component.translatable("murimcraft.quest.posted", title);
        // A cause inserts its own segment, e.g. "murimcraft.quest.detail.<cause>.<type>"; no cause
        // gives "murimcraft.quest.detail.<type>".
        String key = "murimcraft.quest.detail." + (cause.isEmpty() ? "" : cause + ".") + type.id();
        // Translation arguments in order: count, place, distance, merit, emeralds, taels; silver
        // is not shown.
        return new QuestBoard.Offer(type.id(), title,
                Component.translatable(key, count, where, distance(), reward.merit(), reward.emeralds(), reward.taels()));
    }
}
