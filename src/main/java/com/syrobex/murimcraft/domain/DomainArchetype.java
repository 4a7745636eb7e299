/*
 * Turns a technique cast into an open domain. The technique path picks the element: the
 * technique's own, else its sect's, else WOOD. It then resolves rules and style, derives tier and
 * radius from realm and params, and builds Combat from params. It passes all of this to the
 * general open, which builds the Spec and asks DomainManager to open it with a block mode from
 * DomainPermanence. A player caster is then told the result. tick() attempts the open once per
 * cast and rolls the cast back when the open fails.
 */
package com.syrobex.murimcraft.domain;

import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.combat.ActiveCast;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.HitShapes;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Domain techniques: opens a sphere around the caster through {@link DomainManager}; radius and tier
 * scale with realm, damage and drain come from the technique's params.
 */
public final class DomainArchetype {
    private DomainArchetype() {}

    /**
     * Open the domain named by the technique's {@code domain} slot, falling back to the id when it is a
     * registered domain, else to the element's style.
     */
    public static DomainManager.Result open(
            ServerLevel level, LivingEntity caster, Identifier id, Technique t, float base) {
        var table = CombatDamage.elements(level);
        var sect = table.sects().get(t.sect());
        // A sect missing from the element table also falls back to WOOD.
        var element = t.element().orElse(sect == null ? ElementTable.Element.WOOD : sect.element());
        var rules = MurimRegistries.domain(level.registryAccess(), id, t, element);
        // Style order: the key of the technique's bound domain; else the id itself if it is
        // registered as a domain; else the id's namespace plus the lowercased element name, e.g.
        // WOOD under "murimcraft" gives "murimcraft:wood".
        var style = t.domain()
                .flatMap(h -> h.unwrapKey())
                .map(k -> k.identifier())
                .orElseGet(() -> level.registryAccess()
                                .lookupOrThrow(MurimRegistries.DOMAIN)
                                .containsKey(id)
                        ? id
                        : Identifier.fromNamespaceAndPath(id.getNamespace(),
                                element.name().toLowerCase(Locale.ROOT)));
        // No rules: the CAP result comes back with nothing opened and no message sent.
        if (rules == null) return DomainManager.Result.CAP;
        int realm = MurimAttachments.get(caster).realm();
        int tier = tier(t, realm);
        // The rounded interval is held to at least 1 tick.
        int interval = Math.max(1, Math.round(t.param("interval", 20f)));
        // Per-hit damage is dps × interval / 20, so damage per second does not depend on the
        // interval. Example: tier 2 with the default 4 dps and interval 10 gives 2 per hit, twice
        // a second. Godmode casters pay no drain, and any positive "nonlethal" value counts as
        // true.
        var combat = new ActiveDomain.Combat(
                dps(t, tier) * interval / 20f,
                interval,
                1.0f,
                t.param("cost_mult", 1f),
                AdminFlags.godmode(caster)
                        ? 0f
                        : t.param("drain_per_s", 0f),
                t.param("nonlethal", 0f) > 0f,
                t.param("ally_bonus", 0f),
                Math.round(t.param("ally_cap", 0f)));
        // A duration of -1 makes the domain never expire.
        return open(
                level,
                caster,
                style,
                rules,
                Optional.of(t.sect()),
                id,
                radius(t, realm),
                t.param("expand_speed", 4f),
                tier,
                -1,
                combat);
    }

    /** Per-tier damage per second. */
    public static float dps(Technique t, int tier) {
        // Reads "dps_t1"/"dps_t2"/"dps_t3", with defaults 2, 4 and 8.
        return t.param("dps_t" + tier, tier == 1 ? 2f : tier == 2 ? 4f : 8f);
    }

    /** Radius from the per-tier param when set, else realm-scaled and capped. */
    public static float radius(Technique t, int realm) {
        // A per-tier radius key wins and is capped at 128. Otherwise the radius is base plus
        // growth per realm above the requirement. Example: radius 8, radius_per_realm 2, required
        // realm 3, caster realm 6 gives 8 + 2 × 3 = 14, under the default cap of 64. A realm below
        // the requirement adds nothing.
        String k = "radius_t" + tier(t, realm);
        if (t.params().containsKey(k)) return Math.min(128f, t.param(k, 10f));
        float base = t.param("radius", 8f)
                + t.param("radius_per_realm", 0f) * Math.max(0, realm - t.requirement().realm());
        return Math.min(t.param("max_radius", 64f), base);
    }

    /** Authored tier (clamped 1..3), raised by the technique's realm thresholds. */
    public static int tier(Technique t, int realm) {
        // The float param is bucketed: 2.5 and up gives 3, 1.5 and up gives 2, else 1, so an
        // authored 2.0 gives tier 2.
        int tier = t.param("domain_tier", 1f) >= 2.5f
                ? 3
                : t.param("domain_tier", 1f) >= 1.5f ? 2 : 1;
        // The realm thresholds apply only when their keys are present. tier2 raises the tier to at
        // least 2, and tier3 forces 3; e.g. tier2_realm 4 at realm 5 lifts an authored tier 1 to
        // 2.
        if (t.params().containsKey("tier2_realm") && realm >= t.param("tier2_realm", 99)) {
            tier = Math.max(tier, 2);
        }
        if (t.params().containsKey("tier3_realm") && realm >= t.param("tier3_realm", 99)) tier = 3;
        return tier;
    }

    public static DomainManager.Result open(
            ServerLevel level,
            LivingEntity caster,
            Identifier style,
            Domain rules,
            Optional<Identifier> sect,
            Identifier technique,
            float radius,
            float expandPerSecond,
            int tier,
            int duration,
            ActiveDomain.Combat combat) {
        // Realm only feeds strength below: realm / 8 clamped to 0..1, with realm 0 treated as 1,
        // so realm 1 gives 0.125 and realm 8 or higher gives 1.
        int realm = MurimAttachments.get(caster).realm();
        long now = level.getGameTime();
        // Wind: planar cast facing, scaled by the domain's push.
        var wind = rules.push() > 0f
                ? HitShapes.flat(caster.getLookAngle()).scale(rules.push())
                : Vec3.ZERO;
        var spec = new ActiveDomain.Spec(
                UUID.randomUUID(),
                style,
                technique,
                caster.getUUID(),
                sect,
                rules.element(),
                DomainManager.ground(level, caster),
                radius,
                Math.max(0.05f, expandPerSecond / 20f),
                now,
                // Negative duration: never expires.
                duration < 0 ? Long.MAX_VALUE : now + duration,
                Math.clamp(tier, 1, 3),
                Math.clamp(Math.max(1, realm) / 8f, 0f, 1f),
                wind);
        // DomainManager decides the outcome; non-player casters get at most a TEMPORARY block
        // mode.
        var r = DomainManager.get(level)
                .open(
                        level,
                        spec,
                        combat,
                        DomainPermanence.mode(level, caster, technique));
        // On success the message names the tier. Otherwise the key is built from the result name,
        // e.g. CAP gives "murimcraft.domain.cap".
        if (caster instanceof ServerPlayer p)
            p.sendOverlayMessage(r == DomainManager.Result.OPENED
                    ? Component.translatable(
                            "murimcraft.domain.opened",
                            Component.translatable("murimcraft.domain.tier.%s".formatted(spec.tier())))
                    : Component.translatable("murimcraft.domain." + r.name().toLowerCase(Locale.ROOT)));
        return r;
    }

    /**
     * Tick hook: on the first tick open the domain; a failed open refunds the spent Qi and cancels the
     * cast.
     */
    public static void tick(ActiveCast c) {
        // Only the first active tick of a real cast tries to open, so each cast attempts at most
        // one domain.
        if (c.activeTick() != 0 || c.visualsOnly()) return;
        var r = open(c.level(), c.caster(), c.id(), c.technique(), c.base());
        if (r == DomainManager.Result.OPENED) return;
        // The refund comes before cancel(), and player casters also get their cinematic stopped as
        // cancelled.
        c.refundSpentQi(); // a failed open costs no Qi
        c.cancel();
        if (c.caster() instanceof ServerPlayer p) Cinematics.stop(p, Cinematics.Outcome.CANCELLED);
    }
}
