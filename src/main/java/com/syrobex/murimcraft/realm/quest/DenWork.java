/*
 * Builds black-path den jobs for a player. offer finds the holding near the den NPC. While the
 * story chain is unfinished, the only candidate is its next step, and a too-low rank gets back the
 * rank it needs. After the chain, the candidates are black-path templates within the player's rank
 * that JailBreakWork deems possible. One is picked from a salt of holding, day and giver, turned
 * into a spec by TownErrands, moved to the NPC's position and passed through
 * JailBreakWork.intoCell. take accepts a chosen spec, and busy reports whether the player already
 * has a quest from this NPC.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.crime.BlackPath;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.realm.Holding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/// 黑道据点发放的差事：故事链未走完时按顺序给下一步，走完后按黑道名分
/// 从黑道模板里每日轮换挑一件。
public final class DenWork {
    public static final String SOURCE = "den";
    /// 故事链，按顺序逐步解锁。
    public static final List<String> STORY = List.of("bp_dues", "bp_bundle", "bp_informer", "bp_ledger");

    private DenWork() {}

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    public static String giver(Mob npc) {
        // Keyed by NPC UUID, so each den NPC has its own rotation salt and its own busy check.
        return "black_path_den/" + npc.getUUID();
    }

    /// 故事链中第一个尚未完成的步骤；全部完成则 null。
    public static @Nullable String nextStory(BlackPath.Ledger ledger) {
        // Steps are checked in list order; the first one the ledger has not done is returned,
        // whatever later steps are marked done.
        for (String id : STORY) if (!ledger.did(id)) return id;
        return null;
    }

    /// `locked` 为名分不够时所需的等级，否则为 -1。
    public record Offer(@Nullable QuestSpec spec, int locked) {}

    public static Offer offer(ServerLevel level, ServerPlayer player, Mob npc) {
        // 256-block search radius, the same one take uses.
        Holding h = Rumours.giverNear(level, npc.blockPosition(), 256);
        if (h == null) return new Offer(null, -1);
        long day = NoticeBoards.day(level);
        int rank = BlackPath.rank(player);
        String story = nextStory(BlackPath.ledger(player));
        List<Map.Entry<Identifier, QuestTemplate>> pool = new ArrayList<>();
        if (story != null) {
            QuestTemplate t = template(level, id(story)).orElse(null);
            // The rank is too low for the next story step, so the needed rank is returned instead
            // of a job.
            if (t != null && t.rank() > rank) return new Offer(null, t.rank());
            // If the story template is missing, the pool stays empty and nothing is offered; there
            // is no fallback to the general pool.
            if (t != null) pool.add(Map.entry(id(story), t));
        } else {
            for (var e : NoticeBoards.templates(level, BlackPath.ID))
                if (e.getValue().rank() <= rank && JailBreakWork.possible(level, e.getKey(), npc.blockPosition()))
                    pool.add(e);
        }
        if (pool.isEmpty()) return new Offer(null, -1);
        // floorMod keeps the index non-negative when the hash is negative, e.g. hash -7 with pool
        // size 3 gives 2. The same holding, day and NPC always give the same pick, so the job
        // rotates only as the day changes.
        var pick = pool.get(Math.floorMod(Long.hashCode(
                TownErrands.salt(h, day, giver(npc))), pool.size()));
        Optional<QuestSpec> spec = TownErrands.spec(level, player, h, giver(npc),
                pick.getKey(), pick.getValue(), day, "den/");
        // An empty spec from TownErrands gives an Offer with a null spec.
        return new Offer(spec.map(s -> JailBreakWork.intoCell(level, atDen(s, npc), npc.blockPosition())).orElse(null), -1);
    }

    /// 把任务的发放位置改为据点 NPC 所在处。
    static QuestSpec atDen(QuestSpec s, Mob npc) {
        // Copies every field and replaces only the position, so the argument order must follow
        // QuestSpec's components.
        return new QuestSpec(s.type(), s.giver(), s.faction(),
                npc.blockPosition(), s.holdingName(), s.target(), s.targetName(),
                s.count(), s.item(), s.reward(), s.cause(), s.posted(), s.template(), s.places(), s.lead());
    }

    public static RealmQuests.Accept take(ServerLevel level, ServerPlayer player, Mob npc, QuestSpec spec) {
        Holding h = Rumours.giverNear(level, npc.blockPosition(), 256);
        // The holding is looked up again here; if none is near the NPC, the accept is refused.
        return h == null ? RealmQuests.Accept.NOT_A_GIVER
                : RealmQuests.accept(player, h, npc.position(), npc.getYRot(), spec);
    }

    public static boolean busy(ServerPlayer player, Mob npc) {
        return QuestLog.get(player).fromGiver(giver(npc)).isPresent();
    }

    static Optional<QuestTemplate> template(ServerLevel level, Identifier id) {
        return level.registryAccess().lookup(MurimRegistries.QUEST_TEMPLATE)
                .flatMap(r -> r.get(ResourceKey.create(MurimRegistries.QUEST_TEMPLATE, id)))
                .map(Holder::value);
    }
}
