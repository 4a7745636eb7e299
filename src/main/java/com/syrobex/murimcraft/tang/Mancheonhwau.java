package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.ActiveCast;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.entity.QiProjectile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The ten thousand flowers of the Tang clan. The caster rises while channeling,
 * then a falling projectile is dropped onto every marked enemy at once. Once the
 * book is understood well enough, the caster picks one of four branches with
 * shift-use.
 */
public final class Mancheonhwau {

    private Mancheonhwau() {
    }

    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "tang_mancheonhwau");
    /** The flower cap outside the thunder branch (thunder's is 16). */
    public static final int MARK_CAP = 64;
    /** Search radius around the caster. */
    public static final double RANGE = 24.0D;

    public enum Branch {
        BASE,    // plain drop on every mark
        SWARM,   // stronger drops; the caster is weakened while channeling
        THUNDER, // fewer marks, each drop chains
        SENSES;  // the caster is poisoned, slowed and left nauseous

        public Branch next() {
            // Wraps from SENSES back to BASE.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** The choice persists (attachment, copy-on-death). */
    public record Choice(int branch) {
        static final MapCodec<Choice> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 3).optionalFieldOf("branch", 0).forGetter(Choice::branch)
        ).apply(i, Choice::new));

        public Branch reading() {
            // floorMod keeps any stored value, negative ones too, inside the enum; the codec only
            // accepts 0 to 3.
            return Branch.values()[Math.floorMod(branch, Branch.values().length)];
        }
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Choice>> CHOICE =
            TYPES.register("tang_mancheon_branch", () ->
                    AttachmentType.builder(() -> new Choice(0)).serialize(Choice.CODEC).copyOnDeath().build());

    /** The height each caster's channel started from; the rise is measured from it. */
    private static final Map<UUID, Double> RISE = new HashMap<>();
    private static final int LAND = 16;   // longest fall time in ticks
    private static final double RAIN = 12.0D; // blocks above each mark

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> RISE.clear());
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            if (!e.getLevel().isClientSide()) RISE.remove(e.getEntity().getUUID());
        });
    }

    public static boolean owns(ActiveCast cast) {
        return ID.equals(cast.id());
    }

    public static int cap(Branch branch) {
        return branch == Branch.THUNDER ? 16 : MARK_CAP;
    }

    /** Keeps at most {@code cap} entries, in order. */
    public static <T> List<T> fit(List<T> all, int cap) {
        // Returns an immutable copy either way, so callers cannot change the source list through
        // the result; a cap of zero gives an empty list.
        return all.size() <= cap ? List.copyOf(all) : List.copyOf(all.subList(0, cap));
    }

    /** The marks: alive, in range, not spectating and not allied to the caster,
     * nearest first, capped by the branch. */
    public static List<LivingEntity> marks(ServerLevel level, LivingEntity caster, Branch branch) {
        AABB box = caster.getBoundingBox().inflate(RANGE);
        List<LivingEntity> found = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive() && !e.isSpectator() && !ally(caster, e)));
        // Nearest first, so the cap drops the farthest marks.
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(caster)));
        return fit(found, cap(branch));
    }

    public static Branch branch(LivingEntity caster) {
        // Until the book is understood or adapted with mastery of at least 50, the stored choice
        // is ignored and BASE applies, even if a branch was saved earlier.
        return caster instanceof ServerPlayer player && ready(player)
                ? player.getData(CHOICE).reading()
                : Branch.BASE;
    }

    public static void choose(ServerPlayer player, Branch branch) {
        player.setData(CHOICE, new Choice(branch.ordinal()));
    }

    /** Shift-use at the start of the cast cycles to the next branch. */
    public static void began(LivingEntity caster) {
        // Each cast measures its rise from where it starts.
        RISE.remove(caster.getUUID());
        // Only shift-use at the start of a cast changes the branch; the cast still proceeds with
        // the new branch.
        if (caster instanceof ServerPlayer player && player.isShiftKeyDown() && ready(player)) {
            Branch next = player.getData(CHOICE).reading().next();
            choose(player, next);
            player.sendOverlayMessage(Component.translatable(
                    "murimcraft.tang.mancheon." + next.name().toLowerCase(Locale.ROOT)));
        }
    }

    /** Channels before the active tick and releases on it. Visual-only casts do nothing. */
    public static void tick(ActiveCast cast) {
        if (cast.visualsOnly()) {
            return;
        }
        // A negative active tick means still channeling, zero is the single release tick, and
        // later ticks do nothing.
        int k = cast.activeTick();
        if (k < 0) {
            channel(cast);
        } else if (k == 0) {
            release(cast);
        }
    }

    private static boolean ready(ServerPlayer player) {
        var books = MurimAttachments.books(player);
        var state = books.state(ID);
        return (state == BookStudies.State.UNDERSTOOD || state == BookStudies.State.ADAPTED)
                && books.mastery(ID) >= 50;
    }

    /** Allied entities, or two players of the same sect. */
    private static boolean ally(LivingEntity caster, LivingEntity other) {
        if (caster.isAlliedTo(other)) {
            return true;
        }
        // Sects only ally when both players carry cultivation data and the caster actually has a
        // sect, so two players with no sect are not allies.
        return caster instanceof Player a
                && other instanceof Player b
                && a.hasData(MurimAttachments.CULTIVATION)
                && b.hasData(MurimAttachments.CULTIVATION)
                && MurimAttachments.get(a).sect().isPresent()
                && MurimAttachments.get(a).sect().equals(MurimAttachments.get(b).sect());
    }

    /** The climb: up to two blocks above where the channel started, plus the
     * branch's effects on the caster. */
    private static void channel(ActiveCast cast) {
        LivingEntity caster = cast.caster();
        Branch branch = branch(caster);
        // The first channel tick fixes the base height, so later ticks rise toward the same
        // ceiling even while the caster is already moving up.
        double start = RISE.computeIfAbsent(caster.getUUID(), id -> caster.getY());
        if (caster.getY() < start + 2.0) {
            // rise 0.2 blocks per tick, never past the cap
            double y = Math.min(start + 2.0, caster.getY() + 0.2D);
            if (caster.isNoGravity()) {
                caster.setPos(caster.getX(), y, caster.getZ());
            } else {
                // Entities with gravity are pushed by velocity rather than moved directly, and the
                // velocity must be synced so the client sees the climb.
                caster.setDeltaMovement(caster.getDeltaMovement().x, 0.2D, caster.getDeltaMovement().z);
                caster.syncVelocity = true;
                caster.fallDistance = 0.0D; // the launch is not a fall
            }
        }
        if (branch == Branch.SWARM) {
            caster.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 15, 0, true, false, true));
        }
        if (branch == Branch.SENSES) {
            caster.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0, true, false, true));
            caster.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 3, true, false, true));
        }
    }

    /** The release: one falling projectile above each mark, all spawned at once. */
    private static void release(ActiveCast cast) {
        LivingEntity caster = cast.caster();
        // Cleared on release so the next channel measures its rise from the new height; the start
        // of each cast and the leave and stop listeners cover casts that never reach release.
        RISE.remove(caster.getUUID());
        Branch branch = branch(caster);
        if (branch == Branch.SENSES) {
            caster.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0));
        }
        // The nausea of the senses branch applies before this check, even when no drops are
        // spawned.
        if (!(cast.level() instanceof ServerLevel level)) {
            return;
        }
        List<LivingEntity> marked = marks(level, caster, branch);
        for (int i = 0; i < marked.size(); i++) {
            LivingEntity target = marked.get(i);
            // Marks past the eighth wrap around, so the ninth mark hangs like the first: i = 9
            // gives hang 1.
            int hang = i % 8;                                        // staggered in eight steps
            // Later hangs fall faster so drops land close together: hang 0 falls in 16 ticks, hang
            // 7 in 9; the floor of 4 only matters if LAND is lowered.
            int flight = Math.max(4, LAND - hang);                   // fall time in ticks
            Vec3 at = target.position().add(0.0, RAIN, 0.0);
            // Projectiles spawned where entities do not tick would hang in place, so those marks
            // get no drop.
            if (!level.isPositionEntityTicking(BlockPos.containing(at))) {
                continue;                                            // spot is not ticking entities
            }
            float damage = branch == Branch.SWARM ? cast.base() * 1.5F : cast.base();
            int chain = branch == Branch.THUNDER ? 3 : 0;
            // The fall speed is RAIN over flight, so each drop covers the twelve blocks in exactly
            // flight ticks; the lifetime adds the hang plus four spare ticks so the projectile is
            // not removed before it lands.
            QiProjectile shot = QiProjectile.of(level, caster, cast.id(), null, damage,
                            cast.technique().element(), at, new Vec3(0.0, -(RAIN / flight), 0.0),
                            hang + flight + 4)
                    .styled(hang, 0.0F, 0, chain, 0);
            level.addFreshEntity(shot);
        }
    }
}
