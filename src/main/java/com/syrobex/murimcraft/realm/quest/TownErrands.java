package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestBoard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/// The town errand board: offers built from the `murimcraft:quest` registry
/// templates marked `town`, with their places resolved through
/// [`QuestAddresses`]. Offers are derived deterministically from the holding
/// and the day.
public final class TownErrands {

    private TownErrands() {}

    /// Every town-flagged template carrying the source, in stable id order.
    static List<Map.Entry<Identifier, QuestTemplate>> templates(ServerLevel level, String source) {
        List<Map.Entry<Identifier, QuestTemplate>> out = new ArrayList<>();
        level.registryAccess().lookup(MurimRegistries.QUEST_TEMPLATE).ifPresent(reg ->
            reg.listElements().forEach(ref -> {
                QuestTemplate template = ref.value();
                if (template.town() && template.sources().contains(source))
                    out.add(Map.entry(ref.key().identifier(), template));
            }));
        // Sorting by id string keeps the daily pick index stable regardless of registry iteration
        // order.
        out.sort(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)));
        return out;
    }

    /// A template by id, only if it is town-flagged.
    static Optional<QuestTemplate> town(ServerLevel level, Identifier id) {
        return level.registryAccess().lookup(MurimRegistries.QUEST_TEMPLATE)
            .flatMap(reg -> reg.get(id)).map(Holder::value).filter(QuestTemplate::town);
    }

    /// The errands this holding offers `player` right now: the player's leads
    /// at this giver first, then the day's pick from the `giver` pool unless
    /// a lead already uses that template.
    static List<QuestSpec> offers(ServerLevel level, ServerPlayer player, Holding holding,
            String giver, long now) {
        QuestLog log = QuestLog.get(player);
        // A day is 24000 ticks; floorDiv keeps negative times in the earlier day.
        long day = Math.floorDiv(now, 24000L);
        List<QuestSpec> out = new ArrayList<>();
        // Leads come first and each template appears at most once, so a lead hides the same
        // template's daily offer.
        for (Lead lead : log.leadsAt(giver, now))
            town(level, lead.template())
                .flatMap(t -> spec(level, player, holding, giver, lead.template(), t, day))
                .filter(s -> out.stream().noneMatch(o -> o.template().equals(s.template())))
                .ifPresent(s -> out.add(s.asLead()));
        var pool = templates(level, "giver");
        if (!pool.isEmpty()) {
            // The day's pick is a pure function of holding and day, so every player at that
            // holding sees the same daily template on a given day.
            int pick = Math.floorMod(Long.hashCode(salt(holding, day, "daily")), pool.size());
            var entry = pool.get(pick);
            if (out.stream().noneMatch(o -> o.template().equals(entry.getKey())))
                spec(level, player, holding, giver, entry.getKey(), entry.getValue(), day)
                    .ifPresent(out::add);
        }
        return out;
    }

    /// One template's personalised spec: an address per addressed slot and a
    /// rolled reward. EMPTY when a place cannot be resolved.
    static Optional<QuestSpec> spec(ServerLevel level, ServerPlayer player, Holding holding,
            String giver, Identifier id, QuestTemplate t, long day) {
        return spec(level, player, holding, giver, id, t, day, "");
    }

    /// `tag` separates draws of the same template on the same day.
    static Optional<QuestSpec> spec(ServerLevel level, ServerPlayer player, Holding holding,
            String giver, Identifier id, QuestTemplate t, long day, String tag) {
        return spec(level, player, holding, giver, id, t, day, tag, null);
    }

    /// `contract` is a pinned marked identity (null = drawn fresh).
    static Optional<QuestSpec> spec(ServerLevel level, ServerPlayer player,
            Holding holding, String giver, Identifier id, QuestTemplate t, long day,
            String tag, @Nullable String contract) {
        QuestAddresses addresses = QuestAddresses.get();
        List<String> visited = QuestLog.get(player).visited();
        Map<String, QuestPlace> places = new HashMap<>();
        String marked = "";
        // The contract slot is filled first; its identity also adjusts the reward.
        String markedSlot = t.contractSlot();
        if (markedSlot != null) {
            var slot = t.slots().get(markedSlot);
            // Outlaw contracts need a pinned identity.
            if (slot.type() == QuestTemplate.SlotType.OUTLAW && contract == null)
                return Optional.empty();
            // The contract slot is filled before the addressed slots so its places are in the map;
            // an addressed slot with the same key would overwrite it.
            marked = contract != null ? contract : Contracts.beastIdentity(holding, day, tag + id);
            var lair = Contracts.fill(level, holding, markedSlot, slot, marked);
            if (lair.isEmpty()) return Optional.empty();
            places.putAll(lair.get());
        }
        for (var slot : t.slots().entrySet()) {
            if (!slot.getValue().type().addressed()) continue;
            boolean outward = slot.getValue().type()
                == QuestTemplate.SlotType.RESIDENT;
            var picked = addresses.pick(level, holding, slot.getValue(),
                outward, visited, salt(holding, day, tag + id + "/" + slot.getKey()));
            // Any unresolvable slot drops the whole offer rather than offering it half-filled.
            if (picked.isEmpty()) return Optional.empty();
            places.put(slot.getKey(), picked.get());
        }
        QuestPlace first = firstPlace(t, places);
        BlockPos home = RealmQuestSource.home(level, holding);
        var band = t.reward().map(r -> r.roll(QuestScaling.roll(
            salt(holding, day, tag + id + "/pay")))).orElse(QuestReward.NONE);
        if (markedSlot != null)
            band = Contracts.reward(level, t, marked, band);
        // With no filled place the reference falls back to the holding's home and name.
        BlockPos reference = first == null ? home : first.pos();
        String referenceSettlement = first == null ? holding.name : first.settlement();
        return Optional.of(new QuestSpec(t.type(), giver, holding.faction(), home, holding.name,
            reference, referenceSettlement, 1, t.item(), band, marked, false, id, places,
            false));
    }

    /// The destination of a place-addressed quest: the first slot the
    /// template's stages point at, else any filled place.
    static QuestPlace firstPlace(QuestTemplate t, Map<String, QuestPlace> places) {
        for (var stage : t.stages()) {
            QuestPlace place = places.get(stage.at());
            if (place != null) return place;
        }
        // The fallback order follows HashMap iteration, so which place is returned here is not
        // fixed.
        return places.values().stream().findFirst().orElse(null);
    }

    /// Deterministic hash of the holding, the day and a purpose string, so
    /// different decisions never share a draw.
    static long salt(Holding holding, long day, String purpose) {
        // Each input is spread by a large odd multiplier before mixing, then the
        // shift-multiply-shift finish scatters the bits so close inputs give unrelated salts.
        long h = holding.id.chunkX() * 341873128712L;
        h ^= holding.id.chunkZ() * 132897987541L;
        h ^= day * 7146057691288625177L;
        h ^= purpose.hashCode() * -7046029254386353131L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return h;
    }

    /// The offer title, with the addressed subject's brief text in its slot.
    public static MutableComponent title(
            String name, QuestPlace first) {
        return Component.translatable("murimcraft.quest.t." + name + ".title",
            first == null ? Component.empty() : first.brief());
    }

    /// The board row for a spec: title (wrapped for leads) and a detail line
    /// with the subject, the silver reward and the distance.
    static QuestBoard.Offer offer(QuestSpec spec) {
        String name = spec.template().getPath();
        QuestPlace first = QuestText.subject(spec.places());
        MutableComponent title = title(name, first);
        if (spec.lead()) title = Component.translatable("murimcraft.quest.lead_offer", title);
        // Straight-line distance from home to the target.
        int dist = (int) Math.round(Math.hypot(
            spec.target().getX() - spec.home().getX(),
            spec.target().getZ() - spec.home().getZ()));
        Component sub = Component.translatable("murimcraft.quest.t." + name + ".offer",
            first == null ? Component.empty() : first.text(),
            spec.reward().silver(), dist);
        return new QuestBoard.Offer(name, title, sub);
    }
}
