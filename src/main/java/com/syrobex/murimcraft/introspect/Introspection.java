/*
 * Registers the introspect payload pair and answers each request from a server player by building
 * an IntrospectInfo from live state, sending it, then making two further sends. A shared map of
 * each player's last accepted game time limits how often requests are answered. build gathers the
 * sect standing, chunk qi, hour, nearest domain, strongest nearby pressure, epithet, physique,
 * styles, fusions and the alliance view. The sect and alliance paths share climb; alliance wraps
 * its merit state in a Membership so the same next-rank logic applies.
 */
package com.syrobex.murimcraft.introspect;

import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.MethodFusions;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.faction.ManyStyles;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.fx.DomainState;
import com.syrobex.murimcraft.fx.MurimDomains;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.MeritState;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hierarchy.SectSeats;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The server end of the introspect read-out: handler registration, the spam-guarded send and the build
 * from live state.
 */
public final class Introspection {

    static final String PROTOCOL = "1";
    /** Ticks between introspect sends. */
    static final int MIN_INTERVAL = 10;

    /**
     * Game time of each player's last accepted request, keyed by UUID and shared across all
     * players.
     */
    private static final Map<UUID, Long> last = new WeakHashMap<>();

    private Introspection() {}

    public static void register(IEventBus modBus) {
        // IntrospectInfo gets no handler here; only the request is handled, on the server.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar(PROTOCOL)
                        .playToClient(IntrospectInfo.TYPE, IntrospectInfo.STREAM_CODEC)
                        .playToServer(IntrospectRequest.TYPE, IntrospectRequest.STREAM_CODEC, (q, ctx) -> {
                            // Requests whose context player is not a ServerPlayer are ignored.
                            if (ctx.player() instanceof ServerPlayer sp) answer(sp);
                        }));
    }

    /**
     * Answer the read-out request. The spam guard drops requests inside the interval; a clock rewind
     * reopens it.
     */
    static void answer(ServerPlayer p) {
        long now = p.level().getGameTime();
        Long prev = last.get(p.getUUID());
        // With prev at 100: now 105 is dropped since 5 is below 10; now 110 passes since 10 is not
        // below the interval; now 50, after a clock rewind, passes because now is less than prev.
        if (prev != null && now - prev < MIN_INTERVAL && now >= prev) return;
        // Only accepted requests restart the window; a dropped one leaves the stamp unchanged.
        last.put(p.getUUID(), now);
        // The read-out is sent first, then the two extra sends, on every accepted request.
        PacketDistributor.sendToPlayer(p, build(p));
        PersistentDamage.sendRule(p);
        BlockModes.sendCap(p);
    }

    /** The soul's discovered fusions, as the view lists them. */
    static List<IntrospectInfo.Fusion> fusions(ServerPlayer p) {
        return MethodFusions.discovered(p).stream()
                .map(f -> new IntrospectInfo.Fusion(f.result().toString(),
                        f.inputs().stream().map(Identifier::toString).toList(), f.sea()))
                .toList();
    }

    /** Builds the read-out from the server's live state. */
    public static IntrospectInfo build(ServerPlayer p) {
        ServerLevel level = p.level();
        long now = level.getGameTime();

        String difficulty = DataCodecs.name(MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get());

        // Amplifier of the player's breakthrough_aid effect, for example 0 at level I; it is -1
        // when that effect is not registered or the player lacks it, because a null effect
        // instance empties the Optional.
        int aid = BuiltInRegistries.MOB_EFFECT.get(Identifier.fromNamespaceAndPath("murimcraft", "breakthrough_aid"))
                .map(p::getEffect)
                .map(MobEffectInstance::getAmplifier)
                .orElse(-1);

        // Rank standing as a translation key; a rank out of range yields no key.
        String rankKey = "";
        // These defaults stand when the player has no membership: rank -1, no ranks, no merit and
        // Climb.NONE.
        int rank = -1, ranks = 0, merit = 0;
        IntrospectInfo.Climb climb = IntrospectInfo.Climb.NONE;
        // Settle the seats before reading the standing.
        SectSeats.settle(p);
        Optional<SectRanks.Membership> m = SectRanks.membership(p);
        if (m.isPresent()) {
            ranks = m.get().hierarchy().ranks().size();
            rank = m.get().rank();
            merit = m.get().merit();
            var sect = m.get().hierarchy().sect();
            // Guards the rank lookup; for example, rank 5 in a five-rank hierarchy leaves the key
            // empty, though rank, ranks and merit are still sent.
            if (rank >= 0 && rank < ranks) {
                // Only the sect's namespace goes into the key, followed by the rank's id.
                rankKey = "hierarchy." + sect.getNamespace() + "." + m.get().hierarchy().rank(rank).id();
            }
            // The climb is computed for every membership, even one whose rank produced no key.
            climb = climb(p, m.get());
        }

        // The chunk's qi at the current time; the element is only named once the chunk is surveyed.
        ChunkQi qi = FengShui.read(level, p.blockPosition()).at(now);
        // A surveyed stamp of -1 marks an unsurveyed chunk.
        boolean surveyed = qi.surveyed() != -1L;
        // Sums every capacity entry as a double, then narrows to float; entries 0.5 and 1.5 give
        // 2.0.
        float capacity = (float) qi.capacity().stream().mapToDouble(Float::doubleValue).sum();

        String hour = lower(FengShui.hour(level.getDefaultClockTime()).name());

        // Edge distance is the centre distance minus the radius, so it is negative inside a
        // domain. A domain whose centre is 200 away with radius 100 gives 100 and is kept; one
        // whose edge is 130 away is dropped.
        Optional<DomainState> d = MurimDomains.nearest(level, p.position())
                .filter(s -> s.centre().distanceTo(p.position()) - s.radius() <= 128.0);
        // Zero when no domain qualifies, the same value as standing exactly on an edge.
        float dist = d.map(s -> (float) (s.centre().distanceTo(p.position()) - s.radius())).orElse(0.0F);

        LivingEntity source = null;
        float pressure = 0.0F;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(24.0))) {
            float v = Pressure.on(e, p);
            // The strict comparison keeps the first entity on ties and never picks a source whose
            // value is not above zero.
            if (v > pressure) {
                pressure = v;
                source = e;
            }
        }

        String epithet = Renown.get(p).epithet()
                .map(e -> "epithet." + e.getNamespace() + "." + e.getPath())
                .orElse("");

        String physique = Physiques.current(p).map(Identifier::toString).orElse("");

        // The element name is sent only for a surveyed chunk, while qi total and capacity are sent
        // either way.
        return new IntrospectInfo(difficulty, aid, rankKey, rank, ranks, merit, epithet,
                surveyed ? lower(qi.dominant().name()) : "", qi.total(), capacity, FengShui.factor(level, p), hour,
                d.map(s -> lower(s.style().name())).orElse(""), dist,
                source == null ? "" : source.getDisplayName().getString(), pressure, climb, alliance(p),
                ManyStyles.seen(p), physique, fusions(p));
    }

    /** The alliance rank and climb, or none when the soul holds no alliance rank. */
    static IntrospectInfo.Alliance alliance(ServerPlayer p) {
        Optional<Hierarchy> h = AllianceRanks.hierarchy(p);
        // A missing alliance hierarchy and a negative alliance rank both read as unaligned.
        if (h.isEmpty()) return IntrospectInfo.Alliance.NONE;
        int rank = AllianceRanks.rank(p);
        if (rank < 0) return IntrospectInfo.Alliance.NONE;
        MeritState state = AllianceRanks.state(p);
        Identifier id = h.get().sect();
        // Wraps the alliance merit state in a Membership so climb reuses the sect logic.
        return new IntrospectInfo.Alliance(
                "hierarchy." + id.getNamespace() + "." + h.get().rank(rank).id(),
                climb(p, new SectRanks.Membership(h.get(), state.merit(), state.earned(), rank)));
    }

    /**
     * The next-rank facts: the rank above this one, its merit and realm requirement, its seats and
     * holders, and whether this soul qualifies. Rank 0 has nothing above it.
     */
    static IntrospectInfo.Climb climb(ServerPlayer p, SectRanks.Membership m) {
        var h = m.hierarchy();
        // The rank above is rank minus one, so rank 0, or any negative rank, has no rung above;
        // only earned merit is kept.
        if (m.rank() <= 0) return new IntrospectInfo.Climb(m.earned(), "", 0, "", 0, 0, false, false);
        int next = m.rank() - 1;
        var r = h.rank(next);
        // The realm key is filled only when the realm name is a translatable component; otherwise
        // it stays empty.
        String realmKey = SectSeats.realmName(p.level().getServer(), r.realm()).getContents()
                instanceof TranslatableContents t ? t.getKey() : "";
        // The seat roll is read only for seated ranks, so unseated ranks report zero holders and
        // no NPC holder.
        var roll = r.seated() ? SeatRoll.get(p.level().getServer()) : null;
        int held = roll == null ? 0 : roll.holders(h.sect(), r.id()).size();
        boolean npc = roll != null && roll.npcHeld(h.sect(), r) > 0;
        // Qualification uses earned merit and the player's current realm, not total merit.
        boolean qualified = h.qualifies(next, m.earned(), MurimAttachments.get(p).realm());
        return new IntrospectInfo.Climb(m.earned(), "hierarchy." + h.sect().getNamespace() + "." + r.id(),
                r.merit(), realmKey, r.seats(), held, npc, qualified);
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the lowercased enum names the same under every server locale.
        return s.toLowerCase(Locale.ROOT);
    }
}
