/*
 * Runs a plague event in which a counter of infected residents rises and falls, mirrored on
 * villagers by the SICK entity tag. begin seeds the counters from the tuning profile; each
 * tickPhysical pulse then shows the sickness, lets resident healers cure and, unless quarantined,
 * lets it spread, while outcome decides victory or defeat. Unloaded settlements skip ticking and
 * go through resolveBackground, which uses per-kind healer counts from the profile instead of real
 * villagers. Players cure through onInteract and cure, and quarantine toggles a note that stops
 * spreading. Profile reads without a level still see a world profile once a level-aware call has
 * loaded it into the shared cache.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A sickness spreads through a settlement; healers and player cures bring it down. */
public final class PlagueBehavior implements SettlementEventBehavior {
    /**
     * Compared against EventState.type to tell whether a running event at a position is a plague.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("murimcraft", "plague");
    /**
     * Entity tag marking a villager or target as sick; show adds it, and cureOne, recover and cure
     * remove it.
     */
    public static final String SICK = "murimcraft.plague";
    public static final String FILE = "plague";

    /**
     * Changes to apply to the settlement ledger; adjust builds it and settled applies it.
     */
    public record LedgerDelta(int population, int morale, int food) {}

    @Override
    public SettlementEventType type() {
        // The cure phase takes minInfected (default 4) as its number, and the trigger always uses
        // the village weight whatever the settlement kind.
        EventProfile profile = LifeTuning.profile(FILE);
        return new SettlementEventType(ID, ObjectiveKind.CURE,
                List.of(new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                        new EventPhase("cure", PhaseKind.OBJECTIVE, profile.number("minInfected", 4)),
                        new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.CIVILIAN, ParticipantSide.DEFENDER), Optional.empty(), Optional.of("healer"),
                new EventTrigger(profile.nearBlocks(), false, profile.weight(SettlementKind.VILLAGE),
                        profile.intervalMultiplier()));
    }

    @Override
    public int weightFor(SettlementKind kind) {
        return LifeTuning.profile(FILE).weight(kind);
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        // The level-aware lookup lets the world's resources replace the builtin profile before the
        // starting counts are computed.
        EventProfile profile = LifeTuning.profile(level, FILE);
        int infected = infectedAt(profile, state.site.kind());
        state.counters.put("infected", infected);
        state.counters.put("initial", infected);
        state.counters.put("cured", 0);
        state.counters.put("pulses", 0);
        state.counters.put("loss", 0);
        state.civilians = state.site.kind().backgroundCivilians;
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // The freezeSpawn note pauses the whole pulse, including pulse counting, so the duration
        // limit in outcome does not advance while frozen.
        if (!state.running() || "1".equals(state.notes.get("freezeSpawn"))) return;
        EventProfile profile = LifeTuning.profile(FILE);
        show(level, state);
        int pulse = state.counter("pulses") + 1;
        state.counters.put("pulses", pulse);
        boolean quarantine = "1".equals(state.notes.get("quarantine"));
        // Math.max(1, ...) keeps a zero or negative interval from dividing by zero; with cureEvery
        // 2, curing runs on pulses 2, 4, 6 and so on.
        if (pulse % Math.max(1, profile.number("cureEvery", 2)) == 0) {
            int healers = 0;
            for (SectVillager villager : LifeActors.residents(level, state.site)) {
                if (LifeActors.healer(villager)) healers++;
            }
            // Healers are counted from residents actually present, so e.g. 3 healers with
            // curePerHealer 1 cure 3 per cure pulse; cureOne stops at zero.
            for (int i = 0; i < healers * profile.number("curePerHealer", 1); i++) {
                cureOne(level, state);
            }
        }
        if (!quarantine && pulse % Math.max(1, profile.number("spreadEvery", 4)) == 0) {
            int cap = profile.number("maxInfected", 24);
            // The cap is checked before the addition, so with spreadPerPulse 3, cap 24 and 23
            // infected the count ends at 26.
            if (state.counter("infected") < cap) {
                state.counters.put("infected", state.counter("infected") + profile.number("spreadPerPulse", 1));
            }
        }
        // Clears leftover tags as soon as the counter hits zero, even before outcome reports the
        // victory.
        if (state.counter("infected") <= 0) recover(level, state);
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        recover(level, state);
        resolveNumbers(state, LifeTuning.profile(level, FILE));
        return verdict(state);
    }

    /** Healers finish the sick among background people, or the folk pay in lives. */
    public static void resolveNumbers(EventState state, EventProfile profile) {
        // Example: 10 infected in a town (2 healers, cure 1) fall by 2 per exchange and reach 0
        // after 5 of the 6 exchanges; an outpost with 0 healers instead adds untreatedLoss (2) on
        // each of 6 exchanges, for 12 loss.
        int infected = Math.max(0, state.counter("infected"));
        int healers = healers(profile, state.site.kind());
        int cure = Math.max(1, profile.number("curePerHealer", 1));
        int lossEach = Math.max(0, profile.number("untreatedLoss", 2));
        int loss = state.counter("loss");
        for (int i = 0; i < profile.number("backgroundExchanges", 6) && infected > 0; i++) {
            if (healers > 0) {
                infected = Math.max(0, infected - healers * cure);
            } else {
                loss += lossEach;
            }
        }
        state.counters.put("infected", infected);
        state.counters.put("loss", loss);
    }

    public static EventOutcome verdict(EventState state) {
        return state.counter("infected") <= 0 ? EventOutcome.VICTORY : EventOutcome.DEFEAT;
    }

    /** The deltas and their clamps. */
    public static LedgerDelta adjust(
            EventProfile profile, EventOutcome outcome, boolean quarantine, int loss) {
        // Deltas come per outcome from the profile; the defeat and quarantine rules below override
        // them.
        int population = profile.delta(outcome, "population");
        int morale = profile.delta(outcome, "morale");
        int food = profile.delta(outcome, "food");
        if (outcome == EventOutcome.DEFEAT) population =
                Math.min(population, -Math.max(0, loss));
        if (quarantine && outcome == EventOutcome.VICTORY) {
            // A won quarantine costs no people but takes quarantineMorale (default -8) off morale.
            population = 0;
            morale += profile.number("quarantineMorale", -8);
        }
        return new LedgerDelta(population, morale, food);
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // Requiring initial above zero keeps an event that never had infected from counting as
        // won.
        if (state.counter("infected") <= 0 && state.counter("initial") > 0) return Optional.of(EventOutcome.VICTORY);
        EventProfile profile = LifeTuning.profile(FILE);
        // Defeat only comes once the pulse count reaches duration (default 80) with sick people
        // left.
        if (state.counter("pulses") >= profile.number("duration", 80) && state.counter("infected") > 0) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        return Optional.empty();
    }

    @Override
    public void cleanup(EventState state, ServerLevel level) {
        recover(level, state);
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // The settled note makes this idempotent, so a second call cannot apply the ledger twice;
        // aborted events change nothing.
        if (outcome == EventOutcome.ABORTED || "1".equals(state.notes.get("settled"))) return;
        state.notes.put("settled", "1");
        LedgerDelta delta = adjust(LifeTuning.profile(FILE), outcome,
                "1".equals(state.notes.get("quarantine")), state.counter("loss"));
        SettlementLedger.of(level).apply(state.site, delta.population, delta.morale, delta.food);
    }

    @Override
    public Component barTitle(EventState state) {
        return Component.translatable("murimcraft.event.plague.bar", Math.max(0, state.counter("infected")));
    }

    @Override
    public float barProgress(EventState state) {
        // Math.max(1, ...) avoids division by zero; 6 infected of 12 initial gives 0.5, and spread
        // above the initial count is clamped to 1.
        int initial = Math.max(1, state.counter("initial"));
        return Mth.clamp((float) state.counter("infected") / initial, 0.0F, 1.0F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        if ("start".equals(moment)) return Component.translatable("murimcraft.event.plague.start", place);
        if ("quarantine".equals(moment)) return Component.translatable("murimcraft.event.plague.quarantine", place);
        if ("release".equals(moment)) return Component.translatable("murimcraft.event.plague.release", place);
        if ("victory".equals(moment)) return Component.translatable("murimcraft.event.plague.victory", place);
        if ("defeat".equals(moment)) return Component.translatable("murimcraft.event.plague.defeat", place);
        // Unknown moments give null.
        return null;
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        // Only a victory pays out; defeat and abort give an empty list.
        if (outcome != EventOutcome.VICTORY) return List.of();
        return List.of(new ItemStack(AlchemyItems.DETOX_PILL.get(), 2), new ItemStack(Items.EMERALD, 4));
    }

    public static int infectedAt(EventProfile profile, SettlementKind kind) {
        // Example: 30 background civilians at 40 percent gives 12, above minInfected 4, and within
        // 1..24 stays 12; 5 civilians give 2, raised to 4.
        int fromPeople = kind.backgroundCivilians * profile.number("infectedPercent", 40) / 100;
        return Mth.clamp(Math.max(profile.number("minInfected", 4), fromPeople), 1,
                profile.number("maxInfected", 24));
    }

    public static int healers(EventProfile profile, SettlementKind kind) {
        // Both switches cover every SettlementKind with no default, so a new kind must be added
        // here for this to compile.
        return profile.number(switch (kind) {
            case CITY -> "healerCity";
            case TOWN -> "healerTown";
            case VILLAGE -> "healerVillage";
            case OUTPOST -> "healerOutpost";
        }, switch (kind) {
            case CITY -> 4;
            case TOWN -> 2;
            case VILLAGE -> 1;
            case OUTPOST -> 0;
        });
    }

    /**
     * Returns -1 when no plague runs at the position, otherwise 1 when quarantine turns on and 0
     * when it turns off.
     */
    public static int quarantine(ServerLevel level, BlockPos pos) {
        EventState state = SettlementEvents.runningAt(level, pos).orElse(null);
        if (state == null || !ID.equals(state.type)) return -1;
        boolean on = !"1".equals(state.notes.get("quarantine"));
        state.notes.put("quarantine", on ? "1" : "0");
        state.notes.put("moment", on ? "quarantine" : "release");
        // Marks the event data dirty so the toggled notes are saved.
        SettlementEvents.data(level).setDirty();
        return on ? 1 : 0;
    }

    public static boolean sickHere(ServerPlayer player, LivingEntity target) {
        // The target needs the SICK tag, the player must be in a server level, and a running
        // plague must cover the target's block position.
        if (!target.entityTags().contains(SICK) || !(player.level() instanceof ServerLevel level)) return false;
        EventState state = SettlementEvents.runningAt(level, target.blockPosition()).orElse(null);
        return state != null && ID.equals(state.type) && state.running();
    }

    public static int doses(ItemStack stack) {
        // playerDoses (default 2) is what tagged or named cure items give.
        return PlagueCures.doses(stack, LifeTuning.profile(FILE).number("playerDoses", 2));
    }

    public static boolean cure(ServerPlayer player, LivingEntity target, ItemStack stack) {
        if (!sickHere(player, target)) return false;
        int doses = doses(stack);
        if (doses <= 0) return false;
        ServerLevel level = player.level();
        // orElseThrow cannot fail here because sickHere has just found the running event at this
        // position.
        EventState state = SettlementEvents.runningAt(level, target.blockPosition()).orElseThrow();
        // Players with instabuild keep the item; everyone else spends one per use.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Each dose lowers the counter by one and untags the first sick resident found, so the
        // counter can fall faster than the target alone would.
        for (int i = 0; i < doses; i++) cureOne(level, state);
        PublicEvents.credit(state, player, "cure", 1);
        target.removeTag(SICK);
        LifeActors.clearAffliction(target);
        return true;
    }

    static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof LivingEntity target)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!cure(player, target, player.getItemInHand(event.getHand()))) return;
        // Cancelling with SUCCESS stops the usual interaction with the entity once a cure has been
        // used.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void show(ServerLevel level, EventState state) {
        int shown = 0;
        int want = state.counter("infected");
        for (SectVillager villager : LifeActors.residents(level, state.site)) {
            // Healers are never marked sick.
            if (LifeActors.healer(villager)) continue;
            if (villager.entityTags().contains(SICK)) {
                LifeActors.afflict(villager, false);
                LifeActors.plaguePuff(level, villager);
                // Quarantined sick villagers get Slowness at amplifier 2 for 220 ticks, refreshed
                // each pulse.
                if ("1".equals(state.notes.get("quarantine"))) {
                    villager.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 220, 2, false, true));
                }
                shown++;
            } else if (shown < want) {
                villager.addTag(SICK);
                LifeActors.afflict(villager, false);
                LifeActors.plaguePuff(level, villager);
                shown++;
            }
        }
    }

    private static void cureOne(ServerLevel level, EventState state) {
        // Guards the counter from going below zero when cure loops ask for more doses than there
        // are infected.
        if (state.counter("infected") <= 0) return;
        state.counters.put("infected", state.counter("infected") - 1);
        state.counters.put("cured", state.counter("cured") + 1);
        for (SectVillager villager : LifeActors.residents(level, state.site)) {
            if (!villager.entityTags().contains(SICK)) continue;
            villager.removeTag(SICK);
            LifeActors.clearAffliction(villager);
            return;
        }
    }

    private static void recover(ServerLevel level, EventState state) {
        for (SectVillager villager : LifeActors.residents(level, state.site)) {
            if (!villager.entityTags().contains(SICK)) continue;
            villager.removeTag(SICK);
            LifeActors.clearAffliction(villager);
        }
    }
}
