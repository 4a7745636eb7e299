package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.strategy.StrategyGround;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 거점 슬롯의 건물을 로드된 땅에 찍고, 슬롯 레벨만큼 기둥을 세운다.
 */
public final class RealmStamps {
    /** 황금각(라디안). */
    private static final double GOLDEN = 2.399963229728653;

    private RealmStamps() {}

    /** 찍을 슬롯이 남은 거점 키 — 처음 부를 때 장부에서 모은다. */
    static Set<String> pending(RealmLedger l) {
        if (l.pendingStamps == null) {
            l.pendingStamps = new HashSet<>();
            // Builds the pending set once, from the ledger, the first time it is asked for. After
            // that the set is kept up to date through mark and the removals in the stamp loops.
            for (Holding h : l.holdings.values()) if (unstamped(h)) l.pendingStamps.add(h.id.key());
        }
        return l.pendingStamps;
    }

    /** 거점에 찍을 슬롯이 생겼으면 대기 목록에 건다. */
    static void mark(RealmLedger l, Holding h) {
        if (unstamped(h)) pending(l).add(h.id.key());
    }

    static boolean unstamped(Holding h) {
        for (Holding.Slot s : h.slots) if (s.stamped() < s.level()) return true;
        return false;
    }

    /** 오버월드에서 대기 중인 거점을 전부 찍어 본다. 찍은 슬롯 수를 돌려준다. */
    public static int stampLoaded(ServerLevel level, RealmLedger l) {
        // Holding coordinates are overworld coordinates, so other dimensions stamp nothing.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return 0;
        int n = 0;
        for (var it = pending(l).iterator(); it.hasNext(); ) {
            Holding h = l.holdings.get(it.next());
            if (h == null) { it.remove(); continue; }
            n += stamp(level, l, h);
            // Removal goes through the iterator, which keeps the loop safe while the set changes.
            // A holding leaves the set only once every slot has reached its level.
            if (!unstamped(h)) it.remove(); // 전부 찍었다
        }
        return n;
    }

    /**
     * 방금 로드된 청크 근처의 대기 거점을 찍는다. 찍는 거리에 건물 한 채 크기와 청크 하나를 더한
     * 범위 안의 거점만 본다.
     */
    public static void onChunk(ServerLevel level, RealmLedger l, int chunkX, int chunkZ) {
        Set<String> ps = pending(l);
        if (ps.isEmpty()) return;
        int cx = chunkX * 16 + 8, cz = chunkZ * 16 + 8;
        // Iterates over a copy because the loop removes keys from the pending set.
        for (String key : java.util.List.copyOf(ps)) {
            Holding h = l.holdings.get(key);
            if (h == null) { ps.remove(key); continue; } // 장부에서 사라진 거점
            // The reach covers the stamping distance, plus one building footprint for the offset
            // to the corner, plus one chunk of slack.
            int reach = RealmBuilds.rules(h.faction).stampDistance(h.tier) + StrategyGround.footprint() + 16;
            if (Math.abs(h.x - cx) > reach || Math.abs(h.z - cz) > reach) continue;
            stamp(level, l, h);
            if (!unstamped(h)) ps.remove(key);
        }
    }

    /**
     * {@code k}번째 자리 후보 — 슬롯 번호는 황금각으로 각도를 나누고, 재시도는 원을 돌며 반 바퀴마다
     * 반경을 8씩 넓힌다.
     */
    public static long candidate(Holding h, int slot, int k, RealmBuilds.Rules rules) {
        int tries = rules.stampTries();
        double ang = slot * GOLDEN + k * (2 * Math.PI / tries);
        // The radius widens by 8 every tries/2 attempts. The max(1, ...) guard avoids division by
        // zero when tries is 0 or 1. Note that the angle above divides by tries directly.
        int dist = rules.stampDistance(h.tier) + k / Math.max(1, tries / 2) * 8;
        int half = StrategyGround.footprint() / 2;
        int x = h.x + (int) Math.round(Math.cos(ang) * dist) - half;
        int z = h.z + (int) Math.round(Math.sin(ang) * dist) - half;
        return Holding.Slot.pack(x, z);
    }

    /** 한 거점의 덜 찍힌 슬롯을 찍는다. 바뀐 슬롯이 있으면 장부를 더럽힌다. */
    public static int stamp(ServerLevel level, RealmLedger l, Holding h) {
        RealmBuilds.Rules rules = RealmBuilds.rules(h.faction);
        int n = 0;
        for (int i = 0; i < h.slots.size(); i++) {
            Holding.Slot s = h.slots.get(i);
            if (s.stamped() >= s.level()) continue;
            // Anchored slots only grow their post. Unanchored slots go looking for a spot first.
            Holding.Slot next = s.anchored() ? raise(level, s) : place(level, h, i, s, rules);
            if (next != null) {
                h.slots.set(i, next);
                n++;
            }
        }
        if (n > 0) l.setDirty();
        return n;
    }

    private static Holding.Slot place(ServerLevel level, Holding h, int index, Holding.Slot s,
                                      RealmBuilds.Rules rules) {
        int size = StrategyGround.footprint();
        for (int k = 0; k < rules.stampTries(); k++) {
            long at = candidate(h, index, k, rules);
            // Unpacks the high 32 bits as x and the low 32 bits as z, matching how Slot.pack is
            // called above.
            int x = (int) (at >> 32), z = (int) at;
            if (overlaps(h, index, x, z, size)) continue;
            Boolean clear = StrategyGround.clearAt(level, x, z);
            // Returning null leaves the slot unchanged, so it stays pending and is tried again
            // later. This differs from giving up after all tries.
            if (clear == null) return null; // 아직 판정할 수 없다 — 나중에 다시
            if (!clear) continue;
            int ground = StrategyGround.surface(level, x + size / 2, z + size / 2);
            if (ground == Integer.MIN_VALUE) return null;
            if (StrategyGround.placeInAir(level, s.building(), x, ground, z) < 0) return null; // 나중에 다시
            post(level, x, z, s.level());
            return s.stampedAt(s.level(), at);
        }
        // After all tries fail, the slot is marked as stamped to its level with the Long.MIN_VALUE
        // anchor. It is never tried again.
        return s.stampedAt(s.level(), Long.MIN_VALUE); // 자리를 못 찾았다
    }

    private static Holding.Slot raise(ServerLevel level, Holding.Slot s) {
        // 기둥 자리의 청크가 로드됐을 때만 올린다.
        if (level.getChunkSource()
                 .getChunkNow((s.anchorX() - 1) >> 4, (s.anchorZ() - 1) >> 4) == null) return null;
        post(level, s.anchorX(), s.anchorZ(), s.level());
        return s.stampedAt(s.level(), s.anchor());
    }

    private static boolean overlaps(Holding h, int index, int x, int z, int size) {
        for (int j = 0; j < h.slots.size(); j++) {
            Holding.Slot o = h.slots.get(j);
            if (j == index || !o.anchored()) continue;
            // Keeps a 2-block gap between the footprints of different slots of the same holding.
            if (Math.abs(o.anchorX() - x) < size + 2 && Math.abs(o.anchorZ() - z) < size + 2) return true;
        }
        return false;
    }

    /** 기둥 블록. */
    public static BlockState postBlock() {
        return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    /**
     * 건물 모서리 곁에 {@code height}만큼 기둥을 세우고 꼭대기에 랜턴을 단다. 이미 선 기둥과 랜턴
     * 아래 바닥부터 다시 쌓으며, 옛 꼭대기 랜턴은 걷어낸다.
     */
    static void post(ServerLevel level, int x, int z, int height) {
        int px = x - 1, pz = z - 1; // 기둥 자리 — 건물 모서리의 바로 곁
        int top = StrategyGround.surface(level, px, pz);
        if (top == Integer.MIN_VALUE) return;
        // 기존 기둥·랜턴 아래의 바닥을 찾는다.
        int ground = top;
        // Walks down through an existing post and lanterns, so a re-stamp rebuilds from the real
        // ground instead of stacking on top of the old post.
        while (ground > level.getMinY()) {
            var below = level.getBlockState(new net.minecraft.core.BlockPos(px, ground - 1, pz));
            if (below.is(Blocks.LANTERN) || below.equals(postBlock())) ground--;
            else break;
        }
        var lanternPos = new net.minecraft.core.BlockPos(px, top - 1, pz);
        // The old top lantern is removed only when a post or lantern was found beneath the
        // surface.
        if (top > ground && level.getBlockState(lanternPos).is(Blocks.LANTERN)) {
            var chunk = level.getChunkSource().getChunkNow(px >> 4, pz >> 4);
            if (chunk != null) {
                StrategyGround.show(level, chunk, lanternPos, Blocks.AIR.defaultBlockState());
            }
        }
        for (int dy = 0; dy < height; dy++) {
            StrategyGround.putInAir(level, px, ground + dy, pz, postBlock());
            // Stops as soon as a block is not placed, for example when the space is occupied, so
            // no lantern is put above a gap.
            if (!level.getBlockState(new net.minecraft.core.BlockPos(px, ground + dy, pz)).equals(postBlock())) {
                return; // 막혔다 — 여기서 멈춘다
            }
        }
        StrategyGround.putInAir(level, px, ground + height, pz, Blocks.LANTERN.defaultBlockState());
    }

    /** 자리 기둥의 현재 높이 — 랜턴은 세지 않는다. */
    public static int postHeight(ServerLevel level, Holding.Slot s) {
        if (!s.anchored()) return 0;
        int px = s.anchorX() - 1, pz = s.anchorZ() - 1;
        int top = StrategyGround.surface(level, px, pz);
        int n = 0;
        // Counts post blocks downward from the surface and skips lanterns. The count stops at the
        // first block that is neither.
        for (int y = top - 1; y >= level.getMinY(); y--) {
            var b = level.getBlockState(new net.minecraft.core.BlockPos(px, y, pz));
            if (b.is(Blocks.LANTERN)) continue;
            if (b.equals(postBlock())) n++;
            else break;
        }
        return n;
    }

}
