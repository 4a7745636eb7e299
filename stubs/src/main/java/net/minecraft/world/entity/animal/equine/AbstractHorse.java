// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AbstractHorse extends Animal {
    protected SimpleContainer inventory = new SimpleContainer(getInventorySize());
    private boolean tamed;
    private boolean chest;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    protected int getInventorySize() {
        return 15;
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public boolean hasChest() {
        return chest;
    }

    public void setChest(boolean chest) {
        this.chest = chest;
    }

    public boolean canWearBodyArmor() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return true;
    }

    /** Slot 499 is the chest slot, as in the game; other indexes reach the inventory. */
    public SlotAccess getSlot(int slot) {
        if (slot == 499) {
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return chest ? new ItemStack(Items.CHEST) : ItemStack.EMPTY;
                }

                @Override
                public boolean set(ItemStack stack) {
                    if (stack.isEmpty()) {
                        // Toggling the chest leaves the inventory size as it is, whereas the
                        // game's chested horses rebuild their inventory when the chest changes.
                        setChest(false);
                        return true;
                    }
                    if (stack.is(Items.CHEST)) {
                        setChest(true);
                        return true;
                    }
                    return false;
                }
            };
        }
        if (slot >= 0 && slot < inventory.getContainerSize()) {
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return inventory.getItem(slot);
                }

                @Override
                public boolean set(ItemStack stack) {
                    inventory.setItem(slot, stack);
                    return true;
                }
            };
        }
        return SlotAccess.NULL;
    }

    /** Keeps whether it is tamed and chested and what its inventory holds, slot by slot. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", tamed);
        output.putBoolean("ChestedHorse", chest);
        inventory.storeAsItemList(output.list("Items", ItemStack.OPTIONAL_CODEC));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        tamed = input.getBooleanOr("Tame", false);
        chest = input.getBooleanOr("ChestedHorse", false);
        inventory.fromItemList(input.listOrEmpty("Items", ItemStack.OPTIONAL_CODEC));
    }

    /** On death it drops what its inventory holds. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        // Drops every stack, including those with curse of vanishing, which the game destroys
        // instead of dropping.
        for (ItemStack stack : inventory.removeAllItems()) {
            spawnAtLocation(level, stack);
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Any living first passenger controls the horse, even without a saddle, whereas the game
        // gives control only to a player on a saddled horse.
        return getFirstPassenger() instanceof LivingEntity l ? l : null;
    }
}
