package com.syrobex.murimcraft.physique;

import com.syrobex.murimcraft.body.BodyManual;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The public face of the physique system. One person, one physique.
 *
 * <p>Every helper answers <em>per call</em> from the physique registry
 * rather than caching a modifier.
 */
public final class Physiques {

    private Physiques() {}

    /** Namespace and registry key helpers. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
    public static final Identifier NINE_YIN = id("nine_yin");
    public static final Identifier NINE_YANG = id("nine_yang");
    public static final Identifier TEN_THOUSAND_POISON = id("ten_thousand_poison");
    public static final Identifier DIVINE_POISON = id("divine_poison");
    public static final Identifier VAJRA = id("vajra");
    public static final Identifier INNATE_SWORD = id("innate_sword");
    public static final Identifier VERDANT_SPRING = id("verdant_spring");
    public static final Identifier MOUNTAIN_ROOT = id("mountain_root");
    public static final Identifier THUNDER_TEMPERED = id("thunder_tempered");
    public static final Identifier WIND_SPIRIT = id("wind_spirit");
    public static final Identifier HEAVENLY_MARTIAL = id("heavenly_martial");
    public static final Identifier HEAVENLY_DEMON = id("heavenly_demon");
    public static final Identifier BLOOD_DEMON = id("blood_demon");
    public static final Identifier GOLDEN_ARHAT = id("golden_arhat");
    public static final Identifier PURE_YIN = id("pure_yin");
    public static final Identifier PURE_YANG = id("pure_yang");
    public static final Identifier SEVERED = id("severed_meridians");
    public static final Identifier REFORGED = id("reforged_meridians");

    /** The sword path, as far as the heaven-sword hook is concerned. */
    public static final Identifier SWORD = id("sword");

    /** The bodies this mod ships, in a stable order. */
    public static final List<Identifier> SHIPPED = List.of(
            NINE_YIN, NINE_YANG,
            TEN_THOUSAND_POISON, DIVINE_POISON,
            VAJRA, INNATE_SWORD, VERDANT_SPRING, MOUNTAIN_ROOT,
            THUNDER_TEMPERED, WIND_SPIRIT,
            HEAVENLY_MARTIAL, HEAVENLY_DEMON, BLOOD_DEMON,
            GOLDEN_ARHAT,
            PURE_YIN, PURE_YANG,
            SEVERED, REFORGED);

    /** Every way a grant can turn out. */
    public enum Result { GRANTED, ALREADY, OCCUPIED, UNKNOWN, REALM, REFUSED, EMPTY }

    /** What a graft attempt did. The roll decides all three; the caller shows them. */
    public record Graft(Result result, boolean deviated, boolean deadly) {}

    // ── attachment ─────────────────────────────────────────────────────────

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * The state survives death, and only its owner receives syncs of it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PhysiqueState>> ATTACHMENT =
            TYPES.register("physique", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> PhysiqueState.EMPTY)
                    .serialize(PhysiqueState.MAP_CODEC)
                    .copyOnDeath(), ByteBufCodecs.fromCodec(PhysiqueState.CODEC)));

    /** Registers the attachment type and the body sync. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        PhysiqueBody.register();
    }

    // ── state ─────────────────────────────────────────────────────────────

    public static PhysiqueState state(Player player) {
        return player.getData(ATTACHMENT);
    }

    public static boolean has(ServerPlayer player, Identifier physique) {
        PhysiqueState st = state(player);
        // Both held and a matching id are required; a recorded but unheld body does not count.
        return st.held() && st.id().filter(physique::equals).isPresent();
    }

    public static Optional<Identifier> current(Player player) {
        PhysiqueState st = state(player);
        return st.held() ? st.id() : Optional.empty();
    }

    public static Optional<Physique> definition(RegistryAccess access, Identifier id) {
        var lookup = access.lookup(MurimRegistries.PHYSIQUE);
        // If the registry is missing from this access, the result is empty rather than an
        // exception.
        if (lookup.isEmpty()) return Optional.empty();
        return Optional.ofNullable(lookup.get().getValue(ResourceKey.create(MurimRegistries.PHYSIQUE, id)));
    }

    /** All registered physiques, sorted by id, for listing commands. */
    public static List<Map.Entry<Identifier, Physique>> all(RegistryAccess access) {
        var reg = access.lookupOrThrow(MurimRegistries.PHYSIQUE);
        List<Map.Entry<Identifier, Physique>> out = new ArrayList<>();
        for (var e : reg.entrySet()) {
            out.add(Map.entry(e.getKey().identifier(), e.getValue()));
        }
        // Entries are sorted by the id's string form, giving a stable order for listings and for
        // pickBirth's weighted draw.
        out.sort(Comparator.comparing(entry -> entry.getKey().toString()));
        return out;
    }

    // ── granting ──────────────────────────────────────────────────────────

    /**
     * The birth roll, drawn with a value the caller supplies; the
     * {@code rolled} flag makes the question asked exactly once per
     * character no matter how often this runs.
     */
    public static void consider(ServerPlayer player, int birthRoll) {
        // Rolled is marked before the draw, so a failed or empty draw is never retried on a later
        // call; the birth body is only drawn while no id is held.
        if (!state(player).rolled()) {
            set(player, state(player).markRolled());
            if (state(player).id().isEmpty()) {
                // floorMod keeps negative rolls in [0, 1000): a roll of -1 becomes 999, so any int
                // the caller supplies lands in the pool.
                pickBirth(all(player.level().registryAccess()), Math.floorMod(birthRoll, 1000))
                        .ifPresent(id -> give(player, id));
            }
        }
        // A held or recorded body skips the path offers and only has its realm cap re-applied on
        // each call.
        if (state(player).id().isPresent()) {
            enforceRealm(player);
            return;
        }
        // Born without one: offer what the paths already confer, the method road before the sword.
        bestMethod(player).ifPresent(id -> give(player, id));
        if (state(player).id().isEmpty()) {
            bestSword(player).ifPresent(id -> give(player, id));
        }
    }

    /** A sect's gift. {@code sect} is taken on faith — the caller checked the gate. */
    public static Result gift(ServerPlayer player, Identifier sect, Identifier id) {
        Physique body = definition(player.level().registryAccess(), id).orElse(null);
        if (body == null) return unknown(player);
        if (!body.source().giftSects().contains(sect)) return refuse(player);
        // A minimum realm of zero or less means the body has no realm gate.
        if (body.source().minRealm() > 0 && MurimAttachments.get(player).realm() < body.source().minRealm()) {
            return realm(player);
        }
        return give(player, id);
    }

    /** Server-driven events. */
    public static Result event(ServerPlayer player, Identifier id) {
        Physique body = definition(player.level().registryAccess(), id).orElse(null);
        if (body == null) return unknown(player);
        if (!body.source().event()) return refuse(player);
        return give(player, id);
    }

    /** A found body: granted when the roll falls under the body's find chance. */
    public static Result find(ServerPlayer player, Identifier id, int roll) {
        Physique body = definition(player.level().registryAccess(), id).orElse(null);
        if (body == null) return unknown(player);
        // A find chance of zero or less never grants. Otherwise a roll is folded into [0, 1000)
        // and must fall under the chance, so 250 means a 25% chance.
        if (body.source().findPermille() > 0 && Math.floorMod(roll, 1000) < body.source().findPermille()) {
            return give(player, id);
        }
        return refuse(player);
    }

    /** Severed meridians are replaced by reforged ones. */
    public static Result reforge(ServerPlayer player) {
        // Only a held Severed body can be reforged; REFORGED always replaces it.
        if (!has(player, SEVERED)) return refuse(player);
        Result result = bear(player, REFORGED, true);
        if (result == Result.GRANTED) {
            player.sendSystemMessage(Component.translatable("murimcraft.physique.reforged"));
        }
        return result;
    }

    /**
     * Graft a physique over the one already held. Requires realm
     * {@link #GRAFT_REALM}; the roll decides a deviation and, under the
     * preset's death chance, a deadly one.
     */
    public static Graft graft(ServerPlayer player, Identifier id, float roll) {
        if (definition(player.level().registryAccess(), id).isEmpty()) {
            unknown(player);
            return new Graft(Result.UNKNOWN, false, false);
        }
        if (state(player).id().isEmpty()) {
            player.sendSystemMessage(Component.translatable("murimcraft.physique.graft_empty"));
            return new Graft(Result.EMPTY, false, false);
        }
        if (has(player, id)) return new Graft(Result.ALREADY, false, false);
        if (MurimAttachments.get(player).realm() < GRAFT_REALM) {
            realm(player);
            return new Graft(Result.REALM, false, false);
        }
        float death = MurimAttachments.preset(player.level()).deathChance();
        // A death chance of zero or less never makes a graft deadly; a deadly roll always counts
        // as a deviation too.
        boolean deadly = death > 0 && roll < death;
        boolean deviated = deadly || roll < GRAFT_DEVIATION;
        // The graft always lands — the question is what remains.
        bear(player, id, true);
        if (deviated) deviate(player, deadly);
        return new Graft(Result.GRANTED, deviated, deadly);
    }

    /** Minimum realm for a graft, and the chance of a deviation. */
    public static final int GRAFT_REALM = 8;
    public static final float GRAFT_DEVIATION = 0.25f;

    /** Ticks without a kill before bloodlust weakens regeneration. */
    public static final int BLOODLUST_TICKS = 12000;

    /** Grant a known body if none is held yet. */
    public static Result give(ServerPlayer player, Identifier id) {
        if (definition(player.level().registryAccess(), id).isEmpty()) return unknown(player);
        return bear(player, id, false);
    }

    // ── the read side ─────────────────────────────────────────────────────

    /** The held physique's aptitude. */
    public static Physique.Aptitude aptitude(Player player) {
        return current(player).flatMap(id -> definition(player.level().registryAccess(), id))
                .map(Physique::aptitude).orElse(Physique.Aptitude.NONE);
    }

    // ── body road ─────────────────────────────────────────────────────────

    /**
     * Bodies whose body-road rung is reached under an active manual or
     * family, excluding the one held; manual-specific roads come first.
     */
    public static List<Identifier> bodyRoads(
            ServerPlayer player, int external, int internal, List<Map.Entry<Identifier, BodyManual>> active) {
        List<Identifier> out = new ArrayList<>();
        Optional<Identifier> held = current(player);
        for (var e : all(player.level().registryAccess())) {
            var road = e.getValue().source().bodyRung().orElse(null);
            if (road == null
                    || held.filter(e.getKey()::equals).isPresent()
                    || (road.external() ? external : internal) < road.rung()) continue;
            boolean under = active.stream().anyMatch(m ->
                    road.manual().filter(m.getKey()::equals).isPresent()
                    || road.family().filter(m.getValue().families()::contains).isPresent());
            if (under) out.add(e.getKey());
        }
        // The sort is stable, so manual-specific roads come first and otherwise keep the id order
        // from all.
        out.sort(Comparator.comparing(
                id -> definition(player.level().registryAccess(), id)
                        .flatMap(x -> x.source().bodyRung())
                        .map(r -> r.manual().isPresent() ? 0 : 1).orElse(1)));
        return out;
    }

    /** Grant a body road, optionally replacing the held body. */
    public static Result bodyRoad(ServerPlayer player, Identifier id, boolean replace) {
        if (definition(player.level().registryAccess(), id).isEmpty()) return unknown(player);
        return bear(player, id, replace);
    }

    // ── cure — the body's price ────────────────────────────────────────────

    /** An elixir matching the held body's cure lifts its drawback; a miss does nothing. */
    public static void onElixir(ServerPlayer player, Identifier item) {
        Physique body = current(player).flatMap(id -> definition(player.level().registryAccess(), id)).orElse(null);
        if (body != null && body.cure().filter(item::equals).isPresent()) {
            cure(player);
        }
    }

    /**
     * Lift the drawback. Nine Yin and Nine Yang get a message of their own.
     */
    public static Result cure(ServerPlayer player) {
        // An unheld body or one already cured returns REFUSED without sending any message.
        if (!state(player).held() || state(player).cured()) {
            return Result.REFUSED;
        }
        set(player, state(player).cure());
        // The special message is chosen by path alone, so a body of any namespace whose path is
        // nine_yin or nine_yang gets it.
        String body = state(player).id().map(Identifier::getPath).orElse("");
        player.sendSystemMessage(Component.translatable(
                body.equals("nine_yin") || body.equals("nine_yang")
                        ? "murimcraft.physique.cured." + body : "murimcraft.physique.cured"));
        return Result.GRANTED;
    }

    /**
     * How an item relates to a player's cure.
     *  NONE      — no body names it as a cure
     *  CURES     — names your live drawback: this (and only this) lifts it
     *  NOT_YOURS — a cure, but another body's
     *  ALREADY   — yours, but the drawback is already lifted
     */
    public enum CureFit { NONE, CURES, NOT_YOURS, ALREADY }

    public static CureFit cureFit(Player player, Identifier item) {
        var lookup = player.level().registryAccess().lookup(MurimRegistries.PHYSIQUE);
        // NONE is decided across every registered body, so an item that is a cure for no body is
        // never reported as belonging to another body.
        if (lookup.isEmpty() || lookup.get().stream().noneMatch(b -> b.cure().filter(item::equals).isPresent())) {
            return CureFit.NONE;
        }
        if (cureOf(player).filter(item::equals).isPresent()) return CureFit.CURES;
        // CURES was ruled out above, so ALREADY can only mean the held body names this item and
        // has already been cured.
        return state(player).cured() && namesCure(player, item) ? CureFit.ALREADY : CureFit.NOT_YOURS;
    }

    /** The body cure this player actually needs — none if the drawback is already lifted. */
    public static Optional<Identifier> cureOf(Player player) {
        if (state(player).cured()) return Optional.empty();
        return current(player).flatMap(id -> definition(player.level().registryAccess(), id)).flatMap(Physique::cure);
    }

    private static boolean namesCure(Player player, Identifier item) {
        return current(player).flatMap(id -> definition(player.level().registryAccess(), id))
                .flatMap(Physique::cure).filter(item::equals).isPresent();
    }

    /** The cure item's translated name. */
    public static Component cureName(Identifier item) {
        return Component.translatable("item." + item.getNamespace() + "." + item.getPath());
    }

    /**
     * Reveal the held body once, if it carries an orthodox-hunt trait.
     */
    public static void reveal(ServerPlayer player) {
        if (!state(player).held() || state(player).revealed()) {
            return;
        }
        // Bodies with no orthodox-hunt trait, or whose summed amount is zero or less, are never
        // revealed; the revealed flag is not set for them.
        if (sum(player, Physique.Kind.ORTHODOX_HUNT, null, null) <= 0) return;
        set(player, state(player).reveal());
        player.sendSystemMessage(Component.translatable("murimcraft.physique.revealed"));
    }

    public static boolean revealed(Player player) {
        return state(player).revealed() && state(player).held();
    }

    /**
     * Records the kill time for bloodlust; an innocent kill breaks the
     * Golden Arhat vow.
     */
    public static void noteKill(ServerPlayer killer, LivingEntity victim, boolean innocent) {
        // Only the recorded id is checked here, not held, so kills are timed even for a body that
        // is not yet held.
        if (state(killer).id().isEmpty()) return;
        set(killer, state(killer).killed(killer.level().getGameTime()));
        if (innocent && has(killer, GOLDEN_ARHAT)) {
            set(killer, state(killer).breakVow());
            killer.sendSystemMessage(Component.translatable("murimcraft.physique.broken"));
        }
    }

    /** Lowers a realm above the body's cap. */
    public static void enforceRealm(ServerPlayer player) {
        int cap = realmCap(player);
        // A cap of zero means the body sets no cap.
        if (cap <= 0) return;
        if (MurimAttachments.get(player).realm() > cap) {
            MurimAttachments.update(player, c -> c.withRealm(cap));
            player.sendSystemMessage(Component.translatable("murimcraft.physique.realm_cap", cap));
        }
    }

    /** The diagnosis line for the body a patient carries. */
    public static net.minecraft.network.chat.Component diagnosis(ServerPlayer patient) {
        return state(patient).id().map(id -> net.minecraft.network.chat.Component.translatable(
                "physique." + id.getNamespace() + "." + id.getPath() + ".line"))
                .orElse(net.minecraft.network.chat.Component.translatable("murimcraft.physique.none"));
    }

    // ── orientation ───────────────────────────────────────────────────────

    /** The translated physique name. */
    public static net.minecraft.network.chat.Component name(Identifier id) {
        return net.minecraft.network.chat.Component.translatable(
                "physique." + id.getNamespace() + "." + id.getPath());
    }

    // ── hooks: the single entry point for every combat trait ───────────────

    /**
     * The outgoing factor for a hit: element × variant × demonic × the
     * wielded weapon path.
     */
    public static float outgoing(
            LivingEntity attacker, Optional<ElementTable.Element> element, Optional<ElementTable.Variant> variant) {
        if (!(attacker instanceof Player player)) return 1f;
        float m = 1f;
        if (element.isPresent()) m *= 1f + sum(player, Physique.Kind.ELEMENT_OUT, element.get(), null);
        if (variant.isPresent()) m *= 1f + sum(player, Physique.Kind.VARIANT_OUT, null, variant.get());
        m *= 1f + sum(player, Physique.Kind.DEMONIC_OUT, null, null);
        m *= weaponFactor(player);
        // The product is clamped at zero so that large negative traits cannot turn a hit into
        // healing.
        return Math.max(0f, m);
    }

    /** The incoming factor for a hit: element × variant. */
    public static float incoming(
            LivingEntity defender, Optional<ElementTable.Element> element, Optional<ElementTable.Variant> variant) {
        if (!(defender instanceof Player player)) return 1f;
        float m = 1f;
        if (element.isPresent()) m *= 1f + sum(player, Physique.Kind.ELEMENT_IN, element.get(), null);
        if (variant.isPresent()) m *= 1f + sum(player, Physique.Kind.VARIANT_IN, null, variant.get());
        return Math.max(0f, m);
    }

    /** The factor against a demonic target. */
    public static float versus(LivingEntity attacker, LivingEntity target) {
        if (!(attacker instanceof Player player)) return 1f;
        if (!Demonic.is(target)) return 1f;
        return Math.max(0f, 1f + sum(player, Physique.Kind.DEMONIC_VS, null, null));
    }

    /** The factor on physical damage taken. */
    public static float physicalIn(LivingEntity defender) {
        if (!(defender instanceof Player player)) return 1f;
        return Math.max(0f, 1f + sum(player, Physique.Kind.PHYSICAL_IN, null, null));
    }

    /** The freeze-dealt factor; 1 when no such trait applies. */
    public static float freezeFactor(LivingEntity attacker) {
        // This is a factor, not a delta: a positive sum replaces 1 outright, so a trait amount of
        // 2 doubles freezing.
        if (!(attacker instanceof Player player) || current(player).isEmpty()) return 1f;
        float v = sum(player, Physique.Kind.FREEZE_DEALT, null, null);
        return v > 0f ? v : 1f;
    }

    /** The healing factor; zero under a no-healing trait. */
    public static float healFactor(LivingEntity entity) {
        if (!(entity instanceof Player player)) return 1f;
        // Any no-healing trait zeroes healing and overrides the healing-pill boost.
        if (sum(player, Physique.Kind.NO_HEALING, null, null) > 0f) return 0f;
        return Math.max(0f, 1f + sum(player, Physique.Kind.HEALING_PILLS, null, null));
    }

    // ── queries: the per-call read side ───────────────────────────────────

    public static float qiCeiling(Player player, float inner) {
        return Math.max(0f, inner) * (1f + sum(player, Physique.Kind.QI_MAX, null, null));
    }

    /** Regeneration, weakened by unfed bloodlust. */
    public static float regenFactor(ServerPlayer player, long now) {
        float rate = 1f + sum(player, Physique.Kind.REGEN, null, null);
        if (sum(player, Physique.Kind.BLOODLUST, null, null) > 0f) {
            rate *= bloodlust(state(player), now);
        }
        return Math.max(0f, rate);
    }

    /** Halved once {@link #BLOODLUST_TICKS} pass since the last kill, or since the grant. */
    public static float bloodlust(PhysiqueState state, long now) {
        // A zero counts as unset. With a last kill at 1000 and now at 13000, 12000 ticks have
        // passed and regeneration is halved. With neither time set, there is no penalty.
        long since = state.lastKill() > 0 ? state.lastKill() : state.grantedAt();
        return since > 0 && now - since >= BLOODLUST_TICKS ? 0.5f : 1f;
    }

    public static float insightBonus(Player player) {
        return Math.max(0f, sum(player, Physique.Kind.INSIGHT, null, null));
    }

    public static float qinggongFactor(Player player) {
        return Math.max(0f, 1f + sum(player, Physique.Kind.QINGGONG, null, null));
    }

    public static int dashBonus(Player player) {
        // The summed amount is rounded to the nearest integer and clamped at zero, so a sum of 0.4
        // gives no bonus.
        return Math.max(0, Math.round(sum(player, Physique.Kind.DASH, null, null)));
    }

    /** False when a no-dash-iframes trait applies. */
    public static boolean dashIframes(LivingEntity entity) {
        return !(entity instanceof Player player) || sum(player, Physique.Kind.NO_DASH_IFRAMES, null, null) <= 0f;
    }

    /** The heaven-sword stage granted on the sword path. */
    public static int swordStage(Player player, Identifier path) {
        if (path == null || !path.equals(SWORD)) return 0;
        return Math.max(0, Math.round(sum(player, Physique.Kind.SWORD_STAGE, null, null)));
    }

    public static int poisonLevel(LivingEntity entity) {
        if (entity instanceof Player player) {
            return Math.max(0, Math.round(sum(player, Physique.Kind.POISON_LEVEL, null, null)));
        }
        return 0;
    }

    public static boolean poisonImmune(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.POISON_IMMUNE, null, null) > 0f;
    }

    public static boolean spreadsPoison(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.POISON_SPREAD, null, null) > 0f;
    }

    public static boolean touchPoison(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.TOUCH_POISON, null, null) > 0f;
    }

    public static boolean poisonHitsAllies(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.ALLY_POISON, null, null) > 0f;
    }

    public static boolean coldImmune(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.COLD_IMMUNE, null, null) > 0f;
    }

    public static boolean lightningImmune(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.LIGHTNING_IMMUNE, null, null) > 0f;
    }

    public static boolean noStagger(LivingEntity entity) {
        return entity instanceof Player player && sum(player, Physique.Kind.NO_STAGGER, null, null) > 0f;
    }

    public static float lifesteal(Player player) {
        return Math.max(0f, sum(player, Physique.Kind.LIFESTEAL, null, null));
    }

    public static float killHeal(Player player) {
        return Math.max(0f, sum(player, Physique.Kind.KILL_HEAL, null, null));
    }

    public static int realmCap(Player player) {
        return Math.max(0, Math.round(sum(player, Physique.Kind.REALM_CAP, null, null)));
    }

    public static int baihuiBonus(Player player) {
        Optional<Identifier> id = current(player);
        if (id.isEmpty()) return 0;
        // This bonus comes from the id itself, not from traits, so curing has no effect on it.
        return id.get().equals(HEAVENLY_MARTIAL) || id.get().equals(REFORGED) ? 1 : 0;
    }

    // ── flags ─────────────────────────────────────────────────────────────

    public static float speed(Player player) {
        return sum(player, Physique.Kind.SPEED, null, null);
    }

    public static float jump(Player player) {
        return sum(player, Physique.Kind.JUMP, null, null);
    }

    public static float knockback(Player player) {
        // Any positive amount gives full immunity (1); otherwise the result is 0.
        return sum(player, Physique.Kind.KNOCKBACK_IMMUNE, null, null) > 0f ? 1f : 0f;
    }

    public static float standingArmor(Player player) {
        return Math.max(0f, sum(player, Physique.Kind.ARMOR_STANDING, null, null));
    }

    public static float maxHealth(Player player) {
        return sum(player, Physique.Kind.MAX_HEALTH, null, null);
    }

    public static boolean coldFit(Player player) {
        return sum(player, Physique.Kind.COLD_FIT, null, null) > 0f;
    }

    public static boolean overheat(Player player) {
        return sum(player, Physique.Kind.OVERHEAT, null, null) > 0f;
    }

    public static boolean lightningRod(Player player) {
        return sum(player, Physique.Kind.LIGHTNING_ROD, null, null) > 0f;
    }

    // ── pure logic ────────────────────────────────────────────────────────

    /** Weighted draw over the pool. {@code roll} is in {@code [0, 1000)}. */
    public static Optional<Identifier> pickBirth(List<Map.Entry<Identifier, Physique>> bodies, int roll) {
        // Weights are stacked in pool order: with weights 10 and 30, rolls 0–9 pick the first,
        // 10–39 the second, and 40 and above pick nothing. Entries of zero or negative weight take
        // no share.
        int at = 0;
        for (var e : bodies) {
            int weight = e.getValue().source().birthPermille();
            if (weight <= 0) continue;
            if (roll < at + weight) {
                return Optional.of(e.getKey());
            }
            at += weight;
        }
        return Optional.empty();
    }

    /**
     * Does this method teach this body? A present filter must match; an
     * absent filter matches everything. The road demands its minimum realm.
     */
    public static int methodScore(Physique.Source source, CultivationMethod method, Identifier methodId, int realm) {
        if (!source.methodRoad() || realm < source.minRealm()) {
            return 0;
        }
        int score = 0;
        if (source.method().isPresent()) {
            if (!source.method().get().equals(methodId)) return 0;
            score += 100;
        }
        String element = method.element().orElse("");
        if (source.methodVariant().isPresent()) {
            String variant = source.methodVariant().get();
            // A variant matches the whole element string or its last segment after a slash, so
            // "fire/blue" satisfies the variant "blue".
            if (!element.equals(variant) && !element.endsWith("/" + variant)) return 0;
            score += 10;
        }
        if (source.methodElement().isPresent()) {
            String want = source.methodElement().get();
            // An element matches the whole string or its first segment before a slash, so
            // "fire/blue" satisfies the element "fire". A method with no element compares against
            // the empty string.
            if (!element.equals(want) && !element.startsWith(want + "/")) return 0;
            score += 5;
        }
        if (source.methodAlignment().isPresent()) {
            if (method.alignment() != source.methodAlignment().get()) return 0;
            score += 3;
        }
        // A road with no filters at all matches nothing: the realm alone does not pick a method.
        return score == 0 ? 0 : score + source.minRealm();
    }

    /** The most specific applicable method road; ties fall to the id, deterministically. */
    private static Optional<Identifier> bestMethod(ServerPlayer player) {
        if (!CultivationMethods.has(player)) return Optional.empty();
        Identifier methodId = CultivationMethods.id(player);
        CultivationMethod method = CultivationMethods.of(player);
        int realm = MurimAttachments.get(player).realm();

        Identifier best = null;
        int score = 0;
        for (var e : all(player.level().registryAccess())) {
            int n = methodScore(e.getValue().source(), method, methodId, realm);
            // On an equal positive score, the id that sorts lower wins, so the result does not
            // depend on the order the registry iterates in.
            if (n > score || (n == score && n > 0
                    && (best == null || e.getKey().toString().compareTo(best.toString()) < 0))) {
                score = n;
                best = e.getKey();
            }
        }
        return score > 0 ? Optional.of(best) : Optional.empty();
    }

    /** The body asking the deepest sword stage the player has reached. */
    private static Optional<Identifier> bestSword(ServerPlayer player) {
        int stage = WeaponPaths.stage(player, SWORD);
        Identifier best = null;
        int need = 0;
        for (var e : all(player.level().registryAccess())) {
            int asked = e.getValue().source().swordStage();
            // Only the deepest stage the player has reached wins. Among equal stages the first in
            // id order is kept, because the comparison is strict.
            if (asked > 0 && stage >= asked && asked > need) {
                need = asked;
                best = e.getKey();
            }
        }
        return Optional.ofNullable(best);
    }

    // ── internals ─────────────────────────────────────────────────────────

    private static Result bear(ServerPlayer player, Identifier id, boolean replace) {
        PhysiqueState st = state(player);
        // A body that is recorded but not held counts as not yet borne, so granting the same id
        // again goes through and refreshes it.
        if (st.id().filter(id::equals).isPresent() && st.held()) {
            return Result.ALREADY;
        }
        // With replace set, the held body is overwritten without any message about the old one.
        if (st.id().isPresent() && !replace) {
            player.sendSystemMessage(Component.translatable("murimcraft.physique.occupied"));
            return Result.OCCUPIED;
        }
        set(player, st.with(id, player.level().getGameTime()));
        player.sendSystemMessage(Component.translatable("murimcraft.physique.opened", name(id)));
        // Hint the cure the new body demands right away.
        definition(player.level().registryAccess(), id).flatMap(Physique::cure).ifPresent(c ->
                player.sendSystemMessage(Component.translatable("murimcraft.physique.cure_hint", cureName(c))));
        // The new body may carry a realm cap, so it is applied right away rather than waiting for
        // the next consider.
        enforceRealm(player);
        return Result.GRANTED;
    }

    /** The toll: a qi deviation, and the dying outcome when the die said deadly. */
    private static void deviate(ServerPlayer player, boolean deadly) {
        long now = player.level().getGameTime();
        Progression.FailurePreset preset = MurimAttachments.preset(player.level());
        // The deviation lasts at least 5 seconds (100 ticks). Seconds are turned into ticks at 20
        // per second.
        MurimAttachments.update(player, c -> c.withDeviationUntil(now + Math.max(5, preset.deviationSeconds()) * 20L));
        if (deadly) {
            // 600 ticks is 30 seconds at 20 ticks per second.
            MurimAttachments.updateProgress(player, x -> x.withDyingUntil(now + 600L));
            player.sendSystemMessage(Component.translatable("murimcraft.physique.graft_dying"));
        } else {
            player.sendSystemMessage(Component.translatable("murimcraft.physique.graft_deviation"));
        }
    }

    private static void set(ServerPlayer player, PhysiqueState next) {
        player.setData(ATTACHMENT, next);
        // Every change is synced to the owner straight away, so this is the only path that writes
        // the state.
        PhysiqueBody.sync(player);
    }

    private static Result unknown(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("murimcraft.physique.unknown"));
        return Result.UNKNOWN;
    }

    private static Result refuse(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("murimcraft.physique.refused"));
        return Result.REFUSED;
    }

    private static Result realm(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("murimcraft.physique.graft_realm", GRAFT_REALM));
        return Result.REALM;
    }

    /** Sum the matching traits, respecting side and cure and the optional filters. */
    private static float sum(Player player, Physique.Kind kind, ElementTable.Element element, ElementTable.Variant variant) {
        PhysiqueState st = state(player);
        // An id may be recorded without being held; such a body contributes no traits at all.
        if (!st.held() || st.id().isEmpty()) return 0f;
        Physique body = definition(player.level().registryAccess(), st.id().get()).orElse(null);
        if (body == null) return 0f;
        float n = 0f;
        for (Physique.Trait trait : body.traits()) {
            if (trait.kind() != kind) continue;
            // Curing only silences drawback traits; the boons keep applying.
            if (trait.side() == Physique.Side.DRAWBACK && st.cured()) continue;
            // With a filter given, a trait that names no element or variant never matches; without
            // a filter, every trait of the kind counts.
            if (element != null && trait.element().filter(element::equals).isEmpty()) continue;
            if (variant != null && trait.variant().filter(variant::equals).isEmpty()) continue;
            n += trait.amount();
        }
        return n;
    }

    /** The wielded weapon path's factor over outgoing hits. */
    private static float weaponFactor(Player player) {
        Identifier held = WeaponPaths.heldPath(player);
        // With no weapon path wielded, neither the sword trait nor the other-weapon trait applies.
        if (held == null) return 1f;
        float delta = held.equals(SWORD)
                ? sum(player, Physique.Kind.SWORD_OUT, null, null)
                : sum(player, Physique.Kind.OTHER_WEAPON, null, null);
        return Math.max(0f, 1f + delta);
    }
}
