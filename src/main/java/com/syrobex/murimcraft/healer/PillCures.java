package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.alchemy.Elixir;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.ElixirItem;
import com.syrobex.murimcraft.alchemy.PillGrade;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Item-first doctoring: right-click an eligible patient with an
 * elixir that lists the patient's illness as a cure.
 */
public final class PillCures {

    /**
     * Static holder only; nothing creates an instance.
     */
    private PillCures() {
    }

    /** Outcome of {@link #give}. */
    public enum Result {
        /** Not an item cure: the caller should keep its own handling. */
        NONE,
        /** Right remedy but too weak for the illness's severity; pill kept. */
        TOO_DEEP,
        /** Cured and consumed. */
        CURED
    }

    /** Pill grade (0-4) wide enough to reach severity s is grade max(0, s-2). */
    public static int reach(int grade) {
        // Capped at 5, the top of the severity range. Example: grade 0 reaches severity 2, grade 2
        // reaches 4, grade 3 and grade 4 both reach 5.
        return Math.min(5, grade + 2);
    }

    public static void register() {
        // The listener is added once, so a second call would make each interaction run twice.
        NeoForge.EVENT_BUS.addListener(PillCures::onInteract);
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the server copy acts, so the cure and the pill cost happen once and not again on
        // the client.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Off hand and sneaking fall through, so that hand's use or sneak-clicks keep their normal
        // behaviour.
        if (event.getHand() != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // Cancelled on TOO_DEEP as well as CURED, so the refusal message is the whole response and
        // no other interaction runs.
        if (give(player, target, player.getMainHandItem()) != Result.NONE) {
            event.setCanceled(true);
        }
    }

    /**
     * Whether {@code stack} is an elixir that cures the illness
     * {@code patient} carries.
     */
    public static boolean cures(
            ServerPlayer player,
            LivingEntity patient,
            ItemStack stack) {
        // This repeats the checks at the top of give, so both methods agree on which stacks count
        // as cures.
        if (!(stack.getItem() instanceof ElixirItem item)
                || !Patients.eligible(patient)) {
            return false;
        }
        Sickness sickness = HealerAttachments.sickness(patient);
        if (!sickness.sick()) {
            return false;
        }
        Optional<Elixir> elixir = ElixirEffects.of(player.level().registryAccess(), item);
        // A bare illness id is read in the murimcraft namespace, so "x" and "murimcraft:x" match
        // the same cure entry.
        Identifier holds = Identifier.tryParse(sickness.illness().contains(":")
                ? sickness.illness()
                : "murimcraft:" + sickness.illness());
        // An id that does not parse, or an item without elixir data, is never a cure.
        return holds != null && elixir.isPresent()
                && elixir.get().extra().illnessCures().contains(holds);
    }

    /**
     * Feed {@code patient} an elixir, curing when it holds the patient's
     * illness in its cure list and is grade-strong enough.
     */
    public static Result give(
            ServerPlayer player,
            LivingEntity patient,
            ItemStack stack) {
        if (!(stack.getItem() instanceof ElixirItem item)
                || !Patients.eligible(patient)) {
            return Result.NONE;
        }
        Sickness sickness = HealerAttachments.sickness(patient);
        if (!sickness.sick()) {
            return Result.NONE;
        }
        Optional<Elixir> elixir = ElixirEffects.of(player.level().registryAccess(), item);
        Identifier holds = Identifier.tryParse(sickness.illness().contains(":")
                ? sickness.illness()
                : "murimcraft:" + sickness.illness());
        // Any mismatch is NONE, not TOO_DEEP, so the caller's own handling of the item still runs.
        if (holds == null || elixir.isEmpty()
                || !elixir.get().extra().illnessCures().contains(holds)) {
            return Result.NONE;
        }
        int grade = PillGrade.of(stack);
        // Strength is checked before anything changes, so a too-weak pill leaves both the stack
        // and the illness as they were.
        if (sickness.severity() > reach(grade)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.healer.pill_too_weak"));
            return Result.TOO_DEEP;
        }
        // Internal injury is cleared through InternalInjury, not the sickness attachment.
        if (InternalInjury.ILLNESS.equals(holds)) {
            InternalInjury.clear(patient);
        } else {
            HealerAttachments.setSickness(patient, Sickness.NONE);
        }
        // The pill is spent only after the illness is cleared. Later steps are notices and effects
        // and cannot undo the cure.
        stack.consume(1, player);
        HealerSessions.noticeCure(player, patient);
        HealerMissions.onCured(player, patient, holds);
        // Particles and sound go only to a server level. Passing null as the player lets everyone
        // nearby hear it, including the feeder.
        if (patient.level() instanceof ServerLevel level) {
            level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    patient.getX(), patient.getY() + 1.0, patient.getZ(),
                    6, 0.3D, 0.4D, 0.3D, 0.02D);
            level.playSound(
                    null,
                    patient.blockPosition(),
                    SoundEvents.GENERIC_DRINK.value(),
                    SoundSource.NEUTRAL,
                    0.7F,
                    1.2F);
        }
        player.sendSystemMessage(Component.translatable(
                "murimcraft.healer.pill_fed",
                patient.getName()));
        return Result.CURED;
    }
}
