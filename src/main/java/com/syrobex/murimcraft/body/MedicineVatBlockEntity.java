package com.syrobex.murimcraft.body;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The vat alone: ingredients in, brew out. Ingredient items and a brew record — plain data,
 * kept across restarts; every rule it consults re-resolves from {@link BodyRules} on use.
 */
public final class MedicineVatBlockEntity extends BlockEntity {

    private final List<Identifier> items = new ArrayList<>();
    private int heat;
    private Baths.Brew brew;
    private int doses;

    /** Last bather and when they were seen in the water — to expire even without a close. */
    private UUID bather;
    /**
     * Half of MIN_VALUE so that now minus this cannot overflow; an unseen bather reads as long
     * gone.
     */
    private long batherSeen = Long.MIN_VALUE / 2;

    public MedicineVatBlockEntity(BlockPos pos, BlockState state) {
        super(BodyBlocks.VAT_TYPE.get(), pos, state);
    }

    public int items() {
        return items.size();
    }

    public int doses() {
        return doses;
    }

    public Optional<Baths.Brew> brew() {
        // A brew with no doses left counts as none, so callers never see a spent record.
        return doses > 0 ? Optional.ofNullable(brew) : Optional.empty();
    }

    /** An ingredient goes in; false when the pile is full or the water is already brewed. */
    public boolean add(ItemStack stack, int max) {
        // Items and brew never coexist: once brewed, nothing more goes in until the last dose
        // clears the brew.
        if (brew != null || items.size() >= max) return false;
        items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        setChanged();
        return true;
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, MedicineVatBlockEntity vat) {
        // Works once a second (every 20 game ticks) and only on the server.
        if (!(level instanceof ServerLevel server) || server.getGameTime() % 20 != 0) return;
        if (vat.brew != null || vat.items.isEmpty() || !state.getValue(MedicineVatBlock.WATER)) return;
        // Heats one step a second while fired; brews once it has been hot long enough.
        if (!Baths.heated(server, pos)) return;
        BodyRules.Bath r = BodyRules.of(server.registryAccess()).training().bath();
        // Heat counts whole seconds of firing; with heatSeconds of 5 the brew happens on the fifth
        // fired tick, and unfired seconds neither add nor reset heat.
        if (++vat.heat < r.heatSeconds()) {
            vat.setChanged();
            return;
        }
        vat.brew = Baths.brew(server.registryAccess(), vat.items, 1f);
        // One dose per ingredient that went in: four items give four sessions.
        vat.doses = vat.items.size();
        vat.items.clear();
        vat.heat = 0;
        vat.setChanged();
        var tint = vat.brew.tint();
        // The tint is read once outside the lambda so every part gets the same value.
        Tub.setAll(server, pos, s -> s.setValue(MedicineVatBlock.BREWED, true)
                .setValue(MedicineVatBlock.TINT, tint));
        server.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8f, 0.7f);
    }

    /** Another soaks in; empty for a short while after the last sign of them. */
    boolean taken(UUID by, long now) {
        // A different bather holds the tub for under 40 ticks (two seconds) after last being seen;
        // the same bather is never blocked.
        return bather != null && !bather.equals(by) && now - batherSeen < 40;
    }

    void seen(UUID by, long now) {
        bather = by;
        batherSeen = now;
    }

    /** One session on a part; the last one empties and resets the whole tub. */
    void dose(ServerLevel level) {
        // Below zero cannot persist: the last dose, or a call at zero, falls through and clears
        // everything.
        if (--doses > 0) {
            setChanged();
            return;
        }
        doses = 0;
        brew = null;
        bather = null;
        setChanged();
        // Draining also clears the brewed flag and tint, so the block shows plain empty water-less
        // tub again.
        Tub.setAll(level, worldPosition, s -> s.setValue(MedicineVatBlock.WATER, false)
                .setValue(MedicineVatBlock.BREWED, false)
                .setValue(MedicineVatBlock.TINT, MedicineVatBlock.Tint.WATER));
    }

    /** GameTests can't wait for the heat; they brew now. */
    public void brewNowForTest(ServerLevel level) {
        // Mirrors the brewing step of serverTick without the heat, time or water checks.
        if (brew != null || items.isEmpty()) return;
        brew = Baths.brew(level.registryAccess(), items, 1f);
        doses = items.size();
        items.clear();
        heat = 0;
        setChanged();
        var tint = brew.tint();
        Tub.setAll(level, worldPosition, s -> s.setValue(MedicineVatBlock.BREWED, true)
                .setValue(MedicineVatBlock.TINT, tint));
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) return;
        // Only unbrewed ingredients come back; a brew in the water is lost with the block.
        for (Identifier id : items) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
        }
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.store("items", Identifier.CODEC.listOf(), List.copyOf(items));
        out.putInt("heat", heat);
        // Brew and bather are written only when present, and load reads a missing key back as
        // null.
        if (brew != null) out.store("brew", Baths.Brew.CODEC, brew);
        out.putInt("doses", doses);
        if (bather != null) out.store("bather", UUIDUtil.CODEC, bather);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Cleared first so a reload does not append to the items already held.
        items.clear();
        in.read("items", Identifier.CODEC.listOf()).ifPresent(items::addAll);
        heat = in.getIntOr("heat", 0);
        brew = in.read("brew", Baths.Brew.CODEC).orElse(null);
        doses = in.getIntOr("doses", 0);
        bather = in.read("bather", UUIDUtil.CODEC).orElse(null);
    }
}
