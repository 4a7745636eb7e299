package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.village.DivineCult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

// 교단 은신처 문지기가 주는 일거리 — 근처 고을의 일감을 골라 교단 이름으로 건넨다.
public final class HideoutWork {
    public static final String SOURCE = "hideout";

    private HideoutWork() {}

    // 은신처마다의 일거리 창구 이름.
    public static String giver(String front) {
        return "cult_hideout/" + front;
    }

    // 문지기가 내밀 일감 — 근처에 고을이 없거나 맞는 일감이 없으면 비어 있다.
    public static Optional<QuestSpec> offer(ServerLevel level, ServerPlayer player,
                                            Mob keeper, String front) {
        // The nearest holding within 256 blocks acts as the giver; no holding means no offer.
        Holding h = Rumours.giverNear(level, keeper.blockPosition(), 256);
        if (h == null) return Optional.empty();
        long day = NoticeBoards.day(level);
        // Copied so the list can be indexed while rotating through it.
        List<Map.Entry<Identifier, QuestTemplate>> pool = new ArrayList<>(TownErrands.templates(level, "hideout"));
        if (pool.isEmpty()) return Optional.empty();
        // 같은 날·같은 창구면 같은 자리에서 고르기 시작한다.
        int start = Math.floorMod(Long.hashCode(TownErrands.salt(h, day, giver(front))), pool.size());
        // Each template is tried once, wrapping round from start, until one yields a valid spec.
        for (int i = 0; i < pool.size(); i++) {
            var pick = pool.get((start + i) % pool.size());
            Optional<QuestSpec> spec = TownErrands.spec(level, player, h, giver(front),
                    pick.getKey(), pick.getValue(), day, "hideout/" + front);
            if (spec.isPresent()) return spec.map(s -> forCult(s, keeper));
        }
        return Optional.empty();
    }

    // 세력을 교단으로, 돌아올 자리를 문지기 위치로 바꾼다.
    static QuestSpec forCult(QuestSpec s, Mob keeper) {
        // Everything else is copied field for field; only faction and home change.
        return new QuestSpec(s.type(), s.giver(), DivineCult.SECT.toString(),
                keeper.blockPosition(), s.holdingName(), s.target(), s.targetName(),
                s.count(), s.item(), s.reward(), s.cause(), s.posted(), s.template(),
                s.places(), s.lead());
    }

    // 수주: 근처에 고을이 없으면 NOT_A_GIVER.
    public static RealmQuests.Accept take(ServerLevel level, ServerPlayer player, Mob keeper,
                                          QuestSpec spec) {
        // Uses the same 256-block search as offer, so a keeper that was offered work can normally
        // accept it.
        Holding h = Rumours.giverNear(level, keeper.blockPosition(), 256);
        if (h == null) return RealmQuests.Accept.NOT_A_GIVER;
        return RealmQuests.accept(player, h, keeper.position(), keeper.getYRot(), spec);
    }

    // 이 창구에서 받은 일이 이미 진행 중인가.
    public static boolean busy(ServerPlayer player, String front) {
        return QuestLog.get(player).fromGiver(giver(front)).isPresent();
    }
}
