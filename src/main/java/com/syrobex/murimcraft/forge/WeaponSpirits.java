package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.forge.artifact.ArtifactTooltips;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * The spirit's lifecycle: it grows only while its bound bearer holds it, through cultivation
 * points, kills of stronger foes and breakthroughs, and at its last stage it manifests to ward
 * a badly hurt bearer once per fight.
 */
public final class WeaponSpirits {

    private WeaponSpirits() {}

    /** The manifestation effect; divine blades use their own. */
    public static final ResourceKey<Tiered<FxStyle>> MANIFEST =
            fx("spirit_manifest");
    public static final ResourceKey<Tiered<FxStyle>> MANIFEST_DIVINE =
            fx("spirit_manifest_divine");

    /** Number of generic manifest lines to pick from. */
    static final int MANIFEST_LINES = 5;

    /**
     * Per-player combat state, held in memory only and dropped on logout, so a relog starts a
     * fresh fight.
     */
    private static final class Fight {
        /**
         * Halved so that now minus lastHurt cannot overflow, and the first hit always counts as a
         * new fight.
         */
        long lastHurt = Long.MIN_VALUE / 2;
        boolean stood;
        long wardUntil;
    }

    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();

    private static ResourceKey<Tiered<FxStyle>> fx(String path) {
        return ResourceKey.create(MurimRegistries.FX_STYLE,
                Identifier.fromNamespaceAndPath("murimcraft", path));
    }

    public static void register() {
        // Slaying a foe of a higher realm marks the spirit as slain.
        NeoForge.EVENT_BUS.addListener(WeaponSpirits::onDeath);
        // A breakthrough lets the held spirit climb past stage 2.
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughSuccess e) ->
                grow(e.player, e.player.getMainHandItem(), 0f, false, true));
        NeoForge.EVENT_BUS.addListener(WeaponSpirits::onIncoming);
        NeoForge.EVENT_BUS.addListener(WeaponSpirits::onHurt);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                FIGHTS.remove(e.getEntity().getUUID()));
    }

    /**
     * Only forgeable items whose grade row enables a spirit can grow; a missing rules entry
     * disables growth.
     */
    public static boolean grows(RegistryAccess access, ItemStack stack) {
        if (!stack.is(ForgeGrades.FORGEABLE)) return false;
        ForgeRules rules = ForgeGrades.rules(access);
        return rules != null && rules.row(ForgeGrades.of(stack).grade()).spirit();
    }

    /** The stored spirit; without one, a divine blade starts at the configured divine stage. */
    public static WeaponSpirit of(RegistryAccess access, ItemStack stack) {
        WeaponSpirit s = stack.get(MurimItems.WEAPON_SPIRIT.get());
        if (s != null) return s;
        if (stack.is(ForgeGrades.FORGEABLE)
                && ForgeGrades.of(stack).grade() == ForgeGrade.Grade.DIVINE) {
            return WeaponSpirit.DORMANT.withStage(Binding.rules(access).spirit().divineStart());
        }
        return WeaponSpirit.DORMANT;
    }

    /** The gate every spirit power reads — 0 for anything not held by someone who answers to it. */
    public static int stage(LivingEntity holder, ItemStack stack) {
        // An unbound blade, or one held by someone it does not answer to, reports stage 0, and
        // every power gated on the stage stays off.
        if (!stack.has(MurimItems.BOUND_TO.get()) || !Binding.answers(holder, stack)) return 0;
        RegistryAccess access = holder.level().registryAccess();
        return grows(access, stack) ? of(access, stack).stage() : 0;
    }

    /**
     * From stage 2 on, the spirit raises a cast's sword tier by one (capped at the highest);
     * a cast without a tier becomes sword qi.
     */
    public static @Nullable SwordTier lookTier(
            LivingEntity caster, @Nullable SwordTier tier) {
        if (stage(caster, caster.getMainHandItem()) < 2) return tier;
        if (tier == null) return SwordTier.SWORD_QI;
        // With the tier one step up in enum order, the last tier stays where it is.
        return SwordTier.values()[Math.min(tier.ordinal() + 1, SwordTier.values().length - 1)];
    }

    /** The path multiplier: from stage 2 on, the configured path bonus applies. */
    public static float pathFactor(LivingEntity who) {
        return stage(who, who.getMainHandItem()) >= 2
                ? 1f + Binding.rules(who.level().registryAccess()).spirit().pathBonus() : 1f;
    }

    /** Records the player as bearer; when the bearer actually changed, the spirit drops a stage. */
    static void newMaster(RegistryAccess access, ItemStack stack, ServerPlayer p, boolean changed) {
        // A blade that cannot grow gets no spirit component at all, not even the bearer's name.
        if (!grows(access, stack)) return;
        WeaponSpirit s = of(access, stack);
        String name = p.getGameProfile().name();
        stack.set(MurimItems.WEAPON_SPIRIT.get(), changed
                ? s.newMaster(Binding.rules(access).spirit(), name) : s.carriedBy(name));
    }

    /** Feeds gained cultivation points into the held weapon's spirit. */
    public static void pathPoints(ServerPlayer p, float added) {
        if (added > 0f) grow(p, p.getMainHandItem(), added, false, false);
    }

    private static void onDeath(LivingDeathEvent e) {
        // The killer is credited only when the dying entity is of a strictly higher realm; suicide
        // never counts.
        if (!(e.getSource().getEntity() instanceof ServerPlayer killer) || e.getEntity() == killer) return;
        int killerRealm = Cultivators.realm(killer);
        if (Cultivators.realm(e.getEntity()) <= killerRealm) return;
        grow(killer, killer.getMainHandItem(), 0f, true, false);
    }

    /**
     * The growth core: adds the points, then climbs as many stages as the points allow, so an
     * overflow can cascade. Stage 2 waits on a kill, stage 3 on a breakthrough. {@link #awakened}
     * fires once if the stage rose.
     */
    static int grow(ServerPlayer p, ItemStack stack, float points, boolean slain, boolean breakthrough) {
        // Growth needs the binding check, so points gained while someone else holds the blade are
        // lost.
        if (!stack.has(MurimItems.BOUND_TO.get()) || !Binding.answers(p, stack)) return 0;
        RegistryAccess access = p.level().registryAccess();
        if (!grows(access, stack)) return 0;
        ArtifactRules.Spirit rules = Binding.rules(access).spirit();
        WeaponSpirit before = of(access, stack);
        WeaponSpirit s = before.withPoints(before.points() + points).withSlain(before.slain() || slain);
        // Stage 2 is reached only once the spirit has slain, and stage 3 only within a
        // breakthrough call; otherwise points keep piling up.
        while (s.stage() < WeaponSpirit.MAX_STAGE && s.points() >= rules.needs(s.stage() + 1)
                && !(s.stage() == 1 && !s.slain()) && !(s.stage() == 2 && !breakthrough)) {
            s = s.withStage(s.stage() + 1);
        }
        // Even a call that adds nothing records the bearer, so every growth attempt updates the
        // bearer list.
        stack.set(MurimItems.WEAPON_SPIRIT.get(), s.carriedBy(p.getGameProfile().name()));
        // Several stages gained at once trigger awakened a single time, for the final stage.
        if (s.stage() > before.stage()) awakened(p, stack, s.stage());
        return s.stage();
    }

    private static void awakened(ServerPlayer p, ItemStack stack, int stage) {
        ServerLevel level = p.level();
        p.sendSystemMessage(Component.translatable("murimcraft.forge.spirit.rise." + stage,
                stack.getHoverName()).withStyle(ChatFormatting.GOLD));
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.5f + 0.15f * stage);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5f, 0.8f + 0.2f * stage);
        DustParticleOptions dust = new DustParticleOptions(color(stack), 1.0f);
        // The particle count scales with the stage: 24 at stage 1, 72 at stage 3.
        level.sendParticles(dust, p.getX(), p.getY() + 1.2, p.getZ(),
                24 * stage, 0.4, 0.7, 0.4, 0.02);
    }

    /** The spirit's colour: red for divine blades, pale green otherwise. */
    public static int color(ItemStack stack) {
        return ForgeGrades.of(stack).grade() == ForgeGrade.Grade.DIVINE ? 0xFF4A3A : 0x7FF0C8;
    }

    // ---- the ward ----

    /** A warded bearer's next hit is refused outright. Consumed by the block. */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Fight f = FIGHTS.get(p.getUUID());
        long now = p.level().getGameTime();
        // The ward is spent on the first refused hit by zeroing wardUntil, so it blocks at most
        // one hit per manifestation.
        if (f != null && f.wardUntil > now) {
            f.wardUntil = 0L;
            e.setCanceled(true);
            ServerLevel level = p.level();
            level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                    SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1f, 0.6f);
            level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                    SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1f, 0.5f);
            level.sendParticles(new DustParticleOptions(color(p.getMainHandItem()), 1.2f),
                    p.getX(), p.getY() + 1.4, p.getZ(), 30, 0.5, 0.8, 0.5, 0.05);
        }
    }

    /**
     * Tracks fights: a gap longer than the fight window starts a new one. The first time in a fight
     * that a bearer of a stage-3 spirit drops below the manifest threshold, the spirit manifests
     * and wards the next hit for a while.
     */
    private static void onHurt(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isDeadOrDying()) return;
        long now = p.level().getGameTime();
        ArtifactRules.Spirit rules = Binding.rules(p.level().registryAccess()).spirit();
        // The state is created on any player's first hurt, whether or not they carry a spirit.
        Fight f = FIGHTS.computeIfAbsent(p.getUUID(), k -> new Fight());
        // A hit that comes more than fightTicks after the last one starts a new fight and re-arms
        // the stand.
        if (now - f.lastHurt > rules.fightTicks()) f.stood = false; // new fight, new first stand
        f.lastHurt = now;
        // Only once per fight, and only when health has fallen below the threshold.
        if (f.stood || p.getHealth() >= p.getMaxHealth() * rules.manifestBelow()) return;
        // The stood flag is set only after the stage check, so a bearer who switches to a full
        // spirit mid-fight can still manifest.
        if (stage(p, p.getMainHandItem()) < WeaponSpirit.MAX_STAGE) return; // only a full spirit stands
        f.stood = true;
        f.wardUntil = now + rules.manifestTicks();
        manifest(p);
    }

    // ---- the manifest ----

    /** Plays the manifestation effect and sounds, then has the spirit speak to the bearer. */
    public static void manifest(ServerPlayer p) {
        ServerLevel level = p.level();
        ItemStack stack = p.getMainHandItem();
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // When looking almost straight up or down, the horizontal look vector is too short to
        // normalize, so the body yaw is used instead.
        if (flat.lengthSqr() < 1.0e-4) flat = Vec3.directionFromRotation(0f, p.getYRot());
        boolean divine = ForgeGrades.of(stack).grade() == ForgeGrade.Grade.DIVINE;
        MurimFx.play(level, divine ? MANIFEST_DIVINE : MANIFEST,
                level.getRandom().nextLong(), p.position(), flat.normalize(), p, null);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.5f, 1.6f);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 0.7f);
        // when the maker left a line, it is said; otherwise a random generic line
        Component authored = ArtifactTooltips.spiritLine(level, stack);
        // The random draw happens even when an authored line is used, so both branches use the
        // random source the same way.
        int line = level.getRandom().nextInt(MANIFEST_LINES);
        Component say = authored != null ? authored
                : Component.translatable("murimcraft.forge.spirit.manifest." + line, stack.getHoverName());
        p.sendSystemMessage(say.copy().withStyle(ChatFormatting.ITALIC, ChatFormatting.GOLD));
    }
}
