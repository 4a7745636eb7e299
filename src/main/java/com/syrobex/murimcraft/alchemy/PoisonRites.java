package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.alchemy.PoisonRiteMath.State;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * The glue between the pure {@link PoisonRiteMath} and the game: the {@link State} attachment, the eating
 * hook, the once-a-second turn tick, the fail drain, the damage floor while a rite runs, and the training cap.
 */
public final class PoisonRites {

    /** Set while a rite-driven application runs on this thread. */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);

    /**
     * Attachment types registered here reach the game only after register(IEventBus) hands this
     * register to the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Defaults to State.NONE, persists through State.MAP_CODEC and survives respawn, so a rite
     * interrupted by death is cleared by the death listener rather than by losing the attachment.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> RITE =
            TYPES.register("poison_rite",
                    () -> AttachmentType.builder(() -> State.NONE).serialize(State.MAP_CODEC)
                            .copyOnDeath().build());

    private PoisonRites() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener(PoisonRites::onTick);
        NeoForge.EVENT_BUS.addListener(PoisonRites::onDamage);
        // dying ends any running rite
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Reads the state twice; writing only when active keeps players who never began a rite
            // from gaining stored data on death.
            if (e.getEntity() instanceof ServerPlayer p && state(p).active()) {
                set(p, state(p).cleared());
            }
        });
    }

    public static State state(LivingEntity entity) {
        // The hasData check returns NONE without creating the attachment, so merely reading never
        // adds data to an entity.
        return entity.hasData(RITE) ? entity.getData(RITE) : State.NONE;
    }

    private static void set(LivingEntity entity, State next) {
        entity.setData(RITE, next);
    }

    public static boolean active(LivingEntity entity) {
        return state(entity).active();
    }

    /** Whether a rite-driven application is currently running on this thread. */
    public static boolean bypassing() {
        return BYPASS.get();
    }

    /**
     * When rite is false the action runs with the flag untouched; otherwise the flag is set for
     * the call and reset in finally, so an exception cannot leave later applications on this
     * thread bypassing resistance. Nested rite calls reset it to false on the inner exit.
     */
    public static void apply(boolean rite, Runnable apply) {
        if (!rite) {
            apply.run();
            return;
        }
        BYPASS.set(true);
        try {
            apply.run();
        } finally {
            BYPASS.set(false);
        }
    }

    public static @Nullable Registry<PoisonRite> rites(RegistryAccess access) {
        return access.lookup(MurimRegistries.POISON_RITE).orElse(null);
    }

    public static @Nullable PoisonRite rite(RegistryAccess access, String id) {
        Registry<PoisonRite> reg = rites(access);
        Identifier key = Identifier.tryParse(id);
        return reg == null || key == null ? null : reg.getValue(key);
    }

    /** The ceiling ambient training may reach, given the rites this entity has earned. */
    public static int trainCap(LivingEntity entity, int points) {
        Registry<PoisonRite> reg = rites(entity.level().registryAccess());
        // Without the registry no earned rites can be looked up, so training stops at the same 300
        // as the dissolution threshold.
        if (reg == null) return 300; // no rite registry: a flat cap
        return PoisonRiteMath.trainCap(reg, state(entity).earned(), points);
    }

    /** An elixir contains poison if it is a poison itself, or any effect it carries is one. */
    static boolean poisonous(Elixir elixir) {
        if (elixir.poison()) return true;
        for (MobEffectInstance effect : elixir.effects()) {
            if (effect.getEffect().is(Poisons.POISONS)) return true;
        }
        return false;
    }

    /**
     * A dose was eaten on the server. Returns {@code true} when it started or advanced a rite,
     * {@code false} otherwise (no rite, non-poison intake, antidote, wrong dose).
     */
    public static boolean eaten(ServerLevel level, LivingEntity entity,
                                Identifier item, Elixir elixir) {
        if (!(entity instanceof ServerPlayer player)) return false;
        State s = state(player);
        long now = level.getGameTime();
        if (s.active()) {
            PoisonRite rite = rite(level.registryAccess(), s.rite());
            // A state naming a rite that is no longer registered would never resolve, so it is
            // dropped and the dose is treated as ordinary intake.
            if (rite == null) { set(player, s.cleared()); return false; } // unknown rite: clear the state
            // An antidote during a rite always fails it, even though the antidote is not poison.
            if (Poisons.antidote(elixir)) {
                fail(level, player, rite, "murimcraft.poison.rite.antidote");
                return false;
            }
            if (!poisonous(elixir)) return false; // non-poison intake does not touch the rite
            return switch (PoisonRiteMath.dose(s, rite, item, now)) {
                case NEXT -> {
                    set(player, s.dosed(now));
                    player.sendSystemMessage(Component.translatable("murimcraft.poison.rite.next",
                            s.step() + 1, rite.doses().size(),
                            name(rite.doses().get(s.step() + 1))));
                    yield true;
                }
                case ENDURE -> {
                    set(player, s.dosed(now));
                    player.sendSystemMessage(Component.translatable("murimcraft.poison.rite.endure"));
                    yield true;
                }
                default -> {
                    fail(level, player, rite, "murimcraft.poison.rite.wrong");
                    yield false;
                }
            };
        }
        // No rite running: only poison can start one, and not while an antidote is still active.
        if (!poisonous(elixir)) return false;
        // Poison eaten while an earlier antidote still runs cannot start a rite; the check uses
        // game time, the same clock as the state.
        if (Poisons.body(player).antidoteUntil() > now) return false;
        Registry<PoisonRite> reg = rites(level.registryAccess());
        if (reg == null) return false;
        // Registry keys are flattened to identifiers so PoisonRiteMath.begins can stay free of
        // registry types.
        List<Map.Entry<Identifier, PoisonRite>> all = new ArrayList<>();
        for (Map.Entry<ResourceKey<PoisonRite>, PoisonRite> e : reg.entrySet()) {
            all.add(Map.entry(e.getKey().identifier(), e.getValue()));
        }
        Optional<Map.Entry<Identifier, PoisonRite>> found =
                PoisonRiteMath.begins(all, item, Poisons.body(player).points());
        if (found.isEmpty()) return false;
        PoisonRite rite = found.get().getValue();
        set(player, s.begin(found.get().getKey().toString(), now));
        player.sendSystemMessage(Component.translatable(
                "murimcraft.poison.rite.begin." + rite.rung(), rite.doses().size(),
                rite.doses().size() > 1 ? name(rite.doses().get(1)) : Component.empty()));
        if (rite.doses().size() == 1) {
            player.sendSystemMessage(Component.translatable("murimcraft.poison.rite.endure"));
        }
        return true;
    }

    private static Component name(Identifier item) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(item)).getHoverName();
    }

    private static void onTick(PlayerTickEvent.Post e) {
        // Turns run once every 20 ticks, about once a second, counted by the player's own
        // tickCount rather than game time.
        if (!(e.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        State s = state(player);
        if (!s.active()) return;
        ServerLevel level = player.level();
        PoisonRite rite = rite(level.registryAccess(), s.rite());
        if (rite == null) { set(player, s.cleared()); return; } // rite no longer registered
        second(level, player, rite, s);
    }

    /** Runs one once-a-second turn of the active rite and acts on its verdict. */
    public static PoisonRiteMath.Turn second(ServerLevel level, ServerPlayer player, PoisonRite rite,
            State s) {
        boolean meditating = Session.of(player).meditating();
        PoisonRiteMath.Turn t = PoisonRiteMath.turn(s, rite, level.getGameTime(), meditating,
                PoisonKit.poisoned(player));
        switch (t) {
            case WON -> win(level, player, rite);
            case LAPSED -> fail(level, player, rite, "murimcraft.poison.rite.lapsed");
            case BROKEN -> fail(level, player, rite, "murimcraft.poison.rite.broken");
            case WAIT -> {
                // Once every dose has been taken, the first meditating second marks the player
                // seated; sat keeps this from being written again each second.
                if (meditating && !s.sat() && s.step() >= rite.doses().size()) {
                    set(player, s.seated());
                }
            }
            default -> { }
        }
        return t;
    }

    private static void win(ServerLevel level, ServerPlayer player, PoisonRite rite) {
        PoisonBody body = Poisons.body(player);
        // Winning never lowers points: a lower rite after a higher one leaves the body as it was,
        // keeping trained and antidoteUntil.
        player.setData(ElixirEffects.POISON_BODY, new PoisonBody(
                Math.max(body.points(), rite.points()), body.trained(), body.antidoteUntil()));
        set(player, state(player).won(rite.rung()));
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.0, player.getZ(),
                12, 0.3, 0.5, 0.3, 0.02);
        player.sendSystemMessage(Component.translatable("murimcraft.poison.rite.won." + rite.rung()));
    }

    /** Clears the rite; past the first doses it also costs health, never below 1. */
    private static void fail(ServerLevel level, ServerPlayer player, PoisonRite rite, String why) {
        State s = state(player);
        set(player, s.cleared());
        // Failing within the first two doses only clears the rite, with no damage.
        if (s.step() < 2) {
            player.sendSystemMessage(Component.translatable("murimcraft.poison.rite.dropped"));
            return;
        }
        // `setHealth` skips the damage event, so the floor of 1 is clamped by hand.
        float health = player.getHealth();
        // Damage is at most failDamage and at most health - 1; at 1 health or below nothing is
        // dealt. For example, 5 health and failDamage 8 give 4.
        float dealt = Math.min(rite.failDamage(), Math.max(0.0f, health - 1.0f));
        if (dealt > 0.0f) player.setHealth(health - dealt);
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getEyeY(), player.getZ(),
                6, 0.2, 0.2, 0.2, 0.01);
        player.sendSystemMessage(Component.translatable(why));
    }

    /**
     * While a rite is active, venom and sourceless magic damage cannot take the player below 1 health.
     */
    private static void onDamage(LivingDamageEvent.Pre e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        DamageSource source = e.getSource();
        boolean poison = source.is(MurimEffects.VENOM_DAMAGE)
                || (source.getEntity() == null && source.is(DamageTypes.MAGIC));
        if (!poison) return;
        // Health at or below 1 gives a cap of 0, so this damage can reach zero but never go
        // negative.
        float cap = Math.max(0.0f, player.getHealth() - 1.0f);
        if (e.getNewDamage() > cap) e.setNewDamage(cap);
    }
}
