package com.syrobex.murimcraft.client.war.mass;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.village.NpcRenderer;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.battle.Gait;
import com.syrobex.murimcraft.war.mass.AgentFollow;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.LocalOrder;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.war.mass.SquadAction;
import com.syrobex.murimcraft.war.mass.SquadLayout;
import com.syrobex.murimcraft.war.mass.WarPuppet;
import com.syrobex.murimcraft.war.route.ArmyRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client-side view of mass units: squads of figures placed from host frames, agent packets and
 * events, driving bound puppets where they exist.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SquadStore {
    private SquadStore() {}

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(MassNet.SquadFull.TYPE, (packet, ctx) -> ctx.enqueueWork(() -> full(packet)));
        event.register(MassNet.SquadDelta.TYPE, (packet, ctx) -> ctx.enqueueWork(() -> {
            for (var f : packet.frames()) {
                UnitView u = UNITS.get(f.unit());
                if (u != null) apply(u, f);
            }
        }));
        event.register(MassNet.SquadEvents.TYPE, (packet, ctx) -> ctx.enqueueWork(() -> {
            for (var event2 : packet.events()) event(event2);
        }));
        // Individual soldiers for agent-driven units.
        event.register(MassNet.SquadAgents.TYPE, (packet, ctx) -> ctx.enqueueWork(() -> agents(packet)));
    }

    /**
     * Handles a full unit record: either a removal, which starts the fold fade, or a
     * create/refresh of all unit settings.
     */
    static void full(MassNet.SquadFull packet) {
        if (packet.removes()) {
            UnitView u = UNITS.get(packet.frame().unit());
            var level = net.minecraft.client.Minecraft.getInstance().level;
            if (u != null) fold(u, level == null ? 0 : level.getGameTime());
            return;
        }
        UnitView u = UNITS.computeIfAbsent(packet.frame().unit(), UnitView::new);
        // A unit folded and then re-sent must clear foldAt, or the tick would drop it once the
        // fade time passes.
        u.foldAt = Long.MIN_VALUE;  // a re-sent unit is live again
        Identifier sect = Identifier.tryParse(packet.sect());
        if (sect != null) u.sect = sect;
        // Dev override (-Dmurim.massWeapons=sword,banner_shield) — rotates across units by id.
        var dev = DevWeapons.LIST;
        // floorMod keeps the index non-negative for negative unit ids.
        u.weapon = dev.length > 0 ? dev[Math.floorMod(u.id, dev.length)]
                : com.syrobex.murimcraft.village.SectVillager.weaponOf(u.sect);
        u.route = packet.route().orElse(null);
        u.files = packet.files();
        u.loose = packet.loose();
        u.seed = packet.seed();
        apply(u, packet.frame());
    }

    private static final class DevWeapons {
        static final ItemStack[] LIST = parse(
                System.getProperty("murim.massWeapons", ""));

        /**
         * Comma-separated ids; blanks and unknown or unparsable ids are skipped, so a fully bad
         * list yields no dev weapons.
         */
        private static ItemStack[] parse(String list) {
            if (list.isBlank()) return new ItemStack[0];
            return java.util.Arrays.stream(list.split(",")).map(String::trim)
                    .map(DevWeapons::stack).filter(java.util.Objects::nonNull)
                    .toArray(ItemStack[]::new);
        }

        private static @Nullable ItemStack stack(String id) {
            // "banner_shield": a red shield with a white cross and a black border.
            if (id.equals("banner_shield")) {
                ItemStack s = new ItemStack(net.minecraft.world.item.Items.SHIELD);
                var level = net.minecraft.client.Minecraft.getInstance().level;
                // Without a level the banner pattern registry is unreachable, so a plain shield is
                // returned.
                if (level == null) return s;
                var reg = level.registryAccess().lookupOrThrow(
                        net.minecraft.core.registries.Registries.BANNER_PATTERN);
                s.set(net.minecraft.core.component.DataComponents.BASE_COLOR,
                        net.minecraft.world.item.DyeColor.RED);
                s.set(net.minecraft.core.component.DataComponents.BANNER_PATTERNS,
                        new net.minecraft.world.level.block.entity.BannerPatternLayers.Builder()
                                .add(reg.getOrThrow(net.minecraft.world.level.block.entity.BannerPatterns.STRAIGHT_CROSS),
                                        net.minecraft.world.item.DyeColor.WHITE)
                                .add(reg.getOrThrow(net.minecraft.world.level.block.entity.BannerPatterns.BORDER),
                                        net.minecraft.world.item.DyeColor.BLACK)
                                .build());
                return s;
            }
            Identifier key = Identifier.tryParse(id);
            return key == null ? null
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(key)
                            .map(ItemStack::new).orElse(null);
        }
    }

    /** Fold a unit: fade every squad out and keep the record until the fade ends.
     *  Re-folding a folding unit keeps the first timestamp. */
    static void fold(UnitView u, long now) {
        // Keeps the first fold time so repeated removals don't extend the fade.
        if (u.folding()) return;
        u.foldAt = now;
        Murimcraft.LOGGER.debug("MURIM_MASS fold unit={} squads={}", u.id, u.squads.size());
        for (SquadView sq : u.squads.values()) sq.show(false, now);
    }

    /** One frame → the whole unit: placement targets, action, and the squads' headcount. */
    static void apply(UnitView u, MassNet.Frame f) {
        ClientLevel clock = Minecraft.getInstance().level;
        long now = clock == null ? f.tick() : clock.getGameTime();
        u.heard = now;
        int was = u.mode;
        u.mode = f.mode();
        u.contact = f.contact();
        int before = u.action;
        u.action = f.unitAction();
        int shapeWas = u.shape;
        u.shape = f.shape();
        u.locals = f.locals();
        u.shooting = f.shooting();
        u.range = f.range();
        // The packet carries only the low 16 bits of the start tick; the masked difference
        // recovers how many ticks ago it was, assuming under 65536.
        if (f.actionTick() >= 0) u.actionAt = now - (((now & 0xFFFF) - f.actionTick()) & 0xFFFF);
        else if (before != u.action) u.actionAt = now;
        // Velocities and speed arrive as integers in fixed point; e.g. vx 40 gives 0.2 blocks per
        // tick, speed 80 gives 0.2.
        u.vx = f.vx() * 0.005;
        u.vz = f.vz() * 0.005;
        u.ds = f.ds() * 0.005;
        u.walk = Math.max(0.2, f.speed() * 0.0025);
        u.thx = f.hx();  // only the target heading comes from the packet;
        u.thz = f.hz();  // extrapolate() turns the view toward it.
        // Frame age in ticks from the 16-bit wrapped tick, clamped to 0..20; e.g. now low bits 3
        // and f.tick 65534 gives (3-65534+65536)%65536 = 5.
        int age = (int) Math.max(0, Math.min(20, ((now & 0xFFFF) - f.tick() + 65536) % 65536));
        // Advance the reported position by the frame's own velocity for its age, so a late frame
        // lands where the unit is now.
        double ax = f.ax() + u.vx * age;
        double az = f.az() + u.vz * age;
        double s = f.s() + u.ds * age;
        // Ease toward the corrected position over EASE ticks; a jump of more than 8 blocks snaps.
        if (!u.placed || Math.hypot(ax - u.ax, az - u.az) > SNAP || Math.abs(s - u.s) > SNAP) {
            u.ax = ax; u.az = az; u.s = s; u.hx = u.thx; u.hz = u.thz;
            u.easing = 0; u.placed = true;
        } else {
            u.cx = (ax - u.ax) / SquadStore.EASE;
            u.cz = (az - u.az) / SquadStore.EASE;
            u.cs = (s - u.s) / SquadStore.EASE;
            u.easing = SquadStore.EASE;
        }
        if (f.hasSizes()) sizes(u, f.keys(), f.sizes());
        // Re-deal figures only on entering mode 2 or on a shape change while in it, and only once
        // the unit has a position.
        if ((was != 2 || shapeWas != u.shape) && u.mode == 2 && u.placed) deal(u);
    }

    /**
     * On entering battle mode or changing shape, reassign each squad's figures to the new slots
     * so that their paths don't cross.
     */
    static void deal(UnitView u) {
        for (SquadView sq : u.squads.values()) {
            int n = sq.figs.size();
            if (n < 2) continue;
            // Current positions and new slot targets, fed to the assignment below.
            double[] fx = new double[n], fz = new double[n], sx = new double[n], sz = new double[n];
            boolean placed = true;
            for (int k = 0; k < n; k++) {
                Fig f = sq.figs.get(k);
                placed &= f.placed;
                fx[k] = f.x; fz[k] = f.z;
                double[] t = FigureLayout.slot(2, u.shape, null, 0, 1, false, 0,
                        u.ax, u.az, u.thx, u.thz, u.counts, sq.type, sq.j, k);
                local(u, sq, k, t);
                sx[k] = t[0]; sz[k] = t[1];
            }
            // Reassignment needs every figure's real position; an unplaced one would be matched
            // from its zero position.
            if (!placed) continue;  // some figures are not placed yet
            int[] to = SquadLayout.assign(fx, fz, sx, sz, u.thx, u.thz);
            Fig[] out = new Fig[n];
            // to[k] is the slot for current figure k; the list is rebuilt in slot order.
            for (int k = 0; k < n; k++) out[to[k]] = sq.figs.get(k);
            for (int k = 0; k < n; k++) sq.figs.set(k, out[k]);
        }
    }

    /** The local order for figure k of a squad, or FOLLOW. */
    static LocalOrder teamOrder(UnitView u, int key, int type, int k) {
        // Local orders only apply in mode 2; otherwise every figure follows.
        if (u.locals.length == 0 || u.mode != 2) return LocalOrder.FOLLOW;
        for (int l : u.locals)
            if (l >>> 16 == key) {
                LocalOrder o = LocalOrder.of(l & 0xFFFF, LocalOrder.team(k), type);
                // An order that does not fit the current shape falls back to FOLLOW.
                return o.takes(u.shape) ? o : LocalOrder.FOLLOW;
            }
        return LocalOrder.FOLLOW;
    }

    /** Apply the squad's local order bits to a slot target. */
    private static void local(UnitView u, SquadView sq, int k, double[] t) {
        if (u.locals.length == 0 || u.mode != 2) return;
        int bits = 0;
        // If several entries name the same key, the last one wins.
        for (int l : u.locals) if (l >>> 16 == sq.key) bits = l & 0xFFFF;
        if (bits == 0) return;
        double[] c = FigureLayout.centre(u.shape, u.ax, u.az, u.hx, u.hz, u.counts, sq.type, sq.j);
        LocalOrder.apply(t, bits, true, u.shape, k, c[0], c[1], u.hx, u.hz, sq.type);
    }

    /** Frame headcounts → per-squad counts, figures created/trimmed to match. */
    private static void sizes(UnitView u, int[] keys, int[] sizes) {
        // Type counts are rebuilt from this frame alone.
        java.util.Arrays.fill(u.counts, 0);
        Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            // Low 7 bits are the headcount (0..127); bit 0x80 is the host's visibility flag.
            int key = keys[i], n = sizes[i] & 0x7F;
            int t = FigureLayout.keyType(key);
            // Keys with an out-of-range type are skipped, which also drops them from the view
            // below.
            if (t < 0 || t >= UnitType.COUNT) continue;
            u.counts[t] += n;
            SquadView sq = u.squads.computeIfAbsent(key, SquadView::new);
            sq.size = n;
            // Visibility from the host, crossfaded.
            var level = net.minecraft.client.Minecraft.getInstance().level;
            sq.show((sizes[i] & 0x80) != 0, level == null ? 0 : level.getGameTime());
            // With agents, the agent packets own removal; frames only add figures.
            if (!u.agents) {
                while (sq.figs.size() > n) sq.figs.remove(sq.figs.size() - 1);
                while (sq.figs.size() < n) sq.figs.add(new Fig());
            } else while (sq.figs.size() < n) sq.figs.add(new Fig());
            seen.add(key);
        }
        // Squads absent from the frame leave the view.
        u.squads.keySet().retainAll(seen);
    }

    /** Install the soldier roster of a unit and steer each figure toward its reported spot. */
    static void agents(MassNet.SquadAgents packet) {
        UnitView u = UNITS.get(packet.unit());
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (u == null || level == null) return;
        u.agents = true;
        long now = level.getGameTime();
        net.minecraft.world.entity.Entity me = net.minecraft.client.Minecraft.getInstance().player;
        // Cast to short so a 16-bit wrapped difference becomes signed; a packet from the future
        // reads negative and the clamp then makes it 0.
        int ageRaw = (short) (int) ((now & 0xFFFF) - packet.tick());
        // Age used for the follower is capped at 3 ticks; the raw value still goes to the probe.
        int age = Math.max(0, Math.min(3, ageRaw));
        MotionProbe.age(ageRaw);
        // Keep figures by soldier id across packets; only newly arrived soldiers take a free figure.
        Map<Integer, Fig> byId = new HashMap<>();
        // Identity set, since figures are tracked as objects rather than by equal fields.
        Set<Fig> claimed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (SquadView sq : u.squads.values())
            for (Fig f : sq.figs) if (f.id >= 0) byId.put(f.id, f);
        int i = 0;
        for (int s = 0; s < packet.keys().length; s++) {
            SquadView sq = u.squads.computeIfAbsent(packet.keys()[s], SquadView::new);
            List<Fig> next = new ArrayList<>(packet.counts()[s]);
            for (int c = 0; c < packet.counts()[s]; c++) {
                MassNet.Soldier a = packet.soldiers().get(i++);
                // A soldier that fell recently stays down even if a packet still lists him.
                Long fell = u.fallen.get(a.id());
                if (fell != null && now - fell < FALLEN_TICKS) continue;
                Fig f = byId.remove(a.id());
                if (f == null) {
                    // Reuse an id-less figure of this squad not already taken in this pass before
                    // creating a new one.
                    for (Fig g : sq.figs) if (g.id < 0 && !next.contains(g)) { f = g; break; }
                    if (f == null) f = new Fig();
                    f.id = a.id();
                }
                // A held soldier keeps following only if it already has a position and a report;
                // otherwise it falls through and is placed.
                if (a.held() && f.placed && !f.atPlace && f.follow.reported()) {
                    // Held soldiers carry no fresh position; keep following the last report.
                    f.follow.hold(AgentFollow.expected(me == null ? 0.0
                            : Math.hypot(f.x - me.getX(), f.z - me.getZ())));
                    f.held = true;
                    next.add(f);
                    continue;
                }
                f.held = false;
                // Bit 0x20 of the soldier flags is never stored on the figure.
                f.flags = a.flags() & ~0x20;
                boolean place = a.atPlace() || a.held();
                if (place) {
                    // Place by the index within the soldiers received so far.
                    double[] t = place(u, sq, next.size());
                    // A placed figure keeps its own height; a new one takes the ground height at
                    // the slot, or sea level if the chunk is absent.
                    f.tx = t[0]; f.tz = t[1]; f.ty = f.placed ? f.y
                            : ground(net.minecraft.client.Minecraft.getInstance().level, t[0], t[1], Double.NaN);
                    f.tvx = 0;
                    f.tvz = 0;
                    f.tyaw = yaw(t[2], t[3]); f.thead = 0;
                    f.atPlace = true;
                } else {
                    f.tx = a.x(); f.ty = f.ry = a.y(); f.tz = a.z();
                    f.tvx = a.vx(); f.tvz = a.vz();
                    f.tyaw = a.yaw(); f.thead = a.head(); f.atPlace = false;
                }
                // A new figure lands at its first target.
                if (!f.placed) {
                    f.x = f.tx; f.y = f.ty; f.z = f.tz; f.yaw = f.tyaw; f.head = f.thead;
                    f.placed = true; f.save();
                    f.follow.put(f.x, f.z);
                }
                if (!f.atPlace)
                    f.follow.report(a.x(), a.z(), a.vx(), a.vz(), age,
                            AgentFollow.expected(me == null ? 0 : Math.hypot(a.x() - me.getX(), a.z() - me.getZ())));
                next.add(f);
            }
            // The squad's list is replaced whole; figures not listed this time are dropped from
            // it.
            sq.figs.clear();
            sq.figs.addAll(next);
            sq.size = next.size();
            claimed.addAll(next);
        }
        // Squads not in this packet drop figures that moved into a sent squad.
        Set<Integer> sent = new java.util.HashSet<>();
        for (int key : packet.keys()) sent.add(key);
        // A soldier that moved between squads would otherwise sit in both the old and the new
        // squad.
        for (SquadView sq : u.squads.values())
            if (!sent.contains(sq.key)) sq.figs.removeIf(claimed::contains);
    }

    /** Centre-of-mass frame → squad slot, via the same FigureLayout the figures use. */
    static double[] place(UnitView u, SquadView sq, int k) {
        double[] t = FigureLayout.slot(u.mode, u.shape, u.route, u.s, u.files, u.loose,
                u.seed, u.ax, u.az, u.hx, u.hz, u.counts, sq.type, sq.j, k);
        net.minecraft.client.multiplayer.ClientLevel lv =
                net.minecraft.client.Minecraft.getInstance().level;
        // Action 6 uses a time-based offset from the slot and reverses the facing; local orders
        // are not applied then.
        if (u.action == 6 && lv != null) {
            double[] o = FigureLayout.routOffset(u.id, sq.key, k,
                    Math.max(0, lv.getGameTime() - u.actionAt), u.hx, u.hz);
            t[0] += o[0]; t[1] += o[1]; t[2] = -t[2]; t[3] = -t[3];
        } else local(u, sq, k, t);
        return t;
    }


    private static void agentStep(UnitView u, SquadView sq, int k, Fig f) {
        // Only figures bound to a soldier id are driven from agent reports.
        if (f.id < 0) return;
        AgentFollow m = f.follow;
        if (!m.placed()) m.put(f.x, f.z);
        m.x = f.x; m.z = f.z;
        if (f.atPlace) {
            double[] t = place(u, sq, k);
            m.place(t[0], t[1]);
            f.tx = t[0]; f.tz = t[1]; f.tyaw = yaw(t[2], t[3]);
        }
        // Compares the global snap counter around step() to see whether this step snapped.
        long snaps = AgentFollow.snaps;
        m.step();
        if (AgentFollow.snaps != snaps) MotionProbe.snapped();
        f.x = m.x; f.z = m.z;
        if (f.atPlace) {
            net.minecraft.client.multiplayer.ClientLevel lv =
                    net.minecraft.client.Minecraft.getInstance().level;
            if (lv != null) f.ty = ground(lv, f.x, f.z, f.ty);
        } else if (f.held) {
            // Follow the local ground only while it stays within 1.5 blocks of the reported y.
            net.minecraft.client.multiplayer.ClientLevel lv =
                    net.minecraft.client.Minecraft.getInstance().level;
            if (lv != null) {
                double g = ground(lv, f.x, f.z, f.ty);
                // Beyond 1.5 blocks the reported y is used, so a held figure does not sink into or
                // climb terrain the host did not see.
                f.ty = Math.abs(g - f.ry) <= DRIFT ? g : f.ry;
            }
        }
        // Height eases toward the target at most 0.5 up or 0.45 down per tick.
        f.y = f.ty > f.y ? Math.min(f.ty, f.y + 0.5) : Math.max(f.ty, f.y - 0.45);
        // Turn the body through the follower; the head looks the rest of the way, up to 75°.
        m.yaw = AgentFollow.wrap(f.yaw);
        float body = m.face(f.tyaw);
        f.yaw += net.minecraft.util.Mth.wrapDegrees(body - f.yaw);
        float look = net.minecraft.util.Mth.clamp(
                net.minecraft.util.Mth.wrapDegrees(f.tyaw + f.thead - body), -75f, 75f);
        // The head closes 40% of the remaining turn each tick.
        f.head += (look - f.head) * 0.4f;
    }

    private static void fallen(UnitView u, int id) {
        if (id < 0) return;
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        long now = level == null ? 0 : level.getGameTime();
        u.fallen.put(id, now);
        // Only when the map passes 256 entries are deaths older than FALLEN_TICKS pruned.
        if (u.fallen.size() > 256) u.fallen.values().removeIf(t -> now - t >= FALLEN_TICKS);
    }

    /** The figure for a soldier id, or null. */
    static Fig figureOf(int unit, int id) {
        UnitView u = UNITS.get(unit);
        if (u == null) return null;
        for (SquadView sq : u.squads.values())
            for (Fig f : sq.figs) if (f.id == id) return f;
        return null;
    }

    static void event(MassNet.Event e) {
        UnitView u = UNITS.get(e.unit());
        if (u == null) return;
        SquadView sq = u.squads.get(e.key());
        int figure = e.figure();
        // With agents, the event names a soldier id; find the figure carrying it if the slot moved.
        if (u.agents && e.soldier() >= 0
                && (sq == null || figure >= sq.figs.size() || sq.figs.get(figure).id != e.soldier())) {
            sq = null;
            for (SquadView o : u.squads.values()) {
                for (int i = 0; i < o.figs.size(); i++)
                    if (o.figs.get(i).id == e.soldier()) { sq = o; figure = i; break; }
                if (sq != null) break;
            }
            if (sq == null) return;
            // Deaths found by id remove the figure outright, with no rank closing or refill.
            if (e.cause() == 0) {
                // Death: remove this soldier's own figure.
                Fig gone = sq.figs.remove(figure);
                fallen(u, gone.id);
                sq.size = sq.figs.size();
                // Bounds check on type guards the counts array.
                if (sq.type < UnitType.COUNT) u.counts[sq.type] = Math.max(0, u.counts[sq.type] - 1);
                MotionProbe.died(gone);
                // A visible, unbound figure topples along the killing blow as a corpse.
                if (sq.visible && gone.placed && gone.puppet == null) {
                    double[] dir = MassNet.Event.dirVec(e.dir());
                    // Strength is in 1/32 block units; e.g. 48 gives 1.5 blocks of knockback,
                    // which takes the higher 0.3 hop.
                    double blocks = e.strength() / 32.0;
                    gone.save();
                    gone.knock(dir, blocks, blocks > 0.5 ? 0.3 : 0.15);
                    CORPSES.add(new Corpse(gone));
                }
                return;
            }
        }
        if (sq == null || figure >= sq.figs.size()) return;
        double[] dir = MassNet.Event.dirVec(e.dir());
        double blocks = e.strength() / 32.0;
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        long now = level == null ? 0 : level.getGameTime();
        if (e.cause() == 0) {
            int n = sq.figs.size();
            Fig gone = sq.figs.get(figure);
            if (u.agents) fallen(u, gone.id);
            // The fallen soldier leaves the line and the ranks close over a few ticks.
            int[] from = SquadLayout.closeRanks(n, figure);
            List<Fig> next = new ArrayList<>(from.length);
            for (int i = 0; i < from.length; i++) {
                Fig f = sq.figs.get(from[i]);
                if (from[i] != i && f.placed) {
                    // Stagger the survivors; deterministic per (unit, squad, slot).
                    f.hold = 2 + Math.floorMod(u.id * 31 + sq.key * 7 + i * 13, 9);
                    f.closeTicks = CLOSE_TICKS;
                }
                next.add(f);
            }
            sq.figs.clear();
            sq.figs.addAll(next);
            // Refill from the rearmost squad of the same type.
            SquadView rear = null;
            // The refill comes from the highest-indexed squad of this type behind this one that
            // still has figures.
            for (SquadView o : u.squads.values())
                if (o.type == sq.type && o.j > sq.j && !o.figs.isEmpty()
                        && (rear == null || o.j > rear.j)) rear = o;
            if (rear != null) {
                sq.figs.add(rear.figs.remove(rear.figs.size() - 1));
                rear.size = rear.figs.size();
            }
            sq.size = sq.figs.size();
            if (sq.type < UnitType.COUNT) u.counts[sq.type] = Math.max(0, u.counts[sq.type] - 1);
            MotionProbe.died(gone);
            if (sq.visible && gone.placed && gone.puppet == null) {
                gone.save();
                gone.knock(dir, blocks, blocks > 0.5 ? 0.3 : 0.15);
                CORPSES.add(new Corpse(gone));
            }
        } else if (e.cause() == 1) {
            Fig f = sq.figs.get(figure);
            f.hurtTicks = 10;
            if (blocks > 0.05 && f.puppet == null) f.knock(dir, blocks, blocks > 0.3 ? 0.25 : 0.1);
        } else if (e.cause() == 2) {
            // For fire events, strength is the burn length in ticks.
            sq.figs.get(figure).burnUntil = now + e.strength();
        } else if (e.cause() == 3) {
            Fig f = sq.figs.get(figure);
            f.strikeAt = now;
            f.strikeYaw = yaw(dir[0], dir[1]);
        }
    }

    // ── Tick: extrapolate, steer, re-bind puppets ──────────────────────────
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != lastLevel) {
            // Fig and entity references from the old world must not outlive it.
            UNITS.clear();  // disconnect/world swap: nothing from the old world is valid
            CORPSES.clear();
            LOOSE_PUPPETS.clear();
            ARROWS.clear();
            PUPPET_FIG.clear();
            lastLevel = level;
        }
        if (level == null) return;
        long now = level.getGameTime();
        net.minecraft.world.phys.Vec3 cam = net.minecraft.client.Minecraft.getInstance().player == null
                ? null : net.minecraft.client.Minecraft.getInstance().player.position();
        Map<Long, Entity> claims = new HashMap<>();
        Set<Long> dying = new java.util.HashSet<>();
        LOOSE_PUPPETS.clear();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof WarPuppet v) || v.massTag() == -1) continue;
            int tag = v.massTag();
            if (FigureLayout.isAgentTag(tag)) {
                // Agent claims are keyed by (unit << 16 | soldier id), stored negated as -1 - key
                // so they cannot collide with non-negative layout claim keys.
                long key = (long) FigureLayout.tagUnit(tag) << 16 | FigureLayout.tagAgent(tag);
                // Dying puppets mark their soldier for removal below and are never bound.
                if (!v.isAlive() || v.deathTime > 0) { LOOSE_PUPPETS.add(e); dying.add(key); continue; }
                // The first live puppet for a soldier id claims it; duplicates stay loose.
                if (claims.containsKey(-1L - key)) { LOOSE_PUPPETS.add(e); continue; }
                claims.put(-1L - key, e);
                continue;
            }
            UnitView u = UNITS.get(FigureLayout.tagUnit(tag));
            SquadView sq = u == null ? null : u.squads.get(FigureLayout.tagKey(tag));
            int k = FigureLayout.tagFigure(tag);
            if (sq != null && k < sq.figs.size() && v.isAlive() && v.deathTime <= 0
                    && !claims.containsKey(claim(u.id, sq.key, k))) {
                claims.put(claim(u.id, sq.key, k), e);
                continue;
            }
            // Tagged, but no live figure slot for it (or the slot is already claimed).
            LOOSE_PUPPETS.add(e);
        }
        var it = UNITS.values().iterator();
        while (it.hasNext()) {
            UnitView u = it.next();
            // A folding unit goes after its fade; a live one after STALE ticks without a frame.
            if (u.folding() ? now - u.foldAt > FADE_TICKS
                    : now - u.heard > STALE) { it.remove(); continue; }
            extrapolate(u);
            if (u.agents && !dying.isEmpty()) {
                for (SquadView sq : u.squads.values())
                    if (sq.figs.removeIf(f -> {
                        // Uses the same unit << 16 | id packing as the claim keys above.
                        boolean gone = f.id >= 0 && dying.contains((long) u.id << 16 | f.id);
                        if (gone) { MotionProbe.died(f); fallen(u, f.id); }
                        return gone;
                    }))
                        sq.size = sq.figs.size();
            }
            for (SquadView sq : u.squads.values()) {
                for (int k = 0; k < sq.figs.size(); k++) {
                    Fig f = sq.figs.get(k);
                    Entity puppet = u.agents
                            ? (f.id < 0 ? null : claims.remove(-1L - ((long) u.id << 16 | f.id)))
                            : claims.get(claim(u.id, sq.key, k));
                    // A puppet that moved over from another figure: take its pose.
                    Fig before = puppet == null ? null : PUPPET_FIG.put(puppet, f);
                    if (before != null && before != f) {
                        f.x = puppet.getX(); f.y = puppet.getY(); f.z = puppet.getZ();
                        f.yaw = puppet instanceof net.minecraft.world.entity.LivingEntity l
                                ? l.yBodyRot : puppet.getYRot();
                        f.placed = true; f.closeTicks = 0; f.hold = 0;
                    }
                    // Snapshot before moving, so rendering interpolates from last tick's pose.
                    f.save();
                    f.puppet = puppet;
                    // Drive a bound puppet from its figure unless it is free.
                    if (puppet instanceof WarPuppet wp && !wp.free() && f.placed && sq.visible) {
                        if (u.agents) agentStep(u, sq, k, f);
                        else step(level, u, sq, k, f);
                        // Layout figures more than 1.5 blocks from the puppet's interpolation
                        // target are pulled 30% toward it.
                        if (!u.agents && wp.isInterpolating()) {
                            var target = wp.getInterpolation().target();
                            net.minecraft.world.phys.Vec3 at =
                                    target != null ? target.position() : wp.position();
                            double ex = at.x - f.x, ez = at.z - f.z;
                            // 2.25 is 1.5 squared.
                            if (ex * ex + ez * ez > 2.25) { f.x += ex * 0.3; f.z += ez * 0.3; }
                        }
                        wp.setPos(f.x, f.y, f.z);
                        wp.setYRot(f.yaw);
                        wp.yBodyRot = f.yaw;
                        wp.setYHeadRot(f.yaw + f.head);
                        wp.driven = true;
                        // Adding k spreads flame particles across figures over a 3-tick cycle.
                        if (wp.isOnFire() && (now + k) % 3 == 0) flame(level, f);
                    } else if (puppet != null) {
                        // An undriven puppet: the figure mirrors it.
                        f.x = puppet.getX(); f.y = puppet.getY(); f.z = puppet.getZ();
                        f.yaw = puppet instanceof net.minecraft.world.entity.LivingEntity l
                                ? l.yBodyRot : puppet.getYRot();
                        if (!f.placed) f.save();
                        f.placed = true;
                        if (puppet.isOnFire() && (now + k) % 3 == 0) flame(level, f);
                    } else if (sq.visible || sq.fadingOut(now)) {
                        // While a knock runs the figure keeps its lift above the ground and skips
                        // normal steering.
                        if (f.tickKnock()) f.y = ground(level, f.x, f.z, f.y - f.lift) + f.lift;
                        else if (u.agents) agentStep(u, sq, k, f);
                        else step(level, u, sq, k, f);
                        if (f.burnUntil > now && (now + k) % 3 == 0) flame(level, f);
                    }
                    f.tickWalk(u.agents);
                    if (MotionProbe.ON && (puppet != null || sq.visible || sq.fadingOut(now)))
                        MotionProbe.sample(f, puppet != null ? "puppet"
                                : u.agents ? "agent" : "layout", cam, now);
                }
            }
        }
        // Negative keys still in claims are agent puppets no figure took this tick.
        for (var e : claims.entrySet()) if (e.getKey() < 0) LOOSE_PUPPETS.add(e.getValue());
        if (MotionProbe.ON) {
            for (Entity e : LOOSE_PUPPETS) if (e instanceof WarPuppet v && v.isAlive() && v.deathTime <= 0)
                MotionProbe.loose(e, cam, now);
            else if (e instanceof WarPuppet agentPuppet && FigureLayout.isAgentTag(agentPuppet.massTag())
                    && figureOf(FigureLayout.tagUnit(agentPuppet.massTag()), FigureLayout.tagAgent(agentPuppet.massTag())) != null)
                MotionProbe.ghost();
            MotionProbe.endTick(now, cam);
        }
        // Archer volleys: visible archer squads of shooting units loose on their volley ticks,
        // unless their local order holds fire.
        for (UnitView u : UNITS.values()) {
            if (!u.shooting || u.range <= 0) continue;
            for (SquadView sq : u.squads.values()) {
                if (sq.type != UnitType.ARCHERS.ordinal() || !sq.visible) continue;
                for (int k = 0; k < sq.figs.size(); k++) {
                    Fig f = sq.figs.get(k);
                    if (teamOrder(u, sq.key, sq.type, k) == LocalOrder.HOLD_FIRE || !f.placed
                            || !SquadAction.volleyTick(u.id, now - Math.floorMod(phase(u.id, sq.key, k), 3)))
                        continue;
                    loose(level, u, f, k);
                }
            }
        }
        var arrowIt = ARROWS.iterator();
        while (arrowIt.hasNext()) {
            Arrow a = arrowIt.next();
            a.px = a.x; a.py = a.y; a.pz = a.z;
            a.x += a.vx; a.y += a.vy; a.z += a.vz;
            a.vy -= ARROW_GRAVITY;
            // Arrows are pure visuals and expire after their flight time; they are never checked
            // for hits.
            if (++a.age >= a.life) arrowIt.remove();
        }
        // Corpses finish their knockback on the ground, then are dropped.
        for (Corpse c : CORPSES) {
            Fig f = c.fig;
            f.save();
            f.tickKnock();
            f.y = ground(level, f.x, f.z, f.y - f.lift) + f.lift;
            if (f.burnUntil > now && c.age % 3 == 0) flame(level, f);
        }
        // Corpses live 21 ticks after their death.
        CORPSES.removeIf(c -> ++c.age > 20);
    }

    // One cosmetic arrow from an archer toward a random point past the unit's range.
    private static void loose(ClientLevel level, UnitView u, Fig f, int k) {
        // Caps live arrows at MAX_ARROWS; extra volleys simply don't spawn.
        if (ARROWS.size() >= MAX_ARROWS) return;
        RandomSource r = level.getRandom();
        double across = (r.nextDouble() - 0.5) * 16.0;  // ±8 across
        double deep = 2.0 + r.nextDouble() * 6.0;       // 2..8 behind
        // Target lies range + deep ahead along the heading and across along its perpendicular.
        double tx = u.ax + u.hx * (u.range + deep) - u.hz * across;
        double tz = u.az + u.hz * (u.range + deep) + u.hx * across;
        double sy = f.y + 1.5;
        double ty = ground(level, tx, tz, Double.NaN) + 0.5;
        double dx = tx - f.x, dz = tz - f.z;
        double flat = Math.hypot(dx, dz);
        // Flight time 14..50 ticks; e.g. 30 blocks gives 14 + 18 = 32.
        int life = (int) Math.max(14, Math.min(50, 14 + flat * 0.6));
        Arrow a = new Arrow();
        a.x = a.px = f.x; a.py = sy; a.y = sy; a.z = a.pz = f.z;
        a.vx = dx / life; a.vz = dz / life;
        // Longer flights arc higher.
        a.vy = (ty - sy) / life + 0.025 * life;
        a.life = life;
        ARROWS.add(a);
    }

    private static void flame(ClientLevel level, Fig f) {
        RandomSource r = level.getRandom();
        level.addParticle(ParticleTypes.FLAME,
                f.x + (r.nextDouble() - 0.5) * 0.6, f.y + r.nextDouble() * 1.8,
                f.z + (r.nextDouble() - 0.5) * 0.6, 0, 0.02, 0);
    }

    private static long claim(int unit, int key, int k) {
        // Packs unit in the high 32 bits, key from bit 8 and figure in the low 8, so keys collide
        // if k exceeds 255 or key overflows 24 bits.
        return ((long) unit << 32) | ((long) key << 8) | k;
    }

    private static void extrapolate(UnitView u) {
        u.ax += u.vx; u.az += u.vz; u.s += u.ds;
        if (u.easing > 0) {
            u.ax += u.cx; u.az += u.cz; u.s += u.cs; u.easing--;
        }
        // Heading eases toward its target: differences under 2° are taken at once,
        // larger ones 30% per tick.
        double a = Math.atan2(u.hz, u.hx), b = Math.atan2(u.thz, u.thx);
        double d = net.minecraft.util.Mth.wrapDegrees(Math.toDegrees(b - a));
        // Rotates from the current angle, keeping the heading a unit vector.
        double na = a + Math.toRadians(Math.abs(d) < 2 ? d : d * 0.3);
        u.hx = Math.cos(na); u.hz = Math.sin(na);
    }

    private static void step(ClientLevel level, UnitView u, SquadView sq, int k, Fig f) {
        double[] t = FigureLayout.slot(u.mode, u.shape, u.route, u.s, u.files, u.loose,
                u.seed, u.ax, u.az, u.hx, u.hz, u.counts, sq.type, sq.j, k);
        ClientLevel lv = level;
        if (u.action == 6) {
            double[] o = FigureLayout.routOffset(u.id, sq.key, k,
                    Math.max(0, lv.getGameTime() - u.actionAt), u.hx, u.hz);
            t[0] += o[0]; t[1] += o[1]; t[2] = -t[2]; t[3] = -t[3];
        } else local(u, sq, k, t);
        // A first step drops the figure straight on its slot and ground.
        if (!f.placed) { f.x = t[0]; f.z = t[1]; f.y = ground(level, f.x, f.z, Double.NaN);
            f.yaw = yaw(t[2], t[3]); f.placed = true; f.save(); return; }
        double dx = t[0] - f.x, dz = t[1] - f.z, d = Math.hypot(dx, dz);
        // Close-ranks delay: stand still until it runs out.
        if (f.hold > 0) { f.hold--; d = 0; }
        if (d > 0.001) {
            // Walk pace, doubled when more than 6 blocks behind; close-ranks caps it and
            // actions 4 and 6 scale it.
            double vmax = d > 6.0 ? Math.max(0.4, 2.0 * u.walk) : Math.max(0.2, u.walk);
            // Closing ranks spreads the remaining distance over the remaining ticks, at least 0.03
            // a tick.
            if (f.closeTicks > 0) vmax = Math.min(vmax, Math.max(0.03, d / f.closeTicks--));
            if (u.action == 4 || u.action == 6) vmax *= SquadAction.speed(u.action);
            // Never overshoots: within one step the figure lands exactly on the target.
            double g = d <= vmax ? 1.0 : vmax / d;
            f.x += dx * g;
            f.z += dz * g;
        }
        // Hard guard: a figure more than 64 blocks from its slot snaps to it.
        if (d > 64.0) { f.x = t[0]; f.z = t[1]; }
        f.y = ground(level, f.x, f.z, f.y);
        // A recent strike overrides the slot facing.
        float face = f.strikeAt != Long.MIN_VALUE && lv.getGameTime() - f.strikeAt < STRIKE_TICKS
                ? f.strikeYaw : yaw(t[2], t[3]);
        f.yaw = net.minecraft.util.Mth.rotLerp(0.5f, f.yaw, face);
    }

    /** World direction → the entity yaw that faces it. */
    static float yaw(double fx, double fz) {
        // Minecraft yaw: 0 faces +z, 90 faces -x.
        return (float) Math.toDegrees(Math.atan2(-fx, fz));
    }

    private static double ground(ClientLevel level, double x, double z, double was) {
        int bx = net.minecraft.util.Mth.floor(x), bz = net.minecraft.util.Mth.floor(z);
        // Without the chunk the old height stands; with no old height, sea level.
        if (!level.hasChunk(bx >> 4, bz >> 4))
            return Double.isNaN(was) ? level.getSeaLevel() : was;
        double g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // Follow the terrain at most half a block per tick; a change of more than 3 blocks snaps.
        return Double.isNaN(was) || Math.abs(g - was) > 3.0 ? g
                : was + net.minecraft.util.Mth.clamp(g - was, -0.5, 0.5);
    }

    /** Number of figures in visible squads. */
    public static int figures() {
        int n = 0;
        for (UnitView u : UNITS.values()) for (SquadView sq : u.squads.values())
            if (sq.visible) n += sq.figs.size();
        return n;
    }

    public static int units() {
        return UNITS.size();
    }

    static int phase(int unit, int key, int k) {
        // Spatial-hash style mix of the three ids, folded to a phase in 0..23.
        int h = unit * 73856093 ^ key * 19349663 ^ k * 83492791;
        return Math.floorMod(h ^ (h >>> 13), 24);
    }

    /** Whether figure k is among the first 24 of its squad. */
    static boolean front(int k) {
        return k < 24;
    }

    // ── data ──────────────────────────────────────────────────────────────
    static final double STEP = 0.2, CATCH = 0.4;
    /** Ticks over which a frame correction is eased in. */
    static final int EASE = 5;

    static final double SNAP = 8.0;

    static final double DRIFT = 1.5;
    /** Ticks without a frame before a unit is dropped. */
    static final int STALE = 100;

    /** Horizontal knockback kept per tick. */
    static final double FRICTION = 0.6;
    /** Blocks/tick² of fall while a knock has lifted a figure. */
    static final double GRAVITY = 0.08;
    static final int KNOCK_TICKS = 8;
    /** Ticks a survivor takes to close a gap in the ranks. */
    static final int CLOSE_TICKS = 16;
    static final int STRIKE_TICKS = 20, FALLEN_TICKS = 60;
    static final float FADE_TICKS = 20;

    private static ItemStack bow, axe;

    static final Map<Integer, UnitView> UNITS = new HashMap<>();
    /** Fallen figures still shown while they topple. */
    static final List<Corpse> CORPSES = new ArrayList<>();

    /** The figure each puppet was last bound to. */
    private static final Map<Entity, Fig> PUPPET_FIG = new WeakHashMap<>();

    /** Tagged puppets that no figure claimed this tick. Rebuilt every tick. */
    static final List<Entity> LOOSE_PUPPETS = new ArrayList<>();

    /** Last seen level; a world change clears the store. */
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

    // ── live arrows ───────────────────────────────────────────────────────
    static final List<Arrow> ARROWS = new ArrayList<>();
    static final int MAX_ARROWS = 1500;
    static final double ARROW_GRAVITY = 0.05;
    static final int SWING_EVERY = 24;

    /** A client-only cosmetic arrow. */
    static final class Arrow {
        double x, y, z, px, py, pz, vx, vy, vz;
        int age, life;
    }

    /** A fallen figure shown until its fall is over. */
    static final class Corpse {
        final Fig fig;
        int age;

        Corpse(Fig fig) {
            this.fig = fig;
        }
    }

    /** One soldier figure. */
    static final class Fig {
        double x, y, z;
        /** Previous-tick pose for partial-tick interpolation. */
        double px, py, pz;
        float yaw;
        float pyaw;
        float walkPos, walkSpeed, pWalkSpeed, walkStep;
        boolean placed;
        /** The puppet currently bound to this figure (null = drawn from the store). */
        Entity puppet;
        /** Knockback: xz drift plus an arc lift, both decaying. */
        double kx, kz, lift, vy;
        int knockTicks, hurtTicks;
        long burnUntil;
        /** Close-ranks shuffle: ticks to wait, then ticks at the shuffle speed cap. */
        int hold, closeTicks;
        /** Strike start (game time) and the direction faced while striking. */
        long strikeAt = Long.MIN_VALUE;
        float strikeYaw, head, phead;
        int flags;
        int id = -1;
        boolean atPlace, held;
        /** Raw y from the last agent report. */
        double ry;
        final AgentFollow follow = new AgentFollow();
        double tx, ty, tz, tvx, tvz;
        float tyaw, thead;

        final NpcRenderer.Figure look = new NpcRenderer.Figure();
        final FigureCache cache = new FigureCache();

        /** Walk animation from the distance actually moved this tick: agents advance the limb
            phase by the gait's phase for that distance, layout figures by their walk speed. */
        void tickWalk(boolean agents) {
            float d = (float) Math.hypot(x - px, z - pz);
            pWalkSpeed = walkSpeed;
            // Agents use a steeper speed curve and take the limb phase from the gait; layout
            // figures step by their eased speed.
            if (agents) { walkSpeed += (Math.min(d * 5.2f, 1) - walkSpeed) * 0.4f; walkStep = (float) Gait.limbPhase(d); }
            else { walkSpeed += (Math.min(d * 4.0f, 1) - walkSpeed) * 0.4f; walkStep = walkSpeed; }
            walkPos += walkStep;
        }

        /** Snapshot the current (tick) pose as "previous". */
        void save() {
            px = x; py = y; pz = z; pyaw = yaw; phead = head;
        }

        void knock(double[] dir, double blocks, double hop) {
            kx += dir[0] * blocks * 0.4;
            kz += dir[1] * blocks * 0.4;
            vy = Math.max(vy, hop);
            knockTicks = KNOCK_TICKS;
        }

        /** Integrate one tick of knockback: drift with FRICTION, lift under GRAVITY.
         *  @return true while knock ticks remain; the caller then holds the ground clamp. */
        boolean tickKnock() {
            if (hurtTicks > 0) hurtTicks--;
            if (knockTicks <= 0 && lift <= 0) return false;
            x += kx; z += kz;
            kx *= FRICTION; kz *= FRICTION;
            // Lift integrates vy and is held at or above 0; once it lands, vertical speed resets.
            lift = Math.max(0, lift + vy);
            vy = lift > 0 ? vy - GRAVITY : 0;
            if (knockTicks > 0) knockTicks--;
            // Returns false on the last knock tick even if lift remains, so the caller resumes the
            // ground clamp.
            return knockTicks > 0;
        }
    }

    /** One squad of a unit, with its figures and a visibility crossfade. */
    static final class SquadView {
        final int key, type, j;
        /** The current headcount. */
        int size;
        /** The host's visibility verdict for this squad. */
        boolean visible;
        /** Game time the current fade started. */
        long fadeAt = Long.MIN_VALUE / 2;

        float fade(long time, float partial) {
            // Fade fraction 0..1 over FADE_TICKS, as alpha rising when visible and falling when
            // hidden.
            float t = Math.max(0, Math.min(1, (time - fadeAt + partial) / FADE_TICKS));
            return visible ? t : 1 - t;
        }

        /** Start (or reverse mid-fade, through the current alpha) a fade tied to time. */
        void show(boolean vis, long now) {
            if (vis == visible) return;
            float at = fade(now, 0);
            visible = vis;
            // Backdates fadeAt so the new fade starts at the current alpha; e.g. reversing at 0.25
            // in starts the fade-out 5 ticks in.
            fadeAt = now - Math.round((vis ? at : 1 - at) * FADE_TICKS);
        }

        boolean fadingOut(long now) {
            return !visible && now - fadeAt < FADE_TICKS;
        }

        final List<Fig> figs = new ArrayList<>();

        SquadView(int key) {
            this.key = key;
            this.type = FigureLayout.keyType(key);
            this.j = FigureLayout.keyIndex(key);
        }
    }

    static final class UnitView {
        final int id;
        Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
        ArmyRoute route;
        int files = 1;
        boolean loose;
        long seed;
        int mode = 2, shape = 0;
        /** Per-squad local order bits; NO_LOCALS until the host sends some. */
        int[] locals = MassNet.Frame.NO_LOCALS;
        boolean contact;
        /** The unit's current synced action, and its shooting range. */
        int action, range;
        /** Game-time tick the action began. */
        long actionAt;
        boolean shooting;
        /** Extrapolated frame position and its per-tick velocity. */
        double ax, az, s, vx, vz, ds;
        /** Walk speed in blocks per tick. */
        double walk = 0.2;
        double cx, cz, cs;
        int easing;
        double hx = 0, hz = 1, thx = 0, thz = 1;
        final int[] counts = new int[UnitType.COUNT];
        /** Squads ordered by key. */
        final java.util.TreeMap<Integer, SquadView> squads = new java.util.TreeMap<>();
        /** Game time of the last frame: a silent unit is removed after STALE ticks. */
        long heard;
        boolean placed;
        /** Whether the host sends individual soldiers for this unit. */
        boolean agents;
        /** Soldier id → game time of death, to ignore stale listings of fallen soldiers. */
        final Map<Integer, Long> fallen = new HashMap<>();
        /** Game time the unit began folding; MIN_VALUE = live. */
        long foldAt = Long.MIN_VALUE;

        UnitView(int id) {
            this.id = id;
        }

        boolean folding() {
            return foldAt != Long.MIN_VALUE;
        }

        ItemStack item(int type) {
            if (type == UnitType.ARCHERS.ordinal())
                return bow == null ? (bow = new ItemStack(Items.BOW)) : bow;
            if (type == UnitType.SIEGE.ordinal())
                return axe == null ? (axe = new ItemStack(Items.IRON_AXE)) : axe;
            return weapon == null ? ItemStack.EMPTY : weapon;
        }

        ItemStack weapon;
    }

}
