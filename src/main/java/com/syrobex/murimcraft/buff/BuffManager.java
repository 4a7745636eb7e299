/*
 * Registers a per-entity buff attachment and drives it from server-side entity events. The
 * attachment is saved only when it holds something, and it is synced through Broadcast::visibleTo.
 * On each server tick of a living entity that carries it, tick drops expired entries, charges the
 * summed qi drain every 20 ticks and writes the result through update. When an entity joins a
 * level, the movement-speed modifier is rebuilt from the stored set. start and avatar build
 * entries from technique parameters, while get, active and lookTier only read.
 */
package com.syrobex.murimcraft.buff;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Mounts and ticks the buff attachment.
 */
public final class BuffManager {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Empty sets fail the serialize predicate, so an entity with no buffs writes nothing to its
     * save.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Buffs>> TYPE = TYPES.register("buffs", () ->
            AttachmentType.builder(() -> Buffs.EMPTY)
                    .serialize(Buffs.MAP_CODEC, b -> !b.empty())
                    .sync(Broadcast::visibleTo, ByteBufCodecs.fromCodecWithRegistries(Buffs.CODEC))
                    .build());

    /**
     * Keys the single movement-speed modifier this class owns; removing by this id before adding
     * keeps at most one on the entity.
     */
    static final Identifier SPEED = Identifier.fromNamespaceAndPath("murimcraft", "buff_speed");

    private BuffManager() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            // Entities without the attachment, and all client-side ticks, are skipped; the work is
            // timed under the OTHER section.
            if (e.getEntity() instanceof LivingEntity l && l.level() instanceof ServerLevel level && l.hasData(TYPE)) {
                long t0 = TickTimings.open();
                tick(level, l);
                TickTimings.close(Section.OTHER, t0);
            }
        });
        // Re-apply the speed modifier on joining a level; transient modifiers are not saved.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Runs only server-side and rebuilds from whatever set the entity loaded with.
            if (!e.getLevel().isClientSide() && e.getEntity() instanceof LivingEntity l && l.hasData(TYPE)) speed(l, get(l));
        });
    }

    /** The buffs of an entity — empty when it has none, so every reader can call this blindly. */
    public static Buffs get(LivingEntity entity) {
        return entity.getExistingData(TYPE).orElse(Buffs.EMPTY);
    }

    /** Rewrite the buffs and mirror the speed factor onto the movement attribute. Returns the result. */
    public static Buffs update(LivingEntity entity, UnaryOperator<Buffs> change) {
        Buffs old = get(entity);
        Buffs next = change.apply(old);
        // Record equality compares the list and the avatar by value, so a change that produces an
        // equal set skips the write and the speed refresh.
        if (next.equals(old)) return old;
        // Removing rather than storing EMPTY makes hasData false, which stops the tick listener
        // from running for this entity.
        if (next.empty()) entity.removeData(TYPE);
        else entity.setData(TYPE, next);
        // Exact float comparison: the modifier is rebuilt only when the combined speed product
        // differs.
        if (next.speed() != old.speed()) speed(entity, next);
        return next;
    }

    /**
     * Lay a technique on as a buff built from its parameters.
     */
    public static void start(LivingEntity entity, Identifier id, Technique t, long now) {
        // A duration of 0 or less gives until 0, a toggle; for example, duration 100 cast at game
        // time 5000 gives until 5100.
        int duration = Math.round(t.param("duration", 0.0f));
        Buffs.Buff buff = new Buffs.Buff(id, t.sect(),
                duration > 0 ? now + duration : 0L,
                t.param("cost_mult", 1.0f),
                t.param("regen_mult", 1.0f),
                t.param("drain_per_s", 0.0f),
                // Whole steps only, capped at 3.
                Math.min(3, Math.round(t.param("look_tier_bonus", 0.0f))),
                t.param("outgoing_mult", 1.0f),
                t.param("incoming_mult", 1.0f),
                t.param("speed_mult", 1.0f));
        update(entity, b -> b.with(buff));
    }

    /** Mount the avatar — replaces whatever was riding. */
    public static void avatar(LivingEntity entity, Identifier id, Technique t, long now) {
        // Clamped to at least one tick, so an avatar always has an end time; a missing duration
        // lasts exactly one tick.
        int duration = Math.max(1, Math.round(t.param("duration", 1.0f)));
        update(entity, b -> b.withAvatar(Optional.of(new Buffs.Avatar(id, now + duration, t.param("scale", 1.0f)))));
    }

    public static boolean active(LivingEntity entity, Identifier source) {
        return get(entity).get(source).isPresent();
    }

    /**
     * The tier the sword looks like, raised by the look bonus of the buffs and capped at the top tier.
     */
    public static @Nullable SwordTier lookTier(LivingEntity entity, @Nullable SwordTier tier) {
        int bonus = get(entity).lookTier();
        if (bonus == 0 || tier == null) return tier;
        // The bonus is added to the tier's ordinal and clamped to the last constant; for example,
        // ordinal 2 with bonus 3 among four tiers gives min(3, 5) = 3.
        return SwordTier.values()[Math.min(SwordTier.values().length - 1, tier.ordinal() + bonus)];
    }

    private static void tick(ServerLevel level, LivingEntity entity) {
        long now = level.getGameTime();
        // Expiry is checked against the level's game time, the same clock that start and avatar
        // use to set until.
        Buffs buffs = get(entity).expired(now);

        // Drain is paid from qi once a second.
        if (entity.tickCount % 20 == 0 && buffs.drain() > 0 && entity.hasData(MurimAttachments.CULTIVATION)) {
            float cost = buffs.drain();
            if (MurimAttachments.get(entity).qi() >= cost && cost > 0) {
                MurimAttachments.update(entity, c -> c.withQi(c.qi() - cost));
            } else {
                // Cannot pay — drop every draining buff.
                buffs = new Buffs(buffs.buffs().stream().filter(b -> b.drain() <= 0).toList(), buffs.avatar());
            }
        }
        // The copy is needed because buffs is reassigned above, and the lambda requires an
        // effectively final value.
        Buffs next = buffs;
        update(entity, b -> next);
    }

    private static void speed(LivingEntity entity, Buffs b) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // Entities without a movement-speed attribute get no modifier.
        if (speed == null) return;
        speed.removeModifier(SPEED);
        if (b.speed() != 1.0f) {
            // The amount is factor minus one under ADD_MULTIPLIED_TOTAL; a factor of 1.5 adds 0.5,
            // scaling the final speed by 1.5. Transient modifiers are not saved, which is why the
            // join listener reapplies it.
            speed.addTransientModifier(new AttributeModifier(SPEED, b.speed() - 1.0f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
