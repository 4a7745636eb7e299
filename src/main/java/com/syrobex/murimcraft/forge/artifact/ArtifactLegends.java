package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.forge.convergence.CanonChapterItem;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceItems;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The behaviour behind the divine artifacts' properties and judgements: the combat hooks
 * ({@code costFactor}, {@code righteous}, {@code evil}, {@code rejects}, {@code concealed}),
 * the mirage, the pair's joint strike, the anvil, the dawn judgements and the death effects.
 *
 * <p>EVENTS: {@code LivingIncomingDamageEvent} (damage bonuses + the mirage),
 * {@code LivingDamageEvent.Post} (serpent venom + joint strike), {@code LivingDeathEvent}
 * (feeding + twin duel + oathbreaker strike), {@code ServerTickEvent.Post} (delayed joint
 * strikes + twin resonance sweep), {@code PlayerInteractEvent.RightClickBlock} (the anvil).
 */
public final class ArtifactLegends {

    private ArtifactLegends() {}

    /** Property and judgement ids. */
    public static final String VICTORY_OVER_EVIL = "victory_over_evil";
    public static final String VICTORY_OVER_RIGHTEOUS = "victory_over_righteous";
    public static final String FISH_GUT = "fish_gut";
    public static final String INTEGRITY = "integrity";
    public static final String FLOWING_WATER = "flowing_water";
    public static final String FLOWING_FIRE = "flowing_fire";
    public static final String SERPENT_TONGUE = "serpent_tongue";
    public static final String MIRAGE = "mirage";
    public static final String PAIR = "pair";
    public static final String REFUSES_ALIGNMENT = "refuses_alignment";
    public static final String DISLOYALTY = "disloyalty";
    public static final String LEAVES_OATHBREAKER = "leaves_oathbreaker";
    public static final String FEEDS = "feeds";
    public static final String SEEKS_PAIR = "seeks_pair";

    /** Twin resonance: the sweep's range, and the damage bonus folded into {@link #incoming}. */
    public static final double RESONANCE_RANGE = 16.0;
    public static final float RESONANCE_BONUS = 0.05F;

    /** Persistent-data key of the last mirage's game time. */
    static final String MIRAGE_TAG = "murimcraft.mirage_at";

    // ─── per-wielder state ──────────────────────────────────────────────────────────
    // Kept in memory only; it does not survive a restart.

    /** {@link #PAIR}: the last pair blow landed on each target. */
    private static final Map<UUID, Blow> LAST_BLOW = new HashMap<>();

    /** Players resonating with a twin blade, mapped to the twin's holder. */
    private static final Map<UUID, UUID> RESONATING = new HashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::incoming);
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::defend);
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::struck);
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::death);
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::tick);
        NeoForge.EVENT_BUS.addListener(ArtifactLegends::anvil);
    }

    // ─── shared predicates ──────────────────────────────────────────────────────────

    private static boolean has(@Nullable DivineArtifact d, String property) {
        return d != null && d.property().id().equals(property);
    }

    /** The artifact {@code e} wields, or null. */
    static @Nullable DivineArtifact wielded(LivingEntity e) {
        return ArtifactProperties.wielded(e);
    }

    // ─── moral labels, read by the judging properties ───────────────────────────────

    /** Evil: heavenly demon sect villagers, apparitions and demonic cultivators. */
    public static boolean evil(LivingEntity e) {
        if (e instanceof SectVillager v) return "heavenly_demon".equals(v.sect().getPath());
        if (e.getClass().getSimpleName().contains("Apparition")) return true;
        return Demonic.is(e);
    }

    /** Righteous: a villager or affiliate of the righteous faction, never a demonic one. */
    public static boolean righteous(LivingEntity e) {
        if (e instanceof SectVillager v) {
            // For sect villagers only the faction decides; the demonic check below is not applied
            // to them.
            return v.faction().filter(Factions.RIGHTEOUS::equals).isPresent();
        }
        if (Demonic.is(e)) return false;
        return Factions.affiliation(e).filter(Factions.RIGHTEOUS::equals).isPresent();
    }

    // ─── factors read by other systems ──────────────────────────────────────────────

    /** {@link #INTEGRITY}: the path factor. */
    public static float pathFactor(LivingEntity who) {
        DivineArtifact d = wielded(who);
        return has(d, INTEGRITY) ? d.property().get("factor", 1.1F) : 1.0F;
    }

    /** {@link #VICTORY_OVER_EVIL}: the heart demon factor. */
    public static float heartDemonFactor(LivingEntity who) {
        DivineArtifact d = wielded(who);
        return has(d, VICTORY_OVER_EVIL) ? d.property().get("heart", 0.5F) : 1.0F;
    }

    /** {@link #VICTORY_OVER_RIGHTEOUS}: the heavenly demon path costs less qi to cast. */
    public static float costFactor(LivingEntity caster, Technique t) {
        DivineArtifact d = wielded(caster);
        if (has(d, VICTORY_OVER_RIGHTEOUS) && "heavenly_demon".equals(t.sect().getPath())) {
            // The default qi of 0.1 makes heavenly demon techniques cost 90 percent.
            return 1.0F - d.property().get("qi", 0.1F);
        }
        return 1.0F;
    }

    /** {@link #FLOWING_WATER}/{@link #FLOWING_FIRE}: the chain factor. */
    public static float chainFactor(LivingEntity caster) {
        DivineArtifact d = wielded(caster);
        return (has(d, FLOWING_WATER) || has(d, FLOWING_FIRE))
                ? 1.0F + 0.5F * d.property().get("chain", 1.0F) : 1.0F;
    }

    /** {@link #FLOWING_WATER}/{@link #FLOWING_FIRE}: the blade's element, or null. */
    public static ElementTable.@Nullable Element affinity(DivineArtifact d) {
        return switch (d.property().id()) {
            case FLOWING_WATER -> ElementTable.Element.WATER;
            case FLOWING_FIRE -> ElementTable.Element.FIRE;
            default -> null;
        };
    }

    /** {@link #REFUSES_ALIGNMENT}: whether the blade rejects its holder. A judgement
     *  {@code demonic} value above 0.5 rejects demonic holders, otherwise righteous ones. */
    public static boolean rejects(LivingEntity holder, ItemStack stack) {
        if (!(holder instanceof ServerPlayer p)) return false;
        if (Artifacts.mark(stack) == null) return false;
        DivineArtifact d = Artifacts.def(p.level().registryAccess(), stack);
        if (d == null || !d.judgement().id().equals(REFUSES_ALIGNMENT)) return false;
        // A demonic value above 0.5 rejects demonic holders; 0.5 or below rejects righteous ones.
        // The default of 1.0 rejects demonic holders.
        return d.judgement().get("demonic", 1.0F) > 0.5F ? Demonic.is(p) : righteous(p);
    }

    /** Whether the stack is a marked artifact with {@link #SERPENT_TONGUE}. */
    public static boolean soulBound(RegistryAccess access, ItemStack stack) {
        if (Artifacts.mark(stack) == null) return false;
        DivineArtifact d = Artifacts.def(access, stack);
        return has(d, SERPENT_TONGUE);
    }

    /** Whether the artifact has {@link #FISH_GUT}. */
    public static boolean concealed(@Nullable DivineArtifact d) {
        return has(d, FISH_GUT);
    }

    private static @Nullable LivingEntity melee(DamageSource source) {
        // Counts as melee only when the causing entity is also the direct one, which excludes
        // projectiles and other indirect damage.
        return source.getEntity() instanceof LivingEntity a
                && source.getDirectEntity() == a ? a : null;
    }

    // ─── incoming: the damage bonuses ───────────────────────────────────────────────

    private static void incoming(LivingIncomingDamageEvent e) {
        LivingEntity attacker = melee(e.getSource());
        if (attacker == null || !(attacker.level() instanceof ServerLevel level)) return;
        DivineArtifact d = wielded(attacker);
        if (d == null) return;
        LivingEntity target = e.getEntity();

        float bonus = 1.0F;
        switch (d.property().id()) {
            case VICTORY_OVER_EVIL -> { if (evil(target)) bonus += d.property().get("bonus", 0.25F); }
            case VICTORY_OVER_RIGHTEOUS -> { if (righteous(target)) bonus += d.property().get("bonus", 0.25F); }
            // Fish gut multiplies instead of adds, so a target not watching the attacker takes
            // double damage by default.
            case FISH_GUT -> { if (!watching(target, attacker)) bonus *= d.property().get("factor", 2.0F); }
            case PAIR -> { if (pairWhole(level, attacker, d)) bonus += d.property().get("bonus", 0.15F); }
            default -> {}
        }
        // Resonance adds to whatever bonus the property gave; for example pair 0.15 plus resonance
        // 0.05 gives a factor of 1.2.
        if (RESONATING.containsKey(attacker.getUUID())) bonus += RESONANCE_BONUS;
        // The amount is rewritten only when some bonus applied.
        if (bonus != 1.0F) e.setAmount(e.getAmount() * bonus);
    }

    /** Is {@code e} alerted to {@code attacker}? A mob when it targets him; anything else
     *  when it last hurt him or was last hurt by him. */
    static boolean watching(LivingEntity e, LivingEntity attacker) {
        return e instanceof Mob m ? m.getTarget() == attacker
                : e.getLastHurtMob() == attacker || e.getLastHurtByMob() == attacker;
    }

    // ─── the mirage ─────────────────────────────────────────────────────────────────

    private static void defend(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The mirage only answers a blow that would kill: damage below current health passes
        // untouched.
        if (e.getAmount() < p.getHealth()) return;
        if (!(p.level() instanceof ServerLevel level)) return;

        // Only a held blade with the mirage property that answers its bearer.
        DivineArtifact d = null;
        // Both hands are scanned and a later hand overwrites an earlier match, so with two mirage
        // blades the offhand one supplies the reach, days and seconds.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(hand);
            DivineArtifact x = Artifacts.mark(s) != null && Binding.answers(p, s)
                    ? Artifacts.def(level.registryAccess(), s) : null;
            if (has(x, MIRAGE)) d = x;
        }
        if (d == null) return;

        // Cooldown in game days, timestamped on the player's persistent data.
        long now = level.getGameTime();
        // Absent a timestamp the default is half of Long.MIN_VALUE, so now - last stays far above
        // any cooldown without overflowing, and the first mirage always fires. Long.MIN_VALUE
        // itself would wrap the subtraction negative.
        long last = p.getPersistentData().getLongOr(MIRAGE_TAG, Long.MIN_VALUE / 2);
        // One game day is 24000 ticks, so the default of 8 days needs 192000 ticks between
        // mirages. The stamp is written before the teleport, so a failed landing search still
        // spends the cooldown.
        if (now - last < (long) (d.property().get("days", 8.0F) * 24000.0F)) return;
        p.getPersistentData().putLong(MIRAGE_TAG, now);
        e.setCanceled(true);

        // Step behind the facing, onto the first clear two-block gap above solid ground.
        Vec3 from = p.position();
        // Flattening the look vector drops pitch before normalizing; the result is scaled
        // negatively, so the step goes behind the player by reach blocks, 8 by default.
        Vec3 back = p.getLookAngle().multiply(1, 0, 1).normalize().scale(-d.property().get("reach", 8.0F));
        Vec3 to = from.add(back);
        BlockPos land = BlockPos.containing(to);
        // Searches from three blocks above the target spot down to four below, taking the highest
        // spot with two air blocks over a non-air block. When none is found the player lands at
        // the raw unadjusted position.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos c = land.above(dy);
            if (level.getBlockState(c).isAir() && level.getBlockState(c.above()).isAir()
                    && !level.getBlockState(c.below()).isAir()) {
                land = c;
                break;
            }
        }

        // Smoke and lavender dust where the player stood.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1.0, from.z, 30, 0.3, 0.6, 0.3, 0.02);
        level.sendParticles(new DustParticleOptions(0x9C7CD8, 1.6F), from.x, from.y + 1.0, from.z, 40, 0.4, 0.8, 0.4, 0.0);
        p.teleportTo(land.getX() + 0.5, land.getY(), land.getZ() + 0.5);
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                (int) (20.0F * d.property().get("seconds", 3.0F)), 0, false, false, true));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2F, 0.8F);
        p.sendSystemMessage(Component.translatable("murimcraft.artifact.shenyuan.mirage")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    // ─── struck: serpent venom and the joint strike ─────────────────────────────────

    private static void struck(LivingDamageEvent.Post e) {
        LivingEntity attacker = melee(e.getSource());
        if (attacker == null || !(attacker.level() instanceof ServerLevel level)) return;
        if (e.getInflictedDamage() <= 0.0F) return;
        DivineArtifact d = wielded(attacker);
        if (d == null) return;
        LivingEntity target = e.getEntity();

        if (has(d, SERPENT_TONGUE) && target.isAlive()) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON,
                    (int) (20.0F * d.property().get("seconds", 4.0F)), (int) d.property().get("level", 1.0F)), attacker);
        }

        if (has(d, PAIR) && target.isAlive() && !landing) joint(level, attacker, target, d, e.getInflictedDamage());
    }

    /**
     * Whether the pair is whole: the partner blade in the holder's offhand, or held by a
     * sworn living player within {@code range}.
     */
    public static boolean pairWhole(ServerLevel level, LivingEntity holder, DivineArtifact d) {
        if (d.pair().isEmpty()) return false;
        Identifier other = d.pair().get();
        // The offhand check runs before the range search and needs no second player.
        if (is(holder.getOffhandItem(), other)) return true;
        double range = d.property().get("range", 32.0F);
        for (ServerPlayer p : level.players()) {
            // Range is compared squared; the default of 32 blocks means 1024 squared blocks. The
            // holder himself and dead players are skipped.
            if (p == holder || !p.isAlive() || p.distanceToSqr(holder) > range * range) continue;
            if ((is(p.getMainHandItem(), other) || is(p.getOffhandItem(), other)) && sworn(holder, p)) return true;
        }
        return false;
    }

    /** Same sect when both have one; otherwise neither was last hurt by the other. */
    static boolean sworn(LivingEntity a, LivingEntity b) {
        Optional<Identifier> sa = a.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(a).sect() : Optional.empty();
        Optional<Identifier> sb = b.hasData(MurimAttachments.CULTIVATION) ? MurimAttachments.get(b).sect() : Optional.empty();
        if (sa.isPresent() && sb.isPresent()) return sa.equals(sb);
        // Without a sect on both sides, two entities count as sworn unless either was last hurt by
        // the other. Entities that never fought, or a player next to any stranger, pass.
        return a.getLastHurtByMob() != b && b.getLastHurtByMob() != a;
    }

    private static boolean is(ItemStack stack, Identifier id) {
        ArtifactMark m = Artifacts.mark(stack);
        return m != null && m.id().equals(id);
    }

    // ─── the joint strike ───────────────────────────────────────────────────────────

    private static final float PENDING_JOINT_DELAY_TICKS = 11.0F; // 0.55s

    /** A joint strike waiting to land: the target, the damage and the game time it lands. */
    private record Pending(ServerLevel level, LivingEntity attacker, LivingEntity target,
                           float amount, long at) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    /** Set while the tick lands a pending joint strike, so that strike is not taken as a blow. */
    private static boolean landing;

    /**
     * A blow answering the previous one on the same target within {@code window} ticks —
     * from the partner blade in another hand, or the holder's own blow more than four ticks
     * later with the partner in his offhand — schedules an extra strike of {@code joint}
     * × the blow, with effects by alignment.
     */
    private static void joint(ServerLevel level, LivingEntity attacker, LivingEntity target,
                              DivineArtifact d, float blow) {
        long now = level.getGameTime();
        // Reads the mark of the main-hand item without a null check; this relies on wielded having
        // returned a definition only for a marked main-hand blade.
        Identifier self = Artifacts.mark(attacker.getMainHandItem()).id();
        Blow last = LAST_BLOW.get(target.getUUID());
        // The new blow is recorded before the answer test, so a blow that fails to answer still
        // becomes the one the next blow can answer.
        LAST_BLOW.put(target.getUUID(), new Blow(attacker.getUUID(), now, self));
        // Pruning runs only once the map passes 256 targets, and then drops blows older than 200
        // ticks; below that size stale entries stay until overwritten or answered.
        if (LAST_BLOW.size() > 256) LAST_BLOW.entrySet().removeIf(en -> now - en.getValue().at > 200);

        boolean offHand = d.pair().isPresent() && is(attacker.getOffhandItem(), d.pair().get());
        boolean partner = last != null && d.pair().isPresent() && last.id.equals(d.pair().get())
                && !last.holder.equals(attacker.getUUID());
        // Gives up unless a previous blow exists, is no older than window ticks (30 by default),
        // and either came from another holder's partner blade or was this holder's own blow with
        // the same blade, more than four ticks back, while the partner is in his offhand.
        if (last == null || now - last.at > d.property().get("window", 30.0F)
                || !(partner || (offHand && last.holder.equals(attacker.getUUID())
                        && last.id.equals(self) && now - last.at > 4))) return;

        // Clearing the entry means the extra strike cannot itself be answered, and a third blow
        // must start a fresh pair.
        LAST_BLOW.remove(target.getUUID()); // one strike, one answer
        boolean ghosts = d.alignment() == DivineArtifact.Alignment.DEMONIC;
        // With the default joint of 0.5, a 10-damage blow schedules a 5-damage extra strike.
        float extra = blow * d.property().get("joint", 0.5F);

        // Landed later from the tick, not from inside this damage event.
        PENDING.add(new Pending(level, attacker, target, extra, now + (long) PENDING_JOINT_DELAY_TICKS));

        Vec3 c = target.position().add(0, target.getBbHeight() * 0.6, 0);
        if (ghosts) {
            // Weakens and slows the unallied around the target.
            level.sendParticles(ParticleTypes.SCULK_SOUL, c.x, c.y, c.z, 30, 0.6, 0.6, 0.6, 0.05);
            level.sendParticles(new DustParticleOptions(0xB01020, 1.8F), c.x, c.y, c.z, 30, 0.8, 0.6, 0.8, 0.0);
            level.playSound(null, target.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 1.4F);
            level.playSound(null, target.blockPosition(), SoundEvents.GHAST_SCREAM, SoundSource.PLAYERS, 1.0F, 0.6F);
            double r = d.property().get("shriek", 6.0F);
            for (LivingEntity x : level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(r),
                    o -> o != attacker && o.isAlive() && !o.isAlliedTo(attacker)
                            && !(o instanceof Player q && sworn(attacker, q)))) {
                x.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), attacker);
                x.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), attacker);
            }
        } else {
            level.sendParticles(new DustParticleOptions(0xFFE6A0, 1.6F), c.x, c.y, c.z, 30, 0.5, 0.5, 0.5, 0.0);
            level.sendParticles(new DustParticleOptions(0xA8C4FF, 1.6F), c.x, c.y, c.z, 30, 0.5, 0.5, 0.5, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 24, 0.3, 0.6, 0.3, 0.12);
            level.playSound(null, target.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.2F, 1.2F);
        }
        Component line = Component.translatable(ghosts
                        ? "murimcraft.artifact.pair.joint.ghosts"
                        : "murimcraft.artifact.pair.joint.yin_yang")
                .withStyle(ghosts ? ChatFormatting.DARK_RED : ChatFormatting.GOLD);
        for (ServerPlayer p : level.players()) {
            // Only players within 24 blocks of the target see the action-bar line; the comparison
            // is on squared distance.
            if (p.distanceToSqr(target) < 24 * 24) p.sendSystemMessage(line, true);
        }
    }

    private record Blow(UUID holder, long at, Identifier id) {}

    // ─── the anvil ──────────────────────────────────────────────────────────────────

    private static void anvil(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // Only the main-hand interaction is handled, so one right-click never strikes twice.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!level.getBlockState(e.getPos()).is(SmithyBlocks.ANVIL.get())) return;
        if (!strikeTogether(level, p, e.getPos())) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS_SERVER);
    }

    /**
     * A pair blade in hand and its partner in the offhand, struck on the anvil: the demonic
     * pair gives up the SLAG page, the other the MO_YE page, unless the player already knows
     * or carries it.
     *
     * @return whether the strike was consumed (the event cancels only then).
     */
    public static boolean strikeTogether(ServerLevel level, ServerPlayer p, BlockPos anvil) {
        DivineArtifact d = wielded(p);
        if (!has(d, PAIR) || d.pair().isEmpty() || !is(p.getOffhandItem(), d.pair().get())) return false;

        ConvergenceCondition.CanonChapter page = d.alignment() == DivineArtifact.Alignment.DEMONIC
                ? ConvergenceCondition.CanonChapter.SLAG : ConvergenceCondition.CanonChapter.MO_YE;

        Vec3 c = Vec3.atCenterOf(anvil).add(0, 0.7, 0);
        level.playSound(null, anvil, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 1.0F, 1.6F);
        level.playSound(null, anvil, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.4F,
                page == ConvergenceCondition.CanonChapter.SLAG ? 0.5F : 1.0F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 40, 0.3, 0.1, 0.3, 0.5);

        // A page the player already knows, by its canon bit, or carries in any slot consumes the
        // strike but gives nothing.
        if (((SmithMastery.of(p).canon() & page.bit()) != 0) || hasPage(p, page)) {
            p.sendSystemMessage(Component.translatable("murimcraft.artifact.pair.page_known")
                    .withStyle(ChatFormatting.GRAY), true);
            return true;
        }
        // Give up the page, dropping it when the inventory is full.
        ItemStack sheet = new ItemStack(ConvergenceItems.item(page).get());
        // When the inventory cannot take the sheet it is dropped at the player instead of lost.
        if (!p.getInventory().add(sheet)) p.drop(sheet, false, Prediction.PREDICTED);
        level.sendParticles(page == ConvergenceCondition.CanonChapter.SLAG ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.END_ROD,
                c.x, c.y, c.z, 30, 0.3, 0.4, 0.3, 0.05);
        p.sendSystemMessage(Component.translatable("murimcraft.artifact.pair.page")
                .withStyle(ChatFormatting.GOLD));
        Murimcraft.LOGGER.info("MURIM_ARTIFACT {} gave up the page {} to {}",
                d.item(), page.id(), p.getName().getString());
        return true;
    }

    private static boolean hasPage(ServerPlayer p, ConvergenceCondition.CanonChapter page) {
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof CanonChapterItem c
                    && c.chapter() == page) return true;
        }
        return false;
    }

    // ─── dawn ───────────────────────────────────────────────────────────────────────

    /**
     * The dawn's judgements from the holder's seat: {@link #DISLOYALTY} costs standing with
     * the holder's faction; {@link #SEEKS_PAIR} tells the holder where the partner blade is.
     */
    static void dawn(MinecraftServer server, ArtifactLedger.Row row, ServerPlayer holder,
                     DivineArtifact def) {
        switch (def.judgement().id()) {
            case DISLOYALTY -> Factions.affiliation(holder).ifPresent(f -> {
                int v = Factions.get(holder).get(f);
                Factions.set(holder, f, v - (int) def.judgement().get("standing", 2.0F));
                holder.sendSystemMessage(Component.translatable(
                                "murimcraft.artifact.yuchang.disloyal")
                        .withStyle(ChatFormatting.DARK_GRAY));
            });
            case SEEKS_PAIR -> def.pair().ifPresent(other ->
                    holder.sendSystemMessage(seek(server, holder, def, other)));
            default -> {}
        }
    }

    /** The direction to the partner: its lowest-copy ledger row that is not lost, when that
     *  row is in the holder's dimension. */
    static Component seek(MinecraftServer server, ServerPlayer holder, DivineArtifact def,
                          Identifier other) {
        Component name = Component.translatable("murimcraft.artifact.name." + def.item().getPath());
        ArtifactLedger.Row best = null;
        for (ArtifactLedger.Row r : ArtifactLedger.get(server).rows()) {
            if (!r.id().equals(other) || r.state() == ArtifactLedger.State.LOST) continue;
            // With several live copies of the partner, the lowest copy number wins.
            if (best == null || r.copy() < best.copy()) best = r;
        }
        // A partner in another dimension reads as not found rather than giving a misleading
        // bearing.
        if (best == null || !best.dim().equals(ArtifactTracking.dim(holder.level()))) {
            return Component.translatable("murimcraft.artifact.pair.seeks_none", name)
                    .withStyle(ChatFormatting.GRAY);
        }
        BlockPos to = best.blockPos();
        return Component.translatable("murimcraft.artifact.pair.seeks",
                        name, compass(to.getX() - holder.getX(), to.getZ() - holder.getZ()))
                .withStyle(ChatFormatting.GOLD);
    }

    /** The eight-direction readout, as the keys {@code murimcraft.compass.*}. */
    public static Component compass(double dx, double dz) {
        String[] dirs = {"south", "south_west", "west", "north_west",
                "north", "north_east", "east", "south_east"};
        // atan2(-dx, dz) gives 0 for due south (+z), 90 for west, 180 or -180 for north; this
        // matches the order of dirs.
        double deg = Math.toDegrees(Math.atan2(-dx, dz));
        // Each direction covers 45 degrees; floorMod folds negatives, so -90 (east) gives index 6.
        int i = Math.floorMod((int) Math.round(deg / 45.0), 8);
        return Component.translatable("murimcraft.compass." + dirs[i]);
    }

    // ─── death: feeding, the twin duel and the oathbreaker ──────────────────────────

    private static void death(LivingDeathEvent e) {
        // A feeding blade anywhere in the dead player's inventory takes inner qi.
        if (e.getEntity() instanceof ServerPlayer p && p.level() instanceof ServerLevel level) {
            var inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                DivineArtifact d = Artifacts.mark(s) == null ? null
                        : Artifacts.def(level.registryAccess(), s);
                if (d == null || !d.judgement().id().equals(FEEDS)) continue;
                float years = d.judgement().get("years", 1.0F);
                // Inner qi drops by years but not below zero, and current qi is capped to the new
                // inner qi, so qi never exceeds it.
                MurimAttachments.update(p, c -> c.withInnerQi(Math.max(0.0F, c.innerQi() - years))
                        .withQi(Math.min(c.qi(), Math.max(0.0F, c.innerQi() - years))));
                p.sendSystemMessage(Component.translatable("murimcraft.artifact.shexin.feeds")
                        .withStyle(ChatFormatting.DARK_GREEN));
                // Only the first feeding blade found takes a meal, however many the player
                // carries.
                break; // one blade, one meal
            }
        }

        // Only direct kills count: the killer must also be the direct entity, so projectiles are
        // excluded.
        if (e.getSource().getEntity() instanceof ServerPlayer killer
                && e.getSource().getDirectEntity() == killer) {
            DivineArtifact d = wielded(killer);
            if (d == null) return;
            // A player holding the killer's twin blade fell: path points for the duel.
            if (e.getEntity() instanceof ServerPlayer victim
                    && d.twin().isPresent() && (is(victim.getMainHandItem(), d.twin().get())
                    || is(victim.getOffhandItem(), d.twin().get()))) {
                float points = WeaponPaths.award(killer, WeaponPaths.heldPath(killer), "twin_duel", 1.0F, null);
                killer.sendSystemMessage(Component.translatable(
                                "murimcraft.artifact.resonance.duel", killer.getMainHandItem().getHoverName())
                        .withStyle(ChatFormatting.GOLD));
                Murimcraft.LOGGER.info("MURIM_ARTIFACT twin duel: {} over {} ({} path points)",
                        killer.getName().getString(), victim.getName().getString(), points);
            }
            // Killing a sect brother with an oathbreaker-judging blade adds a strike to its row.
            if (d.judgement().id().equals(LEAVES_OATHBREAKER) && brother(killer, e.getEntity())) {
                MinecraftServer server = killer.level().getServer();
                ArtifactLedger ledger = ArtifactLedger.get(server);
                // The strike goes to the main-hand stack's ledger row; when the stack has no valid
                // row nothing is recorded.
                ArtifactLedger.Row row = ArtifactTracking.valid(ledger, killer.getMainHandItem());
                if (row != null) ledger.put(row.withCounts(row.strikes() + 1, row.kills()));
            }
            return;
        }
    }

    /** Whether {@code dead} shares the killer's sect. Unlike {@code sworn}, there is no
     *  exemption for those without a sect. */
    static boolean brother(ServerPlayer killer, LivingEntity dead) {
        Optional<Identifier> mine = MurimAttachments.get(killer).sect();
        if (mine.isEmpty()) return false;
        if (dead instanceof SectVillager v) return v.sect().equals(mine.get());
        return dead.hasData(MurimAttachments.CULTIVATION)
                && MurimAttachments.get(dead).sect().equals(mine);
    }

    // ─── the tick: pending joint strikes and the resonance sweep ────────────────────

    private static void tick(ServerTickEvent.Post e) {
        // The joint strike lands late, outside the damage event (see joint).
        if (!PENDING.isEmpty()) {
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // Entries not yet due are kept; due entries are removed before the liveness check,
                // so a strike whose target or attacker has died is dropped, not retried.
                if (p.level.getGameTime() < p.at) continue;
                it.remove();
                if (!p.target.isAlive() || !p.attacker.isAlive()) continue;
                // Player attackers get a player-attack source, others a mob-attack source, so the
                // later damage is credited to the attacker.
                DamageSource source = p.attacker instanceof Player pl
                        ? p.level.damageSources().playerAttack(pl)
                        : p.level.damageSources().mobAttack(p.attacker);
                landing = true;
                try {
                    p.target.hurtServer(p.level, source, p.amount);
                } finally {
                    landing = false;
                }
            }
        }
        // Runs once a second at a fixed phase of 7 within each 20 ticks, offsetting it from other
        // once-a-second work.
        if (e.getServer().getTickCount() % 20 == 7) sweep(e.getServer());
    }

    /** Recompute every player's twin resonance. */
    public static void sweep(MinecraftServer server) {
        // Cleared first so a player who moves away or lowers the blade stops resonating at the
        // next sweep; between sweeps the flag can lag by up to a second.
        RESONATING.clear();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Resonance needs two players, so with fewer the map just stays empty.
        if (players.size() < 2) return;
        for (ServerPlayer a : players) {
            DivineArtifact d = wielded(a);
            if (d == null || d.twin().isEmpty()) continue;
            for (ServerPlayer b : players) {
                // Same-level check comes first because distance across dimensions is not
                // meaningful.
                if (b == a || b.level() != a.level() || !b.isAlive()) continue;
                if (b.distanceToSqr(a) > RESONANCE_RANGE * RESONANCE_RANGE) continue;
                // Only the partner's main hand counts here, unlike pairWhole, which also accepts
                // the offhand.
                if (!is(b.getMainHandItem(), d.twin().get())) continue;
                RESONATING.put(a.getUUID(), b.getUUID());
                // Glow and motes in the blade's colour.
                a.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false));
                ServerLevel level = a.level();
                Vec3 c = a.position().add(0, 1.2, 0);
                int colour = d.alignment() == DivineArtifact.Alignment.DEMONIC ? 0xB01020 : 0xFFE6A0;
                level.sendParticles(new DustParticleOptions(colour, 1.2F),
                        c.x, c.y, c.z, 6, 0.4, 0.5, 0.4, 0.0);
            }
        }
    }

    /** Is {@code p} resonating with a twin right now? */
    public static boolean resonating(ServerPlayer p) {
        return RESONATING.containsKey(p.getUUID());
    }

    // ─── affinity ───────────────────────────────────────────────────────────────────

    /** Stores the blade's element affinity on the stack, when it has one. */
    static void bake(DivineArtifact d, ItemStack stack) {
        ElementTable.Element el = affinity(d);
        if (el != null) stack.set(RareMetals.FORGE_AFFINITY.get(), el);
    }
}
