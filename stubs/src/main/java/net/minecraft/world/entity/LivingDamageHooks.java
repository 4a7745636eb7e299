// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/** Where LivingEntity's damage and death post the game's events on NeoForge.EVENT_BUS. */
final class LivingDamageHooks {
    private LivingDamageHooks() {
    }

    /** One hit on its way: its container and the damage after the incoming-damage event. */
    record Hit(DamageContainer container, float damage) {
    }

    /** Posts the incoming-damage event; null when a listener cancels the hit. */
    static Hit incoming(LivingEntity entity, DamageSource source, float amount) {
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(entity, container);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return null;
        }
        return new Hit(container, container.getNewDamage());
    }

    /**
     * A blocking entity's item meets a blockable hit: the shield-block event says whether and how much it blocks
     * (all of it unless a listener says less); the rest goes on. Sources that bypass shields, or the item's own
     * bypass types, are not blocked.
     */
    static Hit block(LivingEntity entity, Hit hit) {
        ItemStack with = entity.getItemBlockingWith();
        DamageSource source = hit.container().getSource();
        if (with == null || hit.damage() <= 0.0F || source.is(DamageTypeTags.BYPASSES_SHIELD)) {
            return hit;
        }
        BlocksAttacks blocks = with.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks != null && blocks.bypassedBy().map(set -> set.contains(source.typeHolder())).orElse(false)) {
            return hit;
        }
        LivingShieldBlockEvent event = new LivingShieldBlockEvent(entity, hit.container(), true);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || !event.getBlocked()) {
            return hit;
        }
        // Unlike Minecraft, a block here neither damages the blocking item nor knocks the attacker
        // back.
        float left = hit.damage() - Math.max(0.0F, Math.min(hit.damage(), event.getBlockedDamage()));
        hit.container().setNewDamage(left);
        return new Hit(hit.container(), left);
    }

    /** Armour and resistance, each reduction passing the listeners' modifiers in the container. */
    static float reduce(LivingEntity entity, Hit hit, float damage) {
        DamageContainer c = hit.container();
        float armor = entity.getArmorValue();
        float toughness = (float) entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float effective = Math.max(armor * 0.2F, Math.min(20.0F, armor - damage / (2.0F + toughness / 4.0F)));
        float armorCut = damage * effective / 25.0F;
        armorCut = Math.max(0.0F, Math.min(damage, c.modifyReduction(DamageContainer.Reduction.ARMOR, armorCut)));
        damage -= armorCut;
        if (entity.hasEffect(MobEffects.RESISTANCE)) {
            int k = (entity.getEffect(MobEffects.RESISTANCE).getAmplifier() + 1) * 5;
            float cut = damage * Math.min(25, k) / 25.0F;
            cut = Math.max(0.0F, Math.min(damage, c.modifyReduction(DamageContainer.Reduction.MOB_EFFECTS, cut)));
            damage -= cut;
        }
        // Minecraft also cuts the damage by armour protection enchantments after resistance; this
        // stub has no such step.
        c.setNewDamage(damage);
        return damage;
    }

    /** Posts the pre-damage event; what it leaves is the damage taken. */
    static float pre(LivingEntity entity, Hit hit, float damage) {
        hit.container().setNewDamage(damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, hit.container()));
        return Math.max(0.0F, hit.container().getNewDamage());
    }

    static void post(LivingEntity entity, Hit hit) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, hit.container()));
    }

    /** Posts the death event; true when a listener cancels the death. */
    static boolean death(LivingEntity entity, DamageSource source) {
        LivingDeathEvent event = new LivingDeathEvent(entity, source);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }
}
