/*
 * Supports the bp_jailbreak template in three ways: it allows the template only where a jail is
 * found, moves the prisoner slot into a jail cell, and adds a talk option that frees the prisoner.
 * waiting decides both when the option appears and which quest spring acts on. Springing plays the
 * prisoner's line, sound and smoke, drops the prisoner from the quest's actors, removes the
 * entity, advances the quest, and records a jailbreak crime at the prisoner's spot.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.crime.Jails;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;

import java.util.HashMap;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

// 탈옥 퀘스트 — 옥방에 갇힌 죄수를 풀어 주는 대화 보기.
public final class JailBreakWork {
    public static final String TEMPLATE = "bp_jailbreak";
    public static final String SLOT = "prisoner";
    /**
     * Building value that marks a place as a cell, which jailed and floor test for.
     */
    public static final String JAIL = "jail";

    private JailBreakWork() {}

    public static void register() {
        // The option appears only when waiting finds a matching quest for this player and NPC.
        TalkOptions.register(TalkOption.of("spring_prisoner", 4,
                (n, p) -> waiting(p, n).isPresent(),
                JailBreakWork::spring));
    }

    public static Identifier templateId() {
        return Identifier.fromNamespaceAndPath("murimcraft", TEMPLATE);
    }

    static boolean jailed(QuestPlace at) {
        return JAIL.equals(at.building());
    }

    // 옥방 장소면 그 높이, 아니면 null.
    static @Nullable Integer floor(QuestPlace at) {
        return jailed(at) ? at.pos().getY() : null;
    }

    // 탈옥 템플릿은 근처에 감옥이 있을 때만 가능하다.
    static boolean possible(ServerLevel level, Identifier template, BlockPos den) {
        // Only the path is compared, so any template with another path is always possible.
        return !template.getPath().equals(TEMPLATE)
                || Jails.find(level, den) != null;
    }

    // 죄수 자리를 옥방으로 옮긴다: 죄수 위치 근처의 감옥을 우선, 없으면 den
    // 근처의 감옥; 둘 다 없으면 그대로 둔다.
    static QuestSpec intoCell(ServerLevel level, QuestSpec s, BlockPos den) {
        QuestPlace p = s.places().get(SLOT);
        // A spec with no prisoner slot, or for another template, is returned as is.
        if (p == null || !s.template().getPath().equals(TEMPLATE)) return s;
        Jails.Cell cell = Jails.find(level, p.pos());
        if (cell == null) cell = Jails.find(level, den);
        if (cell == null) return s;
        // The places map is copied, so the incoming spec is not changed. Settlement, names and
        // house are kept, while the position becomes the cell and the building becomes JAIL.
        HashMap<String, QuestPlace> places = new HashMap<>(s.places());
        places.put(SLOT, new QuestPlace(cell.cell(), p.settlement(), p.district(),
                p.street(), JAIL, p.house(), p.form(), p.surname()));
        return new QuestSpec(s.type(), s.giver(), s.faction(), s.home(),
                s.holdingName(), s.target(), s.targetName(), s.count(), s.item(),
                s.reward(), s.cause(), s.posted(), s.template(), places, s.lead());
    }

    // 이 NPC 가 옥방에서 대화를 기다리는 죄수인 진행 중 퀘스트.
    static Optional<Quest> waiting(ServerPlayer player, Entity npc) {
        // Only mobs tagged as quest residents can be waiting prisoners.
        if (!(npc instanceof Mob) || !npc.entityTags().contains("murimcraft.quest_resident")) return Optional.empty();
        for (Quest q : QuestLog.get(player).active()) {
            if (!q.actors().contains(npc.getUUID())) continue;
            QuestTemplate t = RealmQuests.template(player.level(), q);
            // A missing template or a stage index past the last stage skips the quest.
            if (t == null || q.stage() >= t.stages().size()) continue;
            QuestTemplate.Stage stage = t.stage(q.stage());
            // The first matching active quest wins.
            if (stage.goal() == QuestGoal.TALK && jailed(q.place(stage.at()))) return Optional.of(q);
        }
        return Optional.empty();
    }

    private static TalkOption.Reply spring(Mob prisoner, ServerPlayer p) {
        // The quest is looked up again because the log may have changed since the option was
        // offered.
        Quest q = waiting(p, prisoner).orElse(null);
        if (q == null) return TalkOption.Reply.leave();
        QuestTemplate t = RealmQuests.template(p.level(), q);
        ServerLevel level = p.level();
        Residents.say(p, prisoner, Component.translatable("murimcraft.quest.t." + q.key()
                + ".say." + t.stage(q.stage()).id()));
        BlockPos at = prisoner.blockPosition();
        level.playSound(null, at, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 0.7f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, prisoner.getX(), prisoner.getY() + 1,
                prisoner.getZ(), 12, 0.3, 0.5, 0.3, 0.01);
        // The prisoner is removed from the actors before the entity is discarded, so waiting no
        // longer matches it.
        QuestLog.update(p, l -> l.with(q.without(prisoner.getUUID())));
        prisoner.discard();
        // The quest is re-read so progress sees the version without the prisoner, falling back to
        // q if it has gone.
        RealmQuests.progress(p, QuestLog.get(p).quest(q.id()).orElse(q).withDone(1), t);
        // 탈옥은 그 자리의 범죄로 기록된다.
        Crimes.commit(p, at, "jailbreak", 0, null);
        return TalkOption.Reply.leave();
    }
}
