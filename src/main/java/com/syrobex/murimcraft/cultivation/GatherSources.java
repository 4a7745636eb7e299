package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.entity.HeartDemonApparition;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.world.FengShui;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/// Qi intake sources besides meditation: drawing from the **environment**,
/// **plundering** slain cultivators, **dual cultivation** with a partner, and
/// **beast cores**.
///
/// Method multipliers scale each source.
public final class GatherSources {
    /// Years/second at full potency.
    public static final float ENVIRONMENT_PER_SECOND = 0.3F;
    /// Below this potency the spot is unremarkable and there is nothing to draw.
    public static final float ENVIRONMENT_FROM = 60.0F;

    /// Fraction of the current realm's span the environment can contribute.
    public static final float ENVIRONMENT_SHARE = 0.1F;

    /// Fraction of the victim's realm span a kill yields at equal realm.
    public static final float PLUNDER_SHARE = 0.04F;
    /// Fraction of the current realm's span plunder can contribute.
    public static final float PLUNDER_CAP = 0.1F;
    /// Ticks before the same corpse can be drained again (10 minutes).
    public static final long PLUNDER_TICKS = 12000L;

    /// Blocks within which two meditators are felt to be cultivating together.
    public static final double DUAL_RANGE = 3.0;

    /// Share of the meditator's own rate that dual cultivation adds on top.
    public static final float DUAL_SHARE = 0.6F;

    /// Share of a senior partner's surplus rate passed on to the junior.
    public static final float DUAL_GUIDE = 0.2F;

    /// Minimum cosine between the horizontal look direction and the horizontal
    /// direction to the partner for the two to count as facing.
    public static final float DUAL_FACING = 0.5F;

    /// Soft coldness floor: at or below this base temperature, `cold_mult` counts.
    public static final float COLD = 0.15F;

    public static final ResourceKey<Tiered<FxStyle>> PLUNDER_FX = ResourceKey.create(MurimRegistries.FX_STYLE,
            Identifier.fromNamespaceAndPath("murimcraft", "plunder_drain"));
    public static final ResourceKey<Tiered<FxStyle>> DUAL_FX = ResourceKey.create(MurimRegistries.FX_STYLE,
            Identifier.fromNamespaceAndPath("murimcraft", "dual_spiral"));

    private GatherSources() {
    }

    /// Where-you-sit multiplier applied by the place-bound sources (environment, dual),
    /// so cold biomes and night are felt the same way by both.
    public static float place(LivingEntity entity, CultivationMethod method) {
        float factor = 1.0F;
        float night = method.param("night_mult", 1.0F);
        // Multipliers equal to 1 skip their world query. Night and cold stack. For example, 1.5 at
        // night in a cold biome with cold_mult 0.5 gives 0.75.
        if (night != 1.0F && entity.level().isDarkOutside()) factor *= night;
        float cold = method.param("cold_mult", 1.0F);
        if (cold != 1.0F && entity.level().getBiome(entity.blockPosition()).value().getBaseTemperature() <= COLD) factor *= cold;
        // Negative method params are clamped to 0, so a place factor never makes gain negative.
        return Math.max(0.0F, factor);
    }

    // --- cultivating where the qi lives --------------------------------------------------------

    /// Years/second drawn at this potency: zero under [ENVIRONMENT_FROM], otherwise
    /// linear in the potency above 50, reaching [ENVIRONMENT_PER_SECOND] at 100.
    public static float environmentSeconds(float potency) {
        // There is a step at the threshold: potency 59 gives 0, while 60 already gives 0.3*10/50 =
        // 0.06. Potency 100 gives 0.3, and potency above 100 goes past it.
        return potency < ENVIRONMENT_FROM ? 0.0F : ENVIRONMENT_PER_SECOND * (potency - 50.0F) / 50.0F;
    }

    /// One tick of drawing qi from the surroundings: only on the ground, not riding
    /// and not spectating, and only while the realm's environment share has room.
    /// Returns the years actually taken.
    public static float environment(ServerPlayer p) {
        if (!CultivationMethods.has(p) || !p.onGround() || p.isPassenger() || p.isSpectator()) return 0.0F;
        CultivationMethod method = CultivationMethods.of(p);
        if (method.multiplier(CultivationMethod.Source.ENVIRONMENT) <= 0.0F) return 0.0F;

        ServerLevel level = p.level();
        Progression prog = CultivationLoop.progression(level);
        int realm = MurimAttachments.get(p).realm();
        // Gain stops once the environment years this realm reach the span times the pace's
        // environmentShare. The class constant ENVIRONMENT_SHARE is not used here.
        if (MurimAttachments.progress(p).environment() >= QiGain.span(prog, realm) * prog.pace().environmentShare()) return 0.0F;

        float seconds = environmentSeconds(FengShui.potency(level, p));
        if (seconds <= 0.0F) return 0.0F;
        // Insight doubles the draw before the place factor, so both multiply together.
        if (Insight.drawsFromSurroundings(p)) seconds *= 2.0F;

        seconds *= place(p, method);

        // Drawing depletes the spot's potency.
        FengShui.draw(level, p, 0.25F);
        return CultivationLoop.source(p, CultivationMethod.Source.ENVIRONMENT, seconds, null);
    }

    static float environmentRoom(LivingEntity e, Progression prog) {
        // Same cap as in environment(), clamped to 0 when already exceeded.
        return Math.max(0.0F, QiGain.span(prog, MurimAttachments.get(e).realm()) * prog.pace().environmentShare()
                - MurimAttachments.progress(e).environment());
    }

    // --- plundering the living -----------------------------------------------------------------

    /// The realm a drainable corpse stands on, or -1. Heart demon apparitions give
    /// nothing; players always count; other entities need a cultivation attachment
    /// and a realm of at least 1.
    public static int plunderRealm(LivingEntity victim) {
        if (victim instanceof HeartDemonApparition) return -1;
        // Players count at any realm, including 0. Other entities below realm 1 give nothing.
        if (victim instanceof Player) return MurimAttachments.get(victim).realm();
        if (!victim.hasData(MurimAttachments.CULTIVATION)) return -1;
        int realm = MurimAttachments.get(victim).realm();
        return realm >= 1 ? realm : -1;
    }

    /// Years a kill yields: a share of the victim's realm span, scaled by the ratio
    /// of victim to killer realm and capped by the killer's plunder room.
    public static float plunderYears(Progression prog, int victimRealm, int killerRealm) {
        if (victimRealm < 0) return 0.0F;
        // The victim's span is capped at realm 7, but the realm ratio below uses the uncapped
        // realm.
        float victimSpan = QiGain.span(prog, Math.min(victimRealm, 7));
        // Example: victim realm 3 and killer realm 1 give 0.04*span(3)*4/2 = 0.08*span(3). A
        // senior killer gets a smaller fraction.
        float years = PLUNDER_SHARE * victimSpan * (victimRealm + 1.0F) / (killerRealm + 1.0F);
        // The cap assumes nothing plundered yet. plunder() applies the real remaining room
        // afterwards.
        return Math.min(years, plunderRoom(prog, killerRealm, 0.0F));
    }

    /// Remaining plunderable span in the given realm after `taken` years.
    public static float plunderRoom(Progression prog, int realm, float taken) {
        return Math.max(0.0F, prog.pace().plunderCap() * QiGain.span(prog, realm) - taken);
    }

    /// The drain, on the kill blow: each body once per 10 minutes, capped by the
    /// killer's remaining plunder room.
    public static float plunder(ServerPlayer killer, LivingEntity victim) {
        int victimRealm = plunderRealm(victim);
        if (victimRealm < 0 || !CultivationMethods.has(killer)) return 0.0F;
        CultivationMethod method = CultivationMethods.of(killer);

        float mult = method.multiplier(CultivationMethod.Source.PLUNDER);
        if (mult <= 0.0F) return 0.0F;

        ServerLevel level = killer.level();
        long now = level.getGameTime();
        Session session = Session.of(killer);
        // Expired entries are pruned on every kill, so the ledger only holds bodies from the last
        // 12000 ticks.
        session.plundered.values().removeIf(t -> now - t >= PLUNDER_TICKS); // expired corpses leave the ledger
        if (session.plundered.containsKey(victim.getUUID())) return 0.0F; // one body, one drain

        // The body is recorded before any checks on gain, so a kill that yields nothing still uses
        // up its drain.
        session.plundered.put(victim.getUUID(), now);
        Progression prog = CultivationLoop.progression(level);
        Cultivation before = MurimAttachments.get(killer);
        int realm = before.realm();
        float room = plunderRoom(prog, realm, MurimAttachments.walls(killer).plundered());
        float years = plunderYears(prog, victimRealm, realm) * mult * CultivationLoop.band(killer, method);
        // The multiplier and band are applied before the final clamp, so they cannot push the
        // total past the realm cap.
        years = Math.min(years, room);

        float taken = 0.0F;
        // While deviating, nothing is stored, but the element, event, heart demon feed and effects
        // below still happen.
        if (years > 0.0F && !before.deviating(now)) {
            QiRules rules = QiRules.of(level.registryAccess());
            taken = StoredQiLoop.store(killer, QiTypes.victimType(victim), years, rules.intake().source("plunder"),
                    StoredQi.Origin.KILL, CultivationMethod.Source.PLUNDER);
            // A copy of taken that the lambda below can capture, since taken was reassigned.
            float stored = taken;
            // Only qi actually stored counts toward the plunder wall.
            if (stored > 0.0F) MurimAttachments.updateWalls(killer, w -> w.withPlundered(w.plundered() + stored));
        }
        // The victim's element is devoured even when no qi was stored.
        if (method.param("takes_victim_element", 0.0F) > 0.0F) {
            Optional<String> element = Moves.victimElement(victim);
            if (element.isPresent()) MurimAttachments.updateProgress(killer, p -> p.withDevoured(element));
        }
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(killer, CultivationMethods.id(killer),
                CultivationMethod.Source.PLUNDER, 0.0F, taken, victim));
        HeartDemonFeeds.feed(killer, "plunder", HeartDemonFeeds.plunderPoints(victimRealm));
        plunderFx(level, victim, killer);
        killer.sendSystemMessage(Component.translatable("murimcraft.plunder.taken"), true);
        return taken;
    }

    /// The drain made visible: the data-driven `murimcraft:plunder_drain` effect from the
    /// victim toward the killer, End Rod particles from the victim's chest, and two sounds.
    static void plunderFx(ServerLevel level, LivingEntity victim, ServerPlayer killer) {
        Vec3 dir = killer.getEyePosition().subtract(victim.getEyePosition());
        // Fallback for coincident eyes, which keeps the effect direction from being a zero vector.
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0.0, 1.0, 0.0);
        // The shift binds before the XOR: time ^ (id << 8).
        MurimFx.play(level, PLUNDER_FX, level.getGameTime() ^ (long) victim.getId() << 8, victim.position(), dir, killer, null);

        Vec3 chest = victim.position().add(0.0, victim.getBbHeight() * 0.6, 0.0);
        Vec3 vel = dir.normalize().scale(0.18);
        for (int i = 0; i < 6; i++) {
            // Six particles spread from -0.25 to 0.25 along a diagonal around the chest.
            double j = (i - 2.5) * 0.1;
            MurimParticles.decor(level, ParticleTypes.END_ROD,
                    chest.x + j, chest.y + j * 0.5, chest.z - j, 0, vel.x, vel.y + 0.03, vel.z, 1.0, killer);
        }
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.6F);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 0.4F, 1.3F);
    }

    // --- dual cultivation ----------------------------------------------------------------------

    /// The qualifying partner, or null: another living, non-spectating player within
    /// [DUAL_RANGE] who is meditating without suppressing, with both facing each
    /// other; the nearest one wins.
    public static @Nullable ServerPlayer partner(ServerPlayer p) {
        ServerPlayer best = null;
        // Starting at range squared means the first candidate must be inside DUAL_RANGE. Lowering
        // bestDist on each match makes the nearest facing partner win.
        double bestDist = DUAL_RANGE * DUAL_RANGE;
        for (ServerPlayer q : p.level().players()) {
            if (q == p || !q.isAlive() || q.isSpectator()) continue;
            double d = q.position().distanceToSqr(p.position());
            // Distance squared is compared, so no square root is needed.
            if (d > bestDist) continue;
            if (!Session.of(q).meditating() || Session.of(q).suppressing()) continue;
            // Both must face each other.
            if (facing(p, q) && facing(q, p)) {
                best = q;
                bestDist = d;
            }
        }
        return best;
    }

    /// Whether `a` looks toward `b`, compared on the horizontal plane.
    public static boolean facing(LivingEntity a, LivingEntity b) {
        Vec3 to = b.position().subtract(a.position()).multiply(1.0, 0.0, 1.0);
        // Entities at the same spot, or looking straight up or down, never count as facing.
        if (to.lengthSqr() < 1.0e-4) return false;
        Vec3 look = a.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 1.0e-4) return false;
        // 0.5 allows a horizontal angle of up to 60 degrees.
        return to.normalize().dot(look.normalize()) >= DUAL_FACING;
    }

    /// Years/second dual cultivation adds: [DUAL_SHARE] of the meditator's own rate
    /// times `land`, plus [DUAL_GUIDE] of a senior partner's surplus rate.
    public static float dualYears(Progression prog, int realm, int partnerRealm, float land) {
        float mine = QiGain.meditationPerSecond(prog, realm);
        float guide = partnerRealm > realm
                ? DUAL_GUIDE * Math.max(0.0F, QiGain.meditationPerSecond(prog, Math.min(partnerRealm, 7)) - mine)
                : 0.0F;
        return mine * land * DUAL_SHARE + guide;
    }

    /// Finds the partner, records it in the session, plays the spiral and returns the
    /// years this meditator gains from dual cultivation this tick.
    static float dual(ServerPlayer p, CultivationMethod method, Progression prog, int realm, float land) {
        Session s = Session.of(p);
        float mult = method.multiplier(CultivationMethod.Source.DUAL);
        ServerPlayer q = mult > 0.0F ? partner(p) : null;
        // The partner is recorded, or cleared, on every tick, including when the method gives no
        // dual gain.
        s.dualPartner = q == null ? null : q.getUUID();
        if (q == null) return 0.0F;

        // When both partners gain, only the one with the lower entity id plays the spiral.
        boolean partnerGains = CultivationMethods.of(q).multiplier(CultivationMethod.Source.DUAL) > 0.0F;
        // The spiral plays once per pair: if both partners gain, only the lower id plays it; if
        // only this meditator gains, it always plays.
        if (!partnerGains || p.getId() < q.getId()) spiral(p, q);
        float side = dualYears(prog, realm, MurimAttachments.get(q).realm(), land) * mult;
        return side * CultivationLoop.band(p, method) * place(p, method);
    }

    /// The data-driven `murimcraft:dual_spiral` effect between two cultivating partners,
    /// played along the horizontal partner vector.
    static void spiral(ServerPlayer p, ServerPlayer q) {
        ServerLevel level = p.level();
        // Ticks 0-19 of every 40 play it and ticks 20-39 skip, at 20 ticks per second.
        if (level.getGameTime() / 20 % 2 != 0) return; // every other second
        Vec3 from = p.position();
        Vec3 to = q.position();
        Vec3 dir = to.subtract(from).multiply(1.0, 0.0, 1.0);
        if (dir.lengthSqr() < 1.0E-4) return;
        Vec3 mid = from.add(to).scale(0.5);
        // The origin is one block back from the midpoint, toward p, so the effect runs through the
        // centre.
        Vec3 origin = mid.subtract(dir.normalize().scale(1.0));
        // Ordering by min and max gives both players the same seed, whichever one plays it.
        long seed = (long) Math.min(p.getId(), q.getId()) << 20 ^ Math.max(p.getId(), q.getId());
        MurimFx.play(level, DUAL_FX, seed ^ level.getGameTime(), origin, dir.normalize(), p, null);
    }

    // --- cultivation cores -----------------------------------------------------------------

    /// The most a single beast core can give at this realm.
    public static float coreCap(Progression prog, int realm) {
        return prog.pace().coreCap() * QiGain.span(prog, realm);
    }

    /// Stores a beast core's qi of the given type, scaled by the method's multiplier
    /// and capped by [coreCap]. Returns what was actually stored.
    public static float beastCore(ServerPlayer p, float years, Identifier type) {
        if (years <= 0.0F) return 0.0F;
        // Without a method, the multiplier is 1 instead of blocking cores.
        float mult = CultivationMethods.has(p) ? CultivationMethods.of(p).multiplier(CultivationMethod.Source.BEAST_CORE) : 1.0F;
        Progression prog = CultivationLoop.progression(p.level());
        float cap = coreCap(prog, MurimAttachments.get(p).realm());
        // The cap is per core and is not tracked across cores, unlike the plunder and environment
        // room.
        float taken = Math.min(years * mult, cap);
        QiRules rules = QiRules.of(p.registryAccess());
        taken = StoredQiLoop.store(p, type, taken, rules.intake().source("core"),
                StoredQi.Origin.CORE, CultivationMethod.Source.BEAST_CORE);
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(p, CultivationMethods.id(p),
                CultivationMethod.Source.BEAST_CORE, 0.0F, taken, null));
        return taken;
    }
}
