// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    private final float originalBlocked;
    private float blocked;
    private int shieldDamage = -1;
    private boolean isBlocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean originalBlocked) {
        super(blocker);
        this.container = container;
        this.originalBlocked = container.getNewDamage();
        this.blocked = container.getNewDamage();
        this.isBlocked = originalBlocked;
    }

    public DamageContainer getDamageContainer() {
        return container;
    }

    public DamageSource getDamageSource() {
        return container.getSource();
    }

    public float getOriginalBlockedDamage() {
        return originalBlocked;
    }

    public float getBlockedDamage() {
        return blocked;
    }

    public void setBlockedDamage(float blocked) {
        this.blocked = blocked;
    }

    public int shieldDamage() {
        return shieldDamage;
    }

    public void setShieldDamage(int shieldDamage) {
        this.shieldDamage = shieldDamage;
    }

    public boolean getBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        this.isBlocked = blocked;
    }
}
