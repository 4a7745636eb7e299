/*
 * Invents quest locations by picking a holding from the realm ledger and placing a door at a
 * random spot around its centre. pick keeps confirmed overworld holdings within the slot's reach
 * that are in the same faction or not at war with it, sorts them by key, and then draws from a
 * SplittableRandom seeded with salt. With the same salt and the same ledger it yields the same
 * place. visitKey works in the other direction, turning a position into the key of the nearest
 * holding.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

// 퀘스트 장소를 주변 고을 안의 그럴싸한 번지로 지어 낸다.
public final class HoldingAddresses implements QuestAddresses {
    // 거주자 호칭.
    static final String[] FORMS = {"old", "widow", "master", "granny", "uncle",
            "young", "brother", "sister"};
    // 거주자 성씨.
    static final String[] SURNAMES = {"Zhang", "Wang", "Li", "Zhao", "Chen",
            "Liu", "Yang", "Huang", "Wu", "Zhou", "Xu", "Sun", "Ma", "Zhu", "Hu",
            "Guo", "He", "Lin", "Luo", "Gao", "Song", "Zheng", "Liang", "Xie",
            "Tang", "Han", "Feng", "Deng", "Cao", "Peng", "Xiao", "Tian", "Dong",
            "Pan", "Yuan", "Cai", "Jiang", "Du", "Ye", "Cheng", "Wei", "Su",
            "Lu", "Ding", "Ren", "Shen", "Yao", "Bai", "Qin", "Mo"};
    // visitKey 가 고을로 인정하는 최대 거리.
    static final int VISIT_RADIUS = 96;

    @Override
    public Optional<QuestPlace> pick(ServerLevel level, Holding from,
                                     QuestTemplate.Slot slot, boolean resident,
                                     List<String> visited, long salt) {
        // 지상의 확정된 고을 중 반경 안이고, 같은 세력이거나 전쟁 중이 아닌 곳.
        WarState wars = WarLedger.get(level.getServer()).state();
        List<Holding> near = new ArrayList<>();
        for (Holding h : RealmLedger.get(level.getServer()).holdings()) {
            if (!h.confirmed()) continue;
            // The overworld is required whatever level is passed in.
            if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
            // Distance is measured flat in X and Z between the holding centres.
            if (Math.hypot(h.x - from.x, h.z - from.z) > slot.reach()) continue;
            // A holding of the same faction is always allowed. Others are dropped only when the
            // two factions are at war.
            if (!h.faction().equals(from.faction())
                    && RealmNeeds.atWar(wars, from.faction(), h.faction())) continue;
            near.add(h);
        }
        // The fallback keeps the pool non-empty so nextInt never gets a zero bound. The origin is
        // added even if it would have failed the filters.
        if (near.isEmpty()) near.add(from); // 후보가 없으면 출발한 고을
        // 같은 salt 면 같은 결과가 나오도록 키 순으로 정렬한다.
        near.sort(Comparator.comparing(h -> h.id.key()));
        // The order of draws is bias roll, holding index, then place's draws. Reordering them
        // changes the result for every existing salt.
        SplittableRandom r = new SplittableRandom(salt);
        // 아직 가 보지 않은 고을을 notVisitedBias 확률로 우선한다.
        List<Holding> fresh = near.stream()
                .filter(h -> !visited.contains(h.id.key())).toList();
        // When every candidate is unvisited, the bias roll is skipped entirely. When none is
        // unvisited, near is used without a roll.
        boolean leanFresh = !fresh.isEmpty() && (fresh.size() == near.size()
                || r.nextDouble() < slot.notVisitedBias());
        List<Holding> pool = leanFresh ? fresh : near;
        Holding h = pool.get(r.nextInt(pool.size()));
        return Optional.of(place(level, h, slot, resident, r));
    }

    static QuestPlace place(ServerLevel level, Holding h, QuestTemplate.Slot slot,
                            boolean resident, SplittableRandom r) {
        // slot.buildings must be non-empty, or nextInt throws.
        String building = slot.buildings().get(r.nextInt(slot.buildings().size()));
        // 고을 중심에서 8~20칸 떨어진 임의 방향, 높이는 해수면.
        double a = r.nextDouble() * Math.PI * 2;
        // nextInt(13) gives 0 to 12, so the distance runs from 8 to 20 inclusive.
        int d = 8 + r.nextInt(13);
        // With a angle of 0 and a distance of 10, the door lands at h.x + 10, sea level, h.z.
        BlockPos door = new BlockPos(h.x + (int) Math.round(Math.cos(a) * d),
                level.getSeaLevel(),
                h.z + (int) Math.round(Math.sin(a) * d));
        // 거주자가 있는 자리엔 호칭과 성을 붙인다.
        String form = resident ? FORMS[r.nextInt(FORMS.length)] : "";
        String surname = resident ? SURNAMES[r.nextInt(SURNAMES.length)] : "";
        // District, street and house are left as empty strings. Form and surname are empty too
        // when there is no resident.
        return new QuestPlace(door, h.name, "", "", building, "", form, surname);
    }

    // 같은 차원에서 VISIT_RADIUS 안의 가장 가까운 고을 키.
    @Override
    public Optional<String> visitKey(ServerLevel level, BlockPos at) {
        Holding best = null;
        // Comparing squared distances against 9216 avoids a square root. A holding exactly 96
        // blocks away is excluded because the test is a strict less-than.
        double bestD = (double) VISIT_RADIUS * VISIT_RADIUS;
        for (Holding h : RealmLedger.get(level.getServer()).holdings()) {
            // Unlike pick, this uses the level's own dimension and ignores whether a holding is
            // confirmed.
            if (!h.id.dimension().equals(level.dimension().identifier())) continue;
            double dx = h.x - at.getX(), dz = h.z - at.getZ();
            double d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = h; }
        }
        return best == null ? Optional.empty() : Optional.of(best.id.key());
    }
}
