package com.syrobex.murimcraft.compose;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementLook;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.ReleaseForm;
import com.syrobex.murimcraft.data.SchoolStyle;
import com.syrobex.murimcraft.data.SoundSet;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.fx.DantianTint;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a {@link ComposedKey} to a {@link Technique}.
 *
 * <p>Every move resolves by one of two routes:
 * <ul>
 *   <li><b>Shipped.</b> The move names a registered technique and the key's
 *       path is the art's native path for it. It plays as shipped, or is
 *       recoloured with the key's element look when the element differs.</li>
 *   <li><b>Composed.</b> Everything else: the release form's archetype and
 *       tier deltas, combined with the school's style and the element's look.</li>
 * </ul>
 */
public final class MoveResolver {
    private MoveResolver() {}

    /** Registers a listener that clears the resolution cache whenever tags update. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> {
            synchronized (CACHE) { CACHE.clear(); }
        });
    }

    /** What the server needs to cast a resolved move. */
    public record Resolved(
            /** The shipped technique's id when it plays unchanged, the composed key otherwise. */
            Identifier castId,
            Tiered<Technique> technique,
            /** The shipped technique a composed id delegates to, or empty. */
            Optional<Identifier> authored,
            ArtManual.Role role,
            float riderWeight,
            Map<String, Float> rider,
            /** The school's hand motif on the hand path, otherwise empty. */
            Map<String, Float> hand) {
        /** False where {@code castId} already names a registered Technique. */
        public boolean composed() { return ComposedKey.is(castId); }
    }

    public static final float RECOLOUR_STRENGTH = 0.8f;
    /** Ceiling on the combined move power and school damage multiplier. */
    static final float MAX_DAMAGE_FACTOR = 1.5f;
    /** Particle budget across a whole effect. */
    static final int PARTICLE_BUDGET = 64;

    /**
     * Keyed weakly by the art-manual registry instance, so a new RegistryAccess starts a fresh
     * cache and the old one can be collected once nothing else holds its registry. The outer map
     * is guarded by its own monitor; the inner maps are concurrent so lookups need no lock.
     */
    private static final Map<Object, Map<ComposedKey, Optional<Resolved>>> CACHE = new WeakHashMap<>();

    /** The technique a composed key plays as. Null where it cannot be built. */
    public static @Nullable Resolved resolve(RegistryAccess access, ComposedKey key) {
        Registry<ArtManual> arts = access.lookupOrThrow(MurimRegistries.ART_MANUAL);
        Map<ComposedKey, Optional<Resolved>> cache;
        synchronized (CACHE) {
            // Only the outer lookup is locked. Two threads may both miss and build the same key;
            // both results come from the same registries, so the later put only replaces an equal
            // answer.
            cache = CACHE.computeIfAbsent(arts, a -> new ConcurrentHashMap<>());
        }
        // A present Optional is a cached success, an empty Optional a cached failure, and null
        // means never tried. Failures are remembered so a broken key is logged and built once per
        // registry, not on every cast.
        Optional<Resolved> remembered = cache.get(key);
        if (remembered == null) {
            Resolved built;
            try {
                built = build(access, key);
            } catch (RuntimeException e) {
                // A form, motif or table the key names may not ship. That must
                // never take the server down, so log it once and carry on.
                Murimcraft.LOGGER.error("MoveResolver: cannot compose {}: {}", key.id(), e.getMessage());
                // A failed build is cached as empty, so the error is logged only once for this
                // registry.
                built = null;
            }
            remembered = Optional.ofNullable(built);
            cache.put(key, remembered);
        }
        // Null both when the key could not be built and when build itself returned null.
        return remembered.orElse(null);
    }

    public static @Nullable Resolved resolve(RegistryAccess access, Identifier composedId) {
        ComposedKey key = ComposedKey.parse(composedId);
        // An id that does not parse as a composed key resolves to null without touching the cache.
        return key == null ? null : resolve(access, key);
    }

    public static int cached() {
        // Counts entries across every live registry generation, failures included.
        synchronized (CACHE) { return CACHE.values().stream().mapToInt(Map::size).sum(); }
    }

    // ---------------------------------------------------------------- building

    static @Nullable Resolved build(RegistryAccess access, ComposedKey key) {
        ArtManual art = access.lookupOrThrow(MurimRegistries.ART_MANUAL).getValue(key.art());
        if (art == null) return null;
        ArtManual.Move move = art.move(key.move());
        if (move == null) return null;

        JsonObject form = form(access, key.path(), move.role());
        if (form == null) return null;

        ElementLook look = look(access, key.lookId());
        SchoolStyle school = access.lookupOrThrow(MurimRegistries.SCHOOL_STYLE).getValue(art.school());
        // A form without rider_weight gives the rider half weight.
        float riderWeight = form.has("rider_weight") ? form.get("rider_weight").getAsFloat() : 0.5f;
        Map<String, Float> rider = look == null ? Map.of() : look.rider();
        Map<String, Float> hand = school != null && key.path().equals(HAND)
                ? school.hand() : Map.of();

        // Shipped routes play as shipped: the author's motion, sound and
        // fx, not the generic form's.
        if (move.technique().isPresent() && art.nativeOf(move).equals(key.path())) {
            Identifier id = move.technique().get();
            Tiered<Technique> shipped = access.lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(id);
            if (shipped == null) return null;
            ElementTable table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
            // A missing element look also keeps the shipped fx, since there is nothing to recolour
            // with. The cast id is then the shipped technique's own id.
            if (sameElement(table, shipped.base(), key) || look == null) {
                return new Resolved(id, shipped, Optional.of(id), move.role(), riderWeight, rider, hand);
            }
            // Different element on an authored move: keep its geometry and
            // motion, and recolour the fx with the key's element look.
            return new Resolved(key.id(), recolour(shipped, look, key), Optional.of(id), move.role(), riderWeight, rider, hand);
        }

        Tiered<Technique> composed = compose(access, art, move, form, school, look, key);
        return new Resolved(key.id(), composed, Optional.empty(), move.role(), riderWeight, rider, hand);
    }

    // ------------------------------------------------------------------- forms

    /** The weapon path whose moves carry the school's hand motif. */
    static final Identifier HAND = Identifier.fromNamespaceAndPath("murimcraft", "hand");

    static boolean sameElement(@Nullable ElementTable table, Technique t, ComposedKey key) {
        Optional<ElementTable.Element> element = t.element();
        Optional<ElementTable.Variant> variant = t.variant();
        // A technique with no element of its own takes the element and variant of its sect's
        // affinity from the table. Without a table, or for a sect with no affinity, the comparison
        // uses empty values.
        if (element.isEmpty() && table != null) {
            ElementTable.Affinity a = table.sects().get(t.sect());
            if (a != null) { element = Optional.of(a.element()); variant = a.variant(); }
        }
        return element.equals(key.element()) && variant.equals(key.variant());
    }

    /** The element look with the given id, or {@code none}. Null when neither is registered. */
    static @Nullable ElementLook look(RegistryAccess access, Identifier id) {
        Registry<ElementLook> looks = access.lookupOrThrow(MurimRegistries.ELEMENT_LOOK);
        ElementLook look = looks.getValue(id);
        // Falls back to murimcraft:none; the result is null only when that is missing too.
        return look != null ? look : looks.getValue(Identifier.fromNamespaceAndPath("murimcraft", "none"));
    }

    /**
     * The merged form for one release path and role: the registered form named
     * by the path's render and the role, with its {@code extends} chain folded
     * underneath it.
     *
     * <p>A path with no form of its own falls back to its render family's form
     * ({@code blade}, {@code thrust}, {@code shot} or {@code impact}).
     *
     * <p>Null where no form matches, or its chain is broken or too deep.
     */
    public static @Nullable JsonObject form(RegistryAccess access, Identifier path, ArtManual.Role role) {
        Registry<ReleaseForm> forms = access.lookupOrThrow(MurimRegistries.RELEASE_FORM);
        WeaponPath wp = access.lookupOrThrow(MurimRegistries.WEAPON_PATH).getValue(path);
        // The form is named after the path's render, or after the path itself when the weapon path
        // is unknown or has an empty render.
        String render = wp == null || wp.render().isEmpty() ? path.getPath() : wp.render();
        String roleName = DataCodecs.name(role);
        Identifier id = Identifier.fromNamespaceAndPath(path.getNamespace(), render + "/" + roleName);
        if (forms.getValue(id) == null) {
            // The fallback is always in the murimcraft namespace, whatever namespace the path has.
            id = Identifier.fromNamespaceAndPath("murimcraft", renderFamily(render, wp) + "/" + roleName);
        }
        return flatten(forms, id, 0);
    }

    private static @Nullable JsonObject flatten(Registry<ReleaseForm> forms, Identifier id, int depth) {
        ReleaseForm f = forms.getValue(id);
        // Depth 0 is the named form, so at most nine forms are folded. A longer chain, or a cycle,
        // returns null instead of recursing without bound.
        if (f == null || depth > 8) return null;
        // The parent is folded first so the child's own fields merge over it. A form without a
        // parent starts from an empty object.
        JsonObject out = f.parent().map(p -> flatten(forms, p, depth + 1)).orElseGet(JsonObject::new);
        // A broken link anywhere in the chain invalidates the whole form.
        if (out == null) return null;

        JsonObject own = new JsonObject();
        f.archetype().ifPresent(a -> own.addProperty("archetype", DataCodecs.name(a)));
        JsonObject params = new JsonObject();
        f.params().forEach(params::addProperty);
        own.add("params", params);
        own.add("fx", f.fx().deepCopy());
        own.add("feel", f.feel().deepCopy());
        f.sound().ifPresent(s -> own.addProperty("sound", s.toString()));
        f.riderWeight().ifPresent(w -> own.addProperty("rider_weight", w));
        own.add("tiers", f.tiers().deepCopy());
        own.add("motion", f.motion().deepCopy());
        merge(out, own);

        // Added after the merge so an inherited role never wins over this form's own.
        out.addProperty("role", DataCodecs.name(f.role())); // the form's own, always.
        return out;
    }

    /** The form family for a render; unknown renders go by the path's family, else impact. */
    static String renderFamily(String render, @Nullable WeaponPath wp) {
        return switch (render) {
            case "sword", "saber", "axe", "fan" -> "blade";
            case "spear", "trident" -> "thrust";
            case "bow", "hidden" -> "shot";
            case "hand", "mace", "staff" -> "impact";
            // A render outside the fixed list is classified by the weapon path's family, and
            // without a weapon path it is impact.
            default -> wp == null ? "impact" : switch (wp.family()) {
                case EDGE -> "blade";
                case POINT -> "thrust";
                case RANGED -> "shot";
                default -> "impact";
            };
        };
    }

    // ------------------------------------------------------------------- boot

    /** The release paths the boot check validates. */
    public static final java.util.List<String> SHIPPED_PATHS =
            java.util.List.of("sword", "saber", "axe", "fan", "spear", "trident", "hand", "mace", "staff", "bow", "hidden");

    /**
     * Checks that every shipped path has a resolvable form for every role, and
     * that it builds at every tier with each school style and element look.
     * Returns one message per problem found.
     */
    public static java.util.List<String> problems(RegistryAccess access) {
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.List<SchoolStyle> schools = new java.util.ArrayList<>(
                access.lookupOrThrow(MurimRegistries.SCHOOL_STYLE).stream().toList());
        // A null entry checks each form once with no school at all.
        schools.add(null);
        java.util.List<ElementLook> looks = new java.util.ArrayList<>(
                access.lookupOrThrow(MurimRegistries.ELEMENT_LOOK).stream().toList());
        if (looks.isEmpty()) {
            out.add("no element_look entries");
        }
        for (String p : SHIPPED_PATHS)
            for (ArtManual.Role role : ArtManual.Role.values()) {
                Identifier path = Identifier.fromNamespaceAndPath("murimcraft", p);
                String where = "release form " + p + "/" + DataCodecs.name(role) + ": ";
                JsonObject form = form(access, path, role);
                if (form == null) {
                    out.add(where + "missing or a broken extends chain");
                    continue;
                }
                try {
                    if (!form.has("archetype")) throw new IllegalStateException("no archetype");
                    // valueOf throws for an unknown archetype name, which is reported as this
                    // form's problem.
                    Technique.Archetype a = Technique.Archetype.valueOf(form.get("archetype").getAsString().toUpperCase(java.util.Locale.ROOT));
                    Optional<JsonObject> motion = motion(form);
                    if (motion.isPresent()) {
                        String bad = com.syrobex.murimcraft.combat.motion.Motion.problem(access, motion.get());
                        if (bad != null) throw new IllegalStateException(bad);
                    }
                    // Check every tier: tier deltas can add keys the base form lacks.
                    JsonObject current = new JsonObject();
                    current.add("params", form.getAsJsonObject("params").deepCopy());
                    current.add("fx", form.getAsJsonObject("fx").deepCopy());
                    current.add("feel", form.getAsJsonObject("feel").deepCopy());
                    // t = -1 checks the base form before any tier delta. Deltas then accumulate,
                    // so tier n is checked with every earlier delta applied, as compose builds it.
                    for (int t = -1; t < com.syrobex.murimcraft.data.SwordTier.values().length; t++) {
                        if (t >= 0) {
                            JsonElement delta = form.getAsJsonObject("tiers").get(DataCodecs.name(com.syrobex.murimcraft.data.SwordTier.values()[t]));
                            if (delta instanceof JsonObject d) merge(current, d);
                        }
                        java.util.List<String> keys = new java.util.ArrayList<>(current.getAsJsonObject("params").keySet());
                        // Compose-only params are removed before checking, as params() drops them
                        // from the technique.
                        keys.removeAll(ReleaseForm.COMPOSE_PARAMS);
                        String bad = a.paramProblem(keys);
                        if (bad != null) throw new IllegalStateException(bad);
                        // Sounds are not checked here.
                        feel(current.getAsJsonObject("feel"), null);
                        for (SchoolStyle s : schools) {
                            // Demonic with ownElement true runs the widest path through look:
                            // outline, veins, core darkening and the school's palette. The first
                            // element look stands in for the rest.
                            look(current.getAsJsonObject("fx"), s, looks.isEmpty() ? null : looks.getFirst(), CultivationMethod.Alignment.DEMONIC, true);
                        }
                        for (ElementLook l : looks) {
                            // Each element look is also tried alone, without a school.
                            look(current.getAsJsonObject("fx"), null, l, CultivationMethod.Alignment.ORTHODOX);
                        }
                    }
                } catch (RuntimeException e) {
                    out.add(where + e.getMessage());
                }
            }
        return out;
    }

    // ----------------------------------------------------------- the technique

    /**
     * One technique per tier with that tier's look. Archetype, targeting and the
     * form's tier deltas fixed. Everything else from the school × element pair.
     */
    static Tiered<Technique> compose(RegistryAccess access, ArtManual art, ArtManual.Move move, JsonObject form,
                                    @Nullable SchoolStyle school, @Nullable ElementLook look, ComposedKey key) {
        // Assumes an archetype name that problems() accepted at boot.
        Technique.Archetype archetype = Technique.Archetype.valueOf(form.get("archetype").getAsString().toUpperCase(java.util.Locale.ROOT));
        JsonObject tiers = form.getAsJsonObject("tiers");
        // The tiers' deltas reach keys only one of them may name, so the chain
        // folds forward and every tier is built from its own cumulative form,
        // base first.
        JsonObject current = new JsonObject();
        current.add("params", form.getAsJsonObject("params").deepCopy());
        current.add("fx", form.getAsJsonObject("fx").deepCopy());
        current.add("feel", form.getAsJsonObject("feel").deepCopy());
        java.util.List<Map<String, Float>> params = new java.util.ArrayList<>();
        java.util.List<FxStyle> fx = new java.util.ArrayList<>();
        java.util.List<Feel> feel = new java.util.ArrayList<>();
        // Index 0 of each list is the base; index t+1 is sword tier t. The slicing below depends
        // on this order.
        for (int t = -1; t < com.syrobex.murimcraft.data.SwordTier.values().length; t++) {
            if (t >= 0) {
                JsonElement delta = tiers.get(DataCodecs.name(com.syrobex.murimcraft.data.SwordTier.values()[t]));
                if (delta instanceof JsonObject d) merge(current, d);
            }
            params.add(params(current.getAsJsonObject("params"), move, school));
            fx.add(look(current.getAsJsonObject("fx"), school, look, key.alignment(), ownElement(access, art, key)));
            feel.add(feel(current.getAsJsonObject("feel"), school));
        }
        // Built directly, not registered: composed fx and feel exist only inside this technique.
        Holder<Tiered<FxStyle>> fxHolder = Holder.direct(new Tiered<>(fx.get(0), List.copyOf(fx.subList(1, fx.size())), new JsonObject()));
        Holder<Tiered<Feel>> feelHolder = Holder.direct(new Tiered<>(feel.get(0), List.copyOf(feel.subList(1, feel.size())), new JsonObject()));
        // An unknown sound id gives an empty sound instead of failing.
        Optional<Holder<Tiered<SoundSet>>> sound = form.has("sound")
                ? access.lookupOrThrow(MurimRegistries.SOUND_SET)
                        .get(ResourceKey.create(MurimRegistries.SOUND_SET, Identifier.parse(form.get("sound").getAsString())))
                        .map(h -> h)
                : Optional.empty();

        Technique.Kind kind = move.role() == ArtManual.Role.FINISHER
                ? Technique.Kind.ULTIMATE : Technique.Kind.QI_SKILL;
        // An unpinned finisher needs the main hand; other unpinned roles take any weapon.
        String weapon = !"any".equals(move.weapon()) ? move.weapon()
                : move.role() == ArtManual.Role.FINISHER ? "main" : "any";
        // An explicit positive stage wins. Otherwise a finisher needs stage 4, a ward stage 2, and
        // any other role stage 0.
        int stage = move.stage() > 0 ? move.stage()
                : move.role() == ArtManual.Role.FINISHER ? 4
                : move.role() == ArtManual.Role.WARD ? 2 : 0;
        Technique.Requirement requirement = new Technique.Requirement(
                move.realm(), 0f, List.of(), Optional.empty(), weapon, stage);
        Optional<JsonObject> motion = motion(form);
        // The form's read of its own cost ranks cheap against heavy. The
        // per-realm table ranks early against late, which is a different axis.
        float qiWeight = form.getAsJsonObject("params").has("qi_weight")
                ? form.getAsJsonObject("params").get("qi_weight").getAsFloat() : 1f;
        // An explicit qi cost on the move wins. Otherwise the form's weight scales the realm
        // table, with the realm clamped to 0..9. For example, realm 4 with qi_weight 2 costs 2 ×
        // 3.6 = 7.2, and realm 15 reads the last entry, 28.
        float qi = move.qi().orElse(qiWeight * ENTRY_QI[Math.clamp(move.realm(), 0, ENTRY_QI.length - 1)]);

        java.util.List<Technique> byTier = new java.util.ArrayList<>();
        for (int t = 0; t < params.size(); t++) {
            // Only params differ by tier here. Every tier shares one fx holder and one feel
            // holder, which carry the per-tier looks.
            byTier.add(new Technique(art.school(), kind, archetype, key.element(), key.variant(),
                    requirement, qi, params.get(t), fxHolder, feelHolder, sound,
                    Optional.empty(), Optional.empty(), Optional.empty(), true, motion));
        }
        return new Tiered<>(byTier.get(0), List.copyOf(byTier.subList(1, byTier.size())), new JsonObject());
    }

    /** The form's scripted motion, or empty when it has none. */
    static Optional<JsonObject> motion(JsonObject form) {
        // An empty motion object counts as no motion.
        return form.get("motion") instanceof JsonObject m && !m.isEmpty()
                ? Optional.of(m.deepCopy()) : Optional.empty();
    }

    /** Base qi cost per realm, indexed by the move's realm and clamped to the table. */
    static final float[] ENTRY_QI = {0.1f, 0.25f, 0.25f, 0.4f, 3.6f, 5.8f, 12.5f, 14f, 20f, 28f};

    // ------------------------------------------------------------------ params

    /** Form numbers, then the school's motion coefficients, then the hard ceiling. */
    static Map<String, Float> params(JsonObject json, ArtManual.Move move, @Nullable SchoolStyle school) {
        Map<String, Float> p = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (!ReleaseForm.COMPOSE_PARAMS.contains(e.getKey())) {
                // Every kept form param must be numeric; getAsFloat throws otherwise, and resolve
                // logs that and caches a failure.
                p.put(e.getKey(), e.getValue().getAsFloat());
            }
        }
        // Power times school damage is capped at 1.5. For example, power 1.2 with damage 1.4 gives
        // 1.68, held to 1.5. The cap does not apply to the form's own damage_scale, which is
        // multiplied in afterwards.
        float damage = Math.min(move.power().orElse(1f) * (school == null ? 1f : school.motion("damage")), MAX_DAMAGE_FACTOR);
        p.put("damage_scale", p.getOrDefault("damage_scale", 1f) * damage);

        if (school != null) {
            scale(p, school.motion("count"), true, "count");
            scale(p, school.motion("spread"), false, "cone_deg", "arc_deg");
            scale(p, school.motion("speed"), false, "speed");
            // Only keys the form already has are scaled; scale never adds missing keys.
            scale(p, school.motion("size"), false, "width", "height", "radius");

            // Spread is a sector: a cone past 360 degrees is a full circle.
            p.computeIfPresent("cone_deg", (k, v) -> Math.min(v, 360f));
            p.computeIfPresent("arc_deg", (k, v) -> Math.min(v, 360f));
        }
        return Map.copyOf(p);
    }

    private static void scale(Map<String, Float> p, float by, boolean whole, String... keys) {
        // A coefficient of exactly 1 leaves values as they are, so whole counts are not rounded.
        if (by == 1f) return;
        for (String k : keys) {
            // Whole values are rounded and kept at least 1. For example, count 3 × 0.2 = 0.6
            // rounds to 1, and 3 × 0.1 rounds to 0, which is raised to 1.
            p.computeIfPresent(k, (x, v) -> whole ? Math.max(1f, Math.round(v * by)) : v * by);
        }
    }

    // --------------------------------------------------------------------- feel

    /** Parses the feel, scaling on-hit hitstop by the school's coefficient (clamped to 0–250 ms). */
    static Feel feel(JsonObject json, @Nullable SchoolStyle school) {
        // Copied so the caller's cumulative JSON is not altered by the hitstop scaling.
        JsonObject f = json.deepCopy();
        float hitstop = school == null ? 1f : school.motion("hitstop");
        if (hitstop != 1f && f.get("on_hit") instanceof JsonObject hit && hit.has("hitstop_ms")) {
            // For example, 120 ms × 2.5 = 300, clamped to 250.
            hit.addProperty("hitstop_ms", Math.clamp(Math.round(hit.get("hitstop_ms").getAsFloat() * hitstop), 0, 250));
        }
        return Feel.DIRECT_CODEC.parse(JsonOps.INSTANCE, f)
                .getOrThrow(m -> new IllegalStateException("feel: " + m));
    }

    // ------------------------------------------------------------------- chrome

    /** Form geometry under school material under element chrome. */
    static FxStyle look(JsonObject formFx, @Nullable SchoolStyle school, @Nullable ElementLook look,
                        CultivationMethod.Alignment alignment) {
        // Without the school's own palette.
        return look(formFx, school, look, alignment, false);
    }

    static FxStyle look(JsonObject formFx, @Nullable SchoolStyle school, @Nullable ElementLook look,
                        CultivationMethod.Alignment alignment, boolean ownElement) {
        JsonObject fx = formFx.deepCopy();
        JsonObject layers = fx.has("layers") ? fx.getAsJsonObject("layers") : new JsonObject();
        fx.add("layers", layers);

        // The school's motif wins over the element's particles. From the element, only its first
        // particle layer is used.
        JsonObject accent = school != null && !school.motif().isEmpty() ? school.motif()
                : look != null && !look.particles().isEmpty() ? first(look.particles()) : null;
        if (accent != null) {
            swapParticles(layers, accent);
        }

        // From here on only the energy layers, not the particle layers, are changed.
        java.util.List<String> energy = new java.util.ArrayList<>();
        for (String name : layers.keySet()) {
            // The split is taken after the swap, so motif layers that are billboards without
            // debris also count as particles.
            if (!isParticles(layers.getAsJsonObject(name))) energy.add(name);
        }

        for (String name : energy) {
            JsonObject layer = layers.getAsJsonObject(name);
            if (look != null) {
                material(layer, look);
            }
            if (school != null) {
                schoolMaterial(layer, school.material());
            }
            if (alignment == CultivationMethod.Alignment.UNORTHODOX) {
                // Unorthodox roughens the noise and adds a grey outline.
                bump(noise(layer), "turbulence", 0.15f, 0f, 4f);
                // An outline already on the layer is kept.
                if (!layer.has("outline") && !"shade".equals(str(layer, "primitive"))) {
                    layer.add("outline", outline("#3A3A40C0"));
                }
            } else if (alignment == CultivationMethod.Alignment.DEMONIC) {
                // Demonic adds veins and a dark red outline to every non-shade layer.
                if (!"shade".equals(str(layer, "primitive"))) {
                    // Veins are raised to at least 0.4; higher values stay.
                    params(layer).addProperty("veins", Math.max(0.4f, params(layer).has("veins") ? params(layer).get("veins").getAsFloat() : 0f));
                    if (!layer.has("outline")) layer.add("outline", outline("#8A0010"));
                }
            }
        }

        // The element's palette, overridden by the school's own palette when
        // the cast is of the school's own element.
        Map<String, Integer> palette = new HashMap<>(look == null ? Map.of() : look.palette());
        // The school's palette entries replace the element's entries of the same name; the
        // element's other entries stay.
        if (ownElement && school != null && school.material().get("palette") instanceof JsonObject own) {
            for (Map.Entry<String, JsonElement> e : own.entrySet()) {
                palette.put(e.getKey(), DataCodecs.COLOR.parse(JsonOps.INSTANCE, e.getValue()).getOrThrow());
            }
        }
        // Tokens are filled after the alignment changes, so outline colours added above are
        // literals and keep their own value.
        fill(fx, palette);

        if (alignment == CultivationMethod.Alignment.DEMONIC) {
            // Core darkens, outline stays bright.
            for (String name : energy) {
                // Runs after fill, since darkening needs a resolved colour in the core slot.
                darkenCore(layers.getAsJsonObject(name));
            }
        }
        budget(fx, layers, energy);
        return FxStyle.DIRECT_CODEC.parse(JsonOps.INSTANCE, fx)
                .getOrThrow(m -> new IllegalStateException("fx: " + m));
    }

    /** Billboard layers are particles, unless their params declare debris. */
    static boolean isParticles(JsonObject layer) {
        return "billboard".equals(str(layer, "primitive"))
                && !(layer.get("params") instanceof JsonObject p && p.has("debris"));
    }

    private static JsonObject first(JsonObject layers) {
        JsonObject one = new JsonObject();
        for (Map.Entry<String, JsonElement> e : layers.entrySet()) {
            one.add(e.getKey(), e.getValue());
            // Only the first entry is taken; the map's iteration order decides which one.
            break;
        }
        return one;
    }

    /**
     * Replaces the form's particle layers with the accent's layers, carrying
     * over the first particle delay. Does nothing when the form has none.
     */
    private static void swapParticles(JsonObject layers, JsonObject accent) {
        JsonElement delay = null;
        boolean had = false;
        // Iterates over a copy of the keys because layers are removed during the loop.
        for (String name : new java.util.ArrayList<>(layers.keySet())) {
            JsonObject l = layers.getAsJsonObject(name);
            if (!isParticles(l)) continue;
            // The delay is taken from the first particle layer only, and only if that layer has
            // one.
            if (!had && l.has("delay")) delay = l.get("delay");
            had = true;
            layers.remove(name);
        }
        if (!had) return;
        for (Map.Entry<String, JsonElement> e : accent.entrySet()) {
            JsonObject l = e.getValue().getAsJsonObject().deepCopy();
            if (delay != null && !l.has("delay")) l.add("delay", delay);
            // An accent name that clashes with a remaining energy layer gets a motif_ prefix, so
            // the energy layer is not overwritten.
            layers.add(layers.has(e.getKey()) ? "motif_" + e.getKey() : e.getKey(), l);
        }
    }

    /** True where the key's element is the school's own affinity. */
    static boolean ownElement(RegistryAccess access, ArtManual art, ComposedKey key) {
        ElementTable table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        ElementTable.Affinity a = table == null ? null : table.sects().get(art.school());
        return a != null && Optional.of(a.element()).equals(key.element())
                && a.variant().equals(key.variant());
    }

    private static void schoolMaterial(JsonObject layer, JsonObject m) {
        // Shade layers and an empty material are left as they are.
        if (m.isEmpty() || "shade".equals(str(layer, "primitive"))) return;
        if (m.has("veins")) params(layer).addProperty("veins", Math.max(m.get("veins").getAsFloat(),
                params(layer).has("veins") ? params(layer).get("veins").getAsFloat() : 0f));
        if (m.has("outline")) {
            // An existing outline keeps its other fields; only its colour changes.
            JsonObject o = layer.get("outline") instanceof JsonObject found ? found : outline(m.get("outline").getAsString());
            o.addProperty("color", m.get("outline").getAsString());
            layer.add("outline", o);
        }
        // The first palette entry is the layer's core.
        if (m.has("core") && layer.get("palette") instanceof JsonArray palette && palette.size() >= 2) {
            palette.set(0, m.get("core"));
        }
        if (m.has("turbulence")) bump(noise(layer), "turbulence", m.get("turbulence").getAsFloat(), 0f, 4f);
    }

    // -------------------------------------------------------------- material

    /** Applies the element's material to a layer's noise and edge hardness. */
    private static void material(JsonObject layer, ElementLook look) {
        if ("shade".equals(str(layer, "primitive"))) return; // shade layers keep their authored look
        JsonObject noise = noise(layer);
        bump(noise, "turbulence", look.material("turbulence", 0f), 0f, 4f);
        // The noise object always has scale and speed when noise() created it. An authored noise
        // object without them makes this throw.
        noise.addProperty("scale", noise.get("scale").getAsFloat() * look.material("noise_scale", 1f));
        noise.addProperty("speed", noise.get("speed").getAsFloat() * look.material("noise_speed", 1f));
        float edge = layer.has("edge_hardness") ? layer.get("edge_hardness").getAsFloat() : 0.5f;
        // A missing edge hardness starts at 0.5, and the result is clamped to 0..1.
        layer.addProperty("edge_hardness", Math.clamp(edge + look.material("edge_hardness", 0f), 0f, 1f));
    }

    private static JsonObject noise(JsonObject layer) {
        if (layer.get("noise") instanceof JsonObject found) return found;
        JsonObject n = new JsonObject();
        n.addProperty("scale", 1f);
        n.addProperty("speed", 0.5f);
        n.addProperty("turbulence", 0.3f);
        layer.add("noise", n);
        return n;
    }

    /** The layer's params object, created if missing. */
    private static JsonObject params(JsonObject layer) {
        if (layer.get("params") instanceof JsonObject found) return found;
        JsonObject p = new JsonObject();
        layer.add("params", p);
        return p;
    }

    private static void bump(JsonObject o, String key, float by, float min, float max) {
        float v = o.has(key) ? o.get(key).getAsFloat() : 0f;
        o.addProperty(key, Math.clamp(v + by, min, max));
    }

    /** A one-pixel outline in the given colour. */
    private static JsonObject outline(String colour) {
        JsonObject o = new JsonObject();
        o.addProperty("width", 1);
        o.addProperty("color", colour);
        return o;
    }

    private static @Nullable String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static void darkenCore(JsonObject layer) {
        if ("shade".equals(str(layer, "primitive"))) return; // shade layers keep their authored value
        if (!(layer.get("palette") instanceof JsonArray palette) || palette.size() < 2) return;
        int c = DataCodecs.COLOR.parse(JsonOps.INSTANCE, palette.get(0)).getOrThrow();
        float[] hsv = DantianTint.hsv(c);
        // Alpha is kept. Saturation rises by 0.3, capped at 1, and value drops to a quarter; for
        // example, V 0.8 becomes 0.2.
        int dark = (c & 0xFF000000) | DantianTint.rgb(hsv[0], Math.min(1f, hsv[1] + 0.3f), hsv[2] * 0.25f);
        palette.set(0, DataCodecs.COLOR.encodeStart(JsonOps.INSTANCE, dark).getOrThrow());
    }

    // --------------------------------------------------------------- tokens

    /**
     * Replace {@code "@token"} palette references. Unknown tokens fall back,
     * and an optional two-hex-digit alpha suffix ({@code @rim80}) sets the alpha.
     */
    static void fill(JsonElement e, Map<String, Integer> palette) {
        if (e instanceof JsonObject o) {
            for (Map.Entry<String, JsonElement> x : o.entrySet()) {
                JsonElement v = x.getValue();
                if (v instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith("@")) {
                    o.add(x.getKey(), token(p.getAsString(), palette));
                } else {
                    fill(v, palette);
                }
            }
        } else if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++) {
                JsonElement v = a.get(i);
                if (v instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith("@")) {
                    a.set(i, token(p.getAsString(), palette));
                } else {
                    fill(v, palette);
                }
            }
        }
    }

    private static JsonPrimitive token(String token, Map<String, Integer> palette) {
        String name = token.substring(1);
        String alpha = null;
        // Exactly two trailing hex digits are read as alpha when something remains before them.
        // For example, @rim80 is rim at alpha 80. A name that itself ends in two hex characters is
        // split the same way.
        if (name.length() > 2 && name.substring(name.length() - 2).matches("[0-9A-Fa-f]{2}")) {
            alpha = name.substring(name.length() - 2);
            name = name.substring(0, name.length() - 2);
        }
        Integer c = palette.get(name);
        // An unknown name with no fallback resolves to opaque white.
        if (c == null) c = FALLBACK.getOrDefault(name, 0xFFFFFFFF);
        String hex = String.format("#%06X", c & 0xFFFFFF);
        return new JsonPrimitive(alpha != null ? hex + alpha.toUpperCase(java.util.Locale.ROOT)
                : (c >>> 24) == 0xFF ? hex : hex + String.format("%02X", c >>> 24));
    }

    private static final Map<String, Integer> FALLBACK = Map.of(
            "core", 0xFFFFFFFF,
            "mid", 0xFFFFE9B0,
            "rim", 0xFFE0B040,
            "ink", 0xFF3A2A10);

    // -------------------------------------------------------------- budget

    /**
     * Holds the effect to {@link #PARTICLE_BUDGET}: the fx particle counts and
     * the counts of the non-energy layers are each scaled down proportionally
     * when their sum exceeds it. Energy layers are exempt.
     */
    private static void budget(JsonObject fx, JsonObject layers, java.util.List<String> energy) {
        if (fx.get("particles") instanceof JsonObject particles) {
            int sum = 0;
            for (JsonElement v : particles.asMap().values()) sum += v.getAsInt();
            if (sum > PARTICLE_BUDGET) {
                // For example, a sum of 96 gives k = 2/3, so a count of 30 becomes floor(20) = 20.
                // Flooring can leave the total below 64, and a count can reach 0 here.
                float k = (float) PARTICLE_BUDGET / sum;
                for (Map.Entry<String, JsonElement> e : new java.util.ArrayList<>(particles.entrySet())) {
                    particles.addProperty(e.getKey(), (int) Math.floor(e.getValue().getAsInt() * k));
                }
            }
        }
        int added = 0;
        Map<String, Float> counts = new HashMap<>();
        for (String name : layers.keySet()) {
            // Energy layers are left out of the count and never scaled.
            if (energy.contains(name)) continue;
            JsonObject l = layers.getAsJsonObject(name);
            if (l.get("params") instanceof JsonObject p && p.has("count")) {
                counts.put(name, p.get("count").getAsFloat());
                // Fractional counts are truncated when summed but scaled from their full value
                // below.
                added += (int) p.get("count").getAsFloat();
            }
        }
        if (added > PARTICLE_BUDGET) {
            float k = (float) PARTICLE_BUDGET / added;
            counts.forEach((name, c) -> layers.getAsJsonObject(name).getAsJsonObject("params")
                    .addProperty("count", Math.max(1, (int) Math.floor(c * k))));
        }
    }

    // ------------------------------------------------------------- recolour

    /**
     * Apply another element's colours to a shipped technique, keeping its
     * geometry and motion. Only colours change.
     */
    static Tiered<Technique> recolour(Tiered<Technique> shipped, ElementLook look, ComposedKey key) {
        Tiered<FxStyle> styles = shipped.base().fx().value();
        DantianTint.Caster tint = new DantianTint.Caster(
                new DantianColour(look.palette().get("mid"), look.palette().get("rim"), look.palette().get("core"), RECOLOUR_STRENGTH),
                false);
        // Every tier's fx goes through the same tint; shape and timing stay.
        java.util.List<FxStyle> byTier = new java.util.ArrayList<>();
        // The same tint is applied to every tier and to the base.
        for (FxStyle s : styles.byTier()) byTier.add(recolour(s, tint, look));
        Holder<Tiered<FxStyle>> fx = Holder.direct(
                new Tiered<>(recolour(styles.base(), tint, look), List.copyOf(byTier), new JsonObject()));

        java.util.List<Technique> techniques = new java.util.ArrayList<>();
        for (Technique t : shipped.byTier()) techniques.add(withLook(t, fx, key));
        // The per-tier techniques all share the one recoloured fx holder, and take the key's
        // element and variant in place of the shipped ones.
        return new Tiered<>(withLook(shipped.base(), fx, key), List.copyOf(techniques), shipped.overrides());
    }

    /** The same technique at every tier, with its scripted motion replaced. */
    public static Tiered<Technique> withMotion(Tiered<Technique> t, Optional<JsonObject> motion) {
        java.util.function.UnaryOperator<Technique> m = x -> new Technique(x.sect(), x.kind(), x.archetype(), x.element(),
                        x.variant(), x.requirement(), x.qiCost(), x.params(), x.fx(), x.feel(), x.sound(), x.aftermath(),
                        x.cutscene(), x.domain(), x.chainable(), motion);
        return new Tiered<>(m.apply(t.base()), t.byTier().stream().map(m).toList(), t.overrides());
    }

    private static Technique withLook(Technique t, Holder<Tiered<FxStyle>> fx, ComposedKey key) {
        return new Technique(t.sect(), t.kind(), t.archetype(), key.element(), key.variant(), t.requirement(),
                t.qiCost(), t.params(), fx, t.feel(), t.sound(), t.aftermath(), t.cutscene(), t.domain(),
                t.chainable(), t.motion());
    }

    /** Rebuilt layer by layer so only chrome moves, never geometry. */
    static FxStyle recolour(FxStyle s, DantianTint.Caster tint, ElementLook look) {
        Map<String, FxStyle.Layer> layers = new LinkedHashMap<>();
        for (Map.Entry<String, FxStyle.Layer> e : s.layers().entrySet()) {
            FxStyle.Layer l = e.getValue();
            // The outline colour goes through the tint; width and flash timing stay.
            Optional<FxStyle.Outline> outline = l.outline().map(o ->
                    new FxStyle.Outline(o.width(), DantianTint.outline(l, o.color(), tint), o.flashTicks()));
            layers.put(e.getKey(), new FxStyle.Layer(l.primitive(), l.pipeline(), l.order(), l.trigger(), l.delay(),
                    l.spanActive(), l.edgeHardness(), l.coreWidth(), outline, l.noise(), l.taper(), l.lifetime(),
                    DantianTint.palette(l, tint), l.params(), l.dantianSlot()));
        }
        // Particles, telegraph and first-person alpha are carried over unchanged.
        return new FxStyle(Map.copyOf(layers), s.particles(), s.telegraph(), s.firstPersonAlpha(), true);
    }

    // ----------------------------------------------------------------- merge

    /** {@code delta} over {@code target}, recursively; a JSON null removes the key. */
    static void merge(JsonObject target, JsonObject delta) {
        for (Map.Entry<String, JsonElement> e : delta.entrySet()) {
            JsonElement old = target.get(e.getKey());
            // A JSON null in a delta deletes the key, so a tier can drop a param inherited from
            // the base or an earlier tier.
            if (e.getValue().isJsonNull()) {
                target.remove(e.getKey());
            } else if (old instanceof JsonObject o && e.getValue() instanceof JsonObject d) {
                merge(o, d);
            } else {
                // Non-object values and type changes replace the old value outright. The copy
                // keeps later merges from altering the delta's source.
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }
}
