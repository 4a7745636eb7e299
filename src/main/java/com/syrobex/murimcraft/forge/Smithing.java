package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactTracking;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.divine.DivineRules;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/**
 * The forge lifecycle: heat a blank, plan a blade, strike it and fold
 * the steel, quench it in the trough, grind it at the whetstone, then grade.
 * The state itself lives in {@link ForgeSequence} and {@link ForgeWork}.
 */
public final class Smithing {
    /** Heat a strike takes out of the piece. */
    public static final float STRIKE_COOLING = 1.5F;
    /** Minimum ticks between two whetstone strokes by one player. */
    public static final int STROKE_TICKS = 8;
    private Smithing() {
    }

    /** Tick of each player's last whetstone stroke. */
    private static final Map<java.util.UUID, Long> LAST_STROKE = new HashMap<>();

    /** Test seam: forget a player's stroke clock. */
    public static void resetStrokeForTest(java.util.UUID player) {
        LAST_STROKE.remove(player);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Smithing::onUseBlock);
        NeoForge.EVENT_BUS.addListener(Smithing::onUseRough);
        NeoForge.EVENT_BUS.addListener(Smithing::onAttackRough);
    }

    public static ForgeRules.Smithy smithy(RegistryAccess access) {
        ForgeRules r = ForgeGrades.rules(access);
        return r == null ? ForgeRules.Smithy.DEFAULT : r.smithy();
    }

    public static Registry<ForgeMaterial> materials(RegistryAccess access) {
        return access.lookupOrThrow(MurimRegistries.FORGE_MATERIAL);
    }

    public static Registry<ForgePattern> patterns(RegistryAccess access) {
        return access.lookupOrThrow(MurimRegistries.FORGE_PATTERN);
    }

    public static Registry<ForgeModifier> modifiers(RegistryAccess access) {
        return access.lookupOrThrow(MurimRegistries.FORGE_MODIFIER);
    }

    public static @Nullable ForgeMaterial material(RegistryAccess access, Identifier id) {
        return materials(access).getValue(id);
    }

    /** The player's current smith rank. */
    public static int rank(Player p) {
        return SmithMastery.of(p).rank(smithy(p.registryAccess()).rankPoints(),
                MurimAttachments.get(p).realm());
    }

    /**
     * The material a hand of ingots is made of, or null. A material that needs
     * a flux matches only when the offhand holds that flux, and then wins over
     * a plain material taking the same ingots.
     */
    public static Map.@Nullable Entry<Identifier, ForgeMaterial> materialFor(RegistryAccess access, ItemStack ingots,
            ItemStack offhand) {
        Map.Entry<Identifier, ForgeMaterial> plain = null;
        Map.Entry<Identifier, ForgeMaterial> fluxed = null;
        for (Holder.Reference<ForgeMaterial> h : materials(access).listElements().toList()) {
            ForgeMaterial m = h.value();
            if (!ingots.is(m.items())) continue;
            Map.Entry<Identifier, ForgeMaterial> e = Map.entry(h.key().identifier(), m);
            // A material needing flux is never taken as plain: without the matching offhand item
            // it matches nothing.
            if (m.flux().isEmpty()) plain = e;
            else if (m.flux().map(f -> offhand.is(BuiltInRegistries.ITEM.getValue(f)))
                    .orElse(false)) fluxed = e;
        }
        // A fluxed match wins over a plain one regardless of registry order; among several plain
        // or several fluxed matches the last one listed wins.
        return fluxed != null ? fluxed : plain;
    }

    public static @Nullable ForgeWork work(ItemStack stack) {
        return stack.get(MurimItems.FORGE_WORK.get());
    }

    /** Rebuild the sequence a stack's component describes. An unknown material gets a plain default. */
    public static ForgeSequence sequence(RegistryAccess access, ForgeWork work) {
        ForgeMaterial m = material(access, work.material());
        ForgeRules.Smithy s = smithy(access);
        // Fallback band 70 to 85 with 2 folds needed and 2 as cap, so a stack whose material left
        // the registry still restores a sequence.
        ForgeSequence.Metal metal = m == null
                ? new ForgeSequence.Metal(new ForgeMaterial.Band(70f, 85f), 2, 2)
                : metal(access, m, work.pattern());
        return ForgeSequence.restore(work.progress(), metal, s.strikesPerFold(), s.polishStrokes());
    }

    /**
     * The folds a metal needs when worked into a pattern: the pattern's own
     * requirement plus the metal's extra folds, with the metal's spare folds
     * above that as the cap. Without a known pattern the metal's own numbers apply.
     */
    public static ForgeSequence.Metal metal(RegistryAccess access, ForgeMaterial m,
            Optional<Identifier> pattern) {
        ForgePattern pat = pattern.isEmpty() ? null
                : patterns(access).getValue(pattern.get());
        if (pat == null) return ForgeSequence.Metal.of(m);
        // Example: a pattern of 3 ingots whose rules ask 2 folds, with a metal of folds 4 and
        // foldCap 6, needs 2 + 2 = 4 folds and caps at 4 + 2 = 6.
        int need = smithy(access).foldsFor(pat.materialCount()) + Math.max(0, m.folds() - 2);
        // The cap sits at least at the need, since a cap below the metal's folds adds nothing.
        return new ForgeSequence.Metal(m.band(), need, need + Math.max(0, m.foldCap() - m.folds()));
    }

    // --- the beginning ------------------------------------------------------

    /** Start a blank from the ingots in hand, using the player's chosen blueprint. */
    public static ItemStack startBillet(ServerPlayer p, ItemStack ingots) {
        return startBillet(p, ingots, null, java.util.Map.of());
    }

    /**
     * Turn a charge of ingots into a blank for this smith. The metal is read
     * from what she holds ({@link #materialFor}); the shape is {@code pick}, or
     * else her chosen blueprint ({@link #blueprint}). Rank, realm, an artifact
     * already forged, too few ingots, too little qi or missing parts each refuse
     * with a word on the overlay, before anything is spent. Returns an empty
     * stack when refused.
     */
    public static ItemStack startBillet(ServerPlayer p, ItemStack ingots,
            @Nullable Identifier pick, java.util.Map<String, Identifier> preferred) {
        RegistryAccess access = p.registryAccess();
        Map.Entry<Identifier, ForgeMaterial> e = materialFor(access, ingots, p.getOffhandItem());
        if (e == null) return ItemStack.EMPTY;
        ForgeMaterial m = e.getValue();
        int rank = rank(p);
        if (rank < m.minRank()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.metal_rank",
                    metalName(e.getKey()), Component.translatable(SmithMastery.rankKey(m.minRank()))));
            return ItemStack.EMPTY;
        }
        // The best grade the metal allows under the lower of the rank and realm caps.
        ForgeGrade.Grade rankCap = ModifierRules.rankGrade(rank);
        ForgeGrade.Grade realmCap = ForgeCultivation.realmCap(p);
        // The lower-ordinal cap is the stricter one; bestGrade then picks the best grade the metal
        // offers at or below it.
        ForgeGrade.Grade grade = m.bestGrade(realmCap.ordinal() < rankCap.ordinal()
                ? realmCap : rankCap);
        if (grade == null) {
            // The rank alone would allow a grade, so the realm is what stops her:
            // name the realm the metal's lowest grade needs.
            if (m.bestGrade(rankCap) != null) {
                // COMMON when the metal offers it, else the metal's lowest-ordinal grade; COMMON
                // again if the metal lists no grades.
                ForgeGrade.Grade lowest = m.bestGrade(ForgeGrade.Grade.COMMON) != null
                        ? ForgeGrade.Grade.COMMON
                        : m.grades().stream().min(java.util.Comparator.comparingInt(Enum::ordinal))
                                .orElse(ForgeGrade.Grade.COMMON);
                p.sendOverlayMessage(Component.translatable("murimcraft.smithy.metal_realm",
                        metalName(e.getKey()),
                        ForgeCultivation.realmName(access, ForgeCultivation.rules(access).realm(lowest))));
                return ItemStack.EMPTY;
            }
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.metal_rank",
                    metalName(e.getKey()), Component.translatable(SmithMastery.rankKey(1))));
            return ItemStack.EMPTY;
        }
        Optional<Identifier> chosen = pick != null ? Optional.of(pick) : blueprint(p);
        if (chosen.isEmpty()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.no_blueprint"));
            return ItemStack.EMPTY;
        }
        ForgePattern pat = patterns(access).getValue(chosen.get());
        net.minecraft.network.chat.Component shape = patternName(chosen.get());
        if (pat == null || !pat.takes(e.getKey(), m)) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.blueprint_metal",
                    shape, metalName(e.getKey())));
            return ItemStack.EMPTY;
        }
        if (rank < pat.minRank()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.blueprint_rank",
                    shape, Component.translatable(SmithMastery.rankKey(pat.minRank()))));
            return ItemStack.EMPTY;
        }
        // The shape itself can be locked behind a realm.
        var realmLock = ForgeCultivation.realmLock(p, pat);
        if (realmLock != null) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.blueprint_realm_shape", shape, realmLock));
            return ItemStack.EMPTY;
        }
        // An artifact pattern that has already been forged refuses here.
        if (ForgeCultivation.artifactTaken(p.level().getServer(), pat)) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.artifact_exists", shape));
            return ItemStack.EMPTY;
        }
        // Players with infinite materials spend no ingots, flux or parts; qi is still poured.
        boolean free = p.hasInfiniteMaterials();
        int need = pat.materialCount();
        if (!free && ingots.getCount() < need) {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.need_ingots",
                    shape, need, ingots.getHoverName()));
            return ItemStack.EMPTY;
        }
        float qi = ForgeCultivation.qiCost(access, pat, grade);
        // A dry run: checks the qi is there without pouring it, so refusals below spend nothing.
        if (!ForgeCultivation.pour(p, qi, true)) {
            return ItemStack.EMPTY;
        }
        // Parts are chosen before anything is spent: missing parts refuse the whole start.
        List<ForgeWork.Part> parts = ForgeParts.choose(p, pat, preferred);
        // Choose may already have told the player what is missing; null means refuse with nothing
        // spent.
        if (parts == null) return ItemStack.EMPTY;
        // Qi is poured only after every check passed; ingots, flux and parts follow, so a refusal
        // above never leaves a partial payment.
        ForgeCultivation.pour(p, qi, false);
        if (!free) {
            ingots.shrink(need);
            // A fluxed metal also uses one flux from the offhand.
            if (m.flux().isPresent()) p.getOffhandItem().shrink(1);
            ForgeParts.take(p, parts);
        }
        ItemStack b = billet(e.getKey(), chosen, grade, p.getUUID(),
                p.getName().getString(), p.level().getGameTime());
        ForgeWork w = work(b).withParts(parts);
        ForgeSequence seq = sequence(access, w);
        // Part steps are set after the sequence is rebuilt from the fresh component, since restore
        // does not carry them.
        seq.setParts(ForgeParts.steps(pat));
        return store(b, w, seq);
    }

    /**
     * Start a blank at a lit, empty hearth from the ingots in the main hand,
     * choosing {@code shape} as the blueprint first. True when the blank was
     * placed in the hearth.
     */
    public static boolean confirmAtHearth(ServerPlayer p, BlockPos pos, Identifier shape,
            java.util.Map<String, Identifier> preferred) {
        if (!(p.level() instanceof ServerLevel level)) return false;
        // 36 is six blocks squared.
        if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 36) return false;
        if (!level.isLoaded(pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof SmithingHearthBlockEntity hearth)) return false;
        if (!hearth.work().isEmpty()) return say(p, "murimcraft.smithy.hearth_full");
        if (!hearth.lit()) return say(p, "murimcraft.smithy.hearth_unlit");
        ItemStack ingots = p.getMainHandItem();
        if (materialFor(p.registryAccess(), ingots, p.getOffhandItem()) == null)
            return say(p, "murimcraft.smithy.hold_ingots");
        // Setting the blueprint also runs its knowledge, rank, realm and artifact checks, with
        // their own message.
        if (!chooseBlueprint(p, shape)) return false;
        ItemStack billet = startBillet(p, ingots, shape, preferred);
        if (billet.isEmpty()) return false;
        hearth.insertBillet(level, p, billet);
        return true;
    }

    /** All patterns, sorted by minimum rank, then by id. */
    public static java.util.List<Identifier> blueprints(RegistryAccess access, Player p) {
        return patterns(access).listElements()
                .sorted(java.util.Comparator.comparingInt(
                        (Holder.Reference<ForgePattern> h) -> h.value().minRank())
                        .thenComparing(h -> h.key().identifier().toString()))
                .map(h -> h.key().identifier()).toList();
    }

    /** Her chosen blueprint, if it still exists and she still knows it. */
    public static java.util.Optional<Identifier> blueprint(Player p) {
        Identifier id = p.getData(SmithAttachments.BLUEPRINT);
        // A blueprint that left the registry or that she forgot reads as none.
        if (SmithAttachments.NO_BLUEPRINT.equals(id)
                || !blueprints(p.registryAccess(), p).contains(id)
                || !PatternKnowledge.knows(p, id)) return java.util.Optional.empty();
        return java.util.Optional.of(id);
    }

    /** Choose the blueprint she works, if she knows it and passes its rank, realm and artifact gates. */
    public static boolean chooseBlueprint(ServerPlayer p, Identifier id) {
        RegistryAccess access = p.registryAccess();
        ForgePattern pat = patterns(access).getValue(id);
        if (pat == null || !blueprints(access, p).contains(id))
            return say(p, "murimcraft.smithy.refuse.pattern");
        // An unknown pattern names the book that teaches it, if there is one.
        if (!PatternKnowledge.knows(p, pat))
            return pat.book().isPresent()
                    ? say(p, "murimcraft.smithy.blueprint_unknown_book", patternName(id),
                            Component.translatable(ForgeBook.nameKey(pat.book().get())))
                    : say(p, "murimcraft.smithy.blueprint_unknown", patternName(id));
        if (rank(p) < pat.minRank())
            return say(p, "murimcraft.smithy.blueprint_rank",
                    patternName(id), Component.translatable(SmithMastery.rankKey(pat.minRank())));
        var realmLock = ForgeCultivation.realmLock(p, pat);
        if (realmLock != null)
            return say(p, "murimcraft.smithy.blueprint_realm_shape", patternName(id), realmLock);
        if (ForgeCultivation.artifactTaken(p.level().getServer(), pat))
            return say(p, "murimcraft.smithy.artifact_exists", patternName(id));
        p.setData(SmithAttachments.BLUEPRINT, id);
        p.sendOverlayMessage(Component.translatable("murimcraft.smithy.blueprint_set",
                patternName(id), pat.materialCount()));
        return true;
    }

    /** A pattern's display name. */
    public static net.minecraft.network.chat.Component patternName(Identifier pattern) {
        return Component.translatable("murimcraft.forge.pattern." + pattern.getPath());
    }

    /**
     * The metal a work holds: the count of the given pattern, else of the
     * material's default pattern, else the material's own count.
     */
    public static int metalIn(RegistryAccess access, Identifier material,
            Optional<Identifier> pattern) {
        Optional<Identifier> id = pattern.isPresent() ? pattern : defaultPattern(access, material);
        ForgePattern pat = id.map(i -> patterns(access).getValue(i)).orElse(null);
        if (pat != null) return pat.materialCount();
        ForgeMaterial m = material(access, material);
        return m == null ? 2 : m.count();
    }

    /** A fresh blank with no pattern. */
    public static ItemStack billet(Identifier material, ForgeGrade.Grade grade,
                                   java.util.UUID smith, String name, long now) {
        return billet(material, Optional.empty(), grade, smith, name, now);
    }

    public static ItemStack billet(Identifier material, Optional<Identifier> pattern,
                                   ForgeGrade.Grade grade,
                                   java.util.UUID smith, String name, long now) {
        ItemStack b = new ItemStack(SmithyBlocks.BILLET.get());
        b.set(MurimItems.FORGE_WORK.get(), new ForgeWork(material, pattern, grade, smith,
                name.length() > 64 ? name.substring(0, 64) : name, 20f,
                now, ForgeSequence.Snapshot.FRESH));
        return b;
    }

    /** Persist a sequence's state into its stack and pick its model. Every action ends here. */
    static ItemStack store(ItemStack stack, ForgeWork work, ForgeSequence seq) {
        stack.set(MurimItems.FORGE_WORK.get(), work.withProgress(seq.snapshot()));
        ForgeSequence.Stage st = seq.stage();
        // A rough piece shows the "rough" model until a part is fitted (or it has
        // no parts and is past fitting), then tints by its parts' colours.
        if (work.rough()) {
            // Fitted once at least one part is in, or, for a piece with no parts, once the stage
            // is past fitting.
            boolean fitted = seq.partsLeft() < seq.parts().size()
                    || seq.parts().isEmpty() && st != ForgeSequence.Stage.FIT;
            stack.set(DataComponents.CUSTOM_MODEL_DATA, fitted
                    ? new CustomModelData(List.of(), List.of(), List.of(), ForgeParts.colors(work.parts()))
                    : new CustomModelData(List.of(), List.of(), List.of("rough"), List.of()));
            return stack;
        }
        // A billet shows the "blade" model from the fitting stage on.
        boolean blade = st == ForgeSequence.Stage.FIT || st == ForgeSequence.Stage.POLISH
                || st == ForgeSequence.Stage.DONE;
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                List.of(), List.of(), blade ? List.of("blade") : List.of(), List.of()));
        return stack;
    }

    /** Localized metal name, for overlays. */
    public static Component metalName(Identifier material) {
        return Component.translatable("murimcraft.forge.material." + material.getPath());
    }

    /** The heat as a word a smith reads at the anvil, no numbers. */
    public static Component heatWord(float heat, ForgeMaterial.Band band) {
        String key;
        // Example with a band of 70 to 85: below 55 black, 55 to under 70 dull, 70 to 85 cherry,
        // above 85 up to 93 orange, beyond that white.
        if (heat < band.lo() - 15) key = "black";
        else if (heat < band.lo()) key = "dull";
        else if (heat <= band.hi()) key = "cherry";
        else if (heat <= band.hi() + 8) key = "orange";
        else key = "white";
        return Component.translatable("murimcraft.smithy.heat." + key);
    }

    // --- the strike ---------------------------------------------------------

    /**
     * One strike on the anvil. Reads heat at this instant, decides the beat
     * from the world clock and the block's fixed origin, and persists.
     */
    public static ForgeSequence.Outcome strike(ServerLevel level, BlockPos pos, @Nullable ServerPlayer p,
                                               ItemStack stack, long now, long origin, float crackRoll) {
        ForgeWork work = work(stack);
        if (work == null) {
            return ForgeSequence.Outcome.NOT_NOW;
        }
        RegistryAccess access = level.registryAccess();
        ForgeRules.Smithy s = smithy(access);
        // A blank without a pattern takes the default pattern the smith knows
        // (any pattern without a smith) while still folding.
        if (work.pattern().isEmpty() && work.progress().stage() == ForgeSequence.Stage.FOLD) {
            work = work.withPattern(defaultPattern(access, work.material(),
                    p == null ? PatternKnowledge.ALL : PatternKnowledge.of(p)));
        }
        ForgeSequence seq = sequence(access, work);
        ForgeSequence.Planned before = seq.current();
        // Heat is read at strike time from the stored heat and its timestamp, not kept live.
        float heat = work.heatAt(now, s.cooling());
        boolean onBeat = s.onBeat(now, origin);
        ForgeSequence.Outcome out = seq.strike(heat, onBeat, crackRoll);
        // Refused strikes return before store, so heat and sequence stay as they were.
        if (out == ForgeSequence.Outcome.NOT_NOW || out == ForgeSequence.Outcome.CAPPED) {
            if (p != null) {
                // Say where the piece has to go instead.
                p.sendOverlayMessage(Component.translatable(
                        seq.stage() == ForgeSequence.Stage.POLISH ? "murimcraft.smithy.to_whetstone"
                                : out == ForgeSequence.Outcome.CAPPED
                                ? "murimcraft.smithy.capped" : "murimcraft.smithy.to_trough"));
            }
            return out;
        }
        // Fitting parts does not cool the piece; other strikes do, down to ambient.
        float after = seq.stage() == ForgeSequence.Stage.FIT
                ? heat : Math.max(20f, heat - STRIKE_COOLING);
        store(stack, work.withHeat(after, now), seq);
        strikeFx(level, pos, out, onBeat, heat);
        if (p != null) {
            // The planned step is taken before the strike, because the strike advances the
            // sequence to the next one.
            if (before != null && before.isPart()) partLine(p, out, before, seq);
            else strikeLine(p, out, seq);
        }
        return out;
    }

    /** The overlay line after a part strike, naming the next part if one remains. */
    private static void partLine(ServerPlayer p, ForgeSequence.Outcome out, ForgeSequence.Planned done,
            ForgeSequence seq) {
        Component line = Component.translatable(out == ForgeSequence.Outcome.OFF_BEAT
                        ? "murimcraft.smithy.part_rough" : "murimcraft.smithy.part_fitted",
                Component.translatable("murimcraft.forge.part." + done.slot()));
        var next = seq.current();
        if (next != null && next.isPart()) {
            int all = seq.parts().size();
            line = Component.translatable("murimcraft.smithy.part_then", line,
                    Component.translatable("murimcraft.smithy.part_next",
                            Component.translatable("murimcraft.forge.part." + next.slot()),
                            all - seq.partsLeft() + 1, all));
        } else if (seq.stage() == ForgeSequence.Stage.POLISH) {
            line = Component.translatable("murimcraft.smithy.part_then", line,
                    Component.translatable("murimcraft.smithy.parts_done"));
        }
        p.sendOverlayMessage(line);
    }

    /** The default pattern for a metal, from all patterns. */
    static Optional<Identifier> defaultPattern(RegistryAccess access, Identifier material) {
        return defaultPattern(access, material, PatternKnowledge.ALL);
    }

    /**
     * The default pattern for a metal: the jian if it takes the metal and is
     * known, else the known pattern taking it with the lowest minimum rank.
     */
    public static Optional<Identifier> defaultPattern(RegistryAccess access, Identifier material,
            java.util.function.Predicate<Identifier> known) {
        Identifier jian = Identifier.fromNamespaceAndPath("murimcraft", "jian");
        ForgePattern j = patterns(access).getValue(jian);
        ForgeMaterial metal = material(access, material);
        if (j != null && j.takes(material, metal) && known.test(jian)) return Optional.of(jian);
        return patterns(access).listElements()
                .filter(h -> h.value().takes(material, metal) && known.test(h.key().identifier()))
                .sorted(java.util.Comparator
                        .comparingInt((Holder.Reference<ForgePattern> h) -> h.value().minRank())
                        .thenComparing(h -> h.key().identifier().toString()))
                .map(h -> h.key().identifier()).findFirst();
    }

    /** The overlay line after a plain strike. */
    private static void strikeLine(ServerPlayer p, ForgeSequence.Outcome out, ForgeSequence seq) {
        Component line = switch (out) {
            case STEP_DONE -> Component.translatable("murimcraft.smithy.step_done");
            case STEP_FAILED -> Component.translatable("murimcraft.smithy.step_failed",
                    modifierName(seq.lost().getLast())).withStyle(ChatFormatting.RED);
            case FOLDED -> Component.translatable("murimcraft.smithy.folded", seq.folds());
            case CRACK -> Component.translatable("murimcraft.smithy.crack",
                            seq.cracks(), 3)
                    .withStyle(ChatFormatting.RED);
            case RUINED -> Component.translatable("murimcraft.smithy.ruined")
                    .withStyle(ChatFormatting.DARK_RED);
            case HOT -> Component.translatable("murimcraft.smithy.hot");
            case COLD -> Component.translatable("murimcraft.smithy.cold");
            // Clean and off-beat strikes say nothing.
            default -> null;
        };
        if (line != null) p.sendOverlayMessage(line);
    }

    /** Particles and sounds for a strike outcome. */
    static void strikeFx(ServerLevel level, BlockPos pos, ForgeSequence.Outcome out,
                          boolean onBeat, float heat) {
        Vec3 c = Vec3.atCenterOf(pos).add(0, 0.38, 0);
        switch (out) {
            case FOLDED, STEP_DONE, CLEAN -> {
                // A good strike: sparks, flame and a little lava, more on a fold or step.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        c.x, c.y + 0.08, c.z,
                        out == ForgeSequence.Outcome.CLEAN ? 10 : 18,
                        0.18, 0.04, 0.18, 0.32);
                level.sendParticles(ParticleTypes.SMALL_FLAME, c.x, c.y + 0.05, c.z,
                        out == ForgeSequence.Outcome.CLEAN ? 3 : 6, 0.10, 0.01, 0.10, 0.06);
                level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.05, c.z,
                        out == ForgeSequence.Outcome.CLEAN ? 1 : 2, 0.05, 0.0, 0.05, 0.0);
                // Folds and steps add golden dust.
                if (out != ForgeSequence.Outcome.CLEAN) {
                    // Colour given as a packed RGB integer.
                    level.sendParticles(new DustParticleOptions(0xFFD27A, 0.6f),
                            c.x, c.y + 0.10, c.z, 10, 0.30, 0.08, 0.30, 0.05);
                }
                level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                        0.55f, out == ForgeSequence.Outcome.CLEAN ? 1.55f : 1.75f);
                // A bell on every good strike, higher on a fold.
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.BLOCKS, 0.35f,
                        out == ForgeSequence.Outcome.FOLDED ? 1.5f : 1.25f);
            }
            case STEP_FAILED, COLD, CRACK, RUINED -> {
                // A miss: smoke, crits unless the metal was merely cold, and a flat sound.
                level.sendParticles(ParticleTypes.SMOKE, c.x, c.y + 0.10, c.z, 4,
                        0.10, 0.03, 0.10, 0.01);
                if (out != ForgeSequence.Outcome.COLD) {
                    level.sendParticles(ParticleTypes.CRIT, c.x, c.y + 0.10, c.z, 10,
                            0.20, 0.05, 0.20, 0.2);
                }
                level.playSound(null, pos, out == ForgeSequence.Outcome.COLD
                                ? SoundEvents.ANVIL_PLACE : SoundEvents.ANVIL_LAND,
                        SoundSource.BLOCKS, 0.40f, out == ForgeSequence.Outcome.COLD ? 0.7f : 0.55f);
            }
            case HOT -> {
                // Too hot: lava and smoke.
                level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.05, c.z, 2,
                        0.08, 0.0, 0.08, 0.0);
                level.sendParticles(ParticleTypes.SMOKE, c.x, c.y + 0.10, c.z, 4,
                        0.10, 0.05, 0.10, 0.02);
                level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                        0.5f, 0.85f);
            }
            case OFF_BEAT -> {
                // Off the beat: a few sparks and a duller ring.
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.10, c.z, 5,
                        0.15, 0.05, 0.15, 0.12);
                level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
                        0.5f, 1.05f);
            }
            default -> { }
        }
    }

    // --- quench and polish --------------------------------------------------

    /** Quench at the trough with no extra line. */
    public static ForgeSequence.Outcome quench(ServerLevel level, BlockPos pos, @Nullable ServerPlayer p,
                                               ItemStack stack, String fill) {
        return quench(level, pos, p, stack, fill, null);
    }

    /**
     * Plunge a blank into the trough's fill. The piece cools to ambient and, once
     * past folding, becomes a rough piece in the smith's hand. {@code after} is
     * appended to the quench line when given.
     */
    public static ForgeSequence.Outcome quench(ServerLevel level, BlockPos pos, @Nullable ServerPlayer p,
                                               ItemStack stack, String fill, @Nullable Component after) {
        ForgeWork work = work(stack);
        if (work == null) return ForgeSequence.Outcome.NOT_NOW;
        RegistryAccess access = level.registryAccess();
        long now = level.getGameTime();
        ForgeSequence seq = sequence(access, work);
        float heat = work.heatAt(now, smithy(access).cooling());
        ForgeSequence.Outcome out = seq.quench(heat, fill);
        if (out == ForgeSequence.Outcome.NOT_NOW) {
            if (p != null) p.sendOverlayMessage(Component.translatable(
                    seq.stage() == ForgeSequence.Stage.FOLD || seq.stage() == ForgeSequence.Stage.STEP
                            ? "murimcraft.smithy.not_folded" : "murimcraft.smithy.quenched_already"));
            return out;
        }
        // Quenching always leaves the piece at ambient heat, whatever the fill.
        store(stack, work.withHeat(20f, now), seq);
        // Rough gives back the same stack when nothing changes, so the identity test below spots a
        // real conversion.
        ItemStack rough = rough(access, stack);
        if (rough != stack && p != null) {
            // Put the rough piece in whichever hand held the billet.
            for (var h : net.minecraft.world.InteractionHand.values()) {
                // Compares by reference, so only the hand holding this very stack is replaced.
                if (p.getItemInHand(h) == stack) p.setItemInHand(h, rough);
            }
        }

        Vec3 c = Vec3.atCenterOf(pos).add(0, 0.3, 0);
        level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.2, c.z, 18,
                0.3, 0.1, 0.3, 0.03);
        level.sendParticles(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z, 12,
                0.3, 0.02, 0.3, 0.02);
        if (out == ForgeSequence.Outcome.QUENCH_CRACKED) {
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y + 0.2, c.z, 10,
                    0.20, 0.05, 0.20, 0.2);
        }
        level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS,
                0.9f, "oil".equals(fill) ? 0.7f : 1.1f);

        if (p != null) {
            java.util.List<Identifier> lostTemper = seq.lost().stream()
                    .filter(id -> {
                        ForgeModifier m = modifiers(access).getValue(id);
                        return m != null && m.step().kind() == ForgeModifier.StepKind.QUENCH;
                    }).toList();
            Component line = Component.translatable("murimcraft.smithy.quench." + out.id());
            if (!lostTemper.isEmpty()) {
                line = Component.translatable("murimcraft.smithy.quench_lost", line,
                        modifierName(lostTemper.getFirst()));
            }
            if (after != null) {
                line = Component.empty().append(line).append("  ").append(after);
            }
            p.sendOverlayMessage(line);
        }
        return out;
    }

    /**
     * Turn a quenched billet into a rough piece of its pattern's result item,
     * stripped of tool, weapon and equip behaviour and of attribute modifiers
     * until it is finished. Anything that is not a patterned billet at the fit
     * or polish stage, or that carries custom data, comes back unchanged.
     */
    public static ItemStack rough(RegistryAccess access, ItemStack billet) {
        ForgeWork w = work(billet);
        // A piece that is already rough, or is not a billet, is never converted twice.
        if (w == null || w.rough() || !billet.is(SmithyBlocks.BILLET.get())) return billet;
        if (w.pattern().isEmpty()) return billet;
        ForgeSequence.Stage st = w.progress().stage();
        if (st != ForgeSequence.Stage.FIT && st != ForgeSequence.Stage.POLISH) return billet;
        // Anything already written on the billet is not ours to clear.
        if (billet.has(DataComponents.CUSTOM_DATA)) return billet;
        ForgeMaterial m = material(access, w.material());
        ForgePattern pat = patterns(access).getValue(w.pattern().get());
        if (m == null || pat == null) return billet;

        ItemStack out = new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result()));
        // A rough piece cannot be used as a tool, weapon or gear.
        for (DataComponentType<?> type : java.util.List.of(
                DataComponents.TOOL, DataComponents.WEAPON, DataComponents.KINETIC_WEAPON,
                DataComponents.PIERCING_WEAPON, DataComponents.BLOCKS_ATTACKS,
                DataComponents.EQUIPPABLE)) {
            out.remove(type);
        }
        // An empty modifier list is set explicitly so the result item's default attributes do not
        // apply while rough.
        out.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);

        ForgeWork rw = w.withRough(true);
        // The sequence is rebuilt from the rough work so store picks the rough model.
        return store(out, rw, sequence(access, rw));
    }

    /** Whether the stack is a rough, unfinished piece. */
    public static boolean isRough(ItemStack stack) {
        ForgeWork w = work(stack);
        return w != null && w.rough();
    }

    /** A rough piece cannot be used. */
    private static void onUseRough(PlayerInteractEvent.RightClickItem event) {
        if (!isRough(event.getItemStack())) return;
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
        if (event.getEntity() instanceof ServerPlayer p)
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.rough_unusable"));
    }

    /** Nor can it be attacked with. */
    private static void onAttackRough(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        if (!isRough(event.getEntity().getMainHandItem())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p)
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.rough_unusable"));
    }

    /**
     * Name the rough piece on the anvil. Only its smith may name it, and only
     * at the polish stage; an empty name clears it.
     */
    public static boolean name(ServerPlayer p, BlockPos pos, String raw) {
        if (!(p.level() instanceof ServerLevel level)) return false;
        if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 36) return false;
        if (!level.isLoaded(pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof MurimAnvilBlockEntity anvil)) return false;
        ItemStack piece = anvil.work();
        ForgeWork w = work(piece);
        // Only the smith by UUID, on a rough piece at the polish stage, may name it.
        if (w == null || !w.rough() || !w.smith().equals(p.getUUID())
                || w.progress().stage() != ForgeSequence.Stage.POLISH) return false;
        String name = DivineRules.clean(raw);
        if (name.isEmpty()) piece.remove(DataComponents.CUSTOM_NAME);
        else {
            // The cleaned name is checked against a limit of 32.
            DivineRules.Refusal r = DivineRules.check(name, 32);
            if (r != DivineRules.Refusal.OK) return say(p, r.key());
            piece.set(DataComponents.CUSTOM_NAME, Component.literal(name));
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.named", name));
        }
        anvil.setChanged();
        // Flag 3 both notifies neighbours and sends the change to clients, so the name shows on
        // the anvil.
        level.sendBlockUpdated(pos, anvil.getBlockState(), anvil.getBlockState(), 3);
        return true;
    }

    /**
     * One whetstone stroke with the piece in hand, at most one per
     * {@link #STROKE_TICKS} ticks per player. The last stroke, or one that
     * ruins the piece, finishes it in that hand.
     */
    public static ForgeSequence.Outcome stroke(ServerLevel level, BlockPos pos,
                                               ServerPlayer p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        ForgeWork work = work(stack);
        if (work == null) {
            return ForgeSequence.Outcome.NOT_NOW;
        }
        long now = level.getGameTime();
        Long last = LAST_STROKE.get(p.getUUID());
        // Skips the cooldown when the clock reads earlier than the recorded stroke, so a game-time
        // reset never locks a player out; a stroke 8 or more ticks after the last always passes.
        if (last != null && now - last < STROKE_TICKS && now >= last) {
            return ForgeSequence.Outcome.NOT_NOW;
        }

        RegistryAccess access = level.registryAccess();
        ForgeSequence seq = sequence(access, work);
        ForgeSequence.Outcome out = seq.stroke();
        if (out == ForgeSequence.Outcome.NOT_NOW) {
            p.sendOverlayMessage(Component.translatable(
                    seq.stage() == ForgeSequence.Stage.FIT ? "murimcraft.smithy.fit_first"
                            : "murimcraft.smithy.not_ready"));
            return out;
        }
        // The clock is stamped only after the sequence accepted the stroke, so a refused stroke
        // (wrong stage) does not start the cooldown.
        LAST_STROKE.put(p.getUUID(), now);

        Vec3 c = Vec3.atCenterOf(pos).add(0, 0.45, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10,
                0.2, 0.05, 0.2, 0.3);
        level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS,
                0.7f, 1.2f);

        // Stored before finishing, so a ruined or done stage is on the stack that finish reads.
        store(stack, work, seq);
        if (out == ForgeSequence.Outcome.DONE || out == ForgeSequence.Outcome.RUINED) {
            ItemStack done = finish(level, p, stack);
            p.setItemInHand(hand, done);
        } else {
            p.sendOverlayMessage(Component.translatable("murimcraft.smithy.polish",
                    seq.polish(), seq.polishStrokes()));
        }
        return out;
    }

    /** Right-clicking a grindstone with forge work in hand strokes it. */
    private static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!(p.level() instanceof ServerLevel level)) {
            return;
        }
        if (work(event.getItemStack()) == null) {
            return;
        }
        if (!level.getBlockState(event.getPos()).is(Blocks.GRINDSTONE)) {
            return;
        }
        // Cancelled before the stroke, so the grindstone's own screen does not open even when the
        // stroke is refused.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        stroke(level, event.getPos(), p, event.getHand());
    }

    // --- grading ------------------------------------------------------------

    /**
     * Turn a finished billet into its item: graded by quality, with its
     * modifiers, parts and metal applied and mastery awarded to the smith.
     * A ruined billet, or one without a known pattern or metal, leaves half
     * its metal behind as slag.
     */
    public static ItemStack finish(ServerLevel level, @Nullable ServerPlayer p, ItemStack billet) {
        ForgeWork work = work(billet);
        if (work == null) {
            return billet;
        }
        RegistryAccess access = level.registryAccess();
        ForgeSequence seq = sequence(access, work);
        ForgeMaterial m = material(access, work.material());
        // A work without its own pattern falls back to the default over all patterns, the same
        // choice strike makes.
        Identifier patternId = work.pattern().or(() -> defaultPattern(access, work.material())).orElse(null);
        ForgePattern pattern = patternId == null ? null
                : patterns(access).getValue(patternId);
        if (seq.stage() == ForgeSequence.Stage.RUINED || pattern == null || m == null) {
            if (p != null) {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.ruined_slag")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            Item ingot = m == null ? Items.IRON_NUGGET
                    : BuiltInRegistries.ITEM.getValue(m.ingot());
            // Half the metal the work holds, at least one: a 3-ingot work gives back 1.
            return new ItemStack(ingot, Math.max(1, metalIn(access, work.material(),
                    java.util.Optional.ofNullable(patternId)) / 2));
        }

        SmithMastery mastery = p == null ? SmithMastery.EMPTY : SmithMastery.of(p);
        // With no player, rank 5 is used for the quality cap.
        int rank = p == null ? 5 : rank(p);
        // Quality from the strikes, scaled by mastery and capped by rank.
        ForgeGrade.Quality quality = seq.quality(mastery.scoreMultiplier(),
                SmithMastery.qualityCap(rank));
        Item result = BuiltInRegistries.ITEM.getValue(pattern.result());

        // Bundle patterns yield a plain stack of their result.
        if (pattern.bundle()) return finishBundle(level, p, pattern, result, seq, quality);

        // Artifact patterns go through the artifact ledger.
        java.util.Optional<Identifier> artifact = ForgeCultivation.artifact(access, pattern);
        if (artifact.isPresent()) return finishArtifact(level, p, work, artifact.get(), seq, quality);

        ItemStack out = new ItemStack(result);
        out = ForgeGrades.apply(access, out, new ForgeGrade(work.grade(), quality,
                work.smithName(), work.material().toString(), level.getGameTime()));

        // Durability and attributes from the metal, the folds beyond those
        // required, the quench fill and the modifiers kept.
        java.util.List<Identifier> kept = seq.kept();
        // Only folds past the required count add durability on top of the metal's base folds.
        applyModifiers(access, out, m, m.folds() + Math.max(0, seq.folds() - seq.requiredFolds()), seq.fill(),
                kept);
        ForgeParts.apply(access, out, work.parts(), slotGroup(out));

        // A name given to the rough piece carries over.
        Component given = billet.get(DataComponents.CUSTOM_NAME);
        // The name is carried only from a rough piece, the only kind name() writes to.
        if (given != null && work.rough()) out.set(DataComponents.CUSTOM_NAME, given);
        ForgedGear.apply(access, out, pattern, ForgeGrades.of(out), work);

        RareMetals.bake(out, m);

        if (p != null) {
            int points = SmithMastery.pointsFor(quality, kept.size());
            // The rank is read before the mastery points land, so the rank-up check compares old
            // and new.
            int before = rank;
            SmithMastery.update(p, s -> s.plus(points));
            int after = rank(p);
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.finished",
                    Component.translatable("murimcraft.forge.grade." + work.grade().id())
                            .withStyle(work.grade().color),
                    Component.translatable("murimcraft.forge.quality." + quality.id()),
                    out.getHoverName(), points));
            // List the modifiers lost on the way.
            if (!seq.lost().isEmpty()) {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.lost_list",
                        Component.literal(String.join(", ",
                                seq.lost().stream().map(id -> modifierName(id).getString()).toList())))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (after > before) PatternKnowledge.rankUp(p, before, after);
            ForgeCultivation.temper(p, work.grade(), seq.folds());
            Vec3 c = p.position().add(0, 1.2, 0);
            level.sendParticles(new DustParticleOptions(0xF5E6B8, 1f), c.x, c.y, c.z, 16, 0.3, 0.3, 0.3, 0.02);
            level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        return out;
    }

    /**
     * Bundle patterns: the result item in the pattern's count, capped at the
     * item's stack size, with no grade. The smith earns mastery as for an
     * unmodified piece.
     */
    private static ItemStack finishBundle(ServerLevel level, @Nullable ServerPlayer p, ForgePattern pattern,
            Item result, ForgeSequence seq, ForgeGrade.Quality quality) {
        ItemStack out = new ItemStack(result,
                Math.min(pattern.resultCount(), new ItemStack(result).getMaxStackSize()));
        if (p != null) {
            int points = SmithMastery.pointsFor(quality, 0);
            int before = rank(p);
            SmithMastery.update(p, s -> s.plus(points));
            if (rank(p) > before) PatternKnowledge.rankUp(p, before, rank(p));
            ForgeCultivation.temper(p, ForgeGrade.Grade.COMMON, seq.folds());
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.finished_bundle",
                    out.getCount(), out.getHoverName(), points));
            level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        return out;
    }

    /**
     * Artifact patterns: the first forging issues the artifact through the
     * ledger and announces it to the server; once a copy exists, or the
     * artifact is unknown, the smith gets an imitation instead.
     */
    private static ItemStack finishArtifact(ServerLevel level, @Nullable ServerPlayer p, ForgeWork work,
                                            Identifier id, ForgeSequence seq, ForgeGrade.Quality quality) {
        RegistryAccess access = level.registryAccess();
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        DivineArtifact def = Artifacts.def(access, id);
        // One issued copy is the limit: any existing copy, or an unknown artifact, gives an
        // imitation.
        if (ledger.copies(id) > 0 || def == null) {
            ItemStack probe = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
            if (p != null) p.sendSystemMessage(Component.translatable(
                    "murimcraft.smithy.artifact_imitation", probe.getHoverName())
                    .withStyle(ChatFormatting.GRAY));
            return Artifacts.imitation(access, probe);
        }

        long now = level.getGameTime();
        String dim = ArtifactTracking.dim(level);
        // Without a player the artifact is recorded as held by an NPC.
        ArtifactLedger.State state = p == null ? ArtifactLedger.State.HELD_NPC
                : ArtifactLedger.State.HELD_PLAYER;
        ArtifactLedger.Row row = ledger.issue(id, work.smithName(), now, state, dim,
                p == null ? BlockPos.ZERO : p.blockPosition());
        // With a player the row is moved to her as holder at her position right after issue.
        if (p != null) ledger.move(row.serial(), state, dim, p.blockPosition(),
                p.getUUID(), p.getName().getString(), now);
        ItemStack out = Artifacts.create(access, row);
        Murimcraft.LOGGER.info("MURIM_ARTIFACT forged {} copy 1 serial {} by {}", id, row.serial(), work.smithName());

        if (p != null) {
            // An artifact earns four times the points of an unmodified piece of the same quality.
            int points = SmithMastery.pointsFor(quality, 0) * 4;
            int before = rank(p);
            SmithMastery.update(p, s -> s.plus(points));
            if (rank(p) > before) PatternKnowledge.rankUp(p, before, rank(p));
            ForgeCultivation.temper(p, ForgeGrade.Grade.DIVINE, seq.folds());
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("murimcraft.smithy.artifact_forged", p.getName(), out.getHoverName())
                            .withStyle(ChatFormatting.GOLD), false);
            level.playSound(null, p.blockPosition(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0f, 0.8f);
        }
        return out;
    }

    /**
     * Apply the metal's fold durability, the quench fill's durability and
     * damage, and the kept modifiers' effects and drawbacks to a finished piece,
     * and record the kept modifiers on it.
     */
    static void applyModifiers(RegistryAccess access, ItemStack out, ForgeMaterial m, int folds, String fill,
                               List<Identifier> kept) {
        ForgeRules.Fill f = smithy(access).fills().get(fill);
        // Durability combines as a product: the fold factor times the fill's factor times each
        // kept durability effect.
        float durability = m.foldDurability(folds) * (f == null ? 1f : f.durability());
        ItemAttributeModifiers attrs = out.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        EquipmentSlotGroup group = slotGroup(out);
        if (f != null && f.damage() != 0f) {
            attrs = add(attrs, Identifier.withDefaultNamespace("attack_damage"),
                    "forge/quench", f.damage(), "add_value", group);
        }
        for (Identifier id : kept) {
            ForgeModifier mod = modifiers(access).getValue(id);
            if (mod == null) continue;
            for (Map.Entry<String, ForgeModifier.Effect> pair : List.of(Map.entry("effect", mod.effect()),
                    Map.entry("drawback", mod.drawback()))) {
                ForgeModifier.Effect e = pair.getValue();
                if ("durability".equals(e.id())) {
                    // Durability effects multiply into the total rather than adding an attribute.
                    durability *= e.amount();
                    continue;
                }
                if ("attribute".equals(e.id()) && e.attribute().isPresent()) {
                    attrs = add(attrs, e.attribute().get(),
                            "forge/" + id.getPath() + "_" + pair.getKey(), e.amount(), e.operation(), group);
                }
            }
        }
        out.set(DataComponents.ATTRIBUTE_MODIFIERS, attrs);
        if (!kept.isEmpty()) {
            out.set(MurimItems.FORGE_MODIFIERS.get(), List.copyOf(kept));
        }
        Integer max = out.get(DataComponents.MAX_DAMAGE);
        // Left alone when the factor is exactly 1 or the item cannot break; never falls below 1.
        if (max != null && durability != 1f && !out.has(DataComponents.UNBREAKABLE)) {
            // Example: a max damage of 250 at a factor of 1.2 becomes 300.
            out.set(DataComponents.MAX_DAMAGE, Math.max(1, Math.round(max * durability)));
        }
    }

    /** The slot group a piece's modifiers go to: its equippable slot, else the main hand. */
    public static EquipmentSlotGroup slotGroup(ItemStack piece) {
        Equippable eq = piece.get(DataComponents.EQUIPPABLE);
        return eq == null ? EquipmentSlotGroup.MAINHAND : EquipmentSlotGroup.bySlot(eq.slot());
    }

    /** Add one attribute modifier; unknown attributes are skipped and unknown operations add a flat value. */
    private static ItemAttributeModifiers add(ItemAttributeModifiers attrs, Identifier attribute, String name,
                                              float amount, String op, EquipmentSlotGroup group) {
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.entity.ai.attributes.Attribute>> a =
                BuiltInRegistries.ATTRIBUTE.get(attribute);
        if (a.isEmpty()) {
            return attrs;
        }
        AttributeModifier.Operation operation;
        try {
            // Operation names from data are matched case-insensitively against the enum constants.
            operation = AttributeModifier.Operation.valueOf(op.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            operation = AttributeModifier.Operation.ADD_VALUE;
        }
        return attrs.withModifierAdded(a.get(),
                new AttributeModifier(Identifier.fromNamespaceAndPath("murimcraft", name), amount, operation),
                group);
    }

    /** A modifier's display name. */
    public static Component modifierName(Identifier id) {
        return Component.translatable("murimcraft.forge.modifier." + id.getPath());
    }

    // --- salvage ------------------------------------------------------------

    /**
     * The metal a piece of a pattern's result item gives back. The metal is the
     * one recorded in its grade, else the pattern's first material. With a
     * nugget for that metal, the pattern's salvage nuggets come back as ingots
     * and the remaining nuggets; without one, its salvage count in ingots.
     * Items no pattern makes give nothing.
     */
    public static List<ItemStack> salvage(RegistryAccess access, ItemStack piece) {
        Identifier item = BuiltInRegistries.ITEM.getKey(piece.getItem());
        for (Holder.Reference<ForgePattern> h : patterns(access).listElements().toList()) {
            ForgePattern pat = h.value();
            if (!pat.result().equals(item)) continue;
            ForgeGrade g = piece.get(MurimItems.FORGE_GRADE.get());
            // An empty or unparseable grade material falls back to iron, as does a pattern with no
            // materials.
            Identifier metal = g != null && !g.material().isEmpty() ? Identifier.tryParse(g.material())
                    : pat.materials().isEmpty() ? null : pat.materials().getFirst();
            ForgeMaterial m = metal == null ? null : material(access, metal);
            Item ingot = m == null ? Items.IRON_INGOT
                    : BuiltInRegistries.ITEM.getValue(m.ingot());
            Item nugget = m == null ? Items.IRON_NUGGET
                    : m.nugget().map(BuiltInRegistries.ITEM::getValue).orElse(null);
            // A metal with no nugget, or one naming air, pays salvage in whole ingots instead.
            if (nugget != null && nugget != Items.AIR) {
                int n = pat.salvageNuggets();
                List<ItemStack> out = new ArrayList<>(2);
                // Nine nuggets make an ingot: 20 salvage nuggets give 2 ingots and 2 nuggets; a
                // count below 1 gives an empty list.
                if (n / 9 > 0) out.add(new ItemStack(ingot, n / 9));
                if (n % 9 > 0) out.add(new ItemStack(nugget, n % 9));
                return out;
            }
            return List.of(new ItemStack(ingot, pat.salvage()));
        }
        return List.of();
    }

    /** The modifiers the work's planned steps name, in plan order. */
    public static Map<Identifier, ForgeModifier> chosen(RegistryAccess access, ForgeWork work) {
        Map<Identifier, ForgeModifier> out = new LinkedHashMap<>();
        for (ForgeSequence.Planned p : work.progress().steps()) {
            ForgeModifier m = modifiers(access).getValue(p.modifier());
            // Planned steps naming unregistered modifiers are left out; a modifier named twice
            // appears once.
            if (m != null) out.put(p.modifier(), m);
        }
        return out;
    }

    /** Why this modifier cannot be added to the work, or OK. */
    public static ModifierRules.Refusal refusal(Player p, ForgeWork work, Identifier id,
                                                ForgeModifier m) {
        RegistryAccess access = p.registryAccess();
        ForgeRules rules = ForgeGrades.rules(access);
        int slots = rules == null ? 0 : rules.slots(work.grade());
        // A modifier must fit the chosen shape's result item; any fits while no shape is chosen.
        boolean fits = work.pattern().map(pid -> {
            ForgePattern pat = patterns(access).getValue(pid);
            return pat != null && m.fits(new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result())));
        }).orElse(true);
        return ModifierRules.check(id, m, chosen(access, work), work.grade(),
                slots, rank(p), fits, sequence(access, work).started(),
                ModifierRules.alignmentAllows(m.alignment(), Factions.affiliation(p).map(net.minecraft.resources.Identifier::getPath)));
    }

    /**
     * Add or remove a modifier on the blank before striking starts. Adding pays
     * its cost from the inventory; removing refunds it.
     */
    public static ModifierRules.Refusal toggle(ServerPlayer p, ItemStack stack, Identifier id) {
        ForgeWork work = work(stack);
        RegistryAccess access = p.registryAccess();
        ForgeModifier m = modifiers(access).getValue(id);
        if (work == null || m == null) {
            return ModifierRules.Refusal.ITEM;
        }
        ForgeSequence seq = sequence(access, work);
        if (seq.started()) {
            return ModifierRules.Refusal.STARTED;
        }

        Map<Identifier, ForgeModifier> chosen = chosen(access, work);
        // A modifier already chosen is removed and refunded without any checks.
        if (chosen.containsKey(id)) {
            chosen.remove(id);
            refund(p, work, m.cost());
        } else {
            ModifierRules.Refusal r = refusal(p, work, id, m);
            if (r != ModifierRules.Refusal.OK) return r;
            // Pay says what is missing itself; ITEM is returned without a second message.
            if (!pay(p, work, m.cost())) return ModifierRules.Refusal.ITEM;
            chosen.put(id, m);
        }
        // The plan is rebuilt from the whole chosen set, in its insertion order.
        seq.replan(ModifierRules.steps(chosen));
        store(stack, work, seq);
        return ModifierRules.Refusal.OK;
    }

    /**
     * Choose the shape of a blank that has none yet, before striking starts.
     * Extra metal the shape needs comes from the inventory and surplus metal is
     * handed back; parts are swapped, and modifiers the new shape cannot take
     * are dropped and refunded.
     */
    public static boolean choosePattern(ServerPlayer p, ItemStack stack, Identifier id) {
        ForgeWork work = work(stack);
        RegistryAccess access = p.registryAccess();
        ForgePattern pat = patterns(access).getValue(id);
        if (work == null || pat == null
                || !pat.takes(work.material(), material(access, work.material()))
                || rank(p) < pat.minRank()) {
            return say(p, "murimcraft.smithy.refuse.pattern");
        }
        if (work.pattern().isPresent()) {
            // A shape once set is final; choosing the same shape again counts as success.
            return work.pattern().get().equals(id)
                    || say(p, "murimcraft.smithy.shape_set",
                            patternName(work.pattern().get()));
        }
        ForgeSequence seq = sequence(access, work);
        if (seq.started()) {
            return say(p, "murimcraft.smithy.refuse.pattern");
        }
        // Parts are chosen before anything is spent.
        List<ForgeWork.Part> parts = ForgeParts.choose(p, pat, java.util.Map.of());
        if (parts == null) return false;
        if (!p.hasInfiniteMaterials()) {
            ForgeMaterial m = material(access, work.material());
            // Metal held is counted with the default pattern, since the work has no shape yet: a
            // 2-ingot default to a 3-ingot shape takes 1 more ingot.
            int delta = pat.materialCount() - metalIn(access, work.material(), work.pattern());
            if (m != null && delta > 0) {
                Inventory inv = p.getInventory();
                if (count(inv, s -> s.is(m.items())) < delta) {
                    return say(p, "murimcraft.smithy.need_shape_ingots",
                            Component.translatable("murimcraft.forge.pattern." + id.getPath()),
                            pat.materialCount(), delta,
                            new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot())).getHoverName());
                }
                take(inv, s -> s.is(m.items()), delta);
            } else if (m != null && delta < 0) {
                // Surplus comes back as the metal's ingot, dropped at the player when the
                // inventory is full.
                ItemStack back = new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot()), -delta);
                if (!p.getInventory().add(back)) {
                    p.drop(back, false, net.minecraft.util.Prediction.PREDICTED);
                }
            }
        }
        // The old parts come back and the new ones are taken.
        ForgeParts.refund(p, work.parts());
        ForgeParts.take(p, parts);
        ForgeWork next = work.withPattern(Optional.of(id)).withParts(parts);
        seq = sequence(access, next);
        seq.setParts(ForgeParts.steps(pat));
        // Modifiers the new shape cannot take are dropped and refunded.
        java.util.Map<Identifier, ForgeModifier> chosen = chosen(access, next);
        java.util.List<Identifier> drop = new java.util.ArrayList<>();
        for (var e : chosen.entrySet()) {
            // Each modifier is tested against the new shape's result item.
            if (!e.getValue().fits(new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result()))))
                drop.add(e.getKey());
        }
        // Refunds are priced from the new work's material, which the shape change does not alter.
        for (Identifier d : drop) refund(p, next, chosen.remove(d).cost());
        seq.replan(ModifierRules.steps(chosen));
        store(stack, next, seq);
        return true;
    }

    /** Whether the player could pay this cost, without taking it. Uses the same counts as {@link #pay}. */
    public static boolean canPay(Player p, ForgeWork work, ForgeModifier.Cost cost) {
        if (p.hasInfiniteMaterials()) return true;
        ForgeMaterial m = material(p.registryAccess(), work.material());
        Inventory inv = p.getInventory();
        if (cost.material() > 0
                && (m == null || count(inv, s -> s.is(m.items())) < cost.material())) return false;
        for (ForgeModifier.ItemCount ic : cost.items()) {
            Item it = BuiltInRegistries.ITEM.getValue(ic.item());
            if (count(inv, s -> s.is(it)) < ic.count()) return false;
        }
        if (cost.taels() > 0
                && count(inv, s -> s.is(MurimItems.TAEL.get())) < cost.taels()) return false;
        return true;
    }

    /** Whether the work's chosen shape can take this modifier; true when no shape is chosen yet. */
    public static boolean fitsShape(RegistryAccess access, ForgeWork work, ForgeModifier m) {
        return work.pattern().map(pid -> {
            ForgePattern pat = patterns(access).getValue(pid);
            return pat != null && m.fits(new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result())));
        }).orElse(true);
    }

    /** Take the cost from the inventory, or say what is missing and take nothing. */
    private static boolean pay(ServerPlayer p, ForgeWork work, ForgeModifier.Cost cost) {
        if (p.hasInfiniteMaterials()) {
            return true;
        }
        RegistryAccess access = p.registryAccess();
        ForgeMaterial m = material(access, work.material());
        Inventory inv = p.getInventory();
        if (cost.material() > 0 && (m == null || count(inv, s -> s.is(m.items())) < cost.material())) {
            return say(p, "murimcraft.smithy.cost_metal");
        }
        for (ForgeModifier.ItemCount ic : cost.items()) {
            Item it = BuiltInRegistries.ITEM.getValue(ic.item());
            if (count(inv, s -> s.is(it)) < ic.count()) {
                return say(p, "murimcraft.smithy.cost_item", new ItemStack(it).getHoverName(), ic.count());
            }
        }
        if (cost.taels() > 0 && count(inv, s -> s.is(MurimItems.TAEL.get())) < cost.taels()) {
            return say(p, "murimcraft.smithy.cost_taels", cost.taels());
        }
        // Everything is checked before anything is taken, so a refusal never leaves a partial
        // payment.
        if (cost.material() > 0) take(inv, s -> s.is(m.items()), cost.material());
        for (ForgeModifier.ItemCount ic : cost.items()) {
            Item it = BuiltInRegistries.ITEM.getValue(ic.item());
            take(inv, s -> s.is(it), ic.count());
        }
        if (cost.taels() > 0) take(inv, s -> s.is(MurimItems.TAEL.get()), cost.taels());
        return true;
    }

    /** Hand a cost back, dropping what does not fit in the inventory. */
    private static void refund(ServerPlayer p, ForgeWork work, ForgeModifier.Cost cost) {
        // Nothing is refunded to a player who paid nothing.
        if (p.hasInfiniteMaterials()) return;
        ForgeMaterial m = material(p.registryAccess(), work.material());
        List<ItemStack> back = new ArrayList<>();
        if (cost.material() > 0 && m != null) {
            back.add(new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot()), cost.material()));
        }
        for (ForgeModifier.ItemCount ic : cost.items()) {
            back.add(new ItemStack(BuiltInRegistries.ITEM.getValue(ic.item()), ic.count()));
        }
        if (cost.taels() > 0) back.add(new ItemStack(MurimItems.TAEL.get(), cost.taels()));
        for (ItemStack s : back) {
            if (!p.getInventory().add(s)) {
                p.drop(s, false, net.minecraft.util.Prediction.PREDICTED);
            }
        }
    }

    private static boolean say(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args));
        // Always false, so callers can return a refusal and its message in one expression.
        return false;
    }

    private static int count(Inventory inv, java.util.function.Predicate<ItemStack> match) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (match.test(inv.getItem(i))) n += inv.getItem(i).getCount();
        }
        return n;
    }

    private static void take(Inventory inv, java.util.function.Predicate<ItemStack> match, int n) {
        // Takes from slots in order until n is met; callers check the count first, so n reaching
        // zero is expected.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (match.test(s)) {
                int t = Math.min(n, s.getCount());
                s.shrink(t);
                n -= t;
            }
        }
    }

    // --- appraisal ----------------------------------------------------------

    /**
     * Appraise a piece the player forged herself. At rank 2 or above with the
     * points rank 3 asks for, a high-quality steel piece earns the appraisal,
     * once. Returns false when the held piece is not her own work.
     */
    public static boolean appraise(ServerPlayer p, InteractionHand hand, String smithName) {
        ItemStack held = p.getItemInHand(hand);
        ForgeGrade g = held.get(MurimItems.FORGE_GRADE.get());
        // Ownership is matched by the recorded smith name, not by UUID.
        if (g == null || !g.smith().equals(p.getName().getString())) {
            return false;
        }
        SmithMastery mastery = SmithMastery.of(p);
        List<Integer> points = smithy(p.registryAccess()).rankPoints();
        if (mastery.appraised()) {
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.appraise.already", smithName));
        } else if (mastery.rank(points) >= 2
                && mastery.points() >= points.get(2)) {
            // Steel is matched by the path suffix of the recorded material id, in any namespace.
            if (g.material().endsWith(":steel") && g.quality() == ForgeGrade.Quality.HIGH) {
                int before = rank(p);
                SmithMastery.update(p, SmithMastery::withAppraisal);
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.appraise.done", smithName,
                        Component.translatable(SmithMastery.rankKey(3))).withStyle(ChatFormatting.GOLD));
                // The rank is read before and after the appraisal so patterns unlocked by it are
                // recorded.
                PatternKnowledge.remember(p, before, rank(p));
                p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.6f, 1.3f);
            } else {
                p.sendSystemMessage(Component.translatable("murimcraft.smithy.appraise.short", smithName));
            }
        } else {
            p.sendSystemMessage(Component.translatable("murimcraft.smithy.appraise.early",
                    smithName, points.get(2)));
        }
        return true;
    }
}
