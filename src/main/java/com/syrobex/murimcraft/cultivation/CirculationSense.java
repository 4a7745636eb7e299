package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.crime.Guards;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SchoolStyle;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityIndex;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Qi sense: who can feel a cultivator's circulation, and how nearby players, sect villagers and
 * sect masters react to it.
 */
public final class CirculationSense {

    private CirculationSense() {}

    /** Treats every position as inside a city. */
    public static volatile boolean testCity;

    /** Ticks between pulses. */
    public static final int PERIOD = 40;
    /** Radius multiplier while circulation is loud. */
    public static final float LOUD = 1.5f;
    /** Ticks the loud radius lasts. */
    public static final int LOUD_TICKS = 10;

    /** Minimum realm at which a city guard remarks on the player. */
    static final int GUARD_REALM = 3;
    /** Distance within which a city guard remarks. */
    static final double GUARD_REACH = 8;
    /** Cooldown between guard or merchant remarks to one player. */
    static final int BARK_TICKS = 1200;

    /** Realm at which guards use the master line and merchants speak up. */
    static final int MASTER_REALM = 6;
    /** Distance within which a merchant remarks. */
    static final double MERCHANT_REACH = 5;

    /** Ticks a warden watches a trespasser before drawing its weapon. */
    static final int WARDEN_TICKS = 400;

    /** Minimum ticks between two stir packets to the same player. */
    public static final int STIR_TICKS = 60;

    /** The circulation rule from the entity's own combat style, else its sect's, else the default. */
    public static SchoolStyle.Circulation style(LivingEntity e) {
        // Without the school-style registry no sect or combat style can be looked up, so every
        // entity falls back to the default rule.
        var styles = e.level().registryAccess().lookup(MurimRegistries.SCHOOL_STYLE).orElse(null);
        if (styles == null) return SchoolStyle.Circulation.DEFAULT;
        // The entity's own combat style takes precedence over its sect.
        if (e.hasData(MurimAttachments.CULTIVATION) && CultivationMethods.has(e)) {
            Optional<Identifier> own = CultivationMethods.of(e).combatStyle();
            if (own.isPresent()) {
                SchoolStyle s = styles.getValue(own.get());
                // An own style with no circulation rule does not stop the search; the sect's style
                // is tried next.
                if (s != null && s.circulation().isPresent()) return s.circulation().get();
            }
        }
        Identifier sect = GuardItems.sect(e);
        SchoolStyle s = sect == null ? null : styles.getValue(sect);
        return s == null ? SchoolStyle.Circulation.DEFAULT
                : s.circulation().orElse(SchoolStyle.Circulation.DEFAULT);
    }

    /** The sense radius of the entity's circulation; 0 while turtle-breathing. */
    public static float radius(LivingEntity e) {
        // Turtle breathing hides circulation completely: radius 0 fails every sense check and
        // makes pulse return early.
        if (TurtleBreathing.active(e)) return 0;
        return Circulation.state(e).radius(e.level().getGameTime(), LOUD_TICKS, LOUD);
    }

    /** Can {@code observer} feel {@code circulator}? */
    public static boolean senses(LivingEntity observer, LivingEntity circulator) {
        if (observer == circulator || !observer.isAlive()) return false;
        float r = radius(circulator);
        // Compares squared distances to avoid a square root; r is widened to double first so r * r
        // is not rounded as a float.
        if (r <= 0 || observer.distanceToSqr(circulator) > (double) r * r) return false;
        // Being in range is not enough: the level's rules decide from both realms whether the
        // observer can feel the circulator.
        return CirculationMath.senses(Circulation.rules(circulator.level()),
                Cultivators.realm(observer), Cultivators.realm(circulator));
    }

    /**
     * Does {@code victim} notice {@code thief}'s circulation? Only when circulation is required, the
     * thief is not still, and the victim senses it.
     */
    public static boolean notices(LivingEntity victim, LivingEntity thief) {
        if (!Circulation.required(thief.level())) return false;
        // A still thief gives no circulation to notice, whatever its radius.
        if (Circulation.phase(thief) == Circulation.Phase.STILL) return false;
        return senses(victim, thief);
    }

    /** Lets everything within the player's sense radius react to their circulation. */
    public static void pulse(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        // Spectators never pulse, and nothing pulses on a level where circulation is not required.
        if (!Circulation.required(level) || p.isSpectator()) return;
        float r = radius(p);
        if (r <= 0) return;
        long now = level.getGameTime();
        int realm = Cultivators.realm(p);
        Circulation.Scratch me = Circulation.scratch(p);
        boolean wardenSeen = false;

        // The jurisdiction is looked up lazily, at most once per pulse.
        String here = null;
        // A null jurisdiction is a valid answer, so a separate flag records that the lookup
        // already ran and keeps it from repeating for every villager.
        boolean hereRead = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r), e -> e != p && e.isAlive())) {
            if (e instanceof ServerPlayer o) {
                // Another player only gets the client-side stir, and only when they could fight
                // this player and can feel them.
                if (hostile(o, p) && senses(o, p)) stir(o, now);
                continue;
            }
            if (!(e instanceof Mob mob)) continue;
            if (!(mob instanceof SectVillager) && !(mob instanceof SectMaster)) continue;

            // Worked out once per mob, because both the alert and the warden branch use it.
            boolean feels = senses(mob, p);

            if (feels && hostile(mob, p)) alert(mob, now);

            if (!(mob instanceof SectVillager v)) continue;
            if (here == null && !hereRead) { here = Jurisdictions.at(level, p.getBlockX(), p.getBlockZ()); hereRead = true; }
            // Outside any jurisdiction, or on ground held by the player's own or an allied sect,
            // villagers do not remark or warn.
            if (here == null || ownGround(p, here)) continue;

            if (v.isWarrior() && Guards.enforces(v, here)) {
                // Guards in a city remark; outside one they act as wardens.
                if (city(level, p)) {
                    // A city guard's remark does not depend on feels; guard() runs its own
                    // distance, realm and sight checks.
                    guard(v, p, realm, now, me);
                } else if (feels && v.hasLineOfSight(p)) {
                    // A warden acts only if it both feels the player and can see them; otherwise
                    // this pulse does not count as seen.
                    warden(v, p, now, me);
                    wardenSeen = true;
                }
            } else if (!v.isWarrior() && v.profession() == VillageProfession.MERCHANT
                    && realm >= MASTER_REALM) {
                // Merchants speak only to players at MASTER_REALM or above, and only on ground
                // that is not the player's own.
                merchant(v, p, realm, now, me);
            }
        }

        // No warden saw the player this pulse: the warden timer starts over.
        if (!wardenSeen) me.wardenSince = 0;
    }

    /** A cultivating sect member records combat and starts circulating under pressure. */
    public static void alert(Mob mob, long now) {
        // Realm 0 mobs are left out, so only cultivating sect members record combat or start
        // circulating.
        if (Cultivators.realm(mob) < 1) return;                  // ordinary folk don't join hue-and-cry
        Circulation.scratch(mob).lastCombat = now;
        // Only a still mob is started under pressure; one already circulating keeps its current
        // phase.
        if (Circulation.phase(mob) == Circulation.Phase.STILL) Circulation.begin(mob, Circulation.Cause.PRESS, false);
    }

    /** Whether the mob targets the player or regards them as hostile; never for non-fair players. */
    static boolean hostile(Mob mob, ServerPlayer p) {
        // Creative and spectator players never provoke hostility here, even if a mob targets them.
        if (!fair(p)) return false;
        if (mob.getTarget() == p) return true;
        return mob instanceof SectVillager v && v.regard(p) == Standing.Attitude.HOSTILE;
    }

    /** Whether the player is in survival or adventure mode. */
    static boolean fair(ServerPlayer p) {
        var mode = p.gameMode.getGameModeForPlayer();
        return mode == GameType.SURVIVAL
                || mode == GameType.ADVENTURE;
    }

    /**
     * Whether {@code observer} may fight {@code p}: PvP is on, they are not allied, and their sects are
     * neither the same nor allied.
     */
    static boolean hostile(ServerPlayer observer, ServerPlayer p) {
        if (!fair(p) || observer.isSpectator()) return false;
        if (observer.isAlliedTo(p)) return false;
        if (!p.level().getGameRules().get(GameRules.PVP)) return false;
        if (!observer.canHarmPlayer(p)) return false;
        var sectA = GuardItems.sect(observer);
        var sectB = GuardItems.sect(p);
        // A player with no sect is open to anyone; two sect members are hostile only when their
        // sects differ and are not allied.
        return sectA == null || sectB == null || (!sectA.equals(sectB) && !Factions.allied(sectA, sectB));
    }

    /** Whether the ground belongs to the player's sect or to a sect allied with it. */
    static boolean ownGround(ServerPlayer p, String here) {
        var sect = GuardItems.sect(p);
        if (sect == null) return false;
        // The jurisdiction name is read as a path in the murimcraft namespace so it can be
        // compared to sect ids.
        Identifier land = Identifier.fromNamespaceAndPath("murimcraft", here);
        return sect.equals(land) || Factions.allied(sect, land);
    }

    static boolean city(ServerLevel level, ServerPlayer p) {
        return testCity || CityIndex.inside(level, p.getBlockX(), p.getBlockZ());
    }

    /**
     * A city guard remarks on a strong cultivator it can see, at most once per {@code BARK_TICKS}. A
     * guard of lower realm does not notice a player whose realm hides them.
     */
    static void guard(SectVillager v, ServerPlayer p, int realm, long now, Circulation.Scratch me) {
        // Guards and merchants share barkAt, so a remark from either silences both for BARK_TICKS
        // (1200 ticks, one minute at 20 ticks per second).
        if (realm < GUARD_REALM || now - me.barkAt < BARK_TICKS) return;
        if (v.distanceToSqr(p) > GUARD_REACH * GUARD_REACH) return;
        // From the level's hideRealm up, a player is noticed only by a guard of equal or higher
        // realm.
        if (realm >= Circulation.rules(p.level()).hideRealm() && Cultivators.realm(v) < realm) return;
        if (!v.hasLineOfSight(p)) return;
        me.barkAt = now;
        v.getLookControl().setLookAt(p);
        say(p, v, realm >= MASTER_REALM
                ? "murimcraft.circulate.guard.master" : "murimcraft.circulate.guard");
    }

    /** A merchant remarks on a master cultivator nearby, at most once per {@code BARK_TICKS}. */
    static void merchant(SectVillager v, ServerPlayer p, int realm, long now, Circulation.Scratch me) {
        if (now - me.barkAt < BARK_TICKS || v.distanceToSqr(p) > MERCHANT_REACH * MERCHANT_REACH) return;
        if (realm >= Circulation.rules(p.level()).hideRealm() && Cultivators.realm(v) < realm) return;
        me.barkAt = now;
        say(p, v, "murimcraft.circulate.merchant");
    }

    /** A warden first notes the trespasser, then after {@code WARDEN_TICKS} draws its weapon and warns. */
    static void warden(SectVillager v, ServerPlayer p, long now, Circulation.Scratch me) {
        if (me.wardenSince == 0) {
            // Game time 0 stands for "no timer", so the first sighting starts the watch and clears
            // any earlier warning.
            me.wardenSince = now;
            me.wardenWarned = false;
            v.getLookControl().setLookAt(p);
            say(p, v, "murimcraft.circulate.warden");
        } else if (!me.wardenWarned && now - me.wardenSince >= WARDEN_TICKS) {
            me.wardenWarned = true;
            v.getLookControl().setLookAt(p);
            v.drawWeapon(60);
            say(p, v, "murimcraft.circulate.warden.trespass");
        }
    }

    /** Sends the villager's line to the player and records it as the last one spoken. */
    private static void say(ServerPlayer p, SectVillager v, String key) {
        Circulation.scratch(p).lastBark = key;
        p.sendSystemMessage(Component.translatable("murimcraft.master.say",
                v.getName(), Component.translatable(key)));
    }

    /** The key of the last line spoken to the player. */
    public static @Nullable String lastBark(ServerPlayer p) { return Circulation.scratch(p).lastBark; }

    /** Moves a running warden timer back by {@code ticks}. */
    public static void ageWarden(ServerPlayer p, int ticks) {
        Circulation.Scratch s = Circulation.scratch(p);
        // Only a running timer is moved back, so 0 is never turned into a real start time.
        if (s.wardenSince != 0) s.wardenSince -= ticks;
    }

    /** Stirs a player foe who can sense the mob. */
    public static void npcBeat(Mob mob, @Nullable LivingEntity foe, long now) {
        if (!(foe instanceof ServerPlayer p)) return;
        if (senses(p, mob)) stir(p, now);
    }

    /** Payload telling the client that it sensed qi nearby. */
    public record Stir() implements CustomPacketPayload {
        public static final Stir INSTANCE = new Stir();
        public static final CustomPacketPayload.Type<Stir> TYPE =
                new CustomPacketPayload.Type<>(
                        Identifier.fromNamespaceAndPath("murimcraft", "qi_stir"));
        /**
         * The payload has no fields, so the codec writes nothing and always decodes to the shared
         * instance.
         */
        public static final StreamCodec<ByteBuf, Stir> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<Stir> type() { return TYPE; }
    }

    /** Sends a stir to the player at most once per {@code STIR_TICKS}, if the client has the channel. */
    public static void stir(ServerPlayer to, long now) {
        Circulation.Scratch s = Circulation.scratch(to);
        // Rate-limited per receiving player, so stirs from many sources within 60 ticks become one
        // packet.
        if (now - s.stirAt < STIR_TICKS) return;
        // The time is recorded even when no packet is sent, so a client without the channel is
        // still rate-limited.
        s.stirAt = now;
        // Sending an unregistered payload to a client without the channel is avoided by checking
        // for it first.
        if (to.connection != null && to.connection.hasChannel(Stir.TYPE)) {
            PacketDistributor.sendToPlayer(to, Stir.INSTANCE);
        }
    }

}
