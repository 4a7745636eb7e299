package com.syrobex.murimcraft.onboarding;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The first guide's state, stored per world in the overworld's saved data: the anchor, the
 * current step, where the guide stands, its body, how often it died, and where it was left.
 */
public final class FirstGuide extends SavedData {
    /** The whole of the state, as one serialisable value. */
    private record Saved(java.util.Optional<BlockPos> anchor, int step,
                         java.util.Optional<BlockPos> stand, java.util.Optional<UUID> body,
                         int deaths, java.util.Optional<BlockPos> left) {
        /**
         * Missing step and deaths read as 0, and missing positions or body as empty, so older or
         * partial saves still load.
         */
        static final com.mojang.serialization.Codec<Saved> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        BlockPos.CODEC.optionalFieldOf("anchor").forGetter(Saved::anchor),
                        com.mojang.serialization.Codec.INT.optionalFieldOf("step", 0).forGetter(Saved::step),
                        BlockPos.CODEC.optionalFieldOf("stand").forGetter(Saved::stand),
                        net.minecraft.core.UUIDUtil.CODEC.optionalFieldOf("body").forGetter(Saved::body),
                        com.mojang.serialization.Codec.INT.optionalFieldOf("deaths", 0).forGetter(Saved::deaths),
                        BlockPos.CODEC.optionalFieldOf("left").forGetter(Saved::left)
                ).apply(i, Saved::new));
    }

    /**
     * Every encode and decode goes through Saved, so fields added to the class must also be added
     * there to persist.
     */
    public static final com.mojang.serialization.Codec<FirstGuide> CODEC =
            Saved.CODEC.xmap(FirstGuide::new, FirstGuide::save);

    public static final SavedDataType<FirstGuide> TYPE = new SavedDataType<>(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "first_guide"),
            FirstGuide::new, CODEC);

    private @Nullable BlockPos anchor;
    private @Nullable BlockPos stand;
    private @Nullable BlockPos left;
    private int step;
    private int deaths;
    private @Nullable UUID body;

    /** Fresh: no anchor. */
    public FirstGuide() {}

    private FirstGuide(Saved s) {
        load(s);
    }

    private void load(Saved s) {
        anchor = s.anchor().orElse(null);
        step = s.step();
        stand = s.stand().orElse(null);
        body = s.body().orElse(null);
        deaths = s.deaths();
        left = s.left().orElse(null);
    }

    private Saved save() {
        return new Saved(Optional.ofNullable(anchor), step, Optional.ofNullable(stand),
                Optional.ofNullable(body), deaths, Optional.ofNullable(left));
    }

    public static FirstGuide get(MinecraftServer server) {
        // Always stored in the overworld, making the guide one shared record per world whatever
        // dimension calls this.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Copy another record's content over this one and mark it dirty. */
    public void replaceWith(FirstGuide other) {
        // Round-trips through Saved so all fields are copied together and none is missed.
        load(other.save());
        setDirty();
    }

    public @Nullable BlockPos anchor() {
        return anchor;
    }

    public int step() {
        return step;
    }

    /** Where the guide was last placed. */
    public @Nullable BlockPos stand() {
        return stand;
    }

    /** The guide's entity UUID, if one is known. */
    public @Nullable UUID body() {
        return body;
    }

    /** Where the guide stood when it last died. */
    public @Nullable BlockPos left() {
        return left;
    }

    /** How often the guide has died. */
    public int deaths() {
        return deaths;
    }

    /** Set a new anchor and advance the step, clearing the guide's placement. */
    void anchor(BlockPos spawn) {
        // The position is stored immutable because callers may pass a mutable position that
        // changes later.
        this.anchor = spawn.immutable();
        // Every anchor change advances step, so a step value never repeats for a new placement.
        this.step++;
        this.left = null;
        this.stand = null;
        this.body = null;
        this.setDirty();
    }

    /** Record where the guide stands and which entity it is. */
    void stood(BlockPos at, UUID id) {
        this.stand = at.immutable();
        this.body = id;
        this.setDirty();
    }

    /** We no longer know which body is ours. */
    void lost() {
        this.body = null;
        this.setDirty();
    }

    /** Count a death, advance the step and remember where the guide stood. */
    void died() {
        this.deaths++;
        this.step++;
        // left takes the stand before stand is cleared; swapping these lines would lose the death
        // position.
        this.left = this.stand;
        this.stand = null;
        this.body = null;
        this.setDirty();
    }

    /** Advance the step without a death. */
    void skip() {
        // Unlike died, left and deaths stay unchanged.
        this.step++;
        this.stand = null;
        this.body = null;
        this.setDirty();
    }
}
