// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** A weapon that pierces through the entities along its thrust. */
public record PiercingWeapon(boolean dealsKnockback, boolean dismounts) {
    /** The thrust attack; the stand-in deals it as a plain attack swing. */
    public void attack(LivingEntity attacker, EquipmentSlot hand) {
        attacker.onAttack();
    }
}
