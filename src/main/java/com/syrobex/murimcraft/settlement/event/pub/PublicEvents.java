package com.syrobex.murimcraft.settlement.event.pub;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.settlement.event.EventOutcome;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.SettlementEventBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventRegistry;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jspecify.annotations.Nullable;

/**
 * Shared bookkeeping of the public settlement events: participation points, presence pulses,
 * the progress flare and the payout on victory.
 *
 * <p>Each participant is a counter keyed {@code "pub:" + uuid} in the event's state, so the
 * points are saved together with the event.
 */
public final class PublicEvents {
    /** Counter-key prefix of one participant's standing. */
    public static final String POINTS = "pub:";
    /**
     * Counter holding the number of pulses this event has run; it drives the presence cadence and
     * the ten-pulse overlay.
     */
    static final String TICK = "pub.tick";
    /**
     * Counter holding how many pulses the close has been held back so far; capped by holdPulses.
     */
    static final String HELD = "pub.hold";

    private static boolean listening;

    private PublicEvents() {}

    public static void register() {
        // Guards against adding the listeners twice, which would credit every hit and kill double.
        if (listening) {
            return;
        }
        listening = true;
        NeoForge.EVENT_BUS.addListener(PublicEvents::onDamage);
        NeoForge.EVENT_BUS.addListener(PublicEvents::onDeath);
        FestivalContests.register();
    }

    /** Points of everyone who has counted for this event so far, read from its counters. */
    public static Map<UUID, Integer> points(EventState state) {
        Map<UUID, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : state.counters.entrySet()) {
            if (!e.getKey().startsWith(POINTS)) {
                continue;
            }
            // A key with the prefix but no valid UUID after it is skipped rather than failing the
            // whole read.
            try {
                out.put(UUID.fromString(e.getKey().substring(POINTS.length())), e.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    public static int points(EventState state, UUID player) {
        return state.counter(POINTS + player);
    }

    /**
     * Credits a deed by name, scaled by volume: an unknown deed is worth nothing, a
     * non-positive count is a no-op.
     */
    public static void credit(EventState state, ServerPlayer player, String deed, int times) {
        // The product is taken before the checks, so a zero-worth deed or a count of zero or less
        // returns without touching the counters.
        int worth = PublicRules.get().credit(deed) * Math.max(0, times);
        if (worth <= 0 || player.isSpectator() || !state.running()) {
            return;
        }
        // The first credit announces the player's joining.
        boolean first = !state.counters.containsKey(POINTS + player.getUUID());
        state.counters.merge(POINTS + player.getUUID(), worth, Integer::sum);
        if (first) {
            joined(state, player);
        }
    }

    /** Credits the running event at the given position, if there is one. */
    public static void credit(ServerPlayer player, BlockPos at, String deed, int times) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        SettlementEvents.runningAt(level, at).ifPresent(state -> {
            credit(state, player, deed, times);
            // The saved data is marked dirty only when an event was found and credited.
            SettlementEvents.data(level).setDirty();
        });
    }

    /**
     * Whether an entity is within the event's site: its radius plus the configured margin, and
     * a vertical allowance that grows with the radius.
     */
    public static boolean inArea(EventState state, Entity player) {
        BlockPos c = state.site.center();
        double r = state.site.radius() + PublicRules.get().margin();
        // Distances are measured from the centre of the centre block, hence the 0.5 offsets.
        double dx = player.getX() - (c.getX() + 0.5);
        double dz = player.getZ() - (c.getZ() + 0.5);
        // Horizontal test is a circle, not a square; vertical allowance is 24 blocks plus half the
        // radius, e.g. radius 40 allows 44 blocks up or down.
        return dx * dx + dz * dz <= r * r
                && Math.abs(player.getY() - c.getY()) <= 24 + state.site.radius() / 2.0;
    }

    private static void joined(EventState state, ServerPlayer player) {
        String family = PublicRules.get().family(state.type.getPath()).name().toLowerCase(Locale.ROOT);
        player.sendSystemMessage(Component.translatable(
                "murimcraft.public.join." + family, state.site.display()).withStyle(ChatFormatting.GOLD));
    }

    /**
     * The passive credits: presence points for players in the area, the periodic share
     * overlay, and the progress flare.
     */
    public static void pulse(ServerLevel level, EventState state) {
        PublicRules r = PublicRules.get();
        // The tick counter lives in the event's counters, so the cadence survives a save and
        // reload.
        int tick = state.counter(TICK) + 1;
        state.counters.put(TICK, tick);
        // Present players are gathered first so the same list feeds the points, the overlay and
        // the head count of the flare.
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive() || !inArea(state, p)) {
                continue;
            }
            here.add(p);
        }
        for (ServerPlayer p : here) {
            boolean first = !state.counters.containsKey(POINTS + p.getUUID());
            // A newcomer gets presence points at once, whatever the cadence, and is told they
            // joined.
            if (first) {
                // First sighting registers the player with one portion of presence points.
                state.counters.put(POINTS + p.getUUID(), r.presencePoints());
                joined(state, p);
            } else if (tick % Math.max(1, r.presenceEvery()) == 0) {
                state.counters.merge(POINTS + p.getUUID(), r.presencePoints(), Integer::sum);
            }
        }
        // Every tenth pulse, show each present player their percentage of all points.
        if (tick % 10 == 0 && !here.isEmpty()) {
            Map<UUID, Integer> all = points(state);
            // Summed as a long so many large counters cannot overflow; the total covers absent
            // participants too.
            long total = 0;
            for (int v : all.values()) {
                total += v;
            }
            for (ServerPlayer p : here) {
                int mine = all.getOrDefault(p.getUUID(), 0);
                // Rounded percentage, e.g. 30 of 90 points shows 33; an empty total shows 0.
                int pct = total <= 0 ? 0 : (int) Math.round(100.0 * mine / total);
                p.sendOverlayMessage(Component
                        .translatable("murimcraft.public.part", pct, all.size())
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // Phase 0 is the running flare; the head count is only players inside the area this pulse.
        flare(level, state, 0, here.size());
    }

    /**
     * Holds back the close while someone can see the site, for at most the configured number
     * of pulses. Returns whether the close was held this time.
     */
    public static boolean holds(ServerLevel level, EventState state) {
        int held = state.counter(HELD);
        // Once the cap is reached the close is never held again for this event, even if it is
        // still watched.
        if (held >= PublicRules.get().holdPulses() || !watched(level, state)) {
            return false;
        }
        state.counters.put(HELD, held + 1);
        flare(level, state, 3, 0);
        return true;
    }

    /** Whether any non-spectating player has the site's centre in view. */
    public static boolean watched(ServerLevel level, EventState state) {
        Vec3 c = Vec3.atCenterOf(state.site.center());
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && Broadcast.inView(p, c)) {
                return true;
            }
        }
        return false;
    }

    /** Sends the event's flare with its progress, phase and head count. */
    static void flare(ServerLevel level, EventState state, int phase, int people) {
        SettlementEventBehavior behavior = SettlementEventRegistry.get(state.type).orElse(null);
        // Progress is sent in thousandths; an event type no longer registered shows zero.
        int progress = behavior == null ? 0 : Math.round(1000 * behavior.barProgress(state));
        Flare.send(level, new Flare(flareId(state), base(level, state.site.center()),
                PublicRules.get().family(state.type.getPath()).ordinal(), progress, phase, people));
    }

    /** Derived from the event id, so it stays the same for the event's whole run. */
    static long flareId(EventState state) {
        // XOR of the two halves folds the UUID into one long; it is not guaranteed unique across
        // events.
        return state.id.getMostSignificantBits() ^ state.id.getLeastSignificantBits();
    }

    /**
     * The ground position above the centre when its chunk is loaded, otherwise the centre
     * itself.
     */
    static BlockPos base(ServerLevel level, BlockPos c) {
        // Loading a chunk only to read a height is avoided; the raw centre is used instead.
        if (!level.hasChunkAt(c)) {
            return c;
        }
        return new BlockPos(c.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.getX(), c.getZ()), c.getZ());
    }

    /**
     * Sends the final flare and, on victory, pays every participant their share as graded by
     * {@link PublicShares}. Returns whether anyone was paid.
     */
    public static boolean close(ServerLevel level, EventState state,
                                SettlementEventBehavior behavior, EventOutcome outcome) {
        // Victory sends phase 1, every other outcome including an abort sends phase 2.
        if (outcome != EventOutcome.ABORTED) {
            flare(level, state, outcome == EventOutcome.VICTORY ? 1 : 2, 0);
        } else {
            flare(level, state, 2, 0);
        }
        if (outcome != EventOutcome.VICTORY) {
            return false;
        }
        Map<UUID, Integer> points = points(state);
        if (points.isEmpty()) {
            return false;
        }
        PublicRules r = PublicRules.get();
        // Rewards are read once and scaled per share.
        List<ItemStack> prizes = behavior.rewards(state, outcome);
        boolean paid = false;
        for (PublicShares.Share s : PublicShares.split(
                points, r.purse(state.site.kind()), r)) {
            // Shares of players who are offline or spectating are dropped, not carried to others.
            if (!(level.getPlayerByUUID(s.player()) instanceof ServerPlayer p) || p.isSpectator()) {
                continue;
            }
            if (s.taels() > 0) {
                SettlementEvents.grant(p, List.of(new ItemStack(MurimItems.TAEL.get(), s.taels())));
            }
            if (s.prizes() > 0) {
                SettlementEvents.grant(p, scaled(prizes, s.prizes()));
            }
            // Service merit goes to every graded tier above mere presence.
            if (s.tier() != PublicShares.Tier.PRESENCE) {
                CultMerit.awardService(p);
            }
            p.sendSystemMessage(Component.translatable("murimcraft.public.share." + s.tier().name().toLowerCase(Locale.ROOT),
                    (int) Math.round(s.fraction() * 100), s.taels(), state.site.display()).withStyle(ChatFormatting.GOLD));
            paid = true;
        }
        Murimcraft.LOGGER.debug("public event {} paid {} of {}", state.type, paid, points.size());
        return paid;
    }

    /** Scales the prize stacks by a part, rounding each count up. */
    static List<ItemStack> scaled(List<ItemStack> prizes, double part) {
        if (part >= 1.0) {
            // A full share returns the very same list, not copies.
            return prizes;
        }
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : prizes) {
            // Single items are not divisible and are left out of a partial share.
            int n = (int) Math.ceil(s.getCount() * part);
            if (s.getCount() > 1 && n > 0) {
                out.add(s.copyWithCount(n));
            }
        }
        return out;
    }

    /** Whether an entity was raised by an event as a foe, judged by its tags. */
    public static boolean foe(Entity e) {
        Set<String> tags = e.entityTags();
        return tags.contains("murimcraft.horde")
                || tags.contains("murimcraft.event_foe")
                || tags.contains("murimcraft.cast.attacker")
                || tags.contains("murimcraft.cast.challenger");
    }

    /** The running event named by the entity's event tag, if any. */
    static @Nullable EventState owner(ServerLevel level, Entity e) {
        for (String tag : e.entityTags()) {
            // The event tag carries the event's UUID after this prefix.
            if (!tag.startsWith("murimcraft.event.")) {
                continue;
            }
            String id = tag.substring("murimcraft.event.".length());
            for (EventState s : SettlementEvents.data(level).active) {
                // Only a running event can own the foe; foes of a finished event credit nothing.
                if (s.running() && s.id.toString().equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    static void onDamage(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !foe(mob)) {
            return;
        }
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Credit goes to the event that owns the foe.
        EventState state = owner(level, mob);
        if (state == null) {
            return;
        }
        // Damage points per hit are capped by damage_cap.
        int pts = (int) Math.ceil(Math.min(e.getInflictedDamage(),
                PublicRules.get().credit("damage_cap")));
        if (pts <= 0) {
            return;
        }
        boolean first = !state.counters.containsKey(POINTS + p.getUUID());
        state.counters.merge(POINTS + p.getUUID(), pts, Integer::sum);
        if (first) {
            joined(state, p);
        }
        SettlementEvents.data(level).setDirty();
    }

    static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !foe(mob)) {
            return;
        }
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) {
            return;
        }
        EventState state = owner(level, mob);
        if (state == null) {
            return;
        }
        credit(state, p, "kill", 1);
        SettlementEvents.data(level).setDirty();
    }
}
