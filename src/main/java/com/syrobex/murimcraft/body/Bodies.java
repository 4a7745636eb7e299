package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.BodyAction;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.function.UnaryOperator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * The body systems' wiring: the {@code murimcraft:body} attachment holding
 * {@link BodyState}, the datapack registries, the action payload, the
 * once-a-second tick and the death handling.
 */
public final class Bodies {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    // Synced to its owner only; kept on death.
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BodyState>> BODY =
            TYPES.register("body", () -> OwnerOnlySync.owned(AttachmentType
                            .builder(() -> BodyState.EMPTY)
                            .serialize(BodyState.MAP_CODEC)
                            .copyOnDeath(),
                    BodyState.STREAM));

    private Bodies() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        TrainingPostBlock.register(modBus);
        BodyBlocks.register(modBus);

        // Datapack registries, synced to clients.
        modBus.addListener(NewDatapackRegistryEvent.class, e -> {
            // Each registry passes its codec twice, once for loading and once for the client sync
            // network form.
            e.worldRegistry(BodyRules.REGISTRY, BodyRules.CODEC, BodyRules.CODEC);
            e.worldRegistry(BodyProfile.REGISTRY, BodyProfile.CODEC, BodyProfile.CODEC);
            e.worldRegistry(BodyManual.REGISTRY, BodyManual.CODEC, BodyManual.CODEC);
            e.worldRegistry(SectBranch.REGISTRY, SectBranch.CODEC, SectBranch.CODEC);
        });

        // Body actions sent by the client, handled only for living server players.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToServer(BodyAction.TYPE, BodyAction.STREAM_CODEC, (BodyAction p, IPayloadContext ctx) -> {
                    // Payloads from dead players are dropped, so actions cannot run between death
                    // and respawn.
                    if (ctx.player() instanceof ServerPlayer sp && sp.isAlive()) {
                        BodyTraining.action(sp, p);
                    }
                }));

        // Once a second per living player.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // The offset of 10 ticks within each 20-tick second spreads this work away from other
            // systems that run on tick zero; work stops while the player is dead.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 10 && p.isAlive()) {
                long t = TickTimings.open();
                BodyLoop.second(p);
                TickTimings.close(Section.CULTIVATION, t);
            }
        });

        // Lowest priority lets other listeners cancel the death first; cancelled deaths are
        // skipped.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Bodies::onDeath);

        BodyTraining.register();
        BodyEffects.register();
        BodyManuals.register();
        Branches.register();
        Baths.register();
    }

    public static BodyState get(LivingEntity e) {
        // Players without data read as EMPTY without creating an attachment.
        return e.getExistingData(BODY).orElse(BodyState.EMPTY);
    }

    /** Apply a change, storing it only when it actually changes something. */
    public static BodyState update(LivingEntity e, UnaryOperator<BodyState> change) {
        BodyState old = get(e);
        BodyState next = change.apply(old);
        // Unchanged states are not written, which avoids needless saves and owner syncs.
        if (!next.equals(old)) e.setData(BODY, next);
        return next;
    }

    public static BodyRules rules(LivingEntity e) {
        return BodyRules.of(e.level().registryAccess());
    }

    /** Qi was purged from the player: refresh the body effects. */
    public static void qiPurged(ServerPlayer p) {
        BodyEffects.refresh(p);
    }

    /**
     * Death: presets that wipe on death clear the body state, others apply
     * {@link BodyState#afterDeath}. The training accumulators are forgotten.
     */
    private static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Player player)
                || !(player.level() instanceof ServerLevel level) || !player.hasData(BODY)) {
            return;
        }
        boolean wipe = MurimAttachments.preset(level).wipeOnDeath();
        update(player, b -> wipe ? BodyState.EMPTY : b.afterDeath());
        BodyTraining.forget(player);
    }
}
