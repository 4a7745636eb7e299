package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The Tang gate: after the Tang lose a war it stays shut for a span of days. One record for the world; a new loss only ever extends the seal.
 */
public final class TangGate extends SavedData {

    /** The days the gate holds once a Tang war is lost. */
    public static final int DAYS = 7;

    /** Those days in ticks. */
    public static final long SPAN = 168000L;

    /**
     * A missing "until" reads as 0, so the gate is open.
     */
    public static final Codec<TangGate> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("until", 0L).forGetter(TangGate::until)
    ).apply(i, (Function<Long, TangGate>) TangGate::new));

    public static final SavedDataType<TangGate> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "tang_gate"), TangGate::new, CODEC);

    private long until;

    /** The unwritten gate: open. */
    public TangGate() {
    }

    /**
     * Negative times are clamped to 0.
     */
    public TangGate(long until) {
        this.until = Math.max(0L, until);
    }

    public static TangGate get(MinecraftServer server) {
        // Stored once in the overworld's data storage, so every dimension sees the same seal.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The game time the gate opens again. */
    public long until() {
        return until;
    }

    /** Whether the gate is open; levels that are not server levels always count as open. */
    public static boolean open(Level level) {
        if (!(level instanceof ServerLevel server)) return true;
        // Game time comes from the level asked, while the seal was set from overworld time.
        return server.getGameTime() >= get(server.getServer()).until;
    }

    /** Whether the gate is shut for the given sect: only the Tang, and only while sealed. */
    public static boolean shuts(Level level, net.minecraft.resources.Identifier sect) {
        return TangClan.SECT.equals(sect) && !open(level);
    }

    /** A war ended. If the Tang lost it, the gate is sealed for the span, unless already sealed longer. */
    public static void onEnded(MinecraftServer server, WarState.War war) {
        if (!tangLost(war)) return;
        // 168000 ticks is 7 days of 24000 ticks.
        long next = server.overworld().getGameTime() + SPAN;
        TangGate gate = get(server);
        // Only a later end is written, so a fresh loss never shortens a longer seal.
        if (gate.until < next) gate.sealUntil(next);
    }

    /** Whether the war ended, not in white peace, with the Tang on exactly one side and the score against them. */
    public static boolean tangLost(WarState.War war) {
        if (war.end() == WarEnd.ACTIVE || war.end() == WarEnd.WHITE_PEACE) return false;
        boolean attacking = TangClan.SECT.equals(war.attacker());
        boolean defending = TangClan.SECT.equals(war.defender());
        // A war with the Tang on neither side, or on both, is not a Tang loss.
        if (attacking == defending) return false;
        long score = war.parts().sum();
        // A positive total counts for the attacker: it loses below 0, the defender above 0. A
        // total of 0 loses for neither.
        return attacking ? score < 0 : score > 0;
    }

    /** Whether the Tang are in any active war, attacking or defending. */
    public static boolean atWar(WarState state) {
        for (WarState.War war : state.wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            if (TangClan.SECT.equals(war.attacker()) || TangClan.SECT.equals(war.defender())) return true;
        }
        return false;
    }

    public static boolean atWar(MinecraftServer server) {
        return atWar(WarLedger.get(server).state());
    }

    /** Seals the gate until the given game time. */
    public void sealUntil(long gameTime) {
        // Sets the time outright, so this can also shorten a seal; negative values clamp to 0.
        until = Math.max(0L, gameTime);
        setDirty();
    }

    /**
     * Copies the loaded end time and marks dirty so it gets saved.
     */
    public void replaceWith(TangGate loaded) {
        until = loaded.until;
        setDirty();
    }

}
