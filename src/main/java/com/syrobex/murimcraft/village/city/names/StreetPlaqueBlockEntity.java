/*
 * Stores, for each plaque post, a city id, a street number and a style. bind fills them and marks
 * the entity changed; the save and load overrides persist them under matching keys; the update tag
 * and packet copy the same data to clients.
 */
package com.syrobex.murimcraft.village.city.names;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** What its post names: the city it stands in, its street number and the
 *  plaque style. The text itself is not stored here. */
public final class StreetPlaqueBlockEntity extends BlockEntity {

    private String city = "";
    /**
     * Stays -1 until bind is called, and is -1 again after loading a save that lacks the key.
     */
    private int street = -1;
    private String style = "cult";

    public StreetPlaqueBlockEntity(BlockPos pos, BlockState state) {
        super(StreetPlaqueBlock.TYPE.get(), pos, state);
    }

    public void bind(String city, int street, String style) {
        this.city = city;
        this.street = street;
        this.style = style;
        // Marks the block entity dirty so the new binding is written when the chunk saves; this
        // alone does not resend it to clients.
        setChanged();
    }

    public String city() { return city; }
    public int street() { return street; }
    public String style() { return style; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("city", city);
        output.putInt("street", street);
        output.putString("style", style);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        city = input.getStringOr("city", "");
        street = input.getIntOr("street", -1);
        style = input.getStringOr("style", "cult");
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the saved fields without the id and position metadata, so the client sees the same
        // city, street and style as the server.
        return saveWithoutMetadata(registries);
    }

    @Override public @Nullable Packet<ClientGamePacketListener>
    getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
