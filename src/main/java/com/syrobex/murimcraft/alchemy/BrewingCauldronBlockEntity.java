/*
 * Stores a brewing cauldron's mix in the block entity's saved data: ingredient stacks, a colour,
 * mixing and complete flags, and the resulting potion fluid. CauldronMixingHandler writes the
 * state through saveMixState. When the entity is attached to a server level, setLevel passes any
 * saved state back to the handler's restoreMix. That restore uses whatever the fields hold at
 * attach time, so it only carries saved data if loadAdditional has run first.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.registry.HPBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Murimcraft 연금솥 BlockEntity: 섞기 상태 영속화.
 */
public class BrewingCauldronBlockEntity extends BlockEntity {

    private final List<ItemStack> ingredients = new ArrayList<>();
    /**
     * The same value is the fallback in loadAdditional, so a missing Color key restores this
     * default.
     */
    private int color = 0x385DC6;
    private boolean mixing = false;
    private boolean complete = false;
    /**
     * Null until a result is set; a null result writes no Result key at all.
     */
    private PotionFluidType result = null;

    public BrewingCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(HPBlockEntities.BREWING_CAULDRON.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Color", color);
        output.putBoolean("Mixing", mixing);
        output.putBoolean("Complete", complete);
        if (result != null) {
            output.putString("Result", result.getId());
        }
        // The ingredients are written as one list through the ItemStack codec from a snapshot copy
        // of the current contents.
        output.store("Ingredients", ItemStack.CODEC.listOf(), List.copyOf(ingredients));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        color = input.getIntOr("Color", 0x385DC6);
        mixing = input.getBooleanOr("Mixing", false);
        complete = input.getBooleanOr("Complete", false);
        // The field is only assigned when a Result key exists, so an absent key leaves result as
        // it was.
        input.getString("Result").ifPresent(id -> result = PotionFluidType.byId(id));
        // Clearing first keeps a repeated load from appending to stacks already held.
        ingredients.clear();
        input.read("Ingredients", ItemStack.CODEC.listOf()).ifPresent(ingredients::addAll);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Restores only on the server, and only when hasState reports ingredients or a finished
        // brew.
        if (!level.isClientSide() && hasState()) {
            CauldronMixingHandler.restoreMix(level, worldPosition, ingredients, color, mixing, complete, result);
        }
    }

    /**
     * Copies the given stacks into the entity's own list rather than keeping the caller's list.
     * setChanged then marks the entity so the new state gets saved.
     */
    public void saveMixState(List<ItemStack> ingredients, int color, boolean mixing, boolean complete, PotionFluidType result) {
        this.ingredients.clear();
        this.ingredients.addAll(ingredients);
        this.color = color;
        this.mixing = mixing;
        this.complete = complete;
        this.result = result;
        setChanged();
    }

    public boolean hasState() {
        // A mixing flag with an empty ingredient list and no completion counts as having no state.
        return !ingredients.isEmpty() || complete;
    }

    /**
     * Returns the live list, so changes made by callers alter the saved state without setChanged
     * being called.
     */
    public List<ItemStack> getIngredients() { return ingredients; }
    public int getColor() { return color; }
    public boolean isMixing() { return mixing; }
    public boolean isComplete() { return complete; }
    public PotionFluidType getResult() { return result; }
}
