/*
 * Base for settlement event behaviors whose numbers and rewards come from the StageTuning file
 * named by the same path as the event's identifier. The constructor loads that tuning once.
 * weightFor, trigger and describe turn its weights and flags into the event's scheduling
 * description, while settled and reputation act only on VICTORY or DEFEAT, and rewards only on
 * VICTORY. factions writes the chosen sect and faction ids into state.notes, and reputation later
 * reads "defenderFaction" from those notes, so factions has to run first for reputation to change
 * anything.
 */
package com.syrobex.murimcraft.settlement.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.faction.Factions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

abstract class TunedBehavior implements SettlementEventBehavior {
    /**
     * Behaviors built with the same path share one cached File.
     */
    final StageTuning.File tuning;
    private final Identifier id;

    /**
     * The path serves both as the identifier path under the murimcraft namespace and as the tuning
     * file name, so it must match the JSON file.
     */
    TunedBehavior(String path) {
        this.id = Identifier.fromNamespaceAndPath("murimcraft", path);
        this.tuning = StageTuning.load(path);
    }

    final Identifier id() { return id; }

    /**
     * A negative configured weight is clamped to 0.
     */
    @Override
    public int weightFor(SettlementKind kind) { return Math.max(0, tuning.weight(kind, 0)); }

    EventTrigger trigger() {
        // Values are clamped from below: nearBlocks 8 becomes 16, and a missing key gives 96.
        int near = Math.max(16, tuning.i("nearBlocks", 96));
        int interval = Math.max(1, tuning.i("intervalMultiplier", 1));
        // Stays at least 1 even when no kind has a positive weight.
        int weight = Math.max(1, tuning.maxWeight());
        return new EventTrigger(near, tuning.b("nightOnly", false), weight, interval);
    }

    SettlementEventType describe(ObjectiveKind objective, List<EventPhase> phases, Set<ParticipantSide> sides,
                                 String attackerKey, String defenderKey) {
        // Fixed seeds 1 and 2 keep the description the same on every call, avoiding "" skips blank
        // entries when a non-blank one exists, and optional turns a remaining blank into empty.
        return new SettlementEventType(id, objective, phases, sides,
                optional(tuning.pick(attackerKey, 1L, "")), optional(tuning.pick(defenderKey, 2L, "")), trigger());
    }

    @Override
    public void cleanup(EventState state, ServerLevel level) {
        StageActors.clearProps(level, state);
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // Any other outcome leaves settlement stats untouched.
        if (outcome != EventOutcome.VICTORY && outcome != EventOutcome.DEFEAT) {
            return;
        }
        boolean win = outcome == EventOutcome.VICTORY;
        // Morale, trade and renown deltas each default to 0 when their key is missing.
        SettlementStats.add(level, state.site,
                tuning.i(win ? "moraleVictory" : "moraleDefeat", 0),
                tuning.i(win ? "tradeVictory" : "tradeDefeat", 0),
                tuning.i(win ? "renownVictory" : "renownDefeat", 0));
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        if (outcome != EventOutcome.VICTORY) {
            return List.of();
        }
        JsonObject rewards = tuning.obj("rewards");
        List<ItemStack> out = new ArrayList<>();
        // stack drops counts of zero or less and caps the rest at 64, so "emeralds": 100 gives one
        // stack of 64.
        stack(out, Items.EMERALD, amount(rewards, "emeralds"));
        stack(out, AlchemyItems.QI_GATHERING_PILL.get(), amount(rewards, "qiGatheringPills"));
        stack(out, AlchemyItems.SPIRIT_ELIXIR.get(), amount(rewards, "spiritElixirs"));
        stack(out, AlchemyItems.GREATER_RETURN_PILL.get(), amount(rewards, "greaterReturnPills"));
        stack(out, AlchemyItems.FOUNDATION_PILL.get(), amount(rewards, "foundationPills"));
        String manual = text(rewards, "manual");
        if (!manual.isBlank()) {
            // An id that is not in the item registry, or that resolves to air, adds nothing.
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(manual)).ifPresent(item -> {
                if (item != Items.AIR) {
                    out.add(new ItemStack(item));
                }
            });
        }
        String sect = text(rewards, "manualSect");
        if (!sect.isBlank()) {
            out.add(StageActors.manual(Identifier.parse(sect)));
        }
        // Champion extras apply only when the note is exactly "1".
        if ("1".equals(state.notes.get("playerWon"))) {
            stack(out, Items.EMERALD, amount(rewards, "championEmeralds"));
            stack(out, AlchemyItems.FOUNDATION_PILL.get(), amount(rewards, "championFoundationPills"));
        }
        return List.copyOf(out);
    }

    void factions(EventState state, ServerLevel level) {
        // The attacker's seed is XORed with a constant so it lands on a different start than the
        // defender's, and it avoids the chosen defender so the two sides differ whenever the list
        // has another value.
        String defender = tuning.pick("defenderSects", state.seed, "");
        String attacker = tuning.pick("attackerSects", state.seed ^ 0x5deece66dL, defender);
        // Missing or empty sect lists fall back to fixed sect ids.
        if (defender.isBlank()) {
            defender = "murimcraft:mount_hua";
        }
        if (attacker.isBlank()) {
            attacker = "murimcraft:namgung";
        }
        state.notes.put("defenderSect", defender);
        state.notes.put("attackerSect", attacker);
        // A faction note is written only when the sect id parses and maps to a faction, and is
        // otherwise left absent.
        putFaction(state, level, "defenderFaction", defender);
        putFaction(state, level, "attackerFaction", attacker);
    }

    void reputation(EventState state, ServerLevel level, EventOutcome outcome) {
        if (outcome != EventOutcome.VICTORY && outcome != EventOutcome.DEFEAT) {
            return;
        }
        // A missing note reads as "", and a value that fails to parse ends the method with no
        // change.
        Identifier faction = Identifier.tryParse(state.notes.getOrDefault("defenderFaction", ""));
        if (faction == null) {
            return;
        }
        // Defaults to 20 and is negated on defeat, giving -20.
        int delta = tuning.i("reputation", 20);
        if (outcome == EventOutcome.DEFEAT) {
            delta = -delta;
        }
        // Squared so it can be compared with distanceToSqr without a root: radius 48 gives 6400,
        // which reaches players within 80 blocks.
        double limit = (state.site.radius() + 32.0) * (state.site.radius() + 32.0);
        for (ServerPlayer player : level.players()) {
            // Distance is measured in 3D from the centre of the site's centre block horizontally
            // and from its base vertically.
            if (player.isSpectator() || player.distanceToSqr(state.site.center().getX() + 0.5,
                    state.site.center().getY(), state.site.center().getZ() + 0.5) > limit) {
                continue;
            }
            // Adds the delta to the player's current standing, with no bound applied here.
            int now = Factions.get(player).get(faction);
            Factions.set(player, faction, now + delta);
        }
    }

    Component line(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private static void putFaction(EventState state, ServerLevel level, String note, String sectId) {
        // A sect id that does not parse is skipped without writing a note.
        Identifier sect = Identifier.tryParse(sectId);
        if (sect == null) {
            return;
        }
        Factions.ofSect(level.registryAccess(), sect)
                .ifPresent(faction -> state.notes.put(note, faction.toString()));
    }

    private static Optional<String> optional(String value) {
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    private static int amount(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        // A non-numeric or missing amount reads as 0, which stack then skips.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : 0;
    }

    private static String text(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    private static void stack(List<ItemStack> out, Item item, int count) {
        // A null item or a count of zero or less adds nothing, and counts above 64 shrink to a
        // single stack of 64.
        if (item != null && count > 0) {
            out.add(new ItemStack(item, Math.min(64, count)));
        }
    }
}
