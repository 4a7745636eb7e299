package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * The properties of the divine artifacts that act while an artifact is held or carried, beside
 * those of {@link ArtifactLegends}: the blade that refuses an unready holder, the strain an
 * artifact does not take, the night of the cruel blade, the dread of the terror blade and the
 * bearing of the blade of authority, and the appraisal that reveals a hidden name. The numbers are
 * the property's params, with the fallbacks given here.
 */
public final class ArtifactProperties {

    private ArtifactProperties() {}

    /** Property ids. */
    public static final String CRUELTY = "cruelty";
    /**
     * These ids are matched against property().id(), so they must agree exactly with the artifact
     * data.
     */
    public static final String TERROR = "terror";
    public static final String AUTHORITY = "authority";

    /** How long a carried property's effect lasts; it is renewed while the blade is held. */
    static final int HOLD_TICKS = 40;

    static void register() {
        // Register once only: a second listener would apply the night factor twice.
        NeoForge.EVENT_BUS.addListener(ArtifactProperties::onIncoming);
    }

    /** The artifact {@code e} holds in the main hand and that answers it, or null. */
    public static @Nullable DivineArtifact wielded(LivingEntity e) {
        ItemStack stack = e.getMainHandItem();
        // An artifact mark alone is not enough; the stack must also answer this entity.
        if (Artifacts.mark(stack) == null || !Binding.answers(e, stack)) return null;
        return Artifacts.def(e.level().registryAccess(), stack);
    }

    /**
     * Whether the artifact will not show its power to this holder: its property names a
     * {@code min_realm} the holder has not reached.
     */
    public static boolean refuses(LivingEntity holder, ItemStack stack) {
        if (Artifacts.mark(stack) == null) return false;
        DivineArtifact d = Artifacts.def(holder.level().registryAccess(), stack);
        if (d == null) return false;
        // The param is truncated: a min_realm of 2.9 asks for realm 2. With no param, any realm of
        // 0 or more passes.
        return MurimAttachments.get(holder).realm() < (int) d.property().get("min_realm", 0.0F);
    }

    /** An artifact that answers its wielder takes no strain from the forge arts. */
    public static boolean noStrain(Player player, ItemStack stack) {
        // Unlike wielded, this checks only mark and binding, not whether a definition exists.
        return Artifacts.mark(stack) != null && Binding.answers(player, stack);
    }

    /** Whether it is night for the cruel blade. */
    public static boolean night(Level level) {
        return level.isDarkOutside();
    }

    /** The factor the wielded artifact lays on path points ({@code path} param); 1 without one. */
    public static float pathFactor(LivingEntity who) {
        DivineArtifact d = wielded(who);
        return d == null ? 1.0F : d.property().get("path", 1.0F);
    }

    /**
     * Held in the main hand, the terror blade weakens the hostile around its wielder and the blade
     * of authority steadies the wielder's allies.
     */
    static void carried(ItemStack stack, ServerLevel level, LivingEntity living, @Nullable EquipmentSlot slot) {
        // Off hand, armour, inventory and a null slot do nothing; neither does a blade that does
        // not answer its holder.
        if (slot != EquipmentSlot.MAINHAND || !Binding.answers(living, stack)) return;
        DivineArtifact d = Artifacts.def(level.registryAccess(), stack);
        if (d == null) return;
        // Blocks added on every side: a range of 8 makes the box 16 blocks wider on each axis than
        // the wielder.
        double range = d.property().get("range", 8.0F);
        AABB around = living.getBoundingBox().inflate(range);
        // Other property ids carry no held effect here.
        switch (d.property().id()) {
            case TERROR -> {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around,
                        e -> e != living && e instanceof Enemy && e.isAlive())) {
                    // Amplifier 0 is level I; ambient, with no particles.
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, HOLD_TICKS, 0, true, false));
                }
            }
            case AUTHORITY -> {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around,
                        e -> e != living && e.isAlliedTo(living) && e.isAlive())) {
                    // isAlliedTo decides who counts as an ally; the wielder itself is left out.
                    e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, HOLD_TICKS, 0, true, false));
                }
            }
            default -> {
            }
        }
    }

    /** The cruel blade cuts deeper at night ({@code night} param). */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        // Only blows struck by the wielder itself: for an arrow the direct entity is the arrow, so
        // shots get no night bonus.
        if (!(e.getSource().getEntity() instanceof LivingEntity attacker)
                || e.getSource().getDirectEntity() != attacker) return;
        DivineArtifact d = wielded(attacker);
        if (d == null || !d.property().id().equals(CRUELTY) || !night(attacker.level())) return;
        // With the fallback 1.25, 8 damage at night becomes 10.
        e.setAmount(e.getAmount() * d.property().get("night", 1.25F));
    }

    /** Whether the stack is an artifact whose hidden trait is still unappraised. */
    public static boolean hiddenName(RegistryAccess access, ItemStack stack) {
        ArtifactMark m = Artifacts.mark(stack);
        // A stack without a mark, or one already appraised, hides nothing.
        if (m == null || m.appraised()) return false;
        DivineArtifact d = Artifacts.def(access, stack);
        // An unknown definition counts as nothing hidden.
        return d != null && d.hidden() != DivineArtifact.Hidden.NONE;
    }

    /** A smith names the blade: the mark is appraised and its hidden trait shows. */
    public static void appraise(ServerPlayer p, SectVillager smith, ItemStack stack) {
        ArtifactMark m = Artifacts.mark(stack);
        // Appraising twice does nothing and sends no second message.
        if (m == null || m.appraised()) return;
        // The mark is replaced by a copy with appraised set.
        stack.set(Artifacts.ARTIFACT.get(), m.withAppraised(true));
        p.sendSystemMessage(Component.translatable("murimcraft.artifact.appraised", smith.getName(),
                stack.getHoverName()).withStyle(ChatFormatting.GOLD));
    }
}
