package com.syrobex.murimcraft.village.palace;

import com.syrobex.murimcraft.village.CultSeat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** 거점 둘레의 구조물 배치를 막는다. {@link #blocks}는 거점 자신과 동심원 배치는 건드리지 않고, 거점 칸에서 {@link #CHUNKS} 청크 안에 드는 후보를 거른다. */
public final class PalaceClearance {
    /** 거점 반경 배제 폭(청크, 한 변의 절반). */
    public static final int CHUNKS = 23;
    // 목표 좌표 기준 탐색 범위(청크). 이 밖의 후보는 거점 조회 없이 통과한다.
    private static final int REACH = 121;
    private static final Map<ChunkGeneratorStructureState, ChunkPos> SEATS = new WeakHashMap<>(); // 상태별 거점 캐시. 여러 스레드에서 접근하므로 동기화한다.
    private static final ChunkPos NONE = new ChunkPos(1073741823, 1073741823); // 거점 없음 표식

    private PalaceClearance() {}

    public static boolean blocks(StructurePlacement placement, ChunkGeneratorStructureState state, int x, int z) {
        // The Object cast lets the instanceof against CultSeat compile, since the static types are
        // unrelated; the seat's own placement and ring placements are never filtered.
        if ((Object) placement instanceof CultSeat || placement instanceof ConcentricRingsStructurePlacement) return false;
        long seed = state.getLevelSeed();
        // Block coordinates shift right by 4 to chunks, e.g. block 1000 becomes chunk 62. This
        // cheap bound skips the cached seat lookup for distant candidates.
        if (Math.abs(x - (CultSeat.targetX(seed) >> 4)) > REACH || Math.abs(z - (CultSeat.targetZ(seed) >> 4)) > REACH) return false;
        ChunkPos seat = seat(state);
        // The exclusion is a square, not a circle: with CHUNKS 23 it spans 47 by 47 chunks centred
        // on the seat.
        return seat != NONE && Math.abs(x - seat.x()) <= CHUNKS && Math.abs(z - seat.z()) <= CHUNKS;
    }

    /**
     * The lock is released during the search, so two threads may both compute and store the seat;
     * the later put wins.
     */
    private static ChunkPos seat(ChunkGeneratorStructureState state) {
        synchronized (SEATS) {
            ChunkPos cached = SEATS.get(state);
            if (cached != null) return cached;
        }
        // 거점 구조물 세트가 없으면 find를 부르지 않고 NONE을 캐시한다.
        boolean present = state.possibleStructureSets().stream()
                .anyMatch(s -> (Object) s.value().placement() instanceof CultSeat);
        // A missing seat is cached as NONE rather than null, so a miss is also remembered.
        ChunkPos seat = present ? CultSeat.find(state) : NONE;
        synchronized (SEATS) {
            SEATS.put(state, seat);
        }
        return seat;
    }
}
