/*
 * Keeps at most one healer session per player, keyed by UUID in a static map, and moves it from
 * diagnosis through a card-based treatment battle to a cure or a worsening. A session opens when
 * the player sneak-interacts with a sick patient, or sneak-uses a medical art on themselves, while
 * holding a medical art. A TREAT action then starts a TreatmentMath battle, and each PLAY action
 * spends qi, strain and inventory items to resolve one or two cards against the illness. Client
 * actions arrive through the payload handler registered in register and reach handle. Each step
 * answers the client with a DiagnosisView or TreatmentView snapshot. Logout, a CLOSE action, a
 * failed lookup or server stop removes the session; close also writes the battle's vitality back
 * onto the patient.
 */
package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/** Server-side healer sessions: diagnosis, treatment battles and cures. */
public final class HealerSessions {
    /**
     * Minimum gap between accepted plays, measured in level game ticks and checked by
     * RateGate.allow against session.lastPlay.
     */
    public static final int PLAY_GAP = 5;
    /** Treatment reach, in blocks. */
    public static final double REACH = 6;
    /** Merit source id for cures. */
    public static final Identifier CURE_MERIT = Identifier.fromNamespaceAndPath("murimcraft", "cure");
    /** Notice shown when the patient's heart demon clouds a healing play. */
    public static final String HEART_DEMON_NOTICE = "murimcraft.healer.heart_demon";

    /** Most cards a play may name and a hand may show. */
    private static final int HAND_LIMIT = 8;
    /**
     * Keyed by the healer's UUID, so each healer has one session at a time. openDiagnosis
     * overwrites any earlier entry with put, and that path skips the vitality write-back that
     * close performs.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Translation keys used as rejection reasons. dropped shows them in chat and in the closed
     * view; reject shows them as the treatment view's notice.
     */
    public static final String NO_SESSION_KEY = "murimcraft.healer.reject.no_session";
    public static final String TOO_FAR = "murimcraft.healer.reject.too_far";
    public static final String PATIENT_GONE = "murimcraft.healer.reject.patient_gone";
    public static final String NOT_ILL = "murimcraft.healer.reject.not_ill";
    public static final String UNKNOWN_ILLNESS = "murimcraft.healer.reject.unknown_illness";
    public static final String CARD_COUNT = "murimcraft.healer.reject.card_count";
    public static final String CARD_MISSING = "murimcraft.healer.reject.card_missing";
    public static final String ITEM_MISSING = "murimcraft.healer.reject.item_missing";

    /**
     * Outcomes returned by treat and play: OK for an accepted action with the battle still
     * running, STILL when circulation refuses a qi-costing play, and REJECTED both for bad input
     * and for a dropped session.
     */
    public enum Result {
        OK, CURED, WORSENED, RATE_LIMITED, UNAFFORDABLE, REJECTED, NO_SESSION, STILL
    }

    /**
     * A session stays in DIAGNOSIS until treat succeeds, is TREATING while the battle runs, and is
     * DONE after cure or worsen; play accepts only TREATING.
     */
    private enum Phase {
        DIAGNOSIS, TREATING, DONE
    }

    private HealerSessions() {
    }

    public static void register(IEventBus modBus) {
        // Registers protocol version "1": two server-to-client views and the single
        // client-to-server action.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event
                .registrar("1")
                .playToClient(DiagnosisView.TYPE, DiagnosisView.STREAM_CODEC)
                .playToClient(TreatmentView.TYPE, TreatmentView.STREAM_CODEC)
                .playToServer(HealerAction.TYPE, HealerAction.STREAM_CODEC, (action, ctx) -> {
                    // Actions whose context player is not a ServerPlayer are ignored.
                    if (ctx.player() instanceof ServerPlayer player) {
                        handle(player, action);
                    }
                }));

        // Sneak-interact with a patient while holding a medical art: consult.
        NeoForge.EVENT_BUS.addListener(HealerSessions::onInteract);
        // Sneak-right-click with a medical art: self-medicate.
        NeoForge.EVENT_BUS.addListener(HealerSessions::onSelf);
        PillCures.register();
        // Logging out runs close, so an open battle's vitality is saved onto the patient and the
        // map entry is removed.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> close(event.getEntity()));
        // Drop every session when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SESSIONS.clear());
        // The strain clock and the internal-injury ticker: once per second.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            // Uses the player's own tickCount, so the once-per-20-ticks work falls on different
            // ticks for different players.
            if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
                // Strain is timed in game ticks, the same clock play uses when it applies strain,
                // while the injury ticker uses wall-clock milliseconds like the
                // InternalInjury.active checks elsewhere.
                HealerStrain.tick(player, HealerAttachments.strain(player), player.level().getGameTime());
                InternalInjury.tick(player, System.currentTimeMillis());
            }
        });
    }

    public static void handle(ServerPlayer player, HealerAction action) {
        switch (action.kind()) {
            case TREAT -> treat(player);
            // A null card list becomes empty, and play then rejects it with CARD_COUNT, unless the
            // rate gate catches it first.
            case PLAY -> play(player, action.cards() == null ? List.of() : action.cards());
            case CLOSE -> close(player);
        }
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only a sneaking server player using the main hand and holding a medical art gets past
        // this guard; anything else leaves the interaction untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !HealerCatalog.medical(player.level().registryAccess(), player.getMainHandItem())) {
            return;
        }
        if (event.getTarget() instanceof LivingEntity patient) {
            long now = System.currentTimeMillis();
            // Another player with an active internal injury skips the sect check and
            // Patients.eligible here; openDiagnosis still requires them to be sick. Either way the
            // method returns, cancelling only when a session opened.
            if (patient instanceof ServerPlayer other && other != player
                    && InternalInjury.active(other, now)) {
                if (openDiagnosis(player, other, true)) {
                    event.setCanceled(true);
                }
                return;
            }
            if (patient instanceof SectVillager || patient instanceof SectMaster) {
                return; // sect people are not diagnosed here
            }
            // Patients.eligible gates who can be diagnosed.
            if (Patients.eligible(patient) && HealerAttachments.sickness(patient).sick()
                    && openDiagnosis(player, patient, true)) {
                // Cancelling stops the target's normal interaction from also running once a
                // consultation has opened.
                event.setCanceled(true);
            }
        }
    }

    private static void onSelf(PlayerInteractEvent.RightClickItem event) {
        // Medical-art and mastery checks live in openSelf, so this handler only filters for hand
        // and sneaking.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND && player.isShiftKeyDown()
                && openSelf(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Diagnose yourself: a treatment session on your own body, opened by an
     * internal injury or a sickness. Needs some mastery and a medical art in
     * the main hand.
     */
    public static boolean openSelf(ServerPlayer player) {
        // A healer with mastery 0 cannot self-treat even while holding a medical art.
        if (HealerAttachments.mastery(player).mastery() < 1
                || !HealerCatalog.medical(player.level().registryAccess(), player.getMainHandItem())) {
            return false;
        }
        boolean injured = InternalInjury.active(player, System.currentTimeMillis());
        if (!injured && !HealerAttachments.sickness(player).sick()) {
            return false;
        }
        // An injury with no sickness first infects the player with the injury illness, so that
        // openDiagnosis, which reads the sickness afresh, finds something to diagnose.
        if (injured && !HealerAttachments.sickness(player).sick()
                && player.level() instanceof ServerLevel level) {
            IllnessPulse.infect(level, player, InternalInjury.ILLNESS);
        }
        // Range is off because patient and healer are the same entity.
        return openDiagnosis(player, player, false);
    }

    /** Records the cure as a good deed with the patient's faction. */
    public static void noticeCure(ServerPlayer player, LivingEntity patient) {
        Factions.deed(player, "cure_sick", standingFaction(patient));
    }

    /** The faction a patient's cure counts toward. */
    private static Identifier standingFaction(LivingEntity patient) {
        // Villagers count toward their own faction and sect masters toward their sect's faction;
        // anything unresolved falls back to RIGHTEOUS.
        if (patient instanceof SectVillager villager) {
            return villager.faction().orElse(Factions.RIGHTEOUS);
        }
        if (patient instanceof SectMaster master) {
            return Factions.ofSect(master.level().registryAccess(), master.sect()).orElse(Factions.RIGHTEOUS);
        }
        return Factions.RIGHTEOUS;
    }

    /** Alchemists, herbalists and physicians count as healers. */
    public static boolean physician(LivingEntity entity) {
        // True only for sect villagers holding one of these three professions; any other entity is
        // false.
        if (entity instanceof SectVillager villager) {
            VillageProfession job = villager.profession();
            return job == VillageProfession.ALCHEMIST || job == VillageProfession.HERBALIST
                    || job == VillageProfession.PHYSICIAN;
        }
        return false;
    }

    /**
     * Open a consultation performed by a physician: the same motions, with
     * their sect's treatment factor scaling the illness for this session.
     */
    public static boolean openDiagnosis(ServerPlayer player, LivingEntity patient, boolean range,
            @Nullable LivingEntity physician) {
        // Delegates to the three-argument openDiagnosis, then overrides the fresh session's
        // treatment factor. A null physician, or one that is not a SectVillager, keeps the default
        // 1.0.
        if (!openDiagnosis(player, patient, range)) {
            return false;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session != null && physician instanceof SectVillager v) {
            // Must be set before treat, because treat reads the factor only once, when it scales
            // the illness HP at battle start.
            session.treatment = HealerRules.of(player.level().registryAccess(), v.sect()).treatment();
        }
        return true;
    }

    /** Physician's treatment factor for an open session (1.0 when unattended). */
    public static float treatment(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // Falls back to 1.0 when no session exists.
        return session == null ? 1.0F : session.treatment;
    }

    /** The illness battle's numbers for the wire: [hp, max], or null when no battle runs. */
    public static int @Nullable [] battle(ServerPlayer player) {
        // Returns null both without a session and during diagnosis, when the battle field is still
        // null.
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.battle == null) {
            return null;
        }
        return new int[] {session.battle.illnessHp(), session.battle.illnessMax()};
    }

    /**
     * Open a consultation: resolve the sickness and send the diagnosis
     * snapshot. With range set, the patient must be within reach.
     */
    public static boolean openDiagnosis(ServerPlayer player, LivingEntity patient, boolean range) {
        // Squared distances avoid a square root: with REACH 6, a patient at 6.5 blocks gives 42.25
        // > 36 and is refused.
        if (range && player.distanceToSqr(patient) > REACH * REACH) {
            return false;
        }
        Sickness sickness = HealerAttachments.sickness(patient);
        // Injured players are patients regardless of Patients.eligible.
        boolean injuredPlayer = patient instanceof ServerPlayer
                && InternalInjury.active(patient, System.currentTimeMillis());
        if (!sickness.sick() || (!Patients.eligible(patient) && !injuredPlayer)) {
            return false;
        }
        // A bare sickness id such as "fever" resolves to murimcraft:fever; an unparsable id
        // refuses the consultation.
        Identifier illnessId = identifier(sickness.illness());
        if (illnessId == null) {
            return false;
        }
        Optional<Illness> illness = HealerCatalog.illness(player.level().registryAccess(), illnessId);
        if (illness.isEmpty()) {
            return false;
        }

        // A fresh session has no battle, lastPlay -1 and treatment 1.0; the patient is remembered
        // by entity id.
        SESSIONS.put(player.getUUID(), new Session(patient.getId(), illnessId, Phase.DIAGNOSIS, range));
        Broadcast.send(player, diagnosisView(player, patient, sickness, illness.get()));
        return true;
    }

    /** Start the treatment battle once mastery and the patient's vitality allow it. */
    public static Result treat(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return noSession(player);
        }
        // Repeated TREAT requests during a battle only resend the state and never restart it.
        if (session.phase == Phase.TREATING && session.battle != null) {
            // Already treating: resend the current state.
            sendTreatment(player, session, "", false, false, false);
            return Result.OK;
        }
        // patient() returns null when the patient is unloaded, dead, or beyond reach on a
        // range-enforced session; missing() tells the first two apart from the last.
        LivingEntity patient = patient(player, session);
        if (patient == null) {
            return fail(player, missing(player, session));
        }
        Sickness sickness = HealerAttachments.sickness(patient);
        Optional<Illness> illness = HealerCatalog.illness(player.level().registryAccess(), session.illnessId);
        if (illness.isEmpty()) {
            return fail(player, UNKNOWN_ILLNESS);
        }
        // The sickness may have healed since the diagnosis.
        if (!sickness.sick()) {
            return fail(player, NOT_ILL);
        }
        int mastery = HealerAttachments.mastery(player).mastery();
        // Either shortfall resends the diagnosis view, whose block key explains the reason; the
        // session stays in DIAGNOSIS.
        if (mastery < illness.get().mastery() || !sickness.ready()) {
            Broadcast.send(player, diagnosisView(player, patient, sickness, illness.get()));
            return Result.REJECTED;
        }
        session.phase = Phase.TREATING;
        // Illness HP is the catalog HP scaled by the session's treatment factor; the patient
        // enters with the sickness's stored vitality.
        session.battle = TreatmentMath.Battle.start(HealerRules.illnessHp(illness.get().hp(), session.treatment),
                sickness.vitality());
        // Back to -1, the value a fresh session starts with, so the first play of this battle
        // measures its gap from that.
        session.lastPlay = -1;
        sendTreatment(player, session, "", false, false, false);
        return Result.OK;
    }

    /** Play one or two cards: rate gate, hand rebuild, then the price and the resolution. */
    public static Result play(ServerPlayer player, List<String> cardIds) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.phase != Phase.TREATING || session.battle == null) {
            return noSession(player);
        }
        // The size cap is checked before the rate gate, but the one-or-two rule after it, so an
        // empty list that arrives too soon reports RATE_LIMITED.
        if (cardIds.size() > HAND_LIMIT) {
            return reject(player, session, CARD_COUNT);
        }
        long now = player.level().getGameTime();
        // Rejected plays never stamp lastPlay; only a committed play does, so refusals do not use
        // up the gap.
        if (!RateGate.allow(now, session.lastPlay, PLAY_GAP)) {
            sendTreatment(player, session, "murimcraft.healer.rate", false, false, false);
            return Result.RATE_LIMITED;
        }
        // One or two cards per play.
        if (cardIds.size() < 1 || cardIds.size() > 2) {
            return reject(player, session, CARD_COUNT);
        }
        LivingEntity patient = patient(player, session);
        if (patient == null) {
            return fail(player, missing(player, session));
        }
        Optional<Illness> found = HealerCatalog.illness(player.level().registryAccess(), session.illnessId);
        if (found.isEmpty()) {
            return fail(player, UNKNOWN_ILLNESS);
        }
        Illness illness = found.get();
        Sickness sickness = HealerAttachments.sickness(patient);
        // It healed or was replaced since the session began.
        if (!sickness.sick() || !session.illnessId.equals(identifier(sickness.illness()))) {
            return fail(player, NOT_ILL);
        }

        // Resolve every card against a freshly rebuilt hand before spending anything.
        List<HealerCatalog.Offered> hand = HealerCatalog.hand(player.level().registryAccess(),
                HealerAttachments.mastery(player).mastery(), carried(player));
        List<TreatmentMath.Play> plays = new ArrayList<>();
        // Quantities add up per item across both cards, so one card played twice needs two of its
        // item.
        Map<Identifier, Integer> consume = new HashMap<>(); // item -> quantity
        Map<Identifier, Integer> consumeGrade = new HashMap<>(); // item -> drug grade
        // Qi years, qi percent and max-HP penalty add up across the cards played.
        float years = 0;
        float percent = 0;
        float hpPenalty = 0;
        int strainTicks = 0;
        // The same id may appear twice; each copy resolves to the same offered card and counts as
        // a separate play.
        for (String raw : cardIds) {
            Identifier id = identifier(raw);
            if (id == null) {
                return reject(player, session, CARD_MISSING);
            }
            HealerCatalog.Offered offered = null;
            // If the hand holds several entries with this id, the last one wins.
            for (HealerCatalog.Offered candidate : hand) {
                if (candidate.id().equals(id)) {
                    offered = candidate;
                }
            }
            if (offered == null) {
                return reject(player, session, CARD_MISSING);
            }
            TreatmentCard card = offered.card();
            if (card.consumes() && card.item().isPresent()) {
                consume.merge(card.item().get(), 1, Integer::sum);
                if (card.graded()) {
                    // When two graded cards use the same item, the higher grade is kept.
                    consumeGrade.merge(card.item().get(), offered.grade(), Math::max);
                }
            }
            plays.add(offered.play());
            years += card.qiYears();
            percent += card.qiPercent();
            hpPenalty += card.maxHpPenalty();
            // Strain duration takes the longest card rather than a sum: cards with 40 and 60 ticks
            // give 60, while their HP penalties add.
            strainTicks = Math.max(strainTicks, card.strainTicks());
        }
        // Every check finishes before anything is spent, so a rejection leaves qi, strain and
        // inventory untouched. count sums stacks of all grades.
        for (Map.Entry<Identifier, Integer> need : consume.entrySet()) {
            if (count(player, need.getKey()) < need.getValue()) {
                return reject(player, session, ITEM_MISSING);
            }
        }
        // Plays that cost qi need circulation for healing.
        if ((years > 0 || percent > 0) && !Circulation.require(player, Circulation.Use.HEAL)) {
            sendTreatment(player, session, "murimcraft.healer.still", false, false, false);
            return Result.STILL;
        }
        Cultivation cultivation = MurimAttachments.get(player);
        if (!QiPrice.canAfford(cultivation, years, percent)) {
            sendTreatment(player, session, "murimcraft.healer.unaffordable", false, false, false);
            return Result.UNAFFORDABLE;
        }

        // Commit: the price first, then strain, then the ingredients.
        float cost = QiPrice.years(cultivation, years, percent);
        if (cost > 0) {
            // The updater reads qi when the update runs and subtracts the precomputed cost.
            MurimAttachments.update(player, c -> c.withQi(c.qi() - cost));
        }
        if (hpPenalty > 0) {
            HealerStrain.apply(player, HealerAttachments.strain(player), hpPenalty, strainTicks, now);
        }
        consume.forEach((item, n) -> {
            for (int i = 0; i < n; i++) {
                // Ungraded items have no consumeGrade entry, so -1 lets any stack pay.
                consumeOne(player, item, consumeGrade.getOrDefault(item, -1));
            }
        });

        // Stamped only after the price is paid.
        session.lastPlay = now;
        // Severity above the illness's catalog base, floored at 0: a sickness at severity 5
        // against base 3 passes 2 to the resolution.
        int extra = Math.max(0, sickness.severity() - illness.severity());
        // Clouding is judged from the patient's heart-demon meter against the patient's risk line,
        // whoever the healer is.
        boolean clouded = TreatmentMath.clouded(MurimAttachments.heartDemon(patient).meter(),
                HeartDemon.riskLine(patient));
        boolean heals = false;
        for (TreatmentMath.Play p : plays) {
            heals |= p.heal() > 0;
        }
        // The notice appears only when a clouded play includes healing, but clouded is passed to
        // resolve either way.
        String notice = clouded && heals ? HEART_DEMON_NOTICE : "";
        session.lastNotice = notice;
        // A player patient other than the healer is told when a healing play is clouded.
        if (!notice.isEmpty() && patient instanceof ServerPlayer other && other != player) {
            // The true flag sends this as an action-bar overlay instead of a chat line.
            other.sendSystemMessage(Component.translatable("murimcraft.healer.heart_demon.patient"), true);
        }

        TreatmentMath.Outcome outcome = TreatmentMath.resolve(session.battle, illness.intents(),
                plays, extra, clouded);
        // resolve returns a new battle; storing it here is what advances the session.
        session.battle = outcome.battle();
        if (outcome.won()) {
            return cure(player, session, patient, illness);
        }
        if (outcome.lost()) {
            return worsen(player, session, patient, sickness);
        }
        // A battle still in progress copies its vitality onto the sickness after every play, so
        // the stored sickness stays current.
        HealerAttachments.setSickness(patient, sickness.withVitality(outcome.battle().vitality()));
        sendTreatment(player, session, notice, false, false, false);
        return Result.OK;
    }

    /** The heart-demon notice of the last accepted play ("" when there is none). */
    public static String lastNotice(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? "" : session.lastNotice;
    }

    /** Tear down the session; an open treatment survives on the patient's sickness. */
    public static void close(Entity player) {
        // Removal happens first, so the session is gone even when no write-back follows; only a
        // running battle is saved.
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null || session.phase != Phase.TREATING || session.battle == null) {
            return;
        }
        // Logout passes a plain Entity; only a ServerPlayer can look up and update the patient.
        if (player instanceof ServerPlayer server) {
            // Uses patient(), so a range-enforced session whose patient has walked out of reach
            // saves nothing.
            LivingEntity patient = patient(server, session);
            if (patient == null) {
                return;
            }
            Sickness sickness = HealerAttachments.sickness(patient);
            if (sickness.sick()) {
                HealerAttachments.setSickness(patient,
                        sickness.withVitality(session.battle.vitality()));
            }
        }
    }

    /** Whether the player has a session still in diagnosis. */
    public static boolean diagnosing(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.phase == Phase.DIAGNOSIS;
    }

    public static int illnessHp(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // -1 marks "no battle", which sets it apart from a battle whose illness is at 0 HP.
        return session == null || session.battle == null ? -1 : session.battle.illnessHp();
    }

    /** Dev capture: a fever patient plus the session state for the named ui_* screen. */
    public static void capture(ServerPlayer player, String id) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The floor height comes from column 0,0, though the villager stands at z 7.5.
        int floor = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
        Villager villager = EntityTypes.VILLAGER
                .create(level, EntitySpawnReason.COMMAND);
        if (villager == null) {
            return;
        }
        villager.setCustomName(Component.literal("Zhou"));
        villager.setCustomNameVisible(true);
        // With AI off the villager stays put for the screens.
        villager.setNoAi(true);
        villager.snapTo(0.5, floor, 7.5, 0, 0);
        level.addFreshEntity(villager);
        Identifier fever = Identifier.fromNamespaceAndPath("murimcraft", "fever");
        IllnessPulse.infect(level, villager, fever);
        // Inner qi is raised to at least 40, and qi is set to exactly 24.
        MurimAttachments.update(player, c -> c.withInnerQi(Math.max(40, c.innerQi())).withQi(24));
        HealerAttachments.updateMastery(player, m -> m.withMastery(Math.max(5, m.mastery())));
        // One of each ingredient and a needle.
        player.getInventory().add(new ItemStack(AlchemyItems.SPIRIT_GRASS.get()));
        player.getInventory().add(new ItemStack(AlchemyItems.WILD_GINSENG.get()));
        player.getInventory().add(new ItemStack(MurimItems.THROWING_NEEDLE.get()));

        // Range is off, so where the healer stands does not matter.
        if (!openDiagnosis(player, villager, false)) {
            Murimcraft.LOGGER.warn("Healer capture had no fever entry for {}", id);
            return;
        }
        if (id.equals("ui_healer_diagnosis")) {
            return; // the consultation, fresh
        }
        treat(player);
        if (id.equals("ui_healer_treatment")) {
            // One pulse reading leaves the battle mid-fight for the treatment screen.
            play(player, List.of("murimcraft:pulse_reading"));
        } else if (id.equals("ui_healer_cured")) {
            // The cured screen appears only if these two acupuncture plays bring the fever's HP to
            // 0 under TreatmentMath; the two cards are sent together in one play.
            play(player, List.of("murimcraft:acupuncture", "murimcraft:acupuncture"));
        }
    }

    private static Result cure(ServerPlayer player, Session session, LivingEntity patient, Illness illness) {
        // DONE is set first; treatmentView then reports "cured" because the stored battle has
        // illness HP at or below 0.
        session.phase = Phase.DONE;
        boolean self = patient == player;
        // Curing someone else earns a deed and merit.
        if (!self) {
            noticeCure(player, patient);
        }
        // Self-cures award no merit; otherwise CultMerit receives 8, and a positive return flags
        // merit in the view.
        int merit = self ? 0 : CultMerit.award(player, 8, CURE_MERIT);
        // Count the cure toward healer mastery.
        HealerAttachments.updateMastery(player, HealerMastery::cured);

        // Rolls the illness's page chance: a chance of 0.25 drops a medical note on about a
        // quarter of cures.
        boolean page = player.getRandom().nextFloat() < illness.pageChance();
        if (page) {
            ItemStack note = new ItemStack(HealerItems.MEDICAL_NOTE.get());
            // When the note does not fit in the inventory, it is dropped at the player instead.
            if (!player.getInventory().add(note)) {
                player.drop(note, false, Prediction.PREDICTED);
            }
        }
        // Gratitude: a cured villager discounts their trades.
        boolean grateful = gratitude(patient);
        // Clearing the sickness ends the illness on the patient; HealerMissions is told
        // afterwards, with the session's illness id.
        HealerAttachments.setSickness(patient, Sickness.NONE);
        HealerMissions.onCured(player, patient, session.illnessId);
        if (patient.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    patient.getX(), patient.getY() + 1.0, patient.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
        }
        player.sendSystemMessage(Component.translatable("murimcraft.healer.cured"));
        sendTreatment(player, session, "", page, merit > 0, grateful);
        return Result.CURED;
    }

    private static Result worsen(ServerPlayer player, Session session, LivingEntity patient, Sickness sickness) {
        session.phase = Phase.DONE;
        // The patient keeps the illness with a new severity and vitality cap from TreatmentMath,
        // vitality 0 and one more failure.
        TreatmentMath.Worsening worse = TreatmentMath.worsen(sickness.severity(), sickness.vitalityMax());
        HealerAttachments.setSickness(patient, new Sickness(sickness.illness(),
                worse.severity(), 0, worse.vitalityMax(), sickness.failures() + 1));
        HealerAttachments.updateMastery(player, HealerMastery::failed);
        player.sendSystemMessage(Component.translatable("murimcraft.healer.worsened"));
        sendTreatment(player, session, "", false, false, false);
        return Result.WORSENED;
    }

    /** Cuts one from each multi-item trade price; true when any offer changed. */
    private static boolean gratitude(LivingEntity patient) {
        // Only trading entities take a discount.
        if (!(patient instanceof AbstractVillager villager)) {
            return false;
        }
        boolean discounted = false;
        for (MerchantOffer offer : villager.getOffers()) {
            // Only prices above one item are cut, each by one through the special-price
            // difference; a price of one is left alone.
            if (offer.getCostA().getCount() > 1) {
                offer.addToSpecialPriceDiff(-1);
                discounted = true;
            }
        }
        return discounted;
    }

    private static Result reject(ServerPlayer player, Session session, String reason) {
        // A rejection keeps the session and shows the reason as the treatment view's notice.
        Murimcraft.LOGGER.debug("Healer play by {} rejected: {}", player.getScoreboardName(), reason);
        sendTreatment(player, session, reason, false, false, false);
        return Result.REJECTED;
    }

    private static Result fail(ServerPlayer player, String reason) {
        // Unlike reject, this drops the session and closes the client view.
        SESSIONS.remove(player.getUUID());
        Murimcraft.LOGGER.debug("Healer session of {} dropped: {}", player.getScoreboardName(), reason);
        dropped(player, reason);
        return Result.REJECTED;
    }

    private static Result noSession(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
        Murimcraft.LOGGER.debug("Healer request from {} had no treatment session",
                player.getScoreboardName());
        dropped(player, NO_SESSION_KEY);
        return Result.NO_SESSION;
    }

    private static void dropped(ServerPlayer player, String reason) {
        // Tell the player in chat and close the client's view.
        player.sendSystemMessage(Component.translatable(reason));
        Broadcast.send(player, TreatmentView.closed(reason));
    }

    /** Why the live session's patient cannot sit through a resolution. */
    private static String missing(ServerPlayer player, Session session) {
        // A patient that exists but was refused must be out of reach, so TOO_FAR; otherwise it is
        // gone.
        return existing(player, session) != null ? TOO_FAR : PATIENT_GONE;
    }

    /** The patient entity, when loaded and alive; no range judgement. */
    private static LivingEntity existing(ServerPlayer player, Session session) {
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // Looks the stored entity id up in the player's current level; a dead or non-living match
        // counts as missing.
        return level.getEntity(session.patientId) instanceof LivingEntity living && living.isAlive()
                ? living : null;
    }

    private static void sendTreatment(ServerPlayer player, Session session, String notice,
            boolean page, boolean merit, boolean grateful) {
        Broadcast.send(player, treatmentView(player, session, notice, page, merit, grateful));
    }

    // ------------------------------------------------------------- views

    private static DiagnosisView diagnosisView(ServerPlayer player, LivingEntity patient,
            Sickness sickness, Illness illness) {
        int mastery = HealerAttachments.mastery(player).mastery();
        boolean can = mastery >= illness.mastery() && sickness.ready();
        String block = "";
        if (mastery < illness.mastery()) {
            block = "murimcraft.healer.block.mastery";
        } else if (!sickness.ready()) {
            block = "murimcraft.healer.block.vitality";
        }
        String bio = patient instanceof ServerPlayer
                ? "murimcraft.healer.bio.injured" : Patients.bioKey(patient);
        return new DiagnosisView(patient.getName().getString(), bio,
                sessionIllness(sickness), sickness.severity(), illness.mastery(), mastery, can, block);
    }

    private static String sessionIllness(Sickness sickness) {
        Identifier id = identifier(sickness.illness());
        return id == null ? sickness.illness() : id.toString();
    }

    /**
     * Builds the snapshot from the session, the catalog entry and a freshly rebuilt hand, so it
     * reflects inventory and qi as they are now.
     */
    private static TreatmentView treatmentView(ServerPlayer player, Session session,
            String notice, boolean page, boolean merit, boolean grateful) {
        TreatmentMath.Battle battle = session.battle;
        Illness illness = HealerCatalog.illness(player.level().registryAccess(), session.illnessId)
                .orElse(null);
        String intent = "";
        if (illness != null && battle != null && !illness.intents().isEmpty()
                && session.phase == Phase.TREATING) {
            // floorMod wraps the intent index and keeps it non-negative: index 5 with 3 intents
            // shows intent 2, and index -1 shows intent 2.
            intent = illness.intents().get(
                    Math.floorMod(battle.intentIndex(), illness.intents().size())).id();
        }
        String phase = switch (session.phase) {
            case DIAGNOSIS -> "play";
            case TREATING -> "play";
            // Both open phases show as "play"; DONE is split by the illness HP left in the battle.
            case DONE -> battle != null && battle.illnessHp() <= 0 ? "cured" : "worsened";
        };
        LivingEntity patient = patient(player, session);
        String name = patient == null ? "" : patient.getName().getString();

        List<TreatmentView.CardView> cards = new ArrayList<>();
        // Cards are listed only during the battle; the diagnosis and result screens get an empty
        // hand.
        if (session.phase == Phase.TREATING) {
            Cultivation cultivation = MurimAttachments.get(player);
            for (HealerCatalog.Offered offered : HealerCatalog.hand(player.level().registryAccess(),
                    HealerAttachments.mastery(player).mastery(), carried(player))) {
                if (cards.size() >= HAND_LIMIT) {
                    break; // show at most HAND_LIMIT cards
                }
                TreatmentCard card = offered.card();
                // Affordability is judged for each card alone, not for a combined two-card play.
                boolean afford = QiPrice.canAfford(cultivation, card.qiYears(), card.qiPercent());
                var shown = offered.play();
                cards.add(new TreatmentView.CardView(offered.id().toString(),
                        shown.damage(), shown.shield(), shown.heal(),
                        card.qiYears(), card.maxHpPenalty(), afford));
            }
        }
        int hp = battle == null ? 0 : battle.illnessHp();
        int max = battle == null ? 0 : battle.illnessMax();
        int vitality = battle == null ? 0 : battle.vitality();
        int vitalityMax = battle == null ? 0 : battle.vitalityMax();
        int shield = battle == null ? 0 : battle.illnessShield();
        int turn = battle == null ? 0 : battle.turn();
        return new TreatmentView(name, session.illnessId.toString(), intent, phase, notice,
                new TreatmentView.Meters(hp, max, vitality, vitalityMax, shield, turn,
                        10, MurimAttachments.get(player).qi(),
                        HealerAttachments.mastery(player).mastery()),
                page, merit, grateful, cards);
    }

    // ---------------------------------------------------------- lookups

    private static LivingEntity patient(ServerPlayer player, Session session) {
        LivingEntity living = existing(player, session);
        if (living == null) {
            return null;
        }
        // Range applies only to sessions opened with range set; self and capture sessions ignore
        // distance.
        if (session.enforceRange && player.distanceToSqr(living) > REACH * REACH) {
            return null; // out of reach
        }
        return living;
    }

    private static List<ItemStack> carried(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        Inventory inventory = player.getInventory();
        // Collects every non-empty slot of the inventory container, so the hand sees all carried
        // stacks.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    private static int count(ServerPlayer player, Identifier itemId) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        // An unknown id counts as zero, since the registry answers it with air.
        return item == null || item == Items.AIR ? 0 : player.getInventory().countItem(item);
    }

    /**
     * One ingredient at the card's grade (-1 matches any grade); otherwise the
     * first stack of another grade is used.
     */
    private static void consumeOne(ServerPlayer player, Identifier itemId, int grade) {
        // Prefers a stack at the requested grade; otherwise it takes one from the first matching
        // stack of another grade, and does nothing when none is carried.
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        if (item == null) {
            return;
        }
        Inventory inventory = player.getInventory();
        ItemStack fallback = ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                if (grade < 0 || PillGrade.of(stack) == grade) {
                    stack.shrink(1);
                    return;
                }
                if (fallback.isEmpty()) {
                    fallback = stack;
                }
            }
        }
        if (!fallback.isEmpty()) {
            fallback.shrink(1);
        }
    }

    /** Bare ids resolve under murimcraft. */
    private static Identifier identifier(String raw) {
        // Null or empty gives null, and so does a namespaced string that tryParse rejects;
        // "pulse_reading" becomes murimcraft:pulse_reading.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return raw.indexOf(':') >= 0 ? Identifier.tryParse(raw) : Identifier.fromNamespaceAndPath("murimcraft", raw);
    }

    /**
     * patientId is the entity's level-local numeric id, so the patient is found only while loaded
     * in the healer's current level.
     */
    private static final class Session {
        final int patientId;
        final Identifier illnessId;
        final boolean enforceRange;
        Phase phase;
        TreatmentMath.Battle battle;
        long lastPlay = -1;
        String lastNotice = "";
        float treatment = 1.0f;

        Session(int patientId, Identifier illnessId, Phase phase, boolean enforceRange) {
            this.patientId = patientId;
            this.illnessId = illnessId;
            this.phase = phase;
            this.enforceRange = enforceRange;
        }
    }
}
