package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.skeleton.QiVision;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.CirculationMath;
import com.syrobex.murimcraft.cultivation.CirculationSense;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MeditationFx;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.fx.EffectsQuality;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.TrailParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/// Client side of {@link Circulation}: motes around circulating entities, the
/// stir line on the HUD, and the toggle.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CirculationClient {

    /// Length of one breath cycle, in ticks.
    static final int BREATH = 60;

    /**
     * Rise and fall each take a third of the breath; the last third is rest. With BREATH 60 that
     * is 20 ticks up, 20 down and 20 held low.
     */
    static final int RISE = BREATH / 3;
    static final int FALL = BREATH / 3;

    /// Motes per gather burst at full effects quality.
    static final int GATHER_MOTES = 6;

    /**
     * Squared, so it compares with distanceToSqr without a square root; this is a 32-block cap on
     * top of the circulation's own radius.
     */
    static final double RANGE_SQR = 32.0 * 32.0;

    /**
     * False until the auto setting has gone out in this session; login and clone reset it so the
     * next tick sends it again.
     */
    private static boolean sentAuto;

    /// Last auto value sent, so a change is sent again.
    private static boolean lastAuto = true;

    /// Entity id → the `since` of the gather already shown, so one gather
    /// yields one burst rather than one per draw.
    private static final Map<Integer, Long> GATHERS = new HashMap<>();

    /// The last circulation stir, for [#stirLine] — measured against the game
    /// time, not a frame countdown.
    private static long stirAt = Long.MIN_VALUE / 2;

    /**
     * Ticks the stir line stays up after a stir arrives; the last STIR_FADE of them fade it out.
     */
    static final int STIR_SHOW = 60;

    static final int STIR_FADE = 20;

    private CirculationClient() {
    }

    /// Asks the server to toggle circulation, sending the current auto setting
    /// along.
    static void toggle() {
        final boolean auto = FeelConfig.AUTO_CIRCULATE.get();
        ClientPacketDistributor.sendToServer(Circulation.Input.of(true, auto));
        lastAuto = auto;
        sentAuto = true;
    }

    @SubscribeEvent
    static void login(final ClientPlayerNetworkEvent.LoggingIn event) {
        // A fresh session: send the auto setting again and forget old state.
        sentAuto = false;
        GATHERS.clear();
        // Half of Long.MIN_VALUE keeps game time minus stirAt from overflowing, so the age stays
        // huge and the line stays hidden.
        stirAt = Long.MIN_VALUE / 2;
    }

    @SubscribeEvent
    static void clone(final ClientPlayerNetworkEvent.Clone event) {
        // The player was recreated; send the auto setting again.
        sentAuto = false;
    }

    @SubscribeEvent
    static void handlers(final RegisterClientPayloadHandlersEvent event) {
        // The payload handler may run off the main thread, so stirAt is only written inside
        // execute, on the client thread.
        event.register(CirculationSense.Stir.TYPE, (stir, ctx) -> Minecraft.getInstance().execute(() -> {
            final var mc = Minecraft.getInstance();
            if (mc.level != null) {
                stirAt = mc.level.getGameTime();
            }
        }));
    }

    /// Registers the stir line above the hotbar.
    @SubscribeEvent
    static void layers(final RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                Identifier.fromNamespaceAndPath("murimcraft", "qi_stir"),
                CirculationClient::stirLine);
    }

    static void stirLine(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden() || GuiConfig.hudHidden(mc.player)) {
            return;
        }
        // A negative age means the level's time went backwards past the last stir, so the line is
        // skipped.
        final long age = mc.level.getGameTime() - stirAt;
        if (age < 0 || age >= STIR_SHOW) {
            return;
        }
        // Full opacity for the first 40 ticks, then a linear fade over 20. At age 50, alpha is (60
        // - 50) / 20 = 0.5.
        final float alpha = age < STIR_SHOW - STIR_FADE ? 1.0F : (STIR_SHOW - age) / (float) STIR_FADE;
        final Component line = Component.translatable("murimcraft.hud.circulate.stir");
        final int w = mc.font.width(line);
        graphics.text(
                mc.font,
                line,
                (graphics.guiWidth() - w) / 2,
                graphics.guiHeight() - 82,
                ARGB.color(alpha * 0.9F, 0xE8B070));
    }

    /// Syncs the auto setting and draws the motes.
    @SubscribeEvent
    static void tick(final ClientTickEvent.Post event) {
        final var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // The auto setting is sent once per session and again on every change.
        final boolean auto = FeelConfig.AUTO_CIRCULATE.get();
        // This runs before the pause and even-tick checks, so a setting changed while paused is
        // still sent on the next tick.
        if (!sentAuto || auto != lastAuto) {
            ClientPacketDistributor.sendToServer(Circulation.Input.of(false, auto));
            sentAuto = true;
            lastAuto = auto;
        }
        // Motes are drawn on even game ticks only, which halves the particle count.
        if (mc.isPaused() || mc.level.getGameTime() % 2 != 0) {
            return; // every other tick
        }
        draw(mc, mc.level);
    }

    private static void draw(final Minecraft mc, final ClientLevel level) {
        final long now = level.getGameTime();
        final boolean vision = QiVision.visible();
        final EffectsQuality quality = FeelConfig.EFFECTS_QUALITY.get();
        for (final Entity e : level.entitiesForRendering()) {
            // Only living entities that carry circulation state get motes; navel and colour need a
            // LivingEntity.
            if (!(e instanceof final LivingEntity living) || !e.hasData(Circulation.STATE.get())) {
                continue;
            }
            final Circulation.State s = e.getData(Circulation.STATE.get());
            if (s.phase() == Circulation.Phase.STILL) {
                // Forgetting the gather once an entity is STILL lets its next gather burst again.
                // Entries for entities that leave view are kept until the next login.
                GATHERS.remove(e.getId());
                continue;
            }
            final boolean self = e == mc.player;
            // The cheap distance check runs first; sees does a registry lookup and a realm check.
            if (e.distanceToSqr(mc.player) > RANGE_SQR || !sees(mc.player, e, s, now, vision)) {
                continue;
            }
            // Own motes only from a third-person camera.
            if (self && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }

            // The stored phase decides whether a burst fires, while s.at(now) gives the phase at
            // this tick and decides the glow.
            final Circulation.Phase phase = s.at(now);
            final int colour = colour(living);
            final Vec3 navel = navel(living);
            final RandomSource rnd = living.getRandom();
            // One burst per gather, keyed by the tick the gather began.
            if (s.phase() == Circulation.Phase.GATHERING
                    && !Long.valueOf(s.since()).equals(GATHERS.get(e.getId()))) {
                GATHERS.put(e.getId(), s.since());
                // Trail lifetime follows the gather's duration, clamped to 4‥40 ticks so a short
                // gather still shows and a long one does not linger.
                gather(level, navel, colour, Math.clamp(s.duration(), 4, 40), quality, rnd);
            }
            final float glow = switch (phase) {
                case GATHERING -> 0.35F * s.fill(now);
                case CIRCULATING -> breath(now - s.since());
                case SETTLING -> breath(now - s.since()) * s.fill(now);
                case STILL -> 0.0F;
            };
            pulse(level, navel, colour, glow, quality, rnd);
        }
    }

    /// Whether the viewer senses this circulation: it needs qi vision, a realm
    /// not below a hidden circulator's, the circulation's radius and the
    /// senses check.
    static boolean sees(
            final Player viewer, final Entity e, final Circulation.State s, final long now, final boolean vision) {
        if (!vision) {
            return false;
        }
        final QiRules.Circulate rules = QiRules.of(viewer.level().registryAccess())
                .circulation();
        final int mine = Cultivators.realm(viewer);
        // A circulator at or above the hide realm is invisible to any viewer of lower realm,
        // whatever the distance.
        if (s.realm() >= rules.hideRealm() && mine < s.realm()) {
            return false;
        }
        // The circulation's sensed radius at this tick; a viewer outside it sees nothing even
        // within RANGE_SQR.
        final float r = s.radius(now, 10, 1.5F);
        return e.distanceToSqr(viewer) <= (double) r * r
                && CirculationMath.senses(rules, mine, s.realm());
    }

    /// A tick-spaced breath — rise, fall, rest — as a 0.25‥1 level.
    static float breath(final long t) {
        // floorMod keeps k within 0‥59 even for a negative t, such as a since value later than
        // now.
        final long k = Math.floorMod(t, BREATH);
        if (k < RISE) {
            // For example, k = 10 gives 0.25 + 0.75 × 10 / 20 = 0.625.
            return 0.25F + 0.75F * k / RISE;
        }
        if (k < RISE + BREATH / 3) {
            return 1.0F - 0.75F * (k - RISE) / (BREATH / 3);
        }
        return 0.25F;
    }

    /// Motes drawn in to the navel from around the body.
    private static void gather(
            final ClientLevel level,
            final Vec3 to,
            final int colour,
            final int ticks,
            final EffectsQuality q,
            final RandomSource rnd) {
        // LOW quality halves the burst, to 3 motes.
        final int n = q == EffectsQuality.LOW ? GATHER_MOTES / 2 : GATHER_MOTES;
        for (int i = 0; i < n; i++) {
            final double yaw = rnd.nextDouble() * Math.PI * 2;
            final double out = 0.9 + rnd.nextDouble() * 0.8;
            // The -0.4 offset biases the start height slightly upward: from -0.36 to +0.54 around
            // the navel.
            final double up = (rnd.nextDouble() - 0.4) * 0.9;

            final Vec3 from = new Vec3(to.x + Math.cos(yaw) * out, to.y + up, to.z + Math.sin(yaw) * out);
            final TrailParticleOption opts =
                    new TrailParticleOption(to, colour, ticks - rnd.nextInt(Math.max(1, ticks / 4)));
            level.addParticle(opts, from.x, from.y, from.z, 0.0, 0.0, 0.0);
        }
    }

    /// The quiet core breathing with the loop; nothing while STILL.
    private static void pulse(
            final ClientLevel level,
            final Vec3 at,
            final int colour,
            final float glow,
            final EffectsQuality q,
            final RandomSource rnd) {
        // Below 0.01 the glow would yield no motes anyway; this also covers a glow of 0 while
        // STILL.
        if (glow <= 0.01F) {
            return;
        }
        final float want = glow * (q == EffectsQuality.LOW ? 2.0F : 4.0F);
        // The fractional part becomes a chance of one more mote. For example, a want of 2.6 gives
        // 2 motes, plus a third 60% of the time.
        final int n = (int) want + (rnd.nextFloat() < (want - (int) want) ? 1 : 0);
        for (int i = 0; i < n; i++) {
            // Drifting inward over a handful of ticks reads as held, not puffed.
            final double r = 0.05 + 0.12 * glow;
            final Vec3 from = at.add(
                    (rnd.nextDouble() - 0.5) * r, (rnd.nextDouble() - 0.5) * r, (rnd.nextDouble() - 0.5) * r);
            final TrailParticleOption opts = new TrailParticleOption(at, colour, 3 + rnd.nextInt(3));
            level.addParticle(opts, from.x, from.y, from.z, 0.0, 0.0, 0.0);
        }
    }

    /// The navel, forward from the body axis — where the dantian sits.
    static Vec3 navel(final LivingEntity e) {
        // Forward from body yaw is (-sin, cos) in Minecraft's axes, so the point sits in front of
        // the torso.
        final double yaw = Math.toRadians(e.yBodyRot);
        final double fwd = e.getBbWidth() * 0.26;
        return new Vec3(
                e.getX() - Math.sin(yaw) * fwd,
                e.getY() + e.getBbHeight() * (e.isCrouching() ? 0.40 : 0.47),
                e.getZ() + Math.cos(yaw) * fwd);
    }

    /// Mote colour: a player's method qi type, otherwise the entity's element,
    /// tinted by [DantianColours#moteColour].
    static int colour(final LivingEntity e) {
        // The neutral fallback, used when no method or element table resolves the colour.
        int abi = 0xCFEFFF;
        try {
            // Only players with a method take their colour from the qi type; all others, including
            // players without a method, use the Wu Xing element.
            if (e instanceof Player && CultivationMethods.has(e)) {
                // The qi type's alpha byte is masked off; alpha comes later from the HUD or
                // particle options.
                abi = QiTypes.get(e.registryAccess(), QiTypes.methodType(e)).color()
                        & 0xFFFFFF;
            } else {
                final ElementTable table = e.registryAccess()
                        .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                        .getValue(MurimRegistries.WU_XING);
                if (table != null) {
                    abi = MeditationFx.color(CombatDamage.element(table, e));
                }
            }
        } catch (final RuntimeException ex) {
            // A registry that lacks the shared names: keep the neutral colour
            // rather than failing the whole motes pass.
        }
        return DantianColours.moteColour(e, abi);
    }
}
