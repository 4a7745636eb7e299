/*
 * Builds the convergence state for a pill furnace, handles the screen's button presses and sends
 * the resulting view to the player. Each player's plan (target pill and offerings) is kept in an
 * in-memory map keyed by UUID and removed at logout. evaluate resolves the furnace's recipe and
 * divine pill, then lights each condition from several sources: the furnace contents, the roof and
 * land qi, the fire below, formations, the player's inventory, the moon, realm and mastery. It
 * then prices the night and chains three checks: setup refusals, allowed offerings and
 * affordability. onChoice edits the plan or hands a ready state to PillNight.begin, then resends
 * the view.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.AlchemyRecipe;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.HerbLandQi;
import com.syrobex.murimcraft.alchemy.Inserted;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.fire.HeatSource;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;
import com.syrobex.murimcraft.forge.convergence.Convergence;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergencePayloads;
import com.syrobex.murimcraft.forge.convergence.ConvergenceRules;
import com.syrobex.murimcraft.forge.convergence.ConvergenceState;
import com.syrobex.murimcraft.forge.convergence.Light;
import com.syrobex.murimcraft.forge.convergence.Offering;
import com.syrobex.murimcraft.world.FengShui;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The planning line for a pill furnace: gathers what is inside the furnace, what the
 * moon does and what the player carries into a convergence state, and handles the
 * screen's choices.
 */
public final class PillConvergence {

    private PillConvergence() {
    }

    /** Per-player plan: the chosen target pill and the offerings. */
    public record Plan(@Nullable Identifier target, List<Offering> offerings) {
        /**
         * This is the default for a player with no stored plan (no target, no offerings). plan()
         * returns it without storing it.
         */
        static final Plan NEW = new Plan(null, List.of());
    }

    /**
     * Plans are held by player UUID in memory only. The logout listener in register removes a
     * player's entry, so a plan does not survive relogging.
     */
    private static final Map<UUID, Plan> PLANS = new ConcurrentHashMap<>();

    /**
     * Without this listener, entries would stay in PLANS after their players log out.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                PLANS.remove(e.getEntity().getUUID()));
    }

    public static Plan plan(ServerPlayer p) {
        return PLANS.getOrDefault(p.getUUID(), Plan.NEW);
    }

    /**
     * Overwrites any earlier plan for the player as a whole. Callers build a new Plan rather than
     * editing the old one.
     */
    public static void setPlan(ServerPlayer p, Plan plan) {
        PLANS.put(p.getUUID(), plan);
    }

    static AlchemyRules.Night rules(ServerLevel level) {
        return AlchemyRules.of(level.registryAccess()).night();
    }

    /** The furnace's recipe: its own id when set, otherwise resolved from what is inserted. */
    static AlchemyRecipes.@Nullable Known recipe(ServerLevel level, PillFurnaceBlockEntity furnace) {
        List<AlchemyRecipes.Known> all = AlchemyRecipes.all(level.registryAccess());
        if (furnace.recipeId() != null) {
            return all.stream().filter(k -> k.id().equals(furnace.recipeId())).findFirst().orElse(null);
        }
        return furnace.inserted().isEmpty() ? null
                : AlchemyRecipes.resolve(all, furnace.tier(), furnace.inserted());
    }

    /**
     * The divine pill for this recipe: the named target when it is among the options,
     * otherwise the first whose alignment matches the player's, otherwise the first.
     */
    static DivinePill.@Nullable Known pill(ServerLevel level, ServerPlayer p,
                                           @Nullable Identifier recipe, @Nullable Identifier target) {
        // For example, with options [A righteous, B demonic], a demonic player and no target, A
        // fails the alignment test and B is returned. A target that is not among the options is
        // ignored, not refused.
        if (recipe == null) {
            return null;
        }
        List<DivinePill.Known> options = DivinePill.fromBase(level.registryAccess(), recipe);
        if (options.isEmpty()) {
            return null;
        }
        for (DivinePill.Known k : options) {
            if (k.id().equals(target)) {
                return k;
            }
        }
        boolean demonic = Demonic.is(p);
        for (DivinePill.Known k : options) {
            if ((k.pill().alignment() == DivineArtifact.Alignment.DEMONIC) == demonic) {
                return k;
            }
        }
        return options.get(0);
    }

    /**
     * The whole line, right now, with the player's current plan. Read only.
     */
    public static ConvergenceState evaluate(ServerPlayer p, ServerLevel level, BlockPos furnacePos) {
        Plan plan = plan(p);
        return evaluate(p, level, furnacePos, plan.target(), plan.offerings());
    }

    /**
     * @param target the pill to aim for, or null to pick one by the player's alignment
     */
    public static ConvergenceState evaluate(ServerPlayer p, ServerLevel level, BlockPos furnacePos,
                                            @Nullable Identifier target, List<Offering> offerings) {
        AlchemyRules.Night r = rules(level);
        PillFurnaceBlockEntity furnace = level.getBlockEntity(furnacePos) instanceof PillFurnaceBlockEntity f
                ? f : null;
        AlchemyRecipes.Known recipe = furnace == null ? null : recipe(level, furnace);
        DivinePill.Known pill = pill(level, p, recipe == null ? null : recipe.id(), target);

        // d is the next brew number: the ledger's brewed count plus one, so the first night ever
        // has d = 1. view recovers the brewed count as d - 1.
        int d = PillLedger.get(level.getServer()).brewed() + 1;
        LedgerRules.Terms terms = LedgerRules.terms(1, d, 0L, 1f, 0f);
        Optional<ElementTable.Element> element = pill == null ? Optional.empty() : pill.pill().element();

        // Every condition starts DARK. Conditions not set below, and all furnace-bound ones when
        // the furnace is missing, are still present in the map.
        EnumMap<ConvergenceCondition, Light> world = new EnumMap<>(ConvergenceCondition.class);
        for (ConvergenceCondition c : ConvergenceCondition.values()) {
            world.put(c, Light.DARK);
        }
        // Furnace-bound conditions stay dark without a furnace.
        if (furnace != null) {
            put(world, ConvergenceCondition.MOUNTAIN,
                    recipe != null && herb(recipe.recipe(), furnace.inserted()));
            put(world, ConvergenceCondition.STREAM, earth(level, furnacePos, r));
            // The fire must be of the pill's element, if it names one.
            put(world, ConvergenceCondition.FIRE, fire(level, furnacePos, element));
            put(world, ConvergenceCondition.FORMATION,
                    Formations.gatheringCovers(level, furnacePos, p));
        }
        put(world, ConvergenceCondition.STARS, rootlessWater(p));
        put(world, ConvergenceCondition.HEAVEN, heaven(level,
                pill == null ? DivineArtifact.Alignment.NEUTRAL : pill.pill().alignment()));
        AlchemistMastery m = AlchemistAttachments.mastery(p);
        int realm = MurimAttachments.get(p).realm();
        // BODY needs both the realm threshold and enough familiarity with this recipe's path. With
        // no recipe it stays dark.
        put(world, ConvergenceCondition.BODY,
                realm >= r.realm() && recipe != null
                        && m.familiarityOf(recipe.id().getPath()) >= r.familiarity());
        // HEART needs alchemist rank 4 or above and a complete canon in the player's mastery.
        put(world, ConvergenceCondition.HEART, m.rank() >= 4 && m.canonComplete());

        ServerPlayer companion = Convergence.companion(p, level, furnacePos, Convergence.tuning(level));
        // The price depends on d, the player's realm, whether STREAM is dark, whether HEAVEN is
        // lit and whether a companion was found near the furnace.
        ConvergenceRules.Night night = new ConvergenceRules.Night(
                d, 5, world.get(ConvergenceCondition.STREAM) != Light.LIT,
                realm,
                world.get(ConvergenceCondition.HEAVEN) == Light.LIT,
                companion != null, false, false);
        ConvergenceRules.Price price = ConvergenceRules.price(Convergence.tuning(level).price(), night);

        // The verdicts are chained. A setup refusal wins. Otherwise the offerings are checked
        // against the lit world, and only an allowed result goes on to the affordability check.
        // The reason shown is therefore the first check that fails.
        ConvergenceRules.Verdict verdict = setup(level, furnace, recipe, pill);
        if (verdict == null) {
            verdict = ConvergenceRules.allowed(world, offerings, 1);
        }
        if (verdict.ok()) {
            verdict = affordable(p, level, offerings, price, companion != null);
        }

        FireElement fe = FireElement.of(element);
        // Cover is worked out from the world lights plus the offerings. The offerings are copied
        // so later plan changes do not alter this state.
        return new ConvergenceState(ConvergenceRules.cover(world, offerings),
                List.copyOf(offerings), price,
                pill == null ? null : pill.id(), 1, d, terms, fe,
                recipe == null ? null : recipe.id(), null, false, verdict);
    }

    /**
     * The setup refusals, as one reason; null when the furnace is ready for a night.
     */
    static ConvergenceRules.@Nullable Verdict setup(ServerLevel level,
                                                    @Nullable PillFurnaceBlockEntity furnace,
                                                    AlchemyRecipes.@Nullable Known recipe,
                                                    DivinePill.@Nullable Known pill) {
        // Checks run in this order and the first hit is the reason shown. For example, a lit
        // tier-2 furnace reports "lit", not "furnace". More than one inserted set is refused
        // before completeness is checked.
        if (furnace == null) return no("no_furnace");
        if (furnace.night() != null) return no("burning");
        if (furnace.lit()) return no("lit");
        if (furnace.tier() < 3) return no("furnace");
        if (recipe == null) return no("no_recipe");
        if (pill == null) return no("no_pill");
        if (AlchemyRecipes.sets(furnace.inserted()).size() > 1) return no("one_set");
        if (!AlchemyRecipes.complete(recipe.recipe(), furnace.inserted()))
            return no("incomplete");
        return null;
    }

    /**
     * Every setup reason key shares the pill_mirror.refuse prefix, and the verdict names no
     * condition.
     */
    private static ConvergenceRules.Verdict no(String reason) {
        return new ConvergenceRules.Verdict(false,
                "murimcraft.pill_mirror.refuse." + reason, null);
    }

    private static void put(EnumMap<ConvergenceCondition, Light> m, ConvergenceCondition c, boolean lit) {
        m.put(c, lit ? Light.LIT : Light.DARK);
    }

    /**
     * The mountain: the recipe's main herb first, not an adjunct, at bracket 4 or more,
     * and at least two other non-adjunct herbs at bracket 2 or more with potency.
     */
    public static boolean herb(AlchemyRecipe recipe, List<Inserted> items) {
        // Only the first inserted item is treated as the main herb. For example, given [main herb
        // at bracket 4, herb at 2 with potency, herb at 3 with potency, adjunct at 5], the main
        // herb passes, two herbs are counted and the result is true. Items at bracket 1, with zero
        // potency, or adjuncts do not count.
        if (items.isEmpty()) return false;
        Inserted main = items.get(0);
        if (main.isAdjunct() || !main.item().equals(recipe.main().item())
                || main.bracket() < 4) {
            return false;
        }
        int old = 0;
        for (int i = 1; i < items.size(); i++) {
            Inserted in = items.get(i);
            if (!in.isAdjunct() && in.bracket() >= 2 && in.potency() > 0f) {
                old++;
            }
        }
        return old >= 2;
    }

    /**
     * The stream: enough fire energy in the feng shui, strong land qi of any element,
     * and a stone roof above.
     */
    public static boolean earth(ServerLevel level, BlockPos at, AlchemyRules.Night r) {
        // The FIRE reading of the feng shui is checked first. Land qi then takes the best value
        // across all elements, so one strong element is enough.
        if (FengShui.read(level, at).energy(ElementTable.Element.FIRE)
                < r.fireEnergy()) {
            return false;
        }
        float best = 0f;
        for (ElementTable.Element e : ElementTable.Element.values()) {
            best = Math.max(best, HerbLandQi.energy(level, at, e));
        }
        return best >= r.landQi() && roofed(level, at, r.roof());
    }

    static boolean roofed(ServerLevel level, BlockPos at, int reach) {
        // Open sky directly above fails at once. Otherwise the first non-air, solid-rendering
        // block within reach decides. Overworld stone, stone bricks or any pickaxe-mineable block
        // passes. Any other solid block fails without looking higher. With no such block within
        // reach, the result is false.
        if (level.canSeeSky(at.above())) {
            return false;
        }
        BlockPos.MutableBlockPos m = at.mutable();
        for (int dy = 1; dy <= reach; dy++) {
            m.setY(at.getY() + dy);
            BlockState s = level.getBlockState(m);
            if (!s.isAir() && s.isSolidRender()) {
                return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.STONE_BRICKS)
                        || s.is(BlockTags.MINEABLE_WITH_PICKAXE);
            }
        }
        return false;
    }

    /**
     * Spirit heat below the furnace, of the pill's element when it names one.
     */
    public static boolean fire(ServerLevel level, BlockPos at, Optional<ElementTable.Element> element) {
        // Heat is read from the block directly under the furnace. When no element is named, any
        // spirit fire counts; otherwise the fire's element must equal it.
        HeatSource.Fire f = HeatSource.at(level, at.below());
        return f.spirit() && (element.isEmpty() || f.element().equals(element));
    }

    /**
     * Night only: righteous pills want moon phase 0, demonic ones phase 4, neutral ones
     * any night.
     */
    public static boolean heaven(ServerLevel level, DivineArtifact.Alignment alignment) {
        // Outside night, HEAVEN is dark whatever the alignment.
        if (!Convergence.night(level)) {
            return false;
        }
        int phase = Convergence.moonPhase(level);
        return switch (alignment) {
            case RIGHTEOUS -> phase == 0;
            case DEMONIC -> phase == 4;
            case NEUTRAL -> true;
        };
    }

    /**
     * Scans every slot of the inventory, so one rootless water anywhere lights STARS. Nothing is
     * consumed here.
     */
    static boolean rootlessWater(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(AlchemyItems.ROOTLESS_WATER.get())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the player can pay for the chosen offerings. */
    static ConvergenceRules.Verdict affordable(ServerPlayer p, ServerLevel level,
                                               List<Offering> offerings,
                                               ConvergenceRules.Price price, boolean companion) {
        // Each TWO_HEARTS offering adds the full heart price, so listing it twice doubles it, and
        // leap stages add up the same way. A COMPANION offering with no companion present refuses
        // at once, before health or qi are checked. For example, with 20 max health, a cost of 18
        // hearts leaves 2 and passes, while 19 leaves 1 and is refused on HEART.
        int hearts = 0;
        float leap = 0f;
        for (Offering o : offerings) {
            switch (o.kind()) {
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
        if (hearts > 0 && p.getMaxHealth() - hearts < 2f) {
            return new ConvergenceRules.Verdict(false, "murimcraft.convergence.refuse.hearts",
                    ConvergenceCondition.HEART);
        }
        // Inner qi must be at least the amount Convergence.leapYears computes for the summed leap
        // stages.
        if (leap > 0f && MurimAttachments.get(p).innerQi()
                < Convergence.leapYears(level, p, leap)) {
            return new ConvergenceRules.Verdict(false,
                    "murimcraft.pill_mirror.refuse.leap", null);
        }
        return new ConvergenceRules.Verdict(true, "", null);
    }

    /**
     * The conditions lit when the night began that are dark now. Mountain, stars and
     * heaven are never returned.
     */
    public static EnumSet<ConvergenceCondition> wentDark(PillNight n, ServerPlayer p,
                                                         ServerLevel level, BlockPos furnacePos) {
        // Re-evaluates with the night's pill and no offerings, so offering cover plays no part.
        // Only conditions that were lit when the night began can appear in the result.
        ConvergenceState now = evaluate(p, level, furnacePos, n.pill, List.of());
        EnumSet<ConvergenceCondition> out = EnumSet.noneOf(ConvergenceCondition.class);
        for (ConvergenceCondition c : PillNight.litSet(n)) {
            if (c != ConvergenceCondition.MOUNTAIN && c != ConvergenceCondition.STARS
                    && c != ConvergenceCondition.HEAVEN && !now.lit(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * The screen's whole world, measured now. {@code world} is the same evaluation
     * without any offerings.
     */
    public static ConvergencePayloads.View view(ServerPlayer p, ServerLevel level, BlockPos furnacePos) {
        // When offerings exist there are two evaluations: s with the offerings and bare without
        // them, so the screen can show both the covered lights and the raw world. With no
        // offerings, one evaluation serves for both.
        ConvergenceState s = evaluate(p, level, furnacePos);
        ConvergenceState bare = s.offerings().isEmpty() ? s
                : evaluate(p, level, furnacePos, s.targetId(), List.of());
        List<Integer> lights = new ArrayList<>();
        List<Integer> world = new ArrayList<>();
        for (ConvergenceCondition c : ConvergenceCondition.values()) {
            lights.add(s.light(c).ordinal());
            world.add(bare.light(c).ordinal());
        }
        // Targets are listed from the recipe's divine pills but sent only when there is more than
        // one to choose from; otherwise an empty list goes out.
        List<Identifier> targets = s.path() == null ? List.of()
                : DivinePill.fromBase(level.registryAccess(), s.path()).stream()
                        .map(DivinePill.Known::id).toList();
        int bolts = rules(level).boltsFor(s.d() - 1);
        // Lights are sent as ordinals in ConvergenceCondition order. A verdict with no condition
        // is sent as -1.
        return new ConvergencePayloads.View(furnacePos, lights, world, s.offerings(), s.price(),
                Optional.ofNullable(s.targetId()), s.copy(), s.d(), bolts,
                s.element().getSerializedName(), Optional.ofNullable(s.path()),
                false,
                s.verdict().reason(),
                s.verdict().about() == null ? -1 : s.verdict().about().ordinal(),
                targets.size() > 1 ? targets : List.of(), 1);
    }

    public static void open(ServerPlayer p, ServerLevel level, BlockPos furnacePos) {
        PacketDistributor.sendToPlayer(p, view(p, level, furnacePos));
    }

    /** The screen's buttons, checked for reach and for the mirror. */
    public static void onChoice(ServerPlayer p, ServerLevel level, BlockPos pos,
                                ConvergencePayloads.Action action, String arg) {
        // A request for a block that is not a pill furnace, or from more than 8 blocks away
        // (squared distance 64), is ignored without resending the view.
        if (!(level.getBlockEntity(pos) instanceof PillFurnaceBlockEntity furnace)
                || p.blockPosition().distSqr(pos) > 64.0) {
            return;
        }
        if (!PillMirrorItem.sees(p)) {
            // Only a player who can see through the mirror may choose.
            return;
        }
        Plan plan = plan(p);
        switch (action) {
            // Choosing a target clears the offerings. An empty or unparsable argument leaves no
            // target, so the pill falls back to the player's alignment.
            case TARGET -> setPlan(p, new Plan(arg.isEmpty() ? null : Identifier.tryParse(arg),
                    List.of()));
            // OFFER toggles one offering named by arg and keeps the target.
            case OFFER -> setPlan(p, new Plan(plan.target(),
                    ConvergencePayloads.toggle(plan.offerings(), arg)));
            case BEGIN -> {
                ConvergenceState s = evaluate(p, level, pos);
                // begin is tried only when the evaluated state is ready. A null result means the
                // night began. Otherwise begin, or the verdict, supplies the translation key shown
                // in red.
                String refused = s.ready() ? PillNight.begin(level, p, furnace, s) : s.verdict().reason();
                if (refused == null) {
                    // On success the offerings are cleared, the target is kept and the view is
                    // sent once before returning.
                    setPlan(p, new Plan(plan.target(), List.of()));
                    open(p, level, pos);
                    return;
                }
                p.sendSystemMessage(Component.translatable(refused, "")
                        .withStyle(ChatFormatting.RED));
            }
            default -> {
            }
        }
        // Every other accepted path, including a refused BEGIN, resends the view so the screen
        // matches the updated plan.
        open(p, level, pos);
    }
}
