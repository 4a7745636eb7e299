/*
 * Persists a SurveyGrid in the overworld's saved data so surveyed regions and the grid's revision
 * survive restarts. get fetches or creates the instance and, whenever a different server object
 * asks for it, binds that server and gives the grid a supplier of anchor region coordinates built
 * from overworld players and realm holdings. put forwards column data to the grid and marks the
 * data dirty only on a change. Saving and loading pass through the private State and Saved
 * records, copying region bytes each way so stored buffers and live arrays don't share storage.
 */
package com.syrobex.murimcraft.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * 오버월드에 저장되는 지형 조사 데이터 — {@link SurveyGrid}의 리전들과 리비전을 저장·복원한다.
 */
public final class WorldSurvey extends SavedData {

    /** 그리드가 유지하는 리전 수의 상한. */
    public static final int MAX_REGIONS = 512;

    /**
     * On-disk form of one region: its region coordinates, raw bytes and the present values as a
     * long stream.
     */
    private record Saved(int x, int z, ByteBuffer data, LongStream present) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(Saved::x),
                Codec.INT.fieldOf("z").forGetter(Saved::z),
                Codec.BYTE_BUFFER.fieldOf("data").forGetter(Saved::data),
                Codec.LONG_STREAM.fieldOf("present").forGetter(Saved::present))
                .apply(i, Saved::new));
    }

    /**
     * A missing revision reads as 0 and missing regions as an empty list.
     */
    private record State(long revision, List<Saved> regions) {
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("revision", 0L).forGetter(State::revision),
                Saved.CODEC.listOf().optionalFieldOf("regions", List.of()).forGetter(State::regions))
                .apply(i, State::new));
    }

    public static final Codec<WorldSurvey> CODEC = State.CODEC.xmap(WorldSurvey::fromState, WorldSurvey::toState);
    public static final SavedDataType<WorldSurvey> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "world_survey"),
            WorldSurvey::new,
            CODEC);

    private final SurveyGrid grid = new SurveyGrid(MAX_REGIONS);

    private MinecraftServer server;

    public static WorldSurvey get(MinecraftServer server) {
        WorldSurvey survey = server.overworld()
                .getDataStorage()
                .computeIfAbsent(TYPE);

        // Rebinding on a server change keeps the anchor supplier pointing at the live server
        // rather than one captured earlier.
        if (survey.server != server) {
            survey.server = server;
            survey.grid.setAnchors(() -> anchors(server));
        }

        return survey;
    }

    /** 오버월드의 플레이어와 영지 위치를 리전 좌표(블록 >> 9)의 (x, z) 쌍으로 펼친 배열. */
    static int[] anchors(MinecraftServer server) {
        var players = server.overworld().players();
        var holdings = RealmLedger.get(server).holdings();

        // Two ints per anchor: players first, then holdings, in the order of their lists.
        int[] out = new int[(players.size() + holdings.size()) * 2];

        int i = 0;

        for (ServerPlayer p : players) {
            // The arithmetic shift floors, so block x -1 maps to region -1, 511 to 0 and 512 to 1.
            out[i++] = p.getBlockX() >> 9;
            out[i++] = p.getBlockZ() >> 9;
        }

        for (Holding h : holdings) {
            out[i++] = h.x >> 9;
            out[i++] = h.z >> 9;
        }

        return out;
    }

    public SurveyGrid grid() {
        return grid;
    }

    public boolean put(int cx, int cz, byte[] columns) {
        boolean changed = grid.put(cx, cz, columns);

        // Only a real change marks the data dirty, so unchanged puts don't trigger a save.
        if (changed) setDirty();

        return changed;
    }

    private static WorldSurvey fromState(State state) {
        WorldSurvey survey = new WorldSurvey();

        for (Saved saved : state.regions()) {
            // duplicate gives an independent position, so reading the bytes doesn't move the
            // decoded buffer's own position.
            ByteBuffer buffer = saved.data().duplicate();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            survey.grid.load(new SurveyGrid.Region(saved.x(), saved.z(), data, saved.present().toArray()));
        }

        // The saved revision is applied after all regions are loaded.
        survey.grid.setRevision(state.revision());

        return survey;
    }

    private State toState() {
        List<Saved> out = new ArrayList<>();

        for (SurveyGrid.Region region : grid.regions()) {
            out.add(new Saved(region.rx, region.rz,
                    ByteBuffer.wrap(region.data.clone()),
                    LongStream.of(region.present)));
        }

        return new State(grid.revision(), out);
    }
}
