package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.data.ComprehensionRules;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.PathRules;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.WeaponManual;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.forge.WeaponSpirits;
import com.syrobex.murimcraft.forge.artifact.ArtifactProperties;
import com.syrobex.murimcraft.item.ReadManualEvent;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Weapon paths: the point → stage ladder per path, the path bonus and signature terms, the sword
 * tier a stage grants, path point awards and treatise reading. The {@link PathLedger} lives in
 * {@link Comprehension}; the generic rules are data ({@link PathRules}).
 */
public final class WeaponPaths {
    /** The path an empty main hand serves, if the pack defines it. */
    public static final Identifier HAND =
            Identifier.fromNamespaceAndPath("murimcraft", "hand");

    // Award source keys, looked up in the path rules.
    public static final String HIT = "hit";
    public static final String MOVE = "move";
    public static final String KILL = "kill";
    public static final String HIGHER_REALM = "higher_realm";
    public static final String DUEL = "duel";
    public static final String WATCH = "watch";
    public static final String MASTERY = "mastery";
    public static final String TREATISE = "treatise_";

    private WeaponPaths() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(WeaponPaths::onDamage);
        NeoForge.EVENT_BUS.addListener(WeaponPaths::onRead);
    }

    // --- the registry ----------------------------------------------------

    public static Registry<WeaponPath> registry(RegistryAccess access) {
        return access.lookupOrThrow(MurimRegistries.WEAPON_PATH);
    }

    /** All paths sorted by family, then by id. */
    public static List<Map.Entry<Identifier, WeaponPath>> all(RegistryAccess access) {
        // Sorting by family and then by id string gives a stable order across loads.
        return registry(access).entrySet().stream()
                .map(e -> Map.entry(e.getKey().identifier(), e.getValue()))
                .sorted(Comparator.comparing(
                                (Map.Entry<Identifier, WeaponPath> e) -> e.getValue().family())
                        .thenComparing(e -> e.getKey().toString()))
                .toList();
    }

    @Nullable
    public static WeaponPath path(RegistryAccess access, Identifier id) {
        return registry(access).getValue(id);
    }

    /** The weapon path a stack serves: the matching path with the smallest id, or null for an
     *  item no path matches. An empty stack is the hand path only if the pack defines one. */
    @Nullable
    public static Identifier pathOf(RegistryAccess access, ItemStack stack) {
        if (stack.isEmpty()) {
            // An empty hand serves a path only when the pack registers the hand path.
            return registry(access).containsKey(HAND) ? HAND : null;
        }
        // When several paths share a tag, the smallest id wins regardless of registry order.
        Identifier best = null;
        for (var e : registry(access).entrySet()) {
            Identifier id = e.getKey().identifier();
            // The smallest id wins ties, so the result does not depend on registry iteration
            // order.
            if (stack.is(e.getValue().tag()) && (best == null || id.compareTo(best) < 0)) {
                best = id;
            }
        }
        return best;
    }

    /** The path of the stack in a living thing's main hand. */
    @Nullable
    public static Identifier heldPath(LivingEntity e) {
        return pathOf(e.level().registryAccess(), e.getMainHandItem());
    }

    /** True for an empty main hand. */
    public static boolean bareHand(LivingEntity e) {
        return e.getMainHandItem().isEmpty();
    }

    // --- level + stage ---------------------------------------------------

    public static PathRules rules(LivingEntity e) {
        return Insight.rules(e.level()).paths();
    }

    /** This path's stage cap under the treatise grade held for it. */
    public static int cap(WeaponPath path, PathLedger ledger, Identifier id) {
        return path.cap(ledger.treatise(id.toString()));
    }

    /** Stage from the path's points and the realm, capped by the path's treatise cap. */
    public static int stage(PathRules rules, WeaponPath path, PathLedger ledger, Identifier id,
            int realm, float scale) {
        return rules.stage(ledger.points(id.toString()), realm, cap(path, ledger, id), scale);
    }

    public static int stage(LivingEntity e, Identifier path) {
        WeaponPath wp = path(e.level().registryAccess(), path);
        // Only players hold path stages. Unregistered paths and every other living thing are at
        // stage 0.
        if (wp == null || !(e instanceof Player)) return 0;
        var c = MurimAttachments.comprehension(e);
        return stage(rules(e), wp, c.paths(), path, MurimAttachments.get(e).realm(),
                c.scale());
    }

    /** Share a path pays right now: full for bare hands on the hand path, otherwise decided by
     *  the rules from whether it is the main path, whether a main is set, and family kinship. */
    public static float share(LivingEntity e, Identifier path) {
        // Bare hands on the hand path skip the main path and kinship rules entirely.
        if (HAND.equals(path) && bareHand(e)) {
            // Bare-handed blows on the hand path count in full.
            return 1.0F;
        }
        var l = MurimAttachments.comprehension(e).paths();
        WeaponPath held = path(e.level().registryAccess(), path);
        boolean isMain = !l.main().isEmpty();
        // A main path that is empty or no longer registered both come through as null, which the
        // rules treat as no main being set.
        WeaponPath main = isMain ? path(e.level().registryAccess(), Identifier.parse(l.main())) : null;
        return rules(e).share(l.isMain(path.toString()), main == null,
                held != null && main != null && held.family() == main.family());
    }

    /** Bonus of the held path for a move term: the rules' common bonus and the path's signature,
     *  both scaled by share. Qi cost discounts compose multiplicatively, other terms as
     *  (1 + common)(1 + signature) - 1. */
    public static float moveBonus(LivingEntity e, String bonus) {
        Identifier path = heldPath(e);
        // Only players gain path bonuses. With no held path, or at stage 0, the bonus is 0.
        if (path == null || !(e instanceof Player)) return 0.0F;
        int stage = stage(e, path);
        if (stage <= 0) return 0.0F;
        float share = share(e, path);
        WeaponPath wp = path(e.level().registryAccess(), path);
        float common = rules(e).bonus(bonus, stage) * share;
        float sig = wp == null ? 0.0F
                : wp.signature("qi_cost".equals(bonus) ? "move_qi_cost" : bonus, stage) * share;
        // Qi cost discounts multiply: common 0.2 and signature 0.1 give 1 - 0.8 × 0.9 = 0.28.
        // Other terms compound: 0.2 and 0.1 give 1.2 × 1.1 - 1 = 0.32.
        return "qi_cost".equals(bonus)
                ? 1.0F - (1.0F - common) * (1.0F - sig)
                : (1.0F + common) * (1.0F + sig) - 1.0F;
    }

    /** A path's signature term at the entity's current stage, scaled by share. */
    public static float signature(LivingEntity e, @Nullable Identifier path, String key) {
        if (path == null || !(e instanceof Player)) return 0.0F;
        WeaponPath wp = path(e.level().registryAccess(), path);
        if (wp == null) return 0.0F;
        int stage = stage(e, path);
        return stage <= 0 ? 0.0F : wp.signature(key, stage) * share(e, path);
    }

    /** Path-specific signature at the caller's HELD path (0 when unregistered or off-path). */
    public static float heldSignature(LivingEntity e, String key) {
        return signature(e, heldPath(e), key);
    }

    /** The sword tier a stage grants: none below stage 2, stages above 5 count as 5. */
    @Nullable
    public static SwordTier tier(int stage) {
        // Stage 2 maps to the first SwordTier constant and stage 5 or above to the fourth, so
        // SwordTier must declare at least four constants in rising order.
        return stage < 2 ? null : SwordTier.values()[Math.min(stage, 5) - 2];
    }

    /** The tier a cast runs at. Players use the stage of their held path; other casters the
     *  progression's tier for their realm and mastery. */
    @Nullable
    public static SwordTier castTier(LivingEntity caster, Progression progression, int realm,
            float mastery) {
        if (!(caster instanceof Player)) {
            return progression.swordTier(realm, mastery);
        }
        Identifier path = heldPath(caster);
        return path == null ? null : tier(stage(caster, path));
    }

    // --- accrual ---------------------------------------------------------

    /** Awards path points from a named source, scaled by the weapon spirit and artifact factors,
     *  with an optional novelty key. Returns the points actually added. */
    public static float award(LivingEntity who, @Nullable Identifier path, String source, float x,
            @Nullable String novelty) {
        // Spectators, non-players and a missing path earn nothing.
        if (path == null || !(who instanceof ServerPlayer p) || p.isSpectator()) return 0.0F;
        WeaponPath wp = path(p.level().registryAccess(), path);
        var rules = Insight.rules(p.level());
        var s = rules.paths().sources().get(source);
        // An unregistered path or a source not listed in the rules earns nothing.
        if (wp == null || s == null) return 0.0F;
        // A source with neither base points nor a scale adds nothing, whatever x is. Otherwise the
        // raw amount is multiplied by both the spirit factor and the artifact factor.
        float raw = (s.points() > 0.0F || s.scale() > 0.0F ? s.raw(x) : 0.0F)
                * WeaponSpirits.pathFactor(p) * com.syrobex.murimcraft.forge.artifact.ArtifactProperties
                .pathFactor(p);
        long now = p.level().getGameTime();
        // The stage is read before and after the update so that only a real rise sends the stage
        // message and sound.
        int before = stage(p, path);
        // This one-element array carries the Gain out of the update lambda, so the points actually
        // added can be reported after the update.
        var out = new Comprehension.Gain[1];
        MurimAttachments.updateComprehension(p, c -> (out[0] = c
                .withScale(Insight.scale(p.level()))
                .pathGain(rules, path.toString(), source, raw, novelty, now)).next());
        int after = stage(p, path);
        if (after > before) {
            stageReached(p, path, after);
        }
        // Bonuses are recomputed only when the stage moved or points were actually added.
        if (after != before || out[0].added() > 0.0F) {
            com.syrobex.murimcraft.combat.PathBonus.refresh(p);
        }
        com.syrobex.murimcraft.forge.WeaponSpirits.pathPoints(p, out[0].added());
        return out[0].added();
    }

    /** Sets the main path or toggles cultivation of a path, then refreshes the path bonuses.
     *  Unknown paths are ignored. */
    public static void setFocus(ServerPlayer p, Identifier path, boolean cultivate, boolean main) {
        // Focus changes for unregistered paths are dropped before any state is touched.
        if (path(p.level().registryAccess(), path) == null) return;
        String id = path.toString();
        MurimAttachments.updateComprehension(p, c -> c.withPaths(main
                ? c.paths().withMain(id)
                : c.paths().cultivate(id, cultivate)));
        com.syrobex.murimcraft.combat.PathBonus.refresh(p);
    }

    /** Sets a path's points exactly, floored at zero. Unknown paths are ignored. */
    public static void setPoints(ServerPlayer p, Identifier path, float points) {
        if (path(p.level().registryAccess(), path) == null) return;
        MurimAttachments.updateComprehension(p, c -> c.withPaths(
                c.paths().withPoints(path.toString(), Math.max(0.0F, points))));
        com.syrobex.murimcraft.combat.PathBonus.refresh(p);
    }

    private static void stageReached(ServerPlayer p, Identifier path, int stage) {
        p.sendSystemMessage(Component.translatable("murimcraft.path.stage_reached",
                pathName(path), stageName(p.level().registryAccess(), path, stage)));
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    public static net.minecraft.network.chat.Component pathName(Identifier path) {
        return net.minecraft.network.chat.Component
                .translatable("path." + path.getNamespace() + "." + path.getPath());
    }

    /** A stage's rung name from its path's data; paths without stage data fall back to the
     *  shared numeral + noun template. */
    public static net.minecraft.network.chat.Component stageName(RegistryAccess access,
            Identifier path, int stage) {
        WeaponPath wp = path(access, path);
        // Paths with no stage names, or a stage below 1, use the shared template with the stage
        // clamped to 0–5.
        if (wp == null || stage < 1 || wp.stages().isEmpty()) {
            return net.minecraft.network.chat.Component
                    .translatable("murimcraft.path.stage." + Math.clamp(stage, 0, 5),
                            net.minecraft.network.chat.Component.translatable(
                                    "path." + path.getNamespace() + "." + path.getPath() + ".noun"));
        }
        // Stage 1 reads the first entry of the path's stage list.
        return net.minecraft.network.chat.Component
                .translatable(wp.stages().get(stage - 1));
    }

    // --- sources ---------------------------------------------------------

    /** A player's melee hit on a mob or another player awards the held path. */
    private static void onDamage(LivingDamageEvent.Post e) {
        if (e.getInflictedDamage() <= 0.0F || !e.getSource().is(DamageTypes.PLAYER_ATTACK)) return;
        // The direct entity must be the player itself, so projectile hits award nothing.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)
                || e.getSource().getDirectEntity() != p) return; // melee only
        LivingEntity target = e.getEntity();
        // Self-damage and living things that are neither mobs nor players award nothing.
        if (target == p || !(target instanceof Mob || target instanceof Player)) return;
        award(p, heldPath(p), HIT, 0.0F, null);
    }

    /** A landed move awards the caster's held path by its weight, with a novelty key per role;
     *  reaching full mastery of the technique awards once more. */
    static void moveLanded(LivingEntity caster, Identifier technique, String role, float weight,
            float masteryBefore, float masteryAfter) {
        Identifier path = heldPath(caster);
        award(caster, path, MOVE, weight, "move:" + role);
        // The mastery award fires only on the landing that carries mastery across 1.0, so it is
        // paid once.
        if (masteryBefore < 1.0F && masteryAfter >= 1.0F) {
            award(caster, path, MASTERY, 0.0F, "mastery:" + technique);
        }
    }

    /** A kill awards the killer's held path by ratio, with {@code kind} as the novelty key, plus
     *  a higher-realm award by the realm gap when it is positive. */
    static void kill(ServerPlayer killer, String kind, float ratio, int gap) {
        Identifier path = heldPath(killer);
        award(killer, path, KILL, ratio, "kill:" + kind);
        if (gap > 0) {
            // The realm gap is passed as the award amount x.
            award(killer, path, HIGHER_REALM, gap, null);
        }
    }

    /** A won duel awards the winner's held path. */
    static void duelWon(ServerPlayer winner) {
        award(winner, heldPath(winner), DUEL, 0.0F, null);
    }

    /** Watching a technique awards the caster's held path to the watcher, once per technique. */
    static void watched(ServerPlayer watcher, LivingEntity caster, Identifier technique) {
        // The path awarded is the caster's held path, not the watcher's.
        award(watcher, heldPath(caster), WATCH, 0.0F, "watch:" + technique);
    }

    // --- treatises -------------------------------------------------------

    private static void onRead(ReadManualEvent e) {
        ServerPlayer p = e.player();
        WeaponManual m = p.level().registryAccess().lookupOrThrow(MurimRegistries.WEAPON_MANUAL)
                .getValue(e.manual());
        // Manuals that are unregistered or point at an unregistered path are left for other
        // listeners.
        if (m == null || path(p.level().registryAccess(), m.path()) == null) return;
        e.handle(false);
        int before = stage(p, m.path());
        // The grade is captured before the update, so it can decide whether this reading raised
        // the grade.
        WeaponPath.Grade had = MurimAttachments.comprehension(p).paths().treatise(m.path().toString());
        MurimAttachments.updateComprehension(p,
                c -> c.withPaths(c.paths().withTreatise(m.path().toString(), m.grade())));
        WeaponPath wp = path(p.level().registryAccess(), m.path());
        // The cap is read from the grade now stored for the path, not from the manual's grade.
        int cap = wp.cap(MurimAttachments.comprehension(p).paths().treatise(m.path().toString()));
        // The grade counts as raised only if none was held or it was lower. Rereading an equal or
        // lower grade sends the "known" message and plays no sound.
        boolean raised = had == null || had.compareTo(m.grade()) < 0;
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(raised
                        ? "murimcraft.path.treatise_read" : "murimcraft.path.treatise_known",
                pathName(m.path()),
                // Preview the rung the held treatise grade allows.
                stageName(p.level().registryAccess(), m.path(), cap)));
        // The source key is "treatise_" plus the grade name in lower case. The manual id is the
        // novelty key, so each manual is its own novelty.
        award(p, m.path(), TREATISE + m.grade().name().toLowerCase(java.util.Locale.ROOT),
                0.0F, "treatise:" + e.manual());
        int after = stage(p, m.path());
        if (after > before) {
            stageReached(p, m.path(), after);
        }
        com.syrobex.murimcraft.combat.PathBonus.refresh(p); // grade held changed the cap/bonuses
        if (raised) {
            p.level().playSound(null, p.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.PLAYERS, 1.0F, 1.1F);
        }
    }

}
