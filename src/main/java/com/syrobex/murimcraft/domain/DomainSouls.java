package com.syrobex.murimcraft.domain;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.fx.MurimParticles;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The {@link Domain.Souls} and evaporation rules of live domains: a living
 * entity other than the owner that dies inside a domain with souls leaves a
 * soul that drifts to the domain's owner and grants them a share of their
 * inner qi, scaled by the dead entity's max health and realm
 * (the {@code * (1 + realm/2)}). In an evaporating domain, emptying a water
 * bucket just hisses away.
 */
final class DomainSouls {

    private DomainSouls() {}

    /**
     * Hard cap on live souls across the level; once reached, further deaths spawn nothing until
     * old souls are absorbed or dissolve.
     */
    static final int MAX_SOULS = 128;
    /** Ticks spent holding at the death point before drifting to the owner. */
    static final int CORPSE_TICKS = 20;
    /** Souls fade after this many ticks. */
    static final int MAX_AGE = 600;

    /**
     * Mutable per-soul state advanced by tick; only pos, vel and age change after spawning.
     */
    static final class Soul {
        final UUID owner;
        Vec3 pos;
        Vec3 vel = Vec3.ZERO;
        final float qiPercent;
        final float range;
        int age;

        Soul(UUID owner, Vec3 pos, float qiPercent, float range) {
            this.owner = owner;
            this.pos = pos;
            this.qiPercent = qiPercent;
            this.range = range;
        }
    }

    /** The domain style's rules, or null when the style is not registered. */
    private static Domain rules(ServerLevel level, ActiveDomain d) {
        return level.registryAccess().lookupOrThrow(MurimRegistries.DOMAIN).getValue(d.spec.style());
    }

    /** Someone other than the owner dies inside a live domain with souls → a soul spawns. */
    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity dead = event.getEntity();
        DomainManager manager = DomainManager.get(level);
        long now = level.getGameTime();
        for (ActiveDomain d : manager.live(now)) {
            Domain rules = rules(level, d);
            if (rules == null || rules.souls().isEmpty()) continue;
            // The owner's own death never feeds their domain, and the death position must be
            // inside the domain at this game time.
            if (d.spec.owner().equals(dead.getUUID()) || !d.inside(dead.position(), now)) continue;
            // Returning rather than continuing stops the loop too, since no other domain could add
            // a soul either.
            if (manager.souls.size() >= MAX_SOULS) return;
            // Percent of inner qi per 20 hp of the dead entity, boosted by its realm.
            int realm = MurimAttachments.get(dead).realm();
            // Example: qiPer20hp 2, max health 40, realm 3 gives 2 * 40 / 20 * (1 + 1.5) = 10
            // percent. Realm 0 leaves the factor at 1.
            float basePct = rules.souls().get().qiPer20hp() * dead.getMaxHealth() / 20F * (1 + realm / 2F);
            // Cap a single soul's payout at 25%.
            float pct = Math.min(basePct, 25F);
            // Start a little above the death point so it visibly leaves.
            manager.souls.add(new Soul(d.spec.owner(),
                    dead.position().add(0, dead.getBbHeight() * 0.5, 0),
                    pct, rules.souls().get().range()));
            // One soul per death even when several souls domains overlap; the first live domain in
            // iteration order wins.
            return;
        }
    }

    /**
     * Soul drift: after holding at the death point, each soul homes in on its
     * owner and is absorbed on arrival; it dissolves when the owner is gone,
     * out of range, or the soul is older than {@link #MAX_AGE}.
     */
    static void tick(ServerLevel level, DomainManager manager) {
        Iterator<Soul> it = manager.souls.iterator();
        while (it.hasNext()) {
            Soul s = it.next();
            s.age++;
            // With CORPSE_TICKS 20 the soul holds through ages 1..20 and first moves at age 21,
            // with puffs on even ages only.
            if (s.age <= CORPSE_TICKS) { // hold at the death point first
                if (s.age % 2 == 0)
                    MurimParticles.decorShown(level, ParticleTypes.SOUL, s.pos.x, s.pos.y, s.pos.z, 1, 0.25, 0.3, 0.25, 0.01);
                continue;
            }
            // A missing, non-living or dead owner leaves target null, which dissolves the soul
            // below.
            LivingEntity owner = level.getEntity(s.owner) instanceof LivingEntity living && living.isAlive() ? living : null;
            Vec3 target = owner == null ? null
                    : owner.position().add(0, owner.getBbHeight() * 0.6, 0);
            // Dissolve: target gone, out of range, or too old →
            // burst into soul particles and vanish.
            if (target == null || target.distanceTo(s.pos) > s.range || s.age > MAX_AGE) {
                MurimParticles.decorShown(level, ParticleTypes.SOUL, s.pos.x, s.pos.y, s.pos.z, 4, 0.2, 0.3, 0.2, 0.02);
                it.remove();
                continue;
            }
            Vec3 toward = target.subtract(s.pos);
            // The arrival radius of 0.9 is well above the per-tick pull of 0.06, so a soul closing
            // in reaches it before overshooting far.
            if (toward.length() < 0.9) {
                absorb(level, owner, s);
                it.remove();
                continue;
            }
            // Damped velocity plus a steady pull toward the owner.
            s.vel = s.vel.scale(0.92).add(toward.normalize().scale(0.06));
            s.pos = s.pos.add(s.vel);
            MurimParticles.decorShown(level, ParticleTypes.SOUL_FIRE_FLAME, s.pos.x, s.pos.y, s.pos.z, 1, 0.05, 0.05, 0.05, 0.0);
            if (s.age % 3 == 0)
                MurimParticles.decorShown(level, ParticleTypes.SOUL, s.pos.x, s.pos.y, s.pos.z, 1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /** The owner takes the soul in: qi grant as a percent of inner qi + vanilla puff. */
    private static void absorb(ServerLevel level, LivingEntity owner, Soul s) {
        // The grant is a percent of inner qi added to current qi, e.g. innerQi 200 at 10 percent
        // adds 20.
        MurimAttachments.update(owner, c -> c.withQi(c.qi() + c.innerQi() * s.qiPercent / 100F));
        Vec3 at = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        MurimParticles.decorShown(level, ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 10, 0.35, 0.5, 0.35, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 0.8F,
                0.7F + level.getRandom().nextFloat() * 0.2F);
    }

    /** Does {@code at} fall in a live evaporating domain? */
    static boolean evaporates(ServerLevel level, Vec3 at) {
        long now = level.getGameTime();
        for (ActiveDomain d : DomainManager.get(level).live(now)) {
            Domain rules = rules(level, d);
            // Any one matching domain is enough; unregistered styles are skipped.
            if (rules == null || !rules.evaporate() || !d.inside(at, now)) continue;
            return true;
        }
        return false;
    }

    /**
     * A water bucket used inside a live evaporating domain hisses to nothing:
     * no water is placed and the player gets an empty bucket back.
     */
    private static void onBucket(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getItemStack().is(Items.WATER_BUCKET)) return;
        Player player = event.getEntity();
        // The targeted block, else the player's own position.
        HitResult hit = player.pick(player.blockInteractionRange(), 0, false);
        // A miss or entity hit falls back to the player's feet, so standing in the domain still
        // evaporates.
        Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : player.position();
        if (!evaporates(level, at)) return;
        // Cancelling with SUCCESS stops vanilla placing water while still counting the use as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        BlockPos pos = BlockPos.containing(at);
        // The vanilla evaporation hiss.
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F,
                2.6F + (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.8F);
        MurimParticles.decorShown(level, ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, 8, 0.3, 0.3, 0.3, 0.0);
        // Creative-style players keep their water bucket; others get an empty one in the hand they
        // used.
        if (!player.hasInfiniteMaterials())
            player.setItemInHand(event.getHand(), new ItemStack(Items.BUCKET));
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(DomainSouls::onDeath);
        NeoForge.EVENT_BUS.addListener(DomainSouls::onBucket);
    }
}
