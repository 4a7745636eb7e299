/*
 * Makes a consumable vial that coats the weapon in the player's other hand with one poison type,
 * and applies that poison when the weapon hits. Coating writes the poison id and a charge count of
 * 3 into the weapon's custom data component. The static tryApplyPoisonedWeaponHit reads those two
 * entries on each hit and adds the poison's effect to the target. It then takes one charge and
 * removes both entries when the charges run out or the stored id no longer matches any PoisonType.
 * PoisonType holds the effect, duration, amplifier, tier and colour of each poison.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.registry.HPEffects;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class PoisonVialItem extends Item {
    /**
     * Both keys share the weapon's custom data with whatever else is stored there, so only these
     * two entries are ever written or removed.
     */
    private static final String POISON_ID_KEY = "murimcraft_poison";
    private static final String POISON_CHARGES_KEY = "murimcraft_poison_charges";
    /**
     * Each coating resets the weapon to this many charges; it does not add to the charges left.
     */
    private static final int CHARGES_PER_VIAL = 3;

    private final PoisonType poisonType;

    public PoisonVialItem(Properties properties, PoisonType poisonType) {
        super(properties);
        this.poisonType = poisonType;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack vial = player.getItemInHand(hand);
        // The weapon is always looked for in the hand not holding the vial, so the vial works from
        // either hand.
        InteractionHand weaponHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack weapon = player.getItemInHand(weaponHand);

        // This check runs on both sides, but only the server sends the hint message, so it is not
        // shown twice.
        if (!isPoisonableWeapon(weapon)) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.literal(
                        "Hold a weapon in your other hand to coat it with " + poisonType.displayName() + "."));
            }
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide()) {
            // Overwrites any poison already on the weapon, replacing both its type and its
            // charges.
            coatWeapon(weapon, poisonType);
            if (!player.getAbilities().instabuild) {
                vial.shrink(1);
            }
            player.sendSystemMessage(Component.literal(
                    "You coat your weapon with " + poisonType.displayName()
                            + " (" + CHARGES_PER_VIAL + " strikes)."));
            // The advancement is granted on every successful coating on the server.
            if (player instanceof ServerPlayer serverPlayer) {
                HPAdvancements.award(serverPlayer, HPAdvancements.FIRST_POISON);
            }
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.accept(Component.literal(poisonType.displayName()));
        // The 3 here is literal text and does not read CHARGES_PER_VIAL, so change the two
        // together.
        tooltipComponents.accept(Component.literal("Coats an off-hand weapon for 3 poisoned strikes."));
    }

    public PoisonType getPoisonType() {
        return poisonType;
    }

    /**
     * Returns true only when a poison was applied. An empty stack, a missing id, or zero charges
     * give false with no change. An unknown id also gives false, but it removes the coating first.
     */
    public static boolean tryApplyPoisonedWeaponHit(LivingEntity attacker, LivingEntity target, ItemStack weapon) {
        if (weapon.isEmpty()) {
            return false;
        }

        // copyTag gives a separate tag, so reading here never changes the stack; all writes go
        // through CustomData.update.
        CustomData data = weapon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = data.copyTag();
        String poisonId = tag.getStringOr(POISON_ID_KEY, "");
        int charges = tag.getIntOr(POISON_CHARGES_KEY, 0);
        // Defaults of "" and 0 make an uncoated weapon fail here without any writes.
        if (poisonId.isEmpty() || charges <= 0) {
            return false;
        }

        PoisonType type = PoisonType.byId(poisonId);
        // A stored id with no matching constant, for example after a constant is renamed, is
        // removed so it is not looked up again on later hits.
        if (type == null) {
            clearPoison(weapon);
            return false;
        }

        type.apply(attacker, target);
        // The charge is spent after the effect is applied. Starting from 3, the hits leave 2, then
        // 1, and the third hit clears the coating.
        int remaining = charges - 1;
        if (remaining <= 0) {
            clearPoison(weapon);
        } else {
            CustomData.update(DataComponents.CUSTOM_DATA, weapon, updated -> updated.putInt(POISON_CHARGES_KEY, remaining));
        }
        return true;
    }

    private static void coatWeapon(ItemStack weapon, PoisonType type) {
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> {
            tag.putString(POISON_ID_KEY, type.id());
            tag.putInt(POISON_CHARGES_KEY, CHARGES_PER_VIAL);
        });
    }

    private static void clearPoison(ItemStack weapon) {
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> {
            tag.remove(POISON_ID_KEY);
            tag.remove(POISON_CHARGES_KEY);
        });
    }

    private static boolean isPoisonableWeapon(ItemStack stack) {
        // A stack counts as a weapon only if it carries the WEAPON data component, whatever item
        // it is.
        return !stack.isEmpty() && stack.get(DataComponents.WEAPON) != null;
    }

    public enum PoisonType {
        /**
         * Arguments are effect, display name, duration in ticks (seconds × 20), amplifier (0 is
         * level I), tier and RGB colour; NUMBING_POWDER lasts 25 s, or 500 ticks, at level I.
         */
        NUMBING_POWDER(HPEffects.NUMBING_POWDER, "Numbing Powder", 25 * 20, 0, 1, 0xE8D97A),
        BONE_SOFTENING_POISON(HPEffects.BONE_SOFTENING_POISON, "Bone Softening Poison", 35 * 20, 0, 1, 0x7BA05B),
        MERIDIAN_BLOCKING_VENOM(HPEffects.MERIDIAN_BLOCKING_VENOM, "Meridian Blocking Venom", 45 * 20, 0, 2, 0x6B2D8B),
        HEART_PIERCING_TOXIN(HPEffects.HEART_PIERCING_TOXIN, "Heart Piercing Toxin", 12 * 20, 1, 2, 0x8B1A1A),
        SHADOW_SLEEP_DUST(HPEffects.SHADOW_SLEEP_DUST, "Shadow Sleep Dust", 20 * 20, 0, 2, 0x4A5568),
        FIVE_STEP_SNAKE_VENOM(HPEffects.FIVE_STEP_SNAKE_VENOM, "Five Step Snake Venom", 30 * 20, 1, 2, 0x4CAF50),
        IRON_CORPSE_POISON(HPEffects.IRON_CORPSE_POISON, "Iron Corpse Poison", 45 * 20, 0, 2, 0x708090),
        BLOOD_ROT_POISON(HPEffects.BLOOD_ROT_POISON, "Blood Rot Poison", 20 * 20, 1, 2, 0x8B3A3A),
        QI_SCATTERING_POWDER(HPEffects.QI_SCATTERING_POWDER, "Qi Scattering Powder", 30 * 20, 0, 2, 0xB39DDB),
        SOUL_CHILL_VENOM(HPEffects.SOUL_CHILL_VENOM, "Soul Chill Venom", 30 * 20, 0, 2, 0x64B5F6),
        BLACK_LOTUS_TOXIN(HPEffects.BLACK_LOTUS_TOXIN, "Black Lotus Toxin", 30 * 20, 1, 3, 0x1A1A2E),
        CRIMSON_MIST_POISON(HPEffects.CRIMSON_MIST_POISON, "Crimson Mist Poison", 35 * 20, 1, 3, 0xDC143C),
        JADE_FROST_POISON(HPEffects.JADE_FROST_POISON, "Jade Frost Poison", 35 * 20, 1, 3, 0x00BFA5),
        THOUSAND_ANT_VENOM(HPEffects.THOUSAND_ANT_VENOM, "Thousand Ant Venom", 25 * 20, 2, 3, 0xE65100),
        HEAVEN_SEVERING_POISON(HPEffects.HEAVEN_SEVERING_POISON, "Heaven Severing Poison", 45 * 20, 2, 4, 0xB8860B),
        NINE_HELLS_VENOM(HPEffects.NINE_HELLS_VENOM, "Nine Hells Venom", 45 * 20, 2, 4, 0xB71C1C),
        IMMORTAL_FALLING_DUST(HPEffects.IMMORTAL_FALLING_DUST, "Immortal Falling Dust", 60 * 20, 2, 4, 0xC0C0C0);

        private final Holder<MobEffect> effect;
        private final String displayName;
        private final int durationTicks;
        private final int amplifier;
        private final int tier;
        private final int color;

        PoisonType(Holder<MobEffect> effect, String displayName, int durationTicks, int amplifier, int tier, int color) {
            this.effect = effect;
            this.displayName = displayName;
            this.durationTicks = durationTicks;
            this.amplifier = amplifier;
            this.tier = tier;
            this.color = color;
        }

        /**
         * The lowercased constant name, such as NUMBING_POWDER giving "numbing_powder", is what
         * gets stored on coated weapons, so renaming a constant cuts off weapons that are already
         * coated.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String displayName() {
            return displayName;
        }

        public int tier() {
            return tier;
        }

        public int getColor() {
            return color;
        }

        /**
         * Each call adds a new instance to the target; the attacker is passed in but not read
         * here.
         */
        public void apply(LivingEntity attacker, LivingEntity target) {
            target.addEffect(new MobEffectInstance(effect, durationTicks, amplifier));
        }

        /**
         * A linear search over all constants that returns null when nothing matches;
         * tryApplyPoisonedWeaponHit relies on that null.
         */
        static PoisonType byId(String id) {
            for (PoisonType type : values()) {
                if (type.id().equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }
}
