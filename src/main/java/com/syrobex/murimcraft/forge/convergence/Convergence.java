package com.syrobex.murimcraft.forge.convergence;

import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.BODY;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.FIRE;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.FORMATION;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.HEART;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.HEAVEN;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.MOUNTAIN;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.STARS;
import static com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.STREAM;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.HerbLandQi;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.forge.ArtifactRules;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithingHearthBlockEntity;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;
import com.syrobex.murimcraft.stats.HealthClamp;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
    The Convergence: the conditions under which a Divine artifact
    may be forged at an anvil, the price of the offerings that
    cover missing conditions, and the taking of that price.

    <p>Each close is logged as {@code MURIM_CONVERGENCE}.
    <ul>
      <li>{@code evaluate} — the state the screen shows.</li>
      <li>{@code commitOfferings} (on the forger's word) — the
          offerings are paid.</li>
      <li>{@code stillLit} — whether nothing has gone dark since
          the state was shown.</li>
    </ul>
*/
public final class Convergence {

    private Convergence() {}

    /** The forger's chosen target artifact ({@code null} for a new
        Divine) and the offerings he makes. */
    public record Plan(@Nullable Identifier target,
                       List<Offering> offerings) {
        public static final Plan NEW = new Plan(null, List.of());
    }

    /**
     * Plans are keyed by UUID and stored in a concurrent map, so reads from elsewhere don't need a
     * lock.
     */
    private static final Map<UUID, Plan> PLANS = new ConcurrentHashMap<>();

    /** Id of the max-health modifier for sacrificed hearts,
        reapplied on every login and respawn. */
    static final Identifier HEARTS_MODIFIER = Identifier.fromNamespaceAndPath(
            "murimcraft", "sacrifice_of_two_hearts");

    public static void register() {
        // Login / respawn reapply the hearts modifier; logout drops
        // the standing plan.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedInEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer p) {
                        applyHearts(p);
                    }
                });
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerRespawnEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer p) {
                        applyHearts(p);
                    }
                });
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) ->
                        PLANS.remove(e.getEntity().getUUID()));
    }

    /** The forger's standing plan, or {@link Plan#NEW} if none. */
    public static Plan plan(ServerPlayer forger) {
        // Plans live only in memory and are removed at logout, so a plan never survives a server
        // restart.
        return PLANS.getOrDefault(forger.getUUID(), Plan.NEW);
    }

    /** Set (or clear, with {@link Plan#NEW}) the forger's plan. */
    public static void setPlan(ServerPlayer forger, Plan plan) {
        PLANS.put(forger.getUUID(), plan);
    }

    /** The convergence tuning from this world's rules, read on
        every call. */
    public static ConvergenceTuning tuning(ServerLevel level) {
        return Binding.rules(level.registryAccess()).convergence();
    }

    // ----- evaluation ------------------------------------------

    /** Evaluate the forger's standing plan. */
    public static ConvergenceState evaluate(ServerPlayer forger,
                                            ServerLevel level,
                                            BlockPos anvil) {
        Plan plan = plan(forger);
        return evaluate(forger, level, anvil, plan.target(), plan.offerings());
    }

    /** The conditions, the covers in force, the price asked and
        the verdict for this target and these offerings. */
    public static ConvergenceState evaluate(ServerPlayer forger,
                                            ServerLevel level,
                                            BlockPos anvil,
                                            @Nullable Identifier target,
                                            List<Offering> offerings) {
        ConvergenceTuning t = tuning(level);
        MinecraftServer server = level.getServer();
        ArtifactLedger ledger = ArtifactLedger.get(server);

        // An unknown target forges a new Divine.
        var def = target == null
                ? null : Artifacts.def(level.registryAccess(), target);
        // A target that is not in the artifact registry is dropped, so everything after this point
        // treats it as a new Divine with copy 1.
        if (def == null) target = null;
        // The copy number is 1-based and counts the copy about to be forged. For example, 2
        // existing copies make this copy 3.
        int copy = target == null ? 1 : ledger.copies(target) + 1;
        int d = ledger.divines() + 1;
        ArtifactRules.Ledger lr = Binding.rules(level.registryAccess()).ledger();
        LedgerRules.Terms terms = LedgerRules.terms(
                copy, d, lr.basePrice(), lr.jealousyBase(), lr.jealousyPerDivine());

        // Longquan applies only in the overworld, to a forger whose trial flag is set, at one of
        // its places. It lights STREAM and STARS outright, and it lights FIRE for any lit hearth,
        // not just a spirit one.
        boolean longquan = level == server.overworld()
                && SmithMastery.of(forger).trial()
                && LongquanPlaces.atForge(server, anvil, t.longquanRadius());

        SmithingHearthBlockEntity hearth = hearth(level, anvil);
        Identifier path = target != null
                ? Identifier.fromNamespaceAndPath("murimcraft", def.path())
                : path(level, forger, anvil);

        FireElement element = hearth == null
                ? FireElement.NONE : hearth.spiritElement();

        EnumMap<ConvergenceCondition, Light> world =
                new EnumMap<>(ConvergenceCondition.class);
        put(world, MOUNTAIN, mountain(forger, level, anvil, copy) >= 0);
        put(world, STREAM, longquan
                || stream(level, hearth == null
                        ? anvil : hearth.getBlockPos(), element, t));
        put(world, STARS, longquan
                || stars(level, anvil, t) != null);
        put(world, FIRE, hearth != null
                && (hearth.spirit() || longquan && hearth.lit()));
        put(world, HEAVEN, heaven(level,
                def == null ? DivineArtifact.Alignment.NEUTRAL : def.alignment()));
        put(world, FORMATION, Formations.gatheringCovers(level, anvil, forger));
        int realm = MurimAttachments.get(forger).realm();
        int stage = path == null ? 0 : WeaponPaths.stage(forger, path);
        put(world, BODY, realm >= t.realm() && stage >= t.pathStage());
        put(world, HEART, Smithing.rank(forger) >= t.rank()
                && SmithMastery.of(forger).canonComplete());

        boolean held = target != null
                && heldOriginal(ledger, target, forger);
        // The flag for the stream being dark is taken from the raw world map before any offering
        // covers it, so the price reflects the real stream.
        ConvergenceRules.Night night = new ConvergenceRules.Night(
                d, stage, world.get(STREAM) != Light.LIT,
                realm, world.get(HEAVEN) == Light.LIT,
                companion(forger, level, anvil, t) != null,
                held, secondSmith(forger, level, anvil, t), pageRead(forger));
        // The price is worked out whatever offerings are chosen. Only affordable() and
        // commitOfferings() apply it per offering.
        ConvergenceRules.Price price = ConvergenceRules.price(t.price(), night);

        // A copy is refused to a forger who never held the original.
        ConvergenceRules.Verdict verdict;
        // The never-held refusal comes before the allowed() check, so a copy target fails this way
        // even when every condition is lit.
        if (target != null && !held) {
            verdict = new ConvergenceRules.Verdict(false,
                    "murimcraft.convergence.refuse.never_held", null);
        } else {
            verdict = ConvergenceRules.allowed(world, offerings, copy);
        }
        // Allowed offerings must still be payable
        // (hearts to spare, inner qi to leap, a companion).
        if (verdict.ok()) {
            // This asks for a companion again instead of reusing the one found above. If the world
            // changed between the two calls, Night and the verdict could disagree.
            verdict = affordable(forger, level, offerings, price,
                    companion(forger, level, anvil, t) != null);
        }

        return new ConvergenceState(ConvergenceRules.cover(world, offerings),
                List.copyOf(offerings), price, target, copy, d, terms,
                element, path,
                hearth == null ? null : hearth.getBlockPos(), longquan,
                verdict);
    }

    /** The conditions lit in {@code state} that are no longer lit,
        re-evaluated for the same target without offerings. */
    public static EnumSet<ConvergenceCondition> wentDark(
            ConvergenceState state, ServerPlayer forger,
            ServerLevel level, BlockPos anvil) {
        // This re-evaluates with no offerings, so the comparison sees raw world light and not
        // covered conditions.
        ConvergenceState now = evaluate(forger, level, anvil,
                state.targetId(), List.of());
        EnumSet<ConvergenceCondition> out =
                EnumSet.noneOf(ConvergenceCondition.class);
        // Only LIT-to-DARK changes are reported. A condition that was covered or paid, and so
        // never LIT in the state, can't count as going dark.
        for (ConvergenceCondition c : ConvergenceCondition.values()) {
            // HEAVEN and MOUNTAIN are not rechecked.
            if (c == HEAVEN || c == MOUNTAIN) continue;
            if (state.lit(c) && !now.lit(c)) out.add(c);
        }
        return out;
    }

    /** True when nothing has gone dark since the screen was
        shown. */
    public static boolean stillLit(ConvergenceState state,
                                   ServerPlayer forger,
                                   ServerLevel level,
                                   BlockPos anvil) {
        return wentDark(state, forger, level, anvil).isEmpty();
    }

    /** Pay the state's offerings; false when the state is not
        ready. */
    public static boolean commitOfferings(ServerPlayer forger,
                                          ConvergenceState state) {
        if (!state.ready()) return false;
        ServerLevel level = forger.level();
        for (Offering o : state.offerings()) {
            switch (o.kind()) {
                case TWO_HEARTS -> {
                    // The hearts are added to the running total kept in SmithMastery. applyHearts
                    // then rebuilds the modifier from that total, so earlier sacrifices stay in
                    // force.
                    SmithMastery.update(forger, s -> s.withHearts(
                            s.hearts() + state.price().hearts()));
                    applyHearts(forger);
                }
                case MO_YE_LEAP -> {
                    float years = leapYears(level, forger,
                            state.price().leapStages());
                    MurimAttachments.update(forger,
                            c -> c.withInnerQi(
                                    Math.max(0f, c.innerQi() - years)));
                }
                default -> {
                }
            }
        }
        Murimcraft.LOGGER.info(
                "MURIM_CONVERGENCE {} pays {} for {} copy {}",
                forger.getScoreboardName(), state.offerings(),
                state.targetId() == null
                        ? "a new Divine" : state.targetId(),
                state.copy());
        return true;
    }

    /** Inner qi for the given stages: one stage is a third of the
        span of the forger's realm. */
    public static float leapYears(ServerLevel level,
                                  ServerPlayer forger, float stages) {
        int realm = MurimAttachments.get(forger).realm();
        // For example, a realm span of 300 gives 100 per stage, so 1.5 stages cost 150.
        return QiGain.span(CultivationLoop.progression(level), realm) / 3f
                * stages;
    }

    // ----- the Heart's accounting ------------------------------

    /** Reapply the max-health penalty for sacrificed hearts —
        idempotent. */
    public static void applyHearts(ServerPlayer p) {
        AttributeInstance max = p.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        int hearts = SmithMastery.of(p).hearts();
        // The old modifier is removed before the new one is added. Adding a modifier whose id is
        // already present would otherwise collide, and this order is what makes repeated calls
        // idempotent.
        max.removeModifier(HEARTS_MODIFIER);
        if (hearts > 0) {
            max.addPermanentModifier(new AttributeModifier(
                    HEARTS_MODIFIER, -hearts,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // The current health is clamped after max health drops, so it doesn't stay above the new
        // maximum.
        HealthClamp.clamp(p);
    }

    // ----- the gathering ---------------------------------------

    /** A nearby meditating companion gives {@code years} of his
        qi, if he has that much. */
    public static boolean companionGives(ServerPlayer forger,
                                         ServerLevel level,
                                         BlockPos anvil, float years) {
        ServerPlayer c = companion(forger, level, anvil, tuning(level));
        if (c == null) return false;
        Cultivation cult = MurimAttachments.get(c);
        // A companion with too little qi gives nothing at all; the qi is never split.
        if (cult.qi() < years) return false;
        MurimAttachments.update(c, x -> x.withQi(x.qi() - years));
        return true;
    }

    /** Take the mountain: the blade on the anvil, or a famous
        blade from the pack when the copy melts one, then the
        heart-metals and two rare metals from the pack. Creative
        forgers pay nothing. */
    public static boolean takeMountain(ServerPlayer forger,
                                       ServerLevel level,
                                       BlockPos anvil,
                                       ConvergenceState state) {
        // A mountain already marked PAID is not charged a second time.
        if (state.light(MOUNTAIN) == Light.PAID) return true;
        if (mountain(forger, level, anvil, state.copy()) < 0) return false;
        // Creative forgers still have to own the goods, because the mountain() check above runs
        // first; the goods are simply not taken.
        if (forger.isCreative()) return true;
        int hearts = ConvergenceRules.heartMetals(state.copy());
        // the anvil first, then the pack — the same order the count
        // walked, so what was counted is what is taken
        boolean onAnvil = false;
        if (level.getBlockEntity(anvil)
                instanceof MurimAnvilBlockEntity a && blade(level, a.work())) {
            a.take(level);
            onAnvil = true;
            // This mirrors mountain(): an anvil blade reduces the heart-metals owed only when it
            // was counted as one. When the copy melts a famous blade, the anvil blade is that
            // blade and the full heart-metal count is still taken from the pack.
            if (!ConvergenceRules.famousMelted(state.copy())) hearts--;
        }
        int rare = 2;
        Inventory inv = forger.getInventory();
        // The famous blade is taken from the pack only when no blade lay on the anvil. This check
        // uses what was seen on the anvil before a.take(), not the anvil as it is now.
        if (ConvergenceRules.famousMelted(state.copy()) && !onAnvil) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (famousBlade(inv.getItem(i))) {
                    inv.setItem(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
        // The loop stops as soon as both counts reach zero. A single stack can pay both kinds only
        // if it is both a heart-metal and a rare metal. The two sets are disjoint here, so at most
        // one inner loop runs per slot.
        for (int i = 0; i < inv.getContainerSize()
                && (hearts > 0 || rare > 0); i++) {
            ItemStack s = inv.getItem(i);
            while (!s.isEmpty() && hearts > 0 && heartMetal(s)) {
                s.shrink(1); hearts--;
            }
            while (!s.isEmpty() && rare > 0 && rareMetal(s)) {
                s.shrink(1); rare--;
            }
        }
        return true;
    }

    private static void put(EnumMap<ConvergenceCondition, Light> m,
                            ConvergenceCondition c, boolean lit) {
        m.put(c, lit ? Light.LIT : Light.DARK);
    }

    // ----- the world's conditions ------------------------------

    /** The nearest lit hearth within spirit range of the anvil. */
    public static @Nullable SmithingHearthBlockEntity hearth(
            ServerLevel level, BlockPos anvil) {
        int r = RareMetals.refining(level.registryAccess()).spiritRange();
        SmithingHearthBlockEntity best = null;
        double bestD = Double.MAX_VALUE;
        // The search covers only one block above and below the anvil, but it spans spiritRange
        // horizontally. On equal distance, the first hearth found is kept.
        for (BlockPos q : BlockPos.betweenClosed(
                anvil.offset(-r, -1, -r), anvil.offset(r, 1, r))) {
            if (level.getBlockEntity(q)
                    instanceof SmithingHearthBlockEntity h
                    && h.lit() && q.distSqr(anvil) < bestD) {
                best = h; bestD = q.distSqr(anvil);
            }
        }
        return best;
    }

    /** The weapon path: that of the pattern's result for the work
        on the anvil, else of the work itself, else of the item in
        the forger's main hand. */
    @Nullable
    static Identifier path(ServerLevel level, ServerPlayer forger,
                           BlockPos anvil) {
        RegistryAccess access = level.registryAccess();
        if (level.getBlockEntity(anvil) instanceof MurimAnvilBlockEntity a
                && !a.work().isEmpty()) {
            ForgeWork w = Smithing.work(a.work());
            // The pattern's result outranks the work item, so an unfinished piece takes the path
            // of what it will become.
            if (w != null && w.pattern().isPresent()) {
                ForgePattern pat = Smithing.patterns(access)
                        .getOptional(w.pattern().get()).orElse(null);
                if (pat != null) {
                    var p = WeaponPaths.pathOf(access,
                            new ItemStack(BuiltInRegistries.ITEM
                                    .getValue(pat.result())));
                    if (p != null) return p;
                }
            }
            var p = WeaponPaths.pathOf(access, a.work());
            if (p != null) return p;
        }
        return WeaponPaths.pathOf(access, forger.getMainHandItem());
    }

    // ----- classification --------------------------------------

    public static boolean heartMetal(ItemStack s) {
        return s.is(RareMetals.MYRIAD_COLD_IRON.get())
                || s.is(RareMetals.METEOR_CORE.get());
    }

    public static boolean rareMetal(ItemStack s) {
        return s.is(RareMetals.COLD_IRON_INGOT.get())
                || s.is(RareMetals.BLACK_IRON_INGOT.get())
                || s.is(RareMetals.METEORIC_IRON_INGOT.get());
    }

    /** An unmarked blade of FAMOUS grade. */
    static boolean famousBlade(ItemStack s) {
        // Marked Divine blades are left out, so melting a famous blade can never consume an
        // artifact.
        return !s.isEmpty() && Artifacts.mark(s) == null
                && ForgeGrades.of(s).grade() == ForgeGrade.Grade.FAMOUS;
    }

    /** A blade of FAMOUS grade or better, or one carrying a Divine
        mark. */
    static boolean blade(ServerLevel level, ItemStack s) {
        if (s.isEmpty()) return false;
        if (Artifacts.mark(s) != null) return true;
        // This relies on Grade constants being declared from lowest to highest, so every grade
        // from FAMOUS onward counts.
        return ForgeGrades.of(s).grade().ordinal()
                >= ForgeGrade.Grade.FAMOUS.ordinal();
    }

    // ----- the mountain ----------------------------------------

    /**
        Returns the surplus heart-metals (≥ 0) when the mountain
        for this copy can be paid, else -1.

        <ul>
          <li>When the copy melts a famous blade, a blade must lie
              on the anvil or a famous blade in the pack.</li>
          <li>Otherwise a blade on the anvil counts as one
              heart-metal.</li>
          <li>Two rare metals are always needed.</li>
        </ul>
    */
    public static int mountain(ServerPlayer forger, ServerLevel level,
                               BlockPos anvil, int copy) {
        int hearts = 0;
        int rare = 0;
        boolean onAnvil = level.getBlockEntity(anvil)
                instanceof MurimAnvilBlockEntity a && blade(level, a.work());
        boolean famousInPack = false;
        Inventory inv = forger.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // The branches are exclusive, so a stack is counted under the first kind it matches.
            if (heartMetal(s)) hearts += s.getCount();
            else if (rareMetal(s)) rare += s.getCount();
            else if (famousBlade(s)) famousInPack = true;
        }
        int need = ConvergenceRules.heartMetals(copy);
        if (ConvergenceRules.famousMelted(copy)) {
            if (!onAnvil && !famousInPack) return -1;
        } else if (onAnvil) {
            // This extra heart-metal is counted only when the copy does not melt a famous blade.
            // When it does, the anvil blade stands in for the famous blade instead, and so it does
            // not also count toward the heart-metal total.
            hearts++; // the blade on the anvil counts as one heart-metal
        }
        if (hearts < need || rare < 2) return -1;
        return hearts - need;
    }

    // ----- the stream ------------------------------------------

    /**
        The stream, each clause checked only in loaded chunks:

        <ol>
          <li><b>Living water</b> — a flowing water block within
              {@code waterRadius} of the hearth.</li>
          <li><b>The dragon's back</b> — ground somewhere on rings
              out to {@code riseRadius} standing {@code rise}
              blocks over the hearth.</li>
          <li><b>A clear south</b> — nothing standing more than
              three blocks above the hearth in the strip south of
              it.</li>
          <li><b>Land qi</b> ≥ {@code landQi}: the hearth's own
              element, or the best of all elements for an
              element-less hearth.</li>
        </ol>
    */
    public static boolean stream(ServerLevel level, BlockPos hearth,
                                 FireElement element,
                                 ConvergenceTuning t) {
        return flowingWater(level, hearth, t.waterRadius())
                && dragonBack(level, hearth, t)
                && southOpen(level, hearth)
                && landQi(level, hearth, element) >= t.landQi();
    }

    /** The word said about the stream's first failing clause. */
    public static String streamNote(ServerLevel level, BlockPos anvil,
                                    ConvergenceTuning t) {
        SmithingHearthBlockEntity hearth = hearth(level, anvil);
        BlockPos at = hearth == null ? anvil : hearth.getBlockPos();
        FireElement element = hearth == null
                ? FireElement.NONE : hearth.spiritElement();
        if (!flowingWater(level, at, t.waterRadius())) {
            return "murimcraft.convergence.stream.water|" + t.waterRadius();
        }
        if (!dragonBack(level, at, t)) {
            return "murimcraft.convergence.stream.high|"
                    + t.rise() + "|" + t.riseRadius();
        }
        if (!southOpen(level, at)) {
            return "murimcraft.convergence.stream.south";
        }
        float qi = landQi(level, at, element);
        if (qi < t.landQi()) {
            return "murimcraft.convergence.stream.qi|"
                    + Math.round(qi) + "|" + Math.round(t.landQi());
        }
        return "";
    }

    static boolean flowingWater(ServerLevel level, BlockPos at, int r) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Water is searched only within 3 blocks up and down, across the full waterRadius
        // horizontally. Unloaded blocks are skipped and do not count as failures.
        for (int dy = -3; dy <= 3; dy++)
        for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++) {
            m.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
            if (!level.isLoaded(m)) continue;
            FluidState f = level.getFluidState(m);
            if (f.is(FluidTags.WATER) && !f.isSource()) return true;
        }
        return false;
    }

    static boolean dragonBack(ServerLevel level, BlockPos at,
                              ConvergenceTuning t) {
        int need = at.getY() + t.rise();
        for (int ring = 1; ring <= 3; ring++) {
            // The rings sit at one third, two thirds and all of riseRadius, and integer division
            // rounds them down. For example, riseRadius 10 gives rings 3, 6 and 10. Each ring is
            // sampled at 16 points, 22.5 degrees apart.
            int r = t.riseRadius() * ring / 3;
            for (int k = 0; k < 16; k++) {
                double a = Math.PI * 2 * k / 16;
                int x = at.getX() + (int) Math.round(Math.cos(a) * r);
                int z = at.getZ() + (int) Math.round(Math.sin(a) * r);
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x, z) >= need) return true;
            }
        }
        return false;
    }

    static boolean southOpen(ServerLevel level, BlockPos at) {
        // The strip runs 3 wide and from 2 to 9 blocks south, which is positive z. The hearth's
        // own neighbours are left out of the check.
        for (int dz = 2; dz <= 9; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int x = at.getX() + dx;
                int z = at.getZ() + dz;
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The heightmap returns the Y of the first free block above the ground. A column
                // counts as blocking when that value exceeds the hearth's Y by more than 3.
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x, z) > at.getY() + 3) return false;
            }
        }
        return true;
    }

    static float landQi(ServerLevel level, BlockPos at,
                        FireElement element) {
        if (element.element().isPresent()) {
            return HerbLandQi.energy(level, at, element.element().get());
        }
        float best = 0f;
        for (ElementTable.Element e : ElementTable.Element.values()) {
            best = Math.max(best, HerbLandQi.energy(level, at, e));
        }
        return best;
    }

    // ----- the stars -------------------------------------------

    /** One pool: its source blocks and where they stand. */
    private record Pool(List<BlockPos> blocks, double x, double z) {}

    /** A block of the first pool of a fully matched and fully lit
        star pattern of small pools near the anvil, or {@code null}
        ({@link StarMatcher}). */
    public static @Nullable BlockPos stars(ServerLevel level,
                                           BlockPos anvil,
                                           ConvergenceTuning t) {
        return starReport(level, anvil, t).found;
    }

    /** The word said about the stars' first failing clause. */
    public static String starsNote(ServerLevel level, BlockPos anvil,
                                   ConvergenceTuning t) {
        return starReport(level, anvil, t).note;
    }

    private record StarReport(@Nullable BlockPos found, String note) {}

    private static StarReport starReport(ServerLevel level,
                                       BlockPos anvil,
                                       ConvergenceTuning t) {
        int r = t.starRadius();
        // The loaded water source blocks around the anvil.
        Set<BlockPos> water = new HashSet<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Water is searched from 6 blocks below the anvil to 3 above, so pools may sit lower than
        // the anvil.
        for (int dy = -6; dy <= 3; dy++)
        for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++) {
            m.set(anvil.getX() + dx, anvil.getY() + dy,
                    anvil.getZ() + dz);
            if (!level.isLoaded(m)) continue;
            FluidState f = level.getFluidState(m);
            if (f.is(FluidTags.WATER) && f.isSource()) {
                water.add(m.immutable());
            }
        }
        // Flood into pools, joining the eight horizontal neighbours.
        List<Pool> pools = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        // Each pool is flooded only within a single Y level. Source blocks stacked vertically form
        // separate pools.
        for (BlockPos first : water) {
            if (!seen.add(first)) continue;
            List<BlockPos> blocks = new ArrayList<>();
            ArrayDeque<BlockPos> todo = new ArrayDeque<>();
            todo.add(first);
            while (!todo.isEmpty()) {
                BlockPos p = todo.poll();
                blocks.add(p);
                for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos n = p.offset(dx, 0, dz);
                    // The flood uses the seen set, so each block joins exactly one pool even
                    // though the starts are iterated in HashSet order.
                    if ((dx != 0 || dz != 0) && water.contains(n)
                            && seen.add(n)) todo.add(n);
                }
            }
            // A pool of more than nine blocks is a lake, not a star
            if (blocks.size() > 9) continue;
            double cx = 0, cz = 0;
            for (BlockPos b : blocks) {
                // Centres are taken at block middles, which is why 0.5 is added. A single block at
                // x=4 has its centre at 4.5.
                cx += b.getX() + 0.5; cz += b.getZ() + 0.5;
            }
            pools.add(new Pool(blocks, cx / blocks.size(),
                    cz / blocks.size()));
        }
        if (pools.isEmpty()) {
            return new StarReport(null, "murimcraft.convergence.stars.none");
        }
        // Only the 48 pools nearest the anvil go to the matcher.
        pools.sort(Comparator.comparingDouble(p ->
                Math.hypot(p.x - anvil.getX(), p.z - anvil.getZ())));
        if (pools.size() > 48) {
            pools = new ArrayList<>(pools.subList(0, 48));
        }
        List<double[]> centres = new ArrayList<>();
        for (Pool p : pools) centres.add(new double[] { p.x, p.z });
        // Each pool's lantern check is made at most once.
        List<Pool> near = pools;
        // The cache is indexed by position in the trimmed list, which is the same index the
        // matcher passes in.
        Boolean[] litCache = new Boolean[pools.size()];
        StarMatcher.Match match = StarMatcher.best(centres,
                1.0, t.starScale(),
                i -> {
                    if (litCache[i] == null) {
                        litCache[i] = lit(level, near.get(i).blocks,
                                t.lanternReach());
                    }
                    return litCache[i];
                });
        if (match == null || !match.full()) {
            return new StarReport(null,
                    "murimcraft.convergence.stars.found|"
                    + (match == null ? 0 : match.stars()));
        }
        // Every star of the matched pattern must be lit.
        if (match.unlit() >= 0) {
            return new StarReport(null, "murimcraft.convergence.stars.unlit|"
                    + (match.unlit() + 1));
        }
        // The first block of the first matched pool is used as the star's position. Which block
        // that is depends on the order of the flood.
        return new StarReport(pools.get(match.pool()[0]).blocks.get(0), "");
    }

    /** One pool's watch: a lantern-bright block anywhere over the
        pool or its apron. */
    private static boolean lit(ServerLevel level, List<BlockPos> blocks,
                               int reach) {
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos b : blocks) {
            x0 = Math.min(x0, b.getX()); x1 = Math.max(x1, b.getX());
            z0 = Math.min(z0, b.getZ()); z1 = Math.max(z1, b.getZ());
        }
        // All blocks share one Y because pools are flooded within a single layer. The light is
        // searched from 1 below the pool to 3 above it, across the pool's bounding box widened by
        // the reach.
        int y = blocks.get(0).getY();
        for (BlockPos q : BlockPos.betweenClosed(
                x0 - reach, y - 1, z0 - reach,
                x1 + reach, y + 3, z1 + reach)) {
            // The test reads a block's own light emission, not the light level at that spot. Only
            // emitters of 10 or more count.
            if (level.getBlockState(q).getLightEmission(level, q) >= 10) {
                return true;
            }
        }
        return false;
    }

    /** A lantern-bright block within reach of a single position. */
    static boolean lit(ServerLevel level, BlockPos at, int reach) {
        for (BlockPos q : BlockPos.betweenClosed(
                at.offset(-reach, -1, -reach),
                at.offset(reach, 2, reach))) {
            if (level.getBlockState(q).getLightEmission(level, q) >= 10) {
                return true;
            }
        }
        return false;
    }

    // ----- the sky ---------------------------------------------

    /** Moon phase 0..7 from the overworld clock. */
    public static int moonPhase(ServerLevel level) {
        // floorMod and floorDiv keep the phase between 0 and 7 even for a negative clock. For
        // example, day 9 gives phase 1.
        return Math.floorMod(
                Math.floorDiv(level.getOverworldClockTime(), 24000L), 8);
    }

    public static boolean night(ServerLevel level) {
        long t = Math.floorMod(level.getOverworldClockTime(), 24000L);
        // Night is ticks 13000 through 22999 of each 24000-tick day.
        return t >= 13000 && t < 23000;
    }

    /**
        Heaven answers only on a thundering night: RIGHTEOUS at moon
        phase 0, DEMONIC at phase 4, NEUTRAL on any such night.
    */
    public static boolean heaven(ServerLevel level, DivineArtifact.Alignment a) {
        if (!level.isThundering() || !night(level)) return false;
        int phase = moonPhase(level);
        return switch (a) {
            case RIGHTEOUS -> phase == 0;
            case DEMONIC -> phase == 4;
            case NEUTRAL -> true;
        };
    }

    // ----- the ledger and the people near the anvil ------------

    /** Whether the forger holds, or once held, a ledger row of
        this artifact. */
    public static boolean heldOriginal(ArtifactLedger ledger,
                                       Identifier id, ServerPlayer forger) {
        String name = forger.getScoreboardName();
        for (var r : ledger.rows()) {
            if (r.id().equals(id)
                    && (r.heldBy(forger.getUUID())
                        || r.history().contains(name))) {
                return true;
            }
        }
        return false;
    }

    /** A living, meditating player other than the forger within
        companion radius of the anvil. */
    public static @Nullable ServerPlayer companion(ServerPlayer forger,
                                                   ServerLevel level,
                                                   BlockPos anvil,
                                                   ConvergenceTuning t) {
        double r2 = (double) t.companionRadius() * t.companionRadius();
        // The companion chosen is the first meditating player in the level's list order, not the
        // nearest one.
        for (ServerPlayer p : level.players()) {
            if (p == forger || !p.isAlive() || p.isSpectator()) continue;
            if (p.blockPosition().distSqr(anvil) > r2) continue;
            if (Session.of(p).meditating()) return p;
        }
        return null;
    }

    /** A <b>second</b> smith nearby: another living player, not
        meditating, within companion radius and of smithing rank 4
        or higher. */
    static boolean secondSmith(ServerPlayer forger,
                               ServerLevel level, BlockPos anvil,
                               ConvergenceTuning t) {
        double r2 = (double) t.companionRadius() * t.companionRadius();
        for (ServerPlayer p : level.players()) {
            if (p == forger || !p.isAlive() || p.isSpectator()) continue;
            // A meditating player counts only as a companion, never as the second smith, so the
            // same player can't satisfy both.
            if (Session.of(p).meditating()) continue;
            if (p.blockPosition().distSqr(anvil) > r2) continue;
            if (Smithing.rank(p) >= 4) return true;
        }
        return false;
    }

    /** Whether the forger can pay the offerings at this price. */
    static ConvergenceRules.Verdict affordable(ServerPlayer forger,
                                               ServerLevel level,
                                               List<Offering> offerings,
                                               ConvergenceRules.Price price,
                                               boolean companion) {
        int hearts = 0;
        float leap = 0f;
        for (Offering o : offerings) {
            switch (o.kind()) {
                // Hearts and leap stages are summed, so an offering listed twice is priced twice.
                case TWO_HEARTS -> hearts += price.hearts();
                case MO_YE_LEAP -> leap += price.leapStages();
                case COMPANION -> {
                    if (!companion) {
                        return new ConvergenceRules.Verdict(false,
                                "murimcraft.convergence.refuse.no_companion", null);
                    }
                }
                default -> {
                }
            }
        }
        // the forger must keep at least one heart
        if (hearts > 0 && forger.getMaxHealth() - hearts < 2f) {
            return new ConvergenceRules.Verdict(false,
                    "murimcraft.convergence.refuse.hearts", HEART);
        }
        if (leap > 0f && MurimAttachments.get(forger).innerQi()
                < leapYears(level, forger, leap)) {
            return new ConvergenceRules.Verdict(false,
                    "murimcraft.convergence.refuse.leap", null);
        }
        return new ConvergenceRules.Verdict(true, "", null);
    }

    /** Whether the player is demonic. */
    public static boolean demonic(ServerPlayer p) {
        return Demonic.is(p);
    }

    /** Whether the forger has read his canon chapter: SLAG for a
        demonic forger, MO_YE otherwise. */
    static boolean pageRead(ServerPlayer forger) {
        var page = Demonic.is(forger)
                ? ConvergenceCondition.CanonChapter.SLAG
                : ConvergenceCondition.CanonChapter.MO_YE;
        // The canon field is a bit set. Only the chapter that matches the forger's alignment is
        // tested.
        return (SmithMastery.of(forger).canon() & page.bit()) != 0;
    }
}
