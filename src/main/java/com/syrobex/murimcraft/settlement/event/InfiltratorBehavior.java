/*
 * Runs a settlement event in which a disguised agent hides inside a site until enough intel is
 * gathered to expose it. Intel comes from villagers who give a clue once each, from rumour checks
 * every few pulses, from IntelSources.extra, and from the SpyModel roll in watch. Once intel
 * reaches the goal, expose swaps the disguised actor for an armed one. All state lives in the
 * EventState counters and in string notes where "1" marks a flag. tickPhysical drives the loaded
 * case, while fold, stepAbstract and materialise carry the agent's health through unloaded spans,
 * and settled applies the ledger once.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;
import com.syrobex.murimcraft.spy.SpyBodies;
import com.syrobex.murimcraft.spy.SpyModel;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

/**
 * 세력 침투자 이벤트. 정보는 루머를 전하는 주민과 플레이어의 단서로
 * 모이고, 목표에 닿으면 침투자가 정체를 드러내고 무장한 채 선다.
 * 그 전까지 침투자는 주기마다 우물·불·비급을 노린 방해를 벌인다.
 */
public final class InfiltratorBehavior implements SettlementEventBehavior {

    /**
     * Compared with event.type in hidden and clueWaiting, so running events of other types never
     * answer to this behaviour.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "cult_infiltrator");

    /**
     * Key for every LifeTuning.profile lookup here; each tuning number is read with an inline
     * default, such as intelGoal 8.
     */
    public static final String FILE = "cult_infiltrator";

    /**
     * Entity tag put on both the disguised and the exposed agent; tagged lookups, discardTagged
     * and the accuse check all rely on it.
     */
    public static final String AGENT = "murimcraft.infiltrator";

    /** 추상 단계에서 루머를 들을 지역민이 있었는지의 기록. */
    static final String RUMOUR = "rumourSeen";

    /** 드러난 침투자의 체력 천분율. */
    static final String AGENT_HP = "agentHp";

    /**
     * Note holding semicolon-joined "packedPos,blockKey" entries, written by rememberProp and
     * consumed by clearProps.
     */
    public static final String PROPS = "sabotageProps";
    /** 훔친 책의 권수. */
    public static final String STOLEN = "stolenBooks";

    /**
     * Signed changes passed to SettlementLedger.apply in settled; adjust builds them from the
     * profile deltas and the sabotage count.
     */
    public record LedgerDelta(int population, int morale, int food) {}

    @Override
    public SettlementEventType type() {
        // The intel phase's target is the same intelGoal (default 8) that begin stores as the
        // "goal" counter, and the trigger weight comes from the VILLAGE kind.
        EventProfile profile = LifeTuning.profile(FILE);
        return new SettlementEventType(ID, ObjectiveKind.EXPOSE,
                List.of(new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                        new EventPhase("intel", PhaseKind.OBJECTIVE, profile.number("intelGoal", 8)),
                        new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.ATTACKER, ParticipantSide.TARGET, ParticipantSide.CIVILIAN),
                Optional.of("demonic"), Optional.empty(),
                new EventTrigger(profile.nearBlocks(), false, profile.weight(SettlementKind.VILLAGE),
                        profile.intervalMultiplier()));
    }

    @Override
    public int weightFor(SettlementKind kind) {
        // Reads the profile without a level, so only the level-free tuning values apply here.
        return LifeTuning.profile(FILE).weight(kind);
    }

    @Override
    public void begin(EventState event, ServerLevel level) {
        // Seeds every counter the later steps read; "agent" starts at 1 so the infiltrator counts
        // as alive until a physical or abstract step sets it to 0.
        EventProfile profile = LifeTuning.profile(level, FILE);
        event.counters.put("intel", 0);
        event.counters.put("goal", profile.number("intelGoal", 8));
        event.counters.put("sabotage", 0);
        event.counters.put("sabotageMax", profile.number("sabotageMax", 4));
        event.counters.put("agent", 1);
        event.counters.put("pulses", 0);
        event.defenders = DefenseOrders.starting(level, event);
        // The "mirror" note is fixed once here and later decides spawn sects, custom names, bar
        // titles and announcement keys.
        event.notes.put("mirror", mirror(event.site.name()));
        event.notes.put("moment", "start");
    }

    /** 이름에 demonic이나 cult가 들어간 정착지에서는 정파 첩자가 침투한다. */
    public static String mirror(String settlementName) {
        // A null name is treated as empty and gives "cult". For example "Demonic Peak" lowercases
        // to contain "demonic" and gives "orthodox", while "Riverside" gives "cult".
        String name = settlementName == null ? "" : settlementName.toLowerCase(Locale.ROOT);
        if (!name.contains("demonic") && !name.contains("cult")) {
            return "cult";
        }
        return "orthodox";
    }

    /**
     * Each method resolves the event through hidden(), so only a running, not yet exposed
     * infiltrator event at the entity's position takes part.
     */
    static final SpyBodies.Watcher SPY_WATCHER = new SpyBodies.Watcher() {
        @Override
        public SpyBodies.Verdict accuse(ServerPlayer player, Entity entity) {
            // PASS unless the accused entity is a SectVillager carrying the agent tag and the
            // player stands in a server level.
            if (!(entity instanceof SectVillager v) || !v.entityTags().contains(AGENT)
                    || !(player.level() instanceof ServerLevel server)) {
                return SpyBodies.Verdict.PASS;
            }
            EventState event = hidden(server, v.blockPosition());
            if (event == null) {
                return SpyBodies.Verdict.PASS;
            }
            // 제대로 짚었다 — 정보를 목표까지 채우고 곧바로 정체를 드러낸다.
            event.counters.put("intel", event.counter("goal"));
            expose(server, event);
            player.sendSystemMessage(Component.translatable("murimcraft.spy.unmasked"), true);
            return SpyBodies.Verdict.CAUGHT;
        }

        @Override
        public boolean suspicion(ServerPlayer player, Entity entity) {
            // True for any entity standing where an unexposed infiltrator event runs, whether or
            // not that entity carries the agent tag.
            return player.level() instanceof ServerLevel server
                    && hidden(server, entity.blockPosition()) != null;
        }

        @Override
        public SettlementSite site(ServerPlayer player, Entity entity) {
            // Returns null when the player is not in a server level or no hidden event covers the
            // entity's position.
            EventState event = player.level() instanceof ServerLevel server
                    ? hidden(server, entity.blockPosition()) : null;
            return event == null ? null : event.site;
        }
    };

    private static EventState hidden(ServerLevel level, BlockPos pos) {
        EventState event = SettlementEvents.runningAt(level, pos).orElse(null);
        // Null unless the type matches, the event is running and the "exposed" note is not "1".
        return event != null && ID.equals(event.type) && event.running()
                && !"1".equals(event.notes.get("exposed")) ? event : null;
    }

    private static void expose(ServerLevel level, EventState event) {
        // The exposed flag is written before any spawn, so hidden() stops matching this event
        // straight away.
        event.notes.put("exposed", "1");
        event.notes.put("moment", "exposed");
        // 변장 단원을 치우고, 그 대신 드러난 침투자를 무장시켜 세운다.
        for (SectVillager agent : LifeActors.tagged(level, event.site, AGENT)) {
            agent.discard();
        }
        // 1000 stands the agent at full health; a failed spawn counts as removed, which lets
        // outcome() report victory.
        if (stand(level, event, 1000) == null) {
            // 적이 설 수 없으면 드러난 침투자는 제거된 것과 같다.
            event.counters.put("agent", 0);
        }
    }

    /**
     * 드러난 침투자를 세운다. 처음 드러날 때와 다시 세울 때 쓰며,
     * 체력은 천분율(hpKilo)로 복원된다.
     */
    private static SectVillager stand(ServerLevel level, EventState event, int hpKilo) {
        // 첩보 미러에서는 화산파 무인으로 드러난다.
        boolean spy = "orthodox".equals(event.notes.get("mirror"));
        // The orthodox mirror stands a MARTIAL_ARTIST of the mount_hua sect; otherwise the agent
        // joins DivineCult.SECT. A null spawn is passed back to the caller.
        SectVillager agent = LifeActors.spawn(level, event.site.center(), VillageProfession.MARTIAL_ARTIST,
                spy ? LifeActors.sect("mount_hua") : DivineCult.SECT);
        if (agent == null) {
            return null;
        }
        agent.addTag(AGENT);
        // The event tag ties the entity to this event id, in addition to the shared agent tag.
        agent.addTag(HordeOrders.eventTag(event.id));
        // agentId and agentAt are what fold, materialise and exposedAlive later use to find the
        // entity again or judge its chunk.
        event.notes.put("agentId", agent.getStringUUID());
        event.notes.put("agentAt", Long.toString(agent.blockPosition().asLong()));
        agent.setCustomName(Component.translatable(spy
                ? "murimcraft.event.infiltrator.spy.name" : "murimcraft.event.infiltrator.name"));
        agent.setCustomNameVisible(true);
        agent.setGlowingTag(true);
        agent.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(Items.IRON_SWORD));
        float maxHp = LifeTuning.profile(FILE).number("agentHealth", 40);
        // Health is the smaller of agentHealth and the entity's max, scaled by hpKilo/1000 and at
        // least 1. For example, with a max of 20 and hpKilo 500 the agent stands with 10; hpKilo
        // above 1000 is capped.
        agent.setHealth(Math.max(1f, Math.min(maxHp, agent.getMaxHealth()) * Math.min(1000, hpKilo) / 1000f));
        // Aggro goes to the nearest non-spectator player within 48 blocks, if there is one.
        net.minecraft.world.entity.player.Player nearest = level.getNearestPlayer(agent, 48);
        if (nearest != null && !nearest.isSpectator()) {
            agent.setTarget(nearest);
        }
        return agent;
    }

    @Override
    public boolean offscreen() {
        return true;
    }

    @Override
    public boolean garrison() {
        return true;
    }

    @Override
    public void fold(EventState event, ServerLevel level) {
        // 지역민이 있을 때만, 루머를 들을 이가 있었는지를 기록해 둔다 —
        // 추상 단계가 이 값으로 루머 정보를 쌓는다.
        if (!LifeActors.residents(level, event.site).isEmpty()) {
            event.counters.put(RUMOUR,
                    IntelSources.rumourNearby(level, event.site) ? 1 : 0);
        }
        // 이미 드러났다면 침투자의 체력을 적어 두고 엔티티를 치운다.
        if (!"1".equals(event.notes.get("exposed"))) {
            return;
        }
        // Only an exposed agent that is still alive is folded; the disguised actor is left for
        // dismiss.
        java.util.UUID id = agentId(event);
        if (id != null && level.getEntity(id) instanceof SectVillager v && v.isAlive()) {
            // Worked example: with a max of 20 and 15 health the stored value is 750. The floor of
            // 1 keeps a living agent from reading as dead in stepAbstract, and max(1f, maxHp)
            // guards against dividing by zero.
            float maxHp = Math.min(LifeTuning.profile(FILE).number("agentHealth", 40), v.getMaxHealth());
            // 0~1000 허용 범위에 맞춰 체력 비율의 천배수로 적는다(최소 1).
            event.counters.put(AGENT_HP,
                    Math.max(1, Math.min(1000, Math.round(v.getHealth()
                            / Math.max(1f, maxHp) * 1000))));
            // Discarded after its health is recorded; materialise re-stands it from AGENT_HP.
            v.discard();
        }
    }

    @Override
    public void stepAbstract(EventState event, ServerLevel level) {
        // The "freezeSpawn" note halts both this step and tickPhysical.
        if (!event.running() || "1".equals(event.notes.get("freezeSpawn"))) {
            return;
        }
        EventProfile profile = LifeTuning.profile(FILE);
        // The pulse counter is shared with tickPhysical, so the rumour and sabotage cadences carry
        // on across loaded and unloaded spans.
        int pulse = event.counter("pulses") + 1;
        event.counters.put("pulses", pulse);
        if (!"1".equals(event.notes.get("exposed"))) {
            // 기록이 없으면 전초가 아닌 곳에서만 루머가 돈다고 본다.
            boolean rumour = event.counters.containsKey(RUMOUR)
                    ? event.counter(RUMOUR) > 0
                    : event.site.kind() != SettlementKind.OUTPOST;
            // With rumourEvery 5, pulses 5, 10, 15 and so on add intelPerClue. Math.max(1, ...)
            // keeps a zero setting from dividing by zero.
            if (rumour && pulse % Math.max(1, profile.number("rumourEvery", 5)) == 0) {
                addIntel(event, profile.number("intelPerClue", 1));
            }
            watch(event, pulse, profile);
            // 물리 단계와 같은 주기로 방해 횟수만 누적한다.
            if (pulse % Math.max(1, profile.number("sabotageEvery", 8)) == 0
                    && event.counter("sabotage") < event.counter("sabotageMax")) {
                int index = event.counter("sabotage");
                event.counters.put("sabotage", index + 1);
                event.notes.put("lastSabotage", sabotageKind(index));
            }
            // Exposure here only sets the flags and full health; the counter "agent" stays at 1,
            // so materialise stands the entity once the site loads.
            if (event.counter("intel") >= event.counter("goal")) {
                event.notes.put("exposed", "1");
                event.notes.put("moment", "exposed");
                event.counters.put(AGENT_HP, 1000);
            }
        } else if (event.counter("agent") > 0) {
            // 수비병이 있으면 펄스마다 확률로 침투자의 체력을 깎는다.
            int defenders = Math.max(0, event.defenders);
            int hp = event.counters.getOrDefault(AGENT_HP, 1000);
            // The roll is compared with 100 per defender, capped at 900, so three defenders give a
            // threshold of 300. Each hit removes 250, so four hits take a fresh agent from 1000 to
            // 0.
            if (defenders > 0
                    && BanditRaidBehavior.roll(event, pulse, 8) < Math.min(900L, 100L * defenders)) {
                hp -= 250;
            }
            event.counters.put(AGENT_HP, hp);
            // Setting agent to 0 lets outcome() return VICTORY, since intel already reached the
            // goal when exposure happened.
            if (hp <= 0) {
                event.counters.put("agent", 0);
            }
        }
    }

    /** 드러난 침투자가 살아 있지 않으면 남은 체력으로 다시 세운다. */
    @Override
    public void materialise(EventState event, ServerLevel level) {
        // Only an exposed agent still counted alive is re-stood.
        if (!"1".equals(event.notes.get("exposed")) || event.counter("agent") <= 0) {
            return;
        }
        java.util.UUID id = agentId(event);
        if (id == null || !(level.getEntity(id) instanceof SectVillager seen) || !seen.isAlive()) {
            // Uses the health folded earlier, or full health when none was recorded.
            if (stand(level, event,
                    event.counters.getOrDefault(AGENT_HP, 1000)) == null) {
                // Dropping agentAt makes exposedAlive fail to parse it and return 0, so a spawn
                // that cannot happen ends as a removed agent.
                event.notes.remove("agentAt");
            }
        }
    }

    /** 방해 흔적과 침투자 엔티티를 모두 치운다. */
    private static void dismiss(ServerLevel level, EventState event) {
        // Props are cleared first; the recorded agent is discarded, then any tagged actor within
        // the site area grown by 8 blocks, which also catches the disguised one whose id was never
        // recorded.
        clearProps(level, event);
        java.util.UUID id = agentId(event);
        if (id != null && level.getEntity(id) instanceof SectVillager agent) {
            agent.discard();
        }
        LifeActors.discardTagged(level, event.site.area().inflate(8), AGENT);
    }

    @Override
    public EventOutcome resolveBackground(EventState event, ServerLevel level) {
        // The order is clean up the world, settle the counters numerically, then judge.
        dismiss(level, event);
        resolveNumbers(event, LifeTuning.profile(level, FILE));
        return verdict(event, LifeTuning.profile(FILE));
    }

    /** 백그라운드 교환 횟수만큼 정보와 방해를 함께 쌓아 결판을 낸다. */
    public static void resolveNumbers(EventState event, EventProfile profile) {
        int intel = event.counter("intel");
        int sabotage = event.counter("sabotage");
        // A zero or unset goal falls back to the profile, and both caps are floored at 1.
        int goal = Math.max(1, event.counter("goal") > 0
                ? event.counter("goal") : profile.number("intelGoal", 8));
        int sabotageMax = Math.max(1, event.counter("sabotageMax") > 0
                ? event.counter("sabotageMax") : profile.number("sabotageMax", 4));
        // forceSabotage면 정보 없이 방해만 쌓인다.
        int exchange = "1".equals(event.notes.get("forceSabotage")) ? 0 : profile.number("intelPerExchange", 3);
        // Worked example: intel 2, goal 8, sabotage 1, cap 4, exchange 3. The loop gives 5 and 2,
        // then 8 and 3, then stops because intel reached the goal.
        for (int i = 0; i < profile.number("backgroundExchanges", 6)
                && intel < goal && sabotage < sabotageMax; i++) {
            intel += exchange;
            sabotage += 1;
        }
        event.counters.put("intel", intel);
        event.counters.put("sabotage", sabotage);
        event.counters.put("goal", goal);
        event.counters.put("sabotageMax", sabotageMax);
        // Reaching the goal here removes the agent, matching the VICTORY check in outcome().
        if (intel >= goal) {
            event.counters.put("agent", 0);
        }
    }

    /** 정보가 목표에 닿았으면 승리, 아니면 패배. */
    public static EventOutcome verdict(EventState event, EventProfile profile) {
        int goal = Math.max(1, event.counter("goal") > 0
                ? event.counter("goal") : profile.number("intelGoal", 8));
        // Uses the same goal fallback as resolveNumbers, so both agree on the threshold.
        return event.counter("intel") >= goal
                ? EventOutcome.VICTORY : EventOutcome.DEFEAT;
    }

    /** 장부 보정값: 패배했다면 방해 횟수만큼 식량을 더 잃는다. */
    public static LedgerDelta adjust(EventProfile profile, EventOutcome outcome, int sabotage) {
        int food = profile.delta(outcome, "food");
        int morale = profile.delta(outcome, "morale");
        // Worked example: if the profile's defeat food delta is -2 and sabotage is 3, the food
        // change becomes -5. A victory ignores sabotage.
        if (sabotage > 0 && outcome == EventOutcome.DEFEAT) {
            food -= sabotage;
        }
        return new LedgerDelta(profile.delta(outcome, "population"), morale, food);
    }

    @Override
    public Optional<EventOutcome> outcome(EventState event) {
        // Victory needs intel at a positive goal and the agent gone; the goal > 0 test stops unset
        // counters from matching at 0 >= 0.
        if (event.counter("intel") >= event.counter("goal")
                && event.counter("goal") > 0 && event.counter("agent") <= 0) {
            return Optional.of(EventOutcome.VICTORY);
        }
        // Defeat comes when the sabotage cap is used up before intel reaches the goal. Otherwise
        // the event keeps running.
        if (event.counter("sabotage") >= event.counter("sabotageMax")
                && event.counter("sabotageMax") > 0
                && event.counter("intel") < event.counter("goal")) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        return Optional.empty();
    }

    @Override
    public void cleanup(EventState event, ServerLevel level) {
        dismiss(level, event);
    }

    @Override
    public void settled(EventState event, ServerLevel level, EventOutcome outcome) {
        // ABORTED changes nothing, and the "settled" note makes repeated calls apply the ledger
        // only once.
        if (outcome == EventOutcome.ABORTED || "1".equals(event.notes.get("settled"))) {
            return;
        }
        event.notes.put("settled", "1");
        LedgerDelta delta = adjust(LifeTuning.profile(FILE), outcome, event.counter("sabotage"));
        SettlementLedger.of(level).apply(event.site, delta.population(), delta.morale(), delta.food());
    }

    @Override
    public Component barTitle(EventState event) {
        boolean spy = "orthodox".equals(event.notes.get("mirror"));
        if ("1".equals(event.notes.get("exposed"))) {
            return Component.translatable(spy
                    ? "murimcraft.event.infiltrator.bar.spy"
                    : "murimcraft.event.infiltrator.bar.exposed");
        }
        // The goal is floored at 1 so the title never shows an unset goal of 0.
        return Component.translatable(spy
                        ? "murimcraft.event.infiltrator.bar.spy.intel"
                        : "murimcraft.event.infiltrator.bar",
                event.counter("intel"), Math.max(1, event.counter("goal")));
    }

    @Override
    public float barProgress(EventState event) {
        if ("1".equals(event.notes.get("exposed"))) {
            // Once exposed, the bar is full while the agent counts as alive and empty after it is
            // gone.
            return event.counter("agent") <= 0 ? 0f : 1f;
        }
        // The bar drains as intel grows: intel 3 of goal 8 gives 1 - 0.375 = 0.625, clamped to 0
        // to 1.
        return net.minecraft.util.Mth.clamp(1f
                - event.counter("intel") / (float) Math.max(1, event.counter("goal")), 0f, 1f);
    }

    @Override
    public Component announcement(EventState event, String moment) {
        String place = event.site.display();
        boolean spy = "orthodox".equals(event.notes.get("mirror"));
        // Only "clue" has no mirrored variant; a moment with no match returns null.
        if ("start".equals(moment)) {
            return Component.translatable(spy
                    ? "murimcraft.event.infiltrator.spy.start"
                    : "murimcraft.event.infiltrator.start", place);
        }
        if ("exposed".equals(moment)) {
            return Component.translatable(spy
                    ? "murimcraft.event.infiltrator.spy.exposed"
                    : "murimcraft.event.infiltrator.exposed", place);
        }
        if ("clue".equals(moment)) {
            return Component.translatable("murimcraft.event.infiltrator.clue",
                    event.counter("intel"), event.counter("goal"));
        }
        if ("victory".equals(moment)) {
            return Component.translatable(spy
                    ? "murimcraft.event.infiltrator.spy.victory"
                    : "murimcraft.event.infiltrator.victory", place);
        }
        if ("defeat".equals(moment)) {
            return Component.translatable(spy
                    ? "murimcraft.event.infiltrator.spy.defeat"
                    : "murimcraft.event.infiltrator.defeat", place);
        }
        return null;
    }

    @Override
    public List<ItemStack> rewards(EventState event, EventOutcome outcome) {
        // Only a victory pays out: 6 emeralds and 1 + stolen books. Two thefts give 3 books, and a
        // negative counter is treated as 0.
        if (outcome != EventOutcome.VICTORY) {
            return List.of();
        }
        // 훔쳐 간 책 권수만큼 보상 책이 늘어난다.
        return List.of(new ItemStack(Items.EMERALD, 6),
                new ItemStack(Items.BOOK, 1 + Math.max(0, event.counter(STOLEN))));
    }

    // ── 루머의 통로: 지역민이 푸는 한마디 ───────────────

    /**
     * 이 주민이 루머를 전하는 직무이고, 드러나지 않은 침투가 진행 중이며,
     * 아직 단서를 주지 않았는지 확인한다.
     */
    public static boolean clueWaiting(net.minecraft.server.level.ServerPlayer player,
                                      SectVillager villager) {
        // Only villagers that IntelSources treats as rumour carriers can give a clue.
        if (!IntelSources.rumour(villager)) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        EventState event = SettlementEvents.runningAt(level, villager.blockPosition()).orElse(null);
        return event != null && ID.equals(event.type) && event.running()
                && !"1".equals(event.notes.get("exposed"))
                && !"1".equals(event.notes.get("clue:" + villager.getUUID()));
    }

    /** 주민에게서 단서를 받아 정보를 더한다. 주민 한 명당 한 번이다. */
    public static boolean clue(net.minecraft.server.level.ServerPlayer player,
                               SectVillager villager) {
        // Re-checking here means the orElseThrow below only runs after a matching event was found
        // at that same position.
        if (!clueWaiting(player, villager)) {
            return false;
        }
        EventState event = SettlementEvents
                .runningAt(player.level(), villager.blockPosition()).orElseThrow();
        event.notes.put("clue:" + villager.getUUID(), "1");
        addIntel(event, LifeTuning.profile(FILE).number("intelPerClue", 1));
        // Credits the player with a "clue" contribution, and the "clue" moment selects the
        // announcement showing intel of goal.
        PublicEvents.credit(event, player, "clue", 1);
        event.notes.put("moment", "clue");
        player.sendSystemMessage(Component.translatable("murimcraft.event.infiltrator.rumour"));
        return true;
    }

    private static void addIntel(EventState event, int amount) {
        // Non-positive amounts and any gain after exposure are ignored.
        if (amount <= 0 || "1".equals(event.notes.get("exposed"))) {
            return;
        }
        // Intel is capped at the goal: with goal 8, intel 7 plus 3 gives 8.
        event.counters.put("intel", Math.min(event.counter("goal"),
                event.counter("intel") + amount));
    }

    // ── 침투자: 지역 안에 숨은 단원 ───────────────────────

    /** 잠입 중에는 전투원으로 보이지 않는다. 들키면 그 자리에서 무장해 선다. */
    private static void hide(ServerLevel level, EventState event) {
        // An agent already tagged at the site only sets the flag, so no duplicate is spawned; a
        // failed spawn leaves "spawned" unset so tickPhysical tries again next pulse.
        if (!LifeActors.tagged(level, event.site, AGENT).isEmpty()) {
            event.notes.put("spawned", "1");
            return;
        }
        // 잠입 중인 침투자는 상인 행색으로 숨는다.
        boolean spy = "orthodox".equals(event.notes.get("mirror"));
        // The disguise sect is the reverse of stand: the orthodox mirror hides under
        // DivineCult.SECT, the other under heavenly_demon, both as merchants.
        SectVillager agent = LifeActors.spawn(level, event.site.center(), VillageProfession.MERCHANT,
                spy ? DivineCult.SECT : LifeActors.sect("heavenly_demon"));
        if (agent == null) {
            return;
        }
        agent.addTag(AGENT);
        agent.addTag(HordeOrders.eventTag(event.id));
        // The name is cleared and SpyBodies.dress gets the "infiltrator" role plus the event id,
        // unlike the named, glowing exposed agent.
        agent.setCustomName(null);
        com.syrobex.murimcraft.spy.SpyBodies.dress(agent, "infiltrator", event.id.toString());
        event.notes.put("spawned", "1");
    }

    /** 방해 종류는 우물, 불, 비급 순으로 돈다. */
    public static String sabotageKind(int index) {
        // floorMod keeps the index in 0 to 2: 0 is well, 1 fire, 2 manual, and 3 is well again.
        // With sabotageMax 4 the run is well, fire, manual, well.
        return switch (Math.floorMod(index, 3)) {
            case 0 -> "well";
            case 1 -> "fire";
            default -> "manual";
        };
    }

    /** 수비병 수에 따라 침투자가 들키거나 눈에 띄는지 판정한다. */
    static void watch(EventState event, int pulse, EventProfile profile) {
        // 들킨 후에는 판정할 주체가 없다.
        if ("1".equals(event.notes.get("exposed"))) {
            return;
        }
        // Defenders count in quarters with integer division, so 7 defenders give 1. The judgement
        // is keyed by the event id plus ":agent" and the pulse.
        int risk = SpyModel.risk(profile.number("agentCover", 95),
                Math.max(0, event.defenders) / 4, false);
        SpyModel.Verdict v = SpyModel.judge(event.id + ":agent", pulse, risk);
        if (v.caught()) {
            // 들켰다 — 정보를 목표까지 채워 곧 정체가 드러나게 한다.
            event.counters.put("intel", event.counter("goal"));
        } else if (v.seen()) {
            // Being seen adds one intel through addIntel, so the goal cap and the exposed check
            // still apply.
            addIntel(event, 1);
        }
    }

    @Override
    public void tickPhysical(EventState event, ServerLevel level) {
        if (!event.running() || "1".equals(event.notes.get("freezeSpawn"))) {
            return;
        }
        EventProfile profile = LifeTuning.profile(FILE);
        int pulse = event.counter("pulses") + 1;
        event.counters.put("pulses", pulse);
        // Placement is retried each tick until hide succeeds or finds an existing agent.
        if (!"1".equals(event.notes.get("spawned"))) {
            hide(level, event);
        }
        if (!"1".equals(event.notes.get("exposed"))) {
            // The physical path checks rumour carriers live instead of the RUMOUR counter that
            // fold records.
            if (pulse % Math.max(1, profile.number("rumourEvery", 5)) == 0
                    && IntelSources.rumourNearby(level, event.site)) {
                addIntel(event, profile.number("intelPerClue", 1));
            }
            // Extra intel from IntelSources is added every tick; addIntel drops non-positive
            // amounts.
            addIntel(event, IntelSources.extra(level, event));
            watch(event, pulse, profile);
            if (pulse % Math.max(1, profile.number("sabotageEvery", 8)) == 0) {
                sabotage(level, event);
            }
            // Exposure happens in the same tick the goal is reached, after that tick's sabotage.
            if (event.counter("intel") >= event.counter("goal")) {
                expose(level, event);
            }
        } else {
            // While exposed, the alive flag is refreshed from the entity every tick.
            event.counters.put("agent", exposedAlive(level, event));
        }
        // Defender changes are written back on every running tick, exposed or not.
        DefenseOrders.writeBack(level, event);
    }

    private static java.util.UUID agentId(EventState event) {
        try {
            // A missing or malformed agentId note yields null.
            return java.util.UUID.fromString(event.notes.getOrDefault("agentId", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 드러난 침투자가 살아 있으면 1, 아니면 0. 엔티티를 찾지 못하면
     * 마지막 위치의 청크가 로드돼 있을 때만 죽은 것으로 보고,
     * 아니면 이전 값을 유지한다.
     */
    private static int exposedAlive(ServerLevel level, EventState event) {
        UUID id = agentId(event);
        if (id == null) {
            // With no recorded id, the count is however many tagged actors the site holds.
            return LifeActors.tagged(level, event.site, AGENT).size();
        }
        if (level.getEntity(id) instanceof SectVillager agent) {
            if (!agent.isAlive()) {
                return 0;
            }
            // Refreshing agentAt keeps the last known position current for the unloaded-chunk
            // check below.
            event.notes.put("agentAt", Long.toString(agent.blockPosition().asLong()));
            return 1;
        }
        long at;
        try {
            at = Long.parseLong(event.notes.getOrDefault("agentAt", ""));
        } catch (NumberFormatException e) {
            // No position to check, for example after materialise removed it, counts the agent as
            // gone.
            return 0;
        }
        BlockPos last = BlockPos.of(at);
        // The block position is shifted by 4 to get chunk coordinates. If entities there are
        // loaded and the agent is still missing, it is gone; otherwise the previous value is kept.
        return level.areEntitiesLoaded(ChunkPos.pack(last.getX() >> 4, last.getZ() >> 4))
                ? 0 : event.counter("agent");
    }

    private static void sabotage(ServerLevel level, EventState event) {
        // Once the cap is reached, further sabotage pulses do nothing.
        if (event.counter("sabotage") >= event.counter("sabotageMax")) {
            return;
        }
        int index = event.counter("sabotage");
        // 중심 근처 세 칸 중 하나를 노린다.
        net.minecraft.core.BlockPos at = event.site.center().offset(index % 3 - 1, 0, 2);
        // The count rises before the load check, so a target in an unloaded spot still uses up a
        // sabotage without effect or a lastSabotage note.
        event.counters.put("sabotage", index + 1);
        if (!level.isLoaded(at)) {
            return;
        }
        String kind = sabotageKind(index);
        event.notes.put("lastSabotage", kind);
        if ("well".equals(kind)) {
            // A prop is recorded only when a block was actually placed.
            if (poisonWell(level, at)) {
                rememberProp(event, at, net.minecraft.world.level.block.Blocks.WATER_CAULDRON);
            }
        } else if ("fire".equals(kind)) {
            if (lightFire(level, at)) {
                rememberProp(event, at, net.minecraft.world.level.block.Blocks.CAMPFIRE);
            }
        } else {
            stealManual(level, event, at);
        }
    }

    /** 설치한 방해 흔적의 위치와 블록을 기록해 둔다. */
    private static void rememberProp(EventState event, net.minecraft.core.BlockPos at,
                                     net.minecraft.world.level.block.Block block) {
        // An entry is the packed position and the block's registry key, such as a campfire's key,
        // joined by a comma.
        String entry = at.asLong() + "," + net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(block);
        String cur = event.notes.getOrDefault(PROPS, "");
        // Past 480 characters nothing more is recorded, so later props are not cleared by
        // clearProps.
        if (cur.length() > 480) {
            // 기록이 너무 길어지면 더 적지 않는다.
            return;
        }
        event.notes.put(PROPS, cur.isEmpty() ? entry : cur + ";" + entry);
    }

    /** 기록된 방해 흔적을 지운다. 로드되지 않은 청크의 흔적은 나중에 지우도록 넘긴다. */
    private static void clearProps(ServerLevel level, EventState event) {
        // Removing the note first means each entry is handled once.
        String raw = event.notes.remove(PROPS);
        if (raw == null || raw.isBlank()) {
            return;
        }
        for (String part : raw.split(";")) {
            try {
                String[] n = part.split(",", 2);
                net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(Long.parseLong(n[0]));
                // Loaded spots are cleared now; unloaded ones with a block key are handed to
                // SettlementEvents data to be cleared later, and malformed numbers are skipped.
                if (level.hasChunkAt(pos)) {
                    clearProp(level, pos);
                } else if (n.length == 2 && !n[1].isEmpty()) {
                    SettlementEvents.data(level).strand(pos, n[1]);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static void clearProp(ServerLevel level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState here = level.getBlockState(pos);
        // Only a cauldron, a water cauldron or a campfire is removed, so other blocks placed there
        // since stay intact.
        if (isProp(here)) {
            level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
    }

    static boolean isProp(net.minecraft.world.level.block.state.BlockState here) {
        return here.is(net.minecraft.world.level.block.Blocks.WATER_CAULDRON)
                || here.is(net.minecraft.world.level.block.Blocks.CAULDRON)
                || here.is(net.minecraft.world.level.block.Blocks.CAMPFIRE);
    }

    /** 우물 방해: 허용되면 물 가마솥을 놓고, 어떤 경우든 독 연기를 피운다. */
    private static boolean poisonWell(ServerLevel level, net.minecraft.core.BlockPos at) {
        net.minecraft.core.BlockPos spot = at;
        boolean placed = false;
        // Placement needs grief allowed, an air spot and a block below with a collision shape; the
        // puff happens either way.
        if (FireBehavior.griefAllowed(level)
                && level.getBlockState(spot).isAir()
                && sturdy(level, spot.below())) {
            net.minecraft.world.level.block.state.BlockState cauldron = net.minecraft.world.level.block.Blocks.WATER_CAULDRON.defaultBlockState();
            // Level 3 fills the cauldron.
            if (cauldron.hasProperty(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL)) {
                cauldron = cauldron.setValue(
                        net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL, 3);
            }
            // The return value tells sabotage whether to record the prop.
            placed = level.setBlockAndUpdate(spot, cauldron);
        }
        LifeActors.poisonPuff(level, spot.getX() + 0.5, spot.getY() + 0.6, spot.getZ() + 0.5);
        return placed;
    }

    /** 불 방해: 허용되면 켜진 모닥불을 놓고, 아니면 연기만 피운다. */
    private static boolean lightFire(ServerLevel level, net.minecraft.core.BlockPos at) {
        // On any failed condition, only smoke appears and nothing is recorded.
        if (!FireBehavior.griefAllowed(level) || !level.getBlockState(at).isAir()
                || !sturdy(level, at.below())) {
            LifeActors.poisonPuff(level, at.getX() + 0.5, at.getY() + 0.4, at.getZ() + 0.5);
            return false;
        }
        net.minecraft.world.level.block.state.BlockState fire = net.minecraft.world.level.block.Blocks.CAMPFIRE.defaultBlockState();
        // The campfire is placed already lit.
        if (fire.hasProperty(net.minecraft.world.level.block.CampfireBlock.LIT)) {
            fire = fire.setValue(net.minecraft.world.level.block.CampfireBlock.LIT, true);
        }
        return level.setBlockAndUpdate(at, fire);
    }

    /** 비급 방해: 지역 안 상자에서 책 한 권을 훔친다. */
    private static void stealManual(ServerLevel level, EventState event, net.minecraft.core.BlockPos at) {
        LifeActors.poisonPuff(level, at.getX() + 0.5, at.getY() + 0.4, at.getZ() + 0.5);
        // Each theft raises STOLEN, which adds one book to the victory reward.
        if (takeBook(level, event.site)) {
            event.notes.put("stolen", "manual");
            event.counters.put(STOLEN, event.counter(STOLEN) + 1);
        } else {
            event.notes.put("stolen", "none");
        }
    }

    /** 아래 블록에 충돌 면이 있는지 확인한다. */
    private static boolean sturdy(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Any non-empty collision shape counts, not only full blocks.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * 지역 안의 로드된 청크에서, 전리품 테이블이 남지 않은 보관함을 찾아
     * 책 한 권을 빼 온다.
     */
    private static boolean takeBook(ServerLevel level, SettlementSite site) {

        int r = site.radius();
        net.minecraft.core.BlockPos c = site.center();
        // Chunks cover center ± radius shifted by 4: x 100 with radius 20 spans chunks 5 to 7.
        // getChunkNow skips unloaded chunks instead of loading them.
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (net.minecraft.world.level.block.entity.BlockEntity be
                        : chunk.getBlockEntities().values()) {
                    // 아직 전리품이 생성되지 않은 상자는 건드리지 않는다.
                    if (be instanceof net.minecraft.world.Container box && EventActors.inside(site, be.getBlockPos())
                            && !(be instanceof net.minecraft.world.RandomizableContainer loot && loot.getLootTable() != null)) {

                        for (int slot = 0; slot < box.getContainerSize(); slot++) {
                            if (box.getItem(slot).is(net.minecraft.world.item.Items.BOOK)) {
                                // Takes one book from the first slot holding any and stops at the
                                // first such container.
                                box.removeItem(slot, 1);
                                box.setChanged();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

}
