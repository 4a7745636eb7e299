/*
 * Runs a famine settlement event as a granary counter that must climb from a depleted start to a
 * safe line before it runs dry or time runs out. begin seeds the shared counters and notes, and
 * tickPhysical then counts a pulse, adds food from nearby players and a one-time caravan, drains
 * stock, and raises unrest below a weak line. outcome reads those same counters to end the event.
 * When no players are present, resolveBackground compresses the drain and escort into arithmetic
 * instead. settled clears afflictions and applies the ledger change, and a "settled" note makes
 * sure the change is applied only once.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.realm.RealmEvents;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.WaypointText;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FamineBehavior implements SettlementEventBehavior {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("murimcraft", "famine");
    /**
     * Profile key passed to LifeTuning.profile by every method that reads tuning numbers.
     */
    public static final String FILE = "famine";

    /** What this event changes once the settlement has settled. */
    public record LedgerDelta(int population, int morale, int food) {}

    @Override
    public SettlementEventType type() {
        EventProfile profile = LifeTuning.profile(FILE);
        // The granary phase target reads the same "granaryVillage" key and default that fullStock
        // uses for villages, and the trigger weight is always the village weight, whatever the
        // site kind.
        return new SettlementEventType(ID, ObjectiveKind.SUPPLY, List.of(
                new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                new EventPhase("granary", PhaseKind.OBJECTIVE,
                               profile.number("granaryVillage", 24)),
                new EventPhase("escort", PhaseKind.OBJECTIVE, 1),
                new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.CIVILIAN, ParticipantSide.DEFENDER), Optional.empty(),
                Optional.of("caravan"),
                new EventTrigger(profile.nearBlocks(), false, profile.weight(SettlementKind.VILLAGE),
                                 profile.intervalMultiplier()));
    }

    @Override
    public int weightFor(SettlementKind kind) {
        return LifeTuning.profile(FILE).weight(kind);
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        EventProfile profile = LifeTuning.profile(level, FILE);
        int full = fullStock(profile, state.site.kind());
        // Integer percent of a full stock, floored at 1; a village with 24 and failedPercent 30
        // starts at 24*30/100 = 7, and an outpost with 8 starts at 2.
        int start = Math.max(1, full * profile.number("failedPercent", 30) / 100);
        int carried = GranaryStocks.food(level, state.site);
        if (carried > 0) {
            // Stored food tops up the starting granary, capped at a full stock.
            start = Math.min(full, start + carried);
        }
        state.counters.put("full", full);
        state.counters.put("granary", start);
        // The safe line is kept at least one above the start so the event never opens already won;
        // a village gets 24*50/100 = 12, but a start topped up to 20 pushes it to 21.
        state.counters.put("safe", Math.max(start + 1, full * profile.number("safePercent", 50) / 100));
        state.counters.put("unrest", 0);
        state.counters.put("pulses", 0);
        state.civilians = state.site.kind().backgroundCivilians;
        state.notes.put("price", profile.price());
        state.notes.put("moment", "start");
        RealmEvents.famineBegins(level, state);
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // A "1" freezeSpawn note stops the whole tick, so no pulse is counted and nothing drains
        // while frozen.
        if (!state.running() || "1".equals(state.notes.get("freezeSpawn"))) return;
        EventProfile profile = LifeTuning.profile(FILE);
        // The pulse is counted before deliveries, so outcome can return a result from the first
        // tick on.
        int pulses = state.counter("pulses") + 1;
        state.counters.put("pulses", pulses);
        // Nearby players feed the granary directly, alongside the caravan.
        deliverFromPlayers(level, state, profile);
        deliverFromCaravan(level, state, profile);
        // Drain is applied after deliveries and clamped at zero, and outcome treats zero as
        // defeat.
        int granary = Math.max(0, state.counter("granary") - profile.number("drainPerPulse", 3));
        state.counters.put("granary", granary);
        // Example: weakAt 16 and safe 12 give a line of 12, so any granary of 11 or less adds
        // unrest and afflicts residents, and this repeats on every such pulse.
        if (granary < weakLine(profile.number("weakAt", 16), state.counter("safe"))) {
            state.counters.put("unrest", state.counter("unrest") + profile.number("unrestPerPulse", 1));
            weaken(level, state);
        }
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // It still spends the granary and weighs the escort, only without players present.
        EventProfile profile = LifeTuning.profile(level, FILE);
        resolveNumbers(state, profile);
        return verdict(state);
    }

    /**
     * The whole event compressed into numbers, for when no one is present to play it out.
     */
    public static void resolveNumbers(EventState state, EventProfile profile) {
        int granary = Math.max(0, state.counter("granary"));
        int drain = profile.number("drainPerPulse", 3);
        // Example: granary 7, drain 3, four exchanges gives 4, 1, 0, 0.
        for (int i = 0; i < profile.number("backgroundExchanges", 4); i++) {
            granary = Math.max(0, granary - drain);
        }
        boolean escort = escortArrives(state);
        if (escort) {
            // Raising to at least the safe line means verdict is always VICTORY when the escort
            // arrives; from 0, 0+24 = 24, which beats a safe line of 12.
            granary = Math.max(state.counter("safe"), granary + profile.number("caravanDelivery", 24));
        }
        state.counters.put("granary", granary);
        state.notes.put("escort", escort ? "1" : "0");
        // Without the escort, unrest grows by one per background exchange, and adjust later turns
        // it into a morale loss.
        if (!escort) state.counters.put("unrest", state.counter("unrest")
                + profile.number("backgroundExchanges", 4));
    }

    /** Cities and towns always get the escort; villages and outposts depend on the event seed. */
    public static boolean escortArrives(EventState state) {
        // A forceEscort note of "1" or "0" overrides the seed; any other value falls through to
        // the kind rules.
        if ("1".equals(state.notes.get("forceEscort"))) return true;
        if ("0".equals(state.notes.get("forceEscort"))) return false;
        return switch (state.site.kind()) {
            case CITY, TOWN -> true;
            // Even seeds only, so half of villages; outposts need both low bits clear, so one seed
            // in four.
            case VILLAGE -> (state.seed & 1) == 0;
            case OUTPOST -> (state.seed & 3) == 0;
        };
    }

    public static EventOutcome verdict(EventState state) {
        // A tie with the safe line counts as victory.
        return state.counter("granary") >= state.counter("safe")
                ? EventOutcome.VICTORY : EventOutcome.DEFEAT;
    }

    /** Ledger change for an outcome; on defeat, accumulated unrest further lowers morale. */
    public static LedgerDelta adjust(EventProfile profile, EventOutcome outcome, int unrest) {
        int morale = profile.delta(outcome, "morale");
        // Example: a defeat morale delta of -5 with unrest 6 gives -11; negative unrest never
        // raises morale.
        if (outcome == EventOutcome.DEFEAT) morale -= Math.max(0, unrest);
        return new LedgerDelta(profile.delta(outcome, "population"), morale, profile.delta(outcome, "food"));
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // No verdict before the first pulse, so a freshly begun event cannot end at once.
        if (state.counter("pulses") <= 0) return Optional.empty();
        // An empty granary loses even if the safe line is also zero, because this check comes
        // first.
        if (state.counter("granary") <= 0) return Optional.of(EventOutcome.DEFEAT);
        if (state.counter("granary") >= state.counter("safe")) return Optional.of(EventOutcome.VICTORY);
        EventProfile profile = LifeTuning.profile(FILE);
        // The event is lost once pulses reach the duration (80 by default) without meeting the
        // safe line.
        if (state.counter("pulses") >= profile.number("duration", 80)) return Optional.of(EventOutcome.DEFEAT);
        return Optional.empty();
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // Afflictions are cleared for every outcome, aborted or repeated ones included, before the
        // once-only guard.
        for (var villager : LifeActors.residents(level, state.site)) LifeActors.clearAffliction(villager);
        if (outcome == EventOutcome.ABORTED || "1".equals(state.notes.get("settled"))) return;
        state.notes.put("settled", "1");
        LedgerDelta delta = adjust(LifeTuning.profile(FILE), outcome, state.counter("unrest"));
        SettlementLedger.of(level).apply(state.site, delta.population, delta.morale, delta.food);
    }

    @Override
    public Component barTitle(EventState state) {
        // A negative granary is shown as zero, and a missing price note shows as empty.
        return Component.translatable("murimcraft.event.famine.bar",
                Math.max(0, state.counter("granary")), state.notes.getOrDefault("price", ""));
    }

    @Override
    public float barProgress(EventState state) {
        // Progress is measured against the full stock, not the safe line, so a won event can still
        // show a partly filled bar; the floor of 1 avoids dividing by zero when "full" is absent.
        int full = Math.max(1, state.counter("full"));
        return Mth.clamp((float) state.counter("granary") / full, 0.0F, 1.0F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        String price = state.notes.getOrDefault("price", "");
        // Moments other than the four handled here produce null.
        if ("start".equals(moment)) return Component.translatable("murimcraft.event.famine.start", place, price);
        if ("caravan".equals(moment)) {
            return Component.translatable("murimcraft.event.famine.caravan", place)
                    .append(WaypointText.suffix(caravanWaypoint(state)));
        }
        if ("victory".equals(moment)) return Component.translatable("murimcraft.event.famine.victory", place);
        if ("defeat".equals(moment)) return Component.translatable("murimcraft.event.famine.defeat", place);
        return null;
    }

    public static String caravanWaypoint(EventState state) {
        BlockPos center = state.site.center();
        // Locale.ROOT keeps the lowercased kind name the same under every server locale.
        return WaypointText.of("Famine " + state.site.kind().name().toLowerCase(Locale.ROOT),
                center.getX(), center.getY(), center.getZ());
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        // Defeat and abort give nothing; victory gives 8 bread and 4 emeralds.
        if (outcome != EventOutcome.VICTORY) return List.of();
        return List.of(new ItemStack(Items.BREAD, 8), new ItemStack(Items.EMERALD, 4));
    }

    /** The weak line never sits above the safe line. */
    static int weakLine(int weakAt, int safe) {
        // A safe line of zero or less is ignored and weakAt is used alone.
        return safe > 0 ? Math.min(weakAt, safe) : weakAt;
    }

    /** Full granary size by settlement kind, overridable per profile. */
    public static int fullStock(EventProfile profile, SettlementKind kind) {
        String key = switch (kind) {
            case CITY -> "granaryCity";
            case TOWN -> "granaryTown";
            case VILLAGE -> "granaryVillage";
            case OUTPOST -> "granaryOutpost";
        };
        int fallback = switch (kind) {
            case CITY -> 80;
            case TOWN -> 40;
            case VILLAGE -> 24;
            case OUTPOST -> 8;
        };
        // The profile value wins when present; otherwise cities 80, towns 40, villages 24,
        // outposts 8.
        return profile.number(key, fallback);
    }

    /** Takes one food item per pulse from the first nearby player carrying any. */
    private static void deliverFromPlayers(ServerLevel level, EventState state, EventProfile profile) {
        BlockPos center = state.site.center();
        // Squared 64-block radius, compared against squared distance to the site's block centre.
        double limit = 64.0 * 64.0;
        int bread = profile.number("breadValue", 4);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5) > limit) continue;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                // Stacks worth nothing to the granary are skipped, so only items GranaryStocks
                // values count as food.
                if (stack.isEmpty() || GranaryStocks.value(stack, bread) <= 0) continue;
                // The value of a single item, floored at 1, is added per delivery.
                int each = Math.max(1, GranaryStocks.value(new ItemStack(stack.getItem(), 1), bread));
                // Players with instabuild keep the item but still credit the granary.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                state.counters.put("granary", state.counter("granary") + each);
                state.notes.put("supplied", "1");
                PublicEvents.credit(state, player, "food", each);
                // Returning after the first item found caps player deliveries at one item per
                // pulse across all players together.
                return;
            }
        }
    }

    /** A resident courier or porter delivers one caravan load, only once per event. */
    private static void deliverFromCaravan(ServerLevel level, EventState state, EventProfile profile) {
        // The "caravan" note makes the load arrive once; if no courier or porter lives here, every
        // pulse tries again.
        if ("1".equals(state.notes.get("caravan"))) return;
        for (var villager : LifeActors.residents(level, state.site)) {
            if (villager.profession() != VillageProfession.COURIER && villager.profession() != VillageProfession.PORTER) continue;
            state.notes.put("caravan", "1");
            // Setting moment to "caravan" matches the caravan announcement branch.
            state.notes.put("moment", "caravan");
            state.counters.put("granary", state.counter("granary") + profile.number("caravanDelivery", 24));
            return;
        }
    }

    private static void weaken(ServerLevel level, EventState state) {
        for (var villager : LifeActors.residents(level, state.site)) {
            // Soldiers are never afflicted; every other resident is afflicted on each weak pulse.
            if (villager.profession() == VillageProfession.SOLDIER) continue;
            LifeActors.afflict(villager, true);
            LifeActors.unrestPuff(level, villager);
        }
    }
}
