package com.syrobex.murimcraft.world.formation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.world.ChunkQi;
import com.syrobex.murimcraft.world.FengShui;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The formation's core: owner, owner's sect, the active formation and realm,
 * stored as a registry id and looked up from the live registry each pulse.
 *
 * <p>The pulse draws upkeep from the chunk's feng shui qi; a broken pattern
 * or a missing formation makes the core deactivate and fizzle, an empty qi
 * store marks it {@link #starved}.
 */
public final class FormationCore extends BlockEntity {
    /**
     * Serialized as is; renaming a field key drops that data from saved cores.
     */
    record State(Optional<UUID> owner, String ownerName, Optional<Identifier> ownerSect,
                 Optional<Identifier> formation, int realm) {
        static final State EMPTY = new State(Optional.empty(), "", Optional.empty(), Optional.empty(), 0);
        static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(State::owner),
                        Codec.STRING.optionalFieldOf("owner_name", "").forGetter(State::ownerName),
                        Identifier.CODEC.optionalFieldOf("owner_sect").forGetter(State::ownerSect),
                        Identifier.CODEC.optionalFieldOf("formation").forGetter(State::formation),
                        Codec.intRange(0, 8).optionalFieldOf("realm", 0).forGetter(State::realm)
                ).apply(i, State::new));
    }

    State state = State.EMPTY;
    /** Last pulse could not pay upkeep; not saved. */
    boolean starved;
    /**
     * -1 means no preview.
     */
    int preview = -1;

    public FormationCore(BlockPos pos, BlockState blockState) {
        super(Formations.CORE_ENTITY.get(), pos, blockState);
    }

    public boolean active() {
        return state.formation.isPresent();
    }

    /** The active formation from the live registry; empty if the id is no
     *  longer registered. */
    public Optional<Formation> formation(ServerLevel level) {
        return state.formation.flatMap(id ->
                level.registryAccess().lookupOrThrow(Formation.REGISTRY).getOptional(id));
    }

    public String ownerName() {
        return state.ownerName;
    }

    public boolean isAlly(Player player) {
        // An unowned core treats everyone as an ally.
        if (state.owner.isEmpty() || state.owner.get().equals(player.getUUID())) return true;
        // Sect match counts only when the owner had a sect; two players with no sect are not
        // allies through it.
        if (state.ownerSect.isPresent() && state.ownerSect.equals(MurimAttachments.get(player).sect())) return true;
        // Operators count as allies of every formation.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** The first user claims an unowned core; the owner refreshes name and sect. */
    void touch(Player player) {
        // Only the current owner or the first user may change the owner fields; the active
        // formation and realm are kept.
        if (state.owner.isEmpty() || state.owner.get().equals(player.getUUID())) {
            set(new State(Optional.of(player.getUUID()), player.getGameProfile().name(),
                    MurimAttachments.get(player).sect(), state.formation, state.realm));
        }
    }

    void set(State next) {
        this.state = next;
        // Marks the block entity dirty so the new state is saved.
        setChanged();
    }

    void activate(ResourceKey<Formation> id, int realm) {
        set(new State(state.owner, state.ownerName, state.ownerSect, Optional.of(id.identifier()), realm));
    }

    /** Clears the active formation and drops the core from the index. */
    public void deactivate() {
        set(new State(state.owner, state.ownerName, state.ownerSect, Optional.empty(), state.realm));
        // Removed from the index only on the server; the client keeps no index.
        if (level instanceof ServerLevel server) Formations.index(server).remove(worldPosition);
    }

    static void serverTick(Level level, BlockPos pos, BlockState blockState, FormationCore core) {
        if (!(level instanceof ServerLevel server) || !core.active()) return;
        // Adding the position spreads the 20-tick pulses of different cores over different ticks.
        if ((level.getGameTime() + pos.asLong()) % 20 != 0) return;
        // Walking the pattern is costly: only every fifth pulse validates it.
        boolean validate = (level.getGameTime() / 20) % 5 == 0;
        core.pulse(server, validate);
    }

    /** One beat of the formation. {@code validate} also checks the pattern;
     *  otherwise the last check is trusted. */
    public void pulse(ServerLevel server, boolean validate) {
        Optional<Formation> formation = formation(server);
        // A missing formation id or a broken pattern both end the formation.
        if (formation.isEmpty() || (validate && !formation.get().missing(server, worldPosition).isEmpty())) {
            deactivate();
            Formations.fizzle(server, worldPosition);
            return;
        }
        // Re-adding every pulse restores a core dropped on chunk unload; immutable() so a mutable
        // position cannot change the key later.
        Formations.index(server).put(worldPosition.immutable(), this);

        LevelChunk chunk = server.getChunkAt(worldPosition);
        ChunkQi qi = FengShui.read(server, chunk);
        // Starved is recalculated every pulse and not saved, so it clears after reload or once qi
        // recovers.
        starved = qi.total() < formation.get().upkeep();
        if (starved) {
            // Not enough qi for upkeep: show it and skip the effect.
            Formations.starvedLook(server, worldPosition);
            return;
        }
        // Upkeep is drained only when the effect pulse reports success.
        if (Formations.pulse(server, worldPosition, this, formation.get())) {
            // qi is the read from before the effect ran; the write replaces the chunk's qi with
            // that value minus upkeep.
            FengShui.write(chunk, qi.drainAll(formation.get().upkeep()));
        }
    }


    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing or unreadable data resets to EMPTY: no owner and inactive.
        state = input.read(State.CODEC).orElse(State.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store(State.CODEC, state);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Kept in step with deactivate so a broken core leaves no index entry behind.
        if (level instanceof ServerLevel server) Formations.index(server).remove(worldPosition);
    }

    /** An unloaded core leaves the index; its next pulse adds it back. */
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel server) Formations.index(server).remove(worldPosition);
    }

}
