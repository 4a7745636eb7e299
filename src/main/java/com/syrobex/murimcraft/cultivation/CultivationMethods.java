package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.cultivation.qi.QiCompat;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.MethodSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Resolution, learning and switching of cultivation methods.
 */
public final class CultivationMethods {

    /**
     * Fixed id other code can compare against; it need not be present in the registry.
     */
    public static final Identifier DEMONIC_BREATHING = Identifier.fromNamespaceAndPath("murimcraft", "demonic_breathing");

    private CultivationMethods() {
    }

    /** Outcome of {@link #learn}. */
    public enum LearnResult {
        /** The method was learned. */
        LEARNED,

        /** Unknown method id. */
        UNKNOWN,

        /** One or more required methods not yet learned (see {@link #missing}). */
        NEEDS_METHODS,

        /** The required manual is not held. */
        NEEDS_MANUAL
    }

    /**
     * The active method id: the stored method if it names a registry entry,
     * otherwise the sect's method, otherwise the default method. Hands the
     * sect methods first.
     */
    public static Identifier id(LivingEntity player) {
        // Runs first so a sectless-to-sect player gets methods stored before the lookup below
        // reads progress.
        handSectMethod(player);
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        return resolve(rows(r), MurimRegistries.DEFAULT_METHOD.identifier(),
                MurimAttachments.progress(player).method(), MurimAttachments.get(player).sect());
    }

    /** The active method, or {@link CultivationMethod#FALLBACK} when it isn't registered. */
    public static CultivationMethod of(LivingEntity player) {
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        // id() may return the default id even when that entry is absent, hence the null check.
        CultivationMethod m = r.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id(player)));
        return m == null ? CultivationMethod.FALLBACK : m;
    }

    /** The active method as it stands, without handing the sect methods first (handing reads it). */
    public static CultivationMethod followed(LivingEntity player) {
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        CultivationMethod m = r.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, resolve(rows(r),
                MurimRegistries.DEFAULT_METHOD.identifier(), MurimAttachments.progress(player).method(), MurimAttachments.get(player).sect())));
        return m == null ? CultivationMethod.FALLBACK : m;
    }

    /** Non-players always have a method; players only once one is stored. */
    public static boolean has(LivingEntity player) {
        // Non-players never store a method, so they count as having one and resolve via sect or
        // default.
        return !(player instanceof Player) || MurimAttachments.progress(player).method().isPresent();
    }

    /**
     * Hands a sect member their sect's starter method and, if there is one,
     * the sect's resolved method. No-op for non-players, on the client and
     * without a sect.
     */
    public static void handSectMethod(LivingEntity player) {
        // Writes progress, so it must stay server-side; clients would desync.
        if (!(player instanceof Player) || player.level().isClientSide()) {
            return;
        }
        java.util.Optional<Identifier> sect = MurimAttachments.get(player).sect();
        if (sect.isEmpty()) {
            return;
        }
        Registry<CultivationMethod> registry = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        List<Map.Entry<Identifier, CultivationMethod>> rows = rows(registry);
        Identifier fallback = MurimRegistries.DEFAULT_METHOD.identifier();
        // The sect's starter is handed first, then the resolved sect method.
        Identifier breathing = fallback;
        // No break: when several starters match the sect, the last in registry iteration order
        // wins.
        for (Map.Entry<Identifier, CultivationMethod> row : rows) {
            if (row.getValue().starter() && row.getValue().sect().equals(sect)) {
                breathing = row.getKey();
            }
        }
        hand(player, registry, breathing);
        // Stored is passed empty so the player's own method cannot win; only the sect's choice is
        // resolved.
        Identifier sectMethod = resolve(rows, fallback, java.util.Optional.empty(), sect);
        // Skips the second hand when the sect has no non-starter method, avoiding re-handing the
        // default.
        if (!sectMethod.equals(fallback)) {
            hand(player, registry, sectMethod);
        }
    }

    /**
     * The methods {@link #handSectMethod} would hand for the player's current
     * sect: the starter and the resolved sect method. Empty when sectless.
     */
    public static java.util.Set<Identifier> handed(LivingEntity player) {
        java.util.Optional<Identifier> sect = MurimAttachments.get(player).sect();
        java.util.Set<Identifier> out = new java.util.LinkedHashSet<>();
        if (sect.isEmpty()) {
            return out;
        }
        // Mirrors handSectMethod's selection; both must change together to stay consistent.
        Registry<CultivationMethod> registry = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        List<Map.Entry<Identifier, CultivationMethod>> rows = rows(registry);
        Identifier fallback = MurimRegistries.DEFAULT_METHOD.identifier();
        Identifier breathing = fallback;
        for (Map.Entry<Identifier, CultivationMethod> row : rows) {
            if (row.getValue().starter() && row.getValue().sect().equals(sect)) {
                breathing = row.getKey();
            }
        }
        // A LinkedHashSet, so starter and sect method collapse to one entry when both are the
        // default.
        out.add(breathing);
        out.add(resolve(rows, fallback, java.util.Optional.empty(), sect));
        return out;
    }

    /**
     * Teaches one registered method the player doesn't know yet, and makes it
     * active when allowed (see below).
     */
    private static void hand(LivingEntity player, Registry<CultivationMethod> registry, Identifier id) {
        Progress progress = MurimAttachments.progress(player);
        // Already-known or unregistered ids are skipped, so repeated calls never re-teach or
        // reactivate.
        if (progress.knowsMethod(id) || !registry.containsKey(id)) {
            return;
        }
        CultivationMethod handed = registry.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, id));
        // Activate only when no method is active or a different starter is,
        // and the handed method needs no qi purge.
        boolean activate = progress.method()
                .map(current -> {
                    CultivationMethod m = registry.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, current));
                    // A starter being replaced by a different method activates it; a non-starter
                    // active method is kept.
                    return m != null && m.starter() && !current.equals(id);
                })
                .orElse(true)
                && (handed == null || !com.syrobex.murimcraft.cultivation.qi.QiCompat.needsPurge(player, handed));
        // Retune before the progress write.
        if (activate && handed != null && player instanceof ServerPlayer sp) {
            // Qi is retuned to the new method before progress names it active, so no reader sees
            // mismatched qi.
            com.syrobex.murimcraft.cultivation.qi.QiCompat.retune(sp, handed);
        }
        MurimAttachments.updateProgress(player, p -> {
            Progress next = p.withLearnedMethod(id);
            return activate ? next.withMethod(java.util.Optional.of(id)) : next;
        });
        if (activate) HeartDemon.publishLine(player);
        if (player instanceof ServerPlayer sp) {
            // Granted even when not activated, so learned methods always carry the common arts.
            CommonArts.grant(sp);
        }
    }

    /**
     * The stored method wins if it is among {@code methods}; otherwise the
     * non-starter method of {@code sect}, preferring one with a positive
     * "default" parameter, ties broken by the lexicographically smallest id;
     * otherwise {@code fallback}.
     */
    public static Identifier resolve(Iterable<Map.Entry<Identifier, CultivationMethod>> methods,
                                     Identifier fallback, java.util.Optional<Identifier> stored,
                                     java.util.Optional<Identifier> sect) {
        if (stored.isPresent()) {
            for (Map.Entry<Identifier, CultivationMethod> e : methods) {
                // Stored ids no longer in the registry fall through to sect resolution instead of
                // being returned.
                if (e.getKey().equals(stored.get())) return e.getKey();
            }
        }
        Identifier chosen = null;
        boolean chosenDefault = false;
        for (Map.Entry<Identifier, CultivationMethod> e : methods) {
            // Method entries with no sect never match, even when the player's sect is empty.
            if (e.getValue().sect().isEmpty() || !e.getValue().sect().equals(sect)) continue;
            if (e.getValue().starter()) continue; // starters never resolve as the sect method
            boolean isDefault = e.getValue().param("default", 0f) > 0f;
            // First candidate is taken; a default beats a non-default; among equals the smaller id
            // string wins, e.g. "a:x" over "b:x".
            if (chosen == null
                    || (isDefault && !chosenDefault)
                    || (isDefault == chosenDefault
                        && e.getKey().toString().compareTo(chosen.toString()) < 0)) {
                chosen = e.getKey();
                chosenDefault = isDefault;
            }
        }
        return chosen == null ? fallback : chosen;
    }

    /** Outcome of {@link #switchTo}. */
    public enum SwitchResult {
        SWITCHED, ALREADY, UNKNOWN, NOT_LEARNED, LOCKED,
        /** The target needs a qi purge and {@link MethodSwitch.Purge#NONE} was given. */
        NEEDS_PURGE
    }

    /** Switches without allowing a purge. */
    public static SwitchResult switchTo(LivingEntity player, Identifier methodId) {
        return switchTo(player, methodId, MethodSwitch.Purge.NONE);
    }

    /**
     * Makes a learned method active. Locked during a breakthrough attempt. A
     * target that needs a qi purge is switched to only with a FAST or SLOW
     * purge; otherwise the qi is retuned.
     */
    public static SwitchResult switchTo(LivingEntity player, Identifier methodId, MethodSwitch.Purge purge) {
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        boolean purged = false;
        if (!r.containsKey(methodId)) return SwitchResult.UNKNOWN;
        // Checked before knowledge so a mid-breakthrough player gets LOCKED even for unlearned
        // methods.
        if (player instanceof ServerPlayer sp && Session.of(sp).attempt() != null) {
            return SwitchResult.LOCKED;
        }
        Progress progress = MurimAttachments.progress(player);
        if (!progress.knowsMethod(methodId)) return SwitchResult.NOT_LEARNED;
        // ALREADY is returned before any purge or retune, leaving qi untouched.
        if (progress.method().filter(methodId::equals).isPresent()) return SwitchResult.ALREADY;
        CultivationMethod target = r.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, methodId));
        if (target != null && player instanceof ServerPlayer sp) {
            if (com.syrobex.murimcraft.cultivation.qi.QiCompat.needsPurge(sp, target)) {
                switch (purge) {
                    case NONE:
                        return SwitchResult.NEEDS_PURGE;
                    case FAST:
                        QiCompat.fastPurge(sp, target);
                        break;
                    case SLOW:
                        QiCompat.beginSlowConversion(sp, target);
                        break;
                    // Any other purge value still marks purged, so the switch proceeds with no qi
                    // change.
                    default:
                        break;
                }
                purged = true;
            } else {
                com.syrobex.murimcraft.cultivation.qi.QiCompat.retune(sp, target);
            }
        }
        // Also records learned, though knowsMethod already held above.
        MurimAttachments.updateProgress(player, p -> p.withMethod(java.util.Optional.of(methodId))
                .withLearnedMethod(methodId));
        // Runs after the progress write so the purge hook sees the new active method.
        if (purged && player instanceof ServerPlayer sp) {
            Bodies.qiPurged(sp);
        }
        HeartDemon.publishLine(player);
        return SwitchResult.SWITCHED;
    }

    /**
     * {@code Optional.empty()} clears the active method; otherwise the method
     * is learned via {@link #learn(LivingEntity, Identifier)}. Returns whether
     * it landed.
     */
    public static boolean set(LivingEntity player, java.util.Optional<Identifier> method) {
        if (method.isEmpty()) {
            // Clearing does not forget learned methods; only the active one is unset.
            MurimAttachments.updateProgress(player, p -> p.withMethod(java.util.Optional.empty()));
            HeartDemon.publishLine(player);
            return true;
        }
        return learn(player, method.get()) == LearnResult.LEARNED;
    }

    /**
     * Teaches a method once its required methods are learned and its manual,
     * if any, is held. A method that would need a qi purge is only recorded
     * as learned; otherwise it also becomes active.
     */
    public static LearnResult learn(LivingEntity player, Identifier methodId) {
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        if (!r.containsKey(methodId)) return LearnResult.UNKNOWN;
        CultivationMethod m = r.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, methodId));
        // Guards a registered key whose value lookup still returns null.
        if (m == null) return LearnResult.UNKNOWN;
        if (!missing(player, m).isEmpty()) return LearnResult.NEEDS_METHODS;
        // Manual is checked only after required methods, so NEEDS_METHODS takes precedence.
        if (m.manual().isPresent() && !holds(player, m.manual().get())) return LearnResult.NEEDS_MANUAL;
        if (player instanceof ServerPlayer sp
                && com.syrobex.murimcraft.cultivation.qi.QiCompat.needsPurge(sp, m)) {
            // Learned only: activating would need a purge the player must choose via switchTo.
            MurimAttachments.updateProgress(player, p -> p.withLearnedMethod(methodId));
            com.syrobex.murimcraft.cultivation.MethodTechniques.grant(player, methodId);
            if (player instanceof ServerPlayer spg) CommonArts.grant(spg);
            // No HeartDemon line is published here since the active method did not change.
            sp.sendSystemMessage(Component.translatable("murimcraft.qi.purge.learned_only"));
            return LearnResult.LEARNED;
        }
        if (player instanceof ServerPlayer sp) {
            // Retune precedes the write, matching hand() ordering.
            QiCompat.retune(sp, m);
        }
        MurimAttachments.updateProgress(player, p -> p.withMethod(java.util.Optional.of(methodId))
                .withLearnedMethod(methodId));
        com.syrobex.murimcraft.cultivation.MethodTechniques.grant(player, methodId);
        if (player instanceof ServerPlayer sp2) {
            CommonArts.grant(sp2);
        }
        HeartDemon.publishLine(player);
        return LearnResult.LEARNED;
    }

    /**
     * Required methods the player has yet to learn; empty when all are
     * learned or the method isn't registered.
     */
    public static List<Identifier> missing(LivingEntity player, Identifier methodId) {
        Registry<CultivationMethod> r = player.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        CultivationMethod m = r.getValue(ResourceKey.create(MurimRegistries.CULTIVATION_METHOD, methodId));
        return m == null ? List.of() : missing(player, m);
    }

    /** How many of {@code requires} the progress already knows. */
    public static int learnedCount(Progress progress, List<Identifier> requires) {
        int n = 0;
        for (Identifier id : requires) if (progress.knowsMethod(id)) n++;
        return n;
    }

    /**
     * The refusal message listing the missing methods by their
     * {@code cultivation_method.<ns>.<path>} translation keys.
     */
    public static Component foundationRefusal(List<Identifier> missing) {
        net.minecraft.network.chat.MutableComponent names = Component.empty();
        for (int i = 0; i < missing.size(); i++) {
            // Joins as "A", "A and B", "A, B and C".
            if (i > 0) names.append(i == missing.size() - 1 ? " and " : ", ");
            Identifier id = missing.get(i);
            names.append(Component.translatable(
                    "cultivation_method." + id.getNamespace() + "." + id.getPath()));
        }
        return Component.translatable(
                "murimcraft.method.refused_foundation", names);
    }

    /**
     * Whether a player carries the manual in the main inventory or offhand,
     * either as the item itself or as a stack whose manual component names it.
     */
    public static boolean holds(LivingEntity player, Identifier manual) {
        if (player instanceof Player p) {
            Inventory inv = p.getInventory();
            // Scans only the first INVENTORY_SIZE slots; armour slots are not searched.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (isManual(inv.getItem(i), manual)) return true;
            return isManual(p.getOffhandItem(), manual);
        }
        return false;
    }

    /** Required methods of {@code m} the player hasn't learned. */
    private static List<Identifier> missing(LivingEntity player, CultivationMethod m) {
        if (m.requires().isEmpty()) return List.of();
        Progress progress = MurimAttachments.progress(player);
        List<Identifier> missing = new ArrayList<>();
        for (Identifier required : m.requires()) {
            if (!progress.knowsMethod(required)) missing.add(required);
        }
        return missing;
    }

    private static boolean isManual(ItemStack stack, Identifier manual) {
        if (stack.isEmpty()) return false;
        if (manual.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) return true;
        // Matches stacks whose manual data component names the id, not only the item itself.
        return manual.equals(stack.get(MurimItems.MANUAL.get()));
    }

    private static List<Map.Entry<Identifier, CultivationMethod>> rows(Registry<CultivationMethod> r) {
        List<Map.Entry<Identifier, CultivationMethod>> out = new ArrayList<>();
        // Snapshot copy so callers can iterate it twice, as handSectMethod does.
        r.entrySet().forEach(e -> out.add(Map.entry(e.getKey().identifier(), e.getValue())));
        return out;
    }
}
