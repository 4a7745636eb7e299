/*
 * Spawns and runs parties of sect warriors that pursue one player, tracked in two in-memory maps:
 * one keyed by the hunted player's UUID and one keyed by each warrior's UUID, so event handlers
 * can map any hunter back to its party. onRoad decides whether to dispatch and send spawns the
 * members and fills both maps. A once-a-second server tick drives step through the APPROACH,
 * PARLEY, FIGHT and DONE states. Listeners installed by register filter hunters' target changes,
 * route damage between a player and that player's own hunters through blow, and end parties on
 * deaths. end removes a party from both maps and discards its living entities.
 */
package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.encounter.EncounterRules;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Parties of sect warriors sent after a notorious player, or after a
 * deserter of the Divine Cult. One party to a player: it approaches,
 * parleys or fights, and folds when the player runs beyond {@link #LEAVE}
 * blocks from where it arrived.
 */
public final class Hunters {
    private Hunters() {}

    /**
     * Every spawned warrior carries this tag. The join listener refuses any tagged entity whose
     * UUID is not in MEMBERS, and MEMBERS lives only in memory.
     */
    public static final String TAG = "murimcraft.hunter";
    /**
     * Bounty mark key written by send with wildcard "*" and a day index; onRoad reads it back
     * through usedWithin to space out lawful dispatches.
     */
    static final String MARK = "hunters";
    /**
     * Separate mark for cult pursuit, checked against rule.deserterDays instead of one day.
     */
    static final String DESERTER_MARK = "pursuers";
    /** Distance from the party's arrival point beyond which the pursuit ends. */
    static final double LEAVE = 96.0D;
    /** Distance at which the leader stops to parley. */
    static final double TALK = 4.5D;

    /**
     * A lawful party moves APPROACH to PARLEY, then to FIGHT or DONE. A deserter party goes
     * straight from APPROACH to FIGHT.
     */
    enum State { APPROACH, PARLEY, FIGHT, DONE }

    public static final class Party {
        public final UUID player;
        /** A jurisdiction id, or "" for a death-deserter's cult pursuit. */
        public final String jurisdiction;
        public final boolean deserter;
        public final ServerLevel level;
        public final BlockPos at;
        public final List<UUID> members = new ArrayList<>();
        /**
         * Game time at send; step compares it with rule.lifetime to give up a party that has not
         * started fighting.
         */
        final long started;
        State state = State.APPROACH;
        /**
         * Long.MAX_VALUE means no deadline. answered and lose set it 200 ticks ahead, so a
         * standing-down party walks off before step discards it.
         */
        long endsAt = Long.MAX_VALUE;

        Party(UUID player, String jurisdiction, boolean deserter, ServerLevel level, BlockPos at, long started) {
            this.player = player;
            this.jurisdiction = jurisdiction;
            this.deserter = deserter;
            this.level = level;
            this.at = at;
            this.started = started;
        }

        public boolean fighting() { return state == State.FIGHT; }
    }

    /**
     * At most one party per player, because send calls leave before creating a new one.
     */
    private static final Map<UUID, Party> PARTIES = new HashMap<>();
    /**
     * Each spawned warrior's UUID maps to its owning party; entries are dropped by memberDied, end
     * and clear.
     */
    private static final Map<UUID, Party> MEMBERS = new HashMap<>();

    /** Test hook: overrides the dispatch roll when set. */
    public static volatile @Nullable BooleanSupplier testRoll;

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
            // Runs once every 20 ticks, at tick 7 of each cycle, and does nothing while no party
            // is out.
            if (e.getServer().getTickCount() % 20 == 7 && !PARTIES.isEmpty()) tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(Hunters::onDamage);
        /* Hunters take no new target while parleying or done, and while
           approaching they target only the player they were sent for. */
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e) -> {
            Party party = MEMBERS.get(e.getEntity().getUUID());
            if (party == null || e.getNewAboutToBeSetTarget() == null) return;
            // Outside FIGHT, target changes are filtered: all are refused in PARLEY and DONE, and
            // in APPROACH only the hunted player is allowed. In FIGHT any target passes.
            if (party.state == State.PARLEY || party.state == State.DONE
                    || (party.state == State.APPROACH
                        && !party.player.equals(e.getNewAboutToBeSetTarget().getUUID())))
                e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // A death cancelled by another handler does not end a party or count a member as lost.
            if (e.isCanceled()) return;
            // A hunted player who dies ends the party outright; leave does nothing for a player
            // with no party.
            if (e.getEntity() instanceof ServerPlayer p) leave(p.getUUID());
            else if (MEMBERS.containsKey(e.getEntity().getUUID())) memberDied(e.getEntity());
        });
        /* A tagged hunter that belongs to no live party (e.g. loaded back
           from a save) is refused. */
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide()) return;
            if (!e.getEntity().entityTags().contains(TAG)) return;
            // Because MEMBERS is filled before addFreshEntity in send, fresh spawns pass this
            // check.
            if (!MEMBERS.containsKey(e.getEntity().getUUID())) e.setCanceled(true);
        });
    }

    public static @Nullable Party of(ServerPlayer p) { return PARTIES.get(p.getUUID()); }

    /** True for a party member that has not started fighting. */
    public static boolean holdsArts(Entity e) {
        Party party = MEMBERS.get(e.getUUID());
        return party != null && party.state != State.FIGHT;
    }

    public static boolean member(Entity e) { return MEMBERS.containsKey(e.getUUID()); }

    /** True when the guard belongs to the player's party and is not yet
     * fighting. */
    static boolean holdsFire(SectVillager guard, Player p) {
        Party party = MEMBERS.get(guard.getUUID());
        return party != null && party.player.equals(p.getUUID()) && party.state != State.FIGHT;
    }

    /**
     * The jurisdiction the player stands in, if they are Notorious there,
     * not at war with it and not sheltered.
     */
    static @Nullable String wantedHere(ServerLevel level, ServerPlayer p, CrimeRules rules) {
        // Looked up by block x and z only; null means the player stands in no jurisdiction.
        String here = Jurisdictions.at(level, p.getBlockX(), p.getBlockZ());
        if (here == null || Pursuit.atWar(p, here)
            || SafeHouses.sheltered(p)) return null;
        // Only the NOTORIOUS tier yields a jurisdiction; lower tiers draw no hunters.
        CrimeRules.Tier tier = rules.tier(Crime.owed(p, here));
        return tier == CrimeRules.Tier.NOTORIOUS ? here : null;
    }

    /** Deserted the Divine Cult and not back in it. */
    public static boolean cultDeserter(ServerPlayer p) {
        // A player with no current sect counts as outside the cult, through orElse(false).
        return p.getData(MurimAttachments.DESERTED).sects().contains(DivineCult.SECT)
            && !MurimAttachments.get(p).sect().map(DivineCult.SECT::equals).orElse(false);
    }

    /**
     * Rolls for a party on the player's road. True if one is already out or
     * was just sent.
     */
    public static boolean onRoad(ServerLevel level, ServerPlayer p, Supplier<@Nullable BlockPos> ahead) {
        // An existing party counts as success without a new roll.
        if (PARTIES.containsKey(p.getUUID())) return true;
        if (Guards.exempt(p)
            || !Jails.sentence(p).none()) return false;
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        CrimeRules.Pursuit.Hunters rule = rules.pursuit().hunters();
        // Day index from game time, e.g. 50000 / 24000 = day 2.
        long today = level.getGameTime() / 24000L;
        Bounty b = Crime.bounty(p);
        /* At most one hunter party a day; cult pursuers wait deserterDays
           between visits. */
        String law = b.usedWithin(MARK, "*", today, 1) ? null : wantedHere(level, p, rules);
        // Cult pursuit is considered only when no lawful pursuit applies, so the law takes
        // precedence.
        boolean deserter = law == null && cultDeserter(p)
            && !b.usedWithin(DESERTER_MARK, "*", today, rule.deserterDays());
        if (law == null && !deserter) return false;
        BooleanSupplier roll = testRoll;
        // A set testRoll replaces the random roll. Otherwise nextFloat in [0,1) is compared with
        // chance, so a chance of 0.25 dispatches on about one roll in four.
        if (roll != null ? !roll.getAsBoolean() : !(p.getRandom().nextFloat() < rule.chance())) return false;
        // The arrival position is asked for only after the roll succeeds.
        BlockPos at = ahead.get();
        if (at == null) return false;
        // An empty string is how send recognises cult pursuit.
        return send(level, p, at, deserter ? "" : law) != null;
    }

    /** Spawns a party at the given position; an empty jurisdiction sends
     * cult pursuers. For a real law, size and realm scale with what the
     * player owes there. */
    public static @Nullable Party send(ServerLevel level, ServerPlayer p, BlockPos at, String jurisdiction) {
        // Discards any older party first, so the maps never hold two parties for one player.
        leave(p.getUUID());
        boolean deserter = jurisdiction.isEmpty();
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        CrimeRules.Pursuit.Hunters rule = rules.pursuit().hunters();
        int notorious = rules.tiers().notorious();
        int owed = deserter ? 0 : Crime.owed(p, jurisdiction);
        int count = deserter ? rule.deserters() : rule.size(owed, notorious);
        int offset = deserter ? 1 : rule.realmOffset(owed, notorious);
        // Deserter pursuit and the heavenly_demon jurisdiction both use the cult sect. Any other
        // jurisdiction becomes a sect id in the murimcraft namespace with the same path.
        Identifier sect = deserter || "heavenly_demon".equals(jurisdiction)
            ? DivineCult.SECT
            : Identifier.fromNamespaceAndPath("murimcraft", jurisdiction);
        long now = level.getGameTime();
        Party party = new Party(p.getUUID(), jurisdiction, deserter, level, at.immutable(), now);
        // Member realm comes from the player's realm plus an offset; deserters always use offset
        // 1.
        int realm = EncounterRules.actorRealm(Cultivators.realm(p), offset);
        Component name = Component.translatable("murimcraft.crime.hunter." + (deserter ? "pursuer" : kind(jurisdiction)));
        for (int n = 0; n < count; n++) {
            SectVillager h = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            // A failed create skips that slot, but n still advances, so the remaining members keep
            // their spacing.
            if (h == null) continue;
            // Member 0 stands at the block centre. Each later member sits 1.6 blocks out at n*2.4
            // radians, e.g. n=1 lands about (-1.18, +1.08) from centre.
            double angle = n * 2.4D;
            double r = n == 0 ? 0D : 1.6D;
            // Yaw is the player's yaw plus 180, so members face back along the player's heading.
            h.snapTo(at.getX() + 0.5D + Math.cos(angle) * r, at.getY(), at.getZ() + 0.5D + Math.sin(angle) * r,
                p.getYRot() + 180F, 0F);
            h.setSect(sect);
            h.finalizeSpawn(level, level.getCurrentDifficultyAt(h.blockPosition()), EntitySpawnReason.EVENT, new AgeableMob.AgeableMobGroupData(false));
            // Only the first member gets true as the second MobRealm argument.
            MobCultivation.apply(h, new MobRealm(realm, n == 0));
            h.setCustomName(name);
            h.addTag(TAG);
            // Keeps members from despawning during the pursuit.
            h.setPersistenceRequired();
            party.members.add(h.getUUID());
            // MEMBERS must hold the UUID before addFreshEntity, or the join listener would cancel
            // the spawn.
            MEMBERS.put(h.getUUID(), party);
            level.addFreshEntity(h);
            h.getLookControl().setLookAt(p);
        }
        // If every create failed, nothing is registered, marked or announced, and onRoad reports
        // false.
        if (party.members.isEmpty()) return null;
        PARTIES.put(p.getUUID(), party);
        long today = now / 24000L;
        // The day mark is written only after a successful spawn, so failures do not use up the
        // day.
        Crime.update(p, b -> b.marked(deserter ? DESERTER_MARK : MARK, "*", today));
        p.sendSystemMessage(Component.translatable(deserter ? "murimcraft.crime.hunters.pursuers" : "murimcraft.crime.hunters.arrive",
            Jurisdictions.name(deserter ? "heavenly_demon" : jurisdiction)).withStyle(ChatFormatting.RED));
        level.playSound(null, at, SoundEvents.VINDICATOR_AMBIENT, SoundSource.HOSTILE, 1.5F, 0.8F);
        Murimcraft.LOGGER.info("Hunters ({}) for {} at {}: {} of realm {}",
            deserter ? "deserter" : jurisdiction, p.getName().getString(), at, party.members.size(), realm);
        return party;
    }

    /**
     * Picks the translation key suffix for the hunters' name: cult law, alliance law, or plain
     * sect.
     */
    static String kind(String jurisdiction) {
        if (Jurisdictions.cultLaw(jurisdiction)) return "cult";
        return Bounty.allianceLaw(jurisdiction) ? "alliance" : "sect";
    }

    static List<SectVillager> alive(Party party) {
        List<SectVillager> out = new ArrayList<>();
        for (UUID u : party.members) {
            // Members that are dead or not found in the party's level are left out.
            if (party.level.getEntity(u) instanceof SectVillager v && v.isAlive()) out.add(v);
        }
        return out;
    }

    static void tick(MinecraftServer server) {
        // Iterates a copy because step can call end, which removes entries from PARTIES.
        for (Party party : List.copyOf(PARTIES.values())) step(server, party);
    }

    public static void step(MinecraftServer server, Party party) {
        ServerPlayer p = server.getPlayerList().getPlayer(party.player);
        long now = party.level.getGameTime();
        List<SectVillager> alive = alive(party);
        // The party ends when its player is offline, when no member is found alive, or when the
        // endsAt deadline has passed.
        if (p == null || alive.isEmpty() || now >= party.endsAt) { end(party); return; }
        // Being in another dimension counts as far; otherwise far means more than 96 blocks from
        // the arrival block's centre.
        boolean far = p.level() != party.level
            || p.position().distanceTo(Vec3.atCenterOf(party.at)) > LEAVE;
        CrimeRules.Pursuit.Hunters rule = CrimeRules.get(server.registryAccess()).pursuit().hunters();
        // A party not yet in DONE gives up when the player is far, or when its lifetime runs out
        // before fighting. Distance can end a fight, but time cannot. DONE parties wait only for
        // endsAt.
        if (party.state != State.DONE
            && (far || (now - party.started > rule.lifetime() && party.state != State.FIGHT))) {
            p.sendSystemMessage(Component.translatable("murimcraft.crime.hunters.lost").withStyle(ChatFormatting.GRAY));
            end(party);
            return;
        }
        switch (party.state) {
            case APPROACH -> {
                SectVillager leader = nearest(alive, p);
                // Squared comparison: 4.5 * 4.5 = 20.25.
                if (leader.distanceToSqr(p) <= TALK * TALK) {
                    // Clears targets and stops paths so the party halts where it is before
                    // talking.
                    for (SectVillager v : alive) { v.setTarget(null); v.getNavigation().stop(); }
                    if (party.deserter) {
                        // Deserter pursuers speak once and fight at once; fight charges a deserter
                        // party's player nothing.
                        say(p, leader, "murimcraft.crime.hunters.pursuers.say");
                        fight(party, p);
                    } else {
                        party.state = State.PARLEY;
                        /* The whole party holds its place while the exchange
                           is open. */
                        for (SectVillager v : alive) { v.setNoAi(true); face(v, p); }
                        // Opens the exchange; its outcome returns through answered, or through the
                        // PARLEY check below if it closes unanswered.
                        Confrontation.startHunter(p, leader, party.jurisdiction);
                    }
                } else {
                    for (SectVillager v : alive) {
                        if (v.getTarget() != p) v.setTarget(p);
                        // If setting the target did not take, the member walks to the player at
                        // speed 0.8 instead.
                        if (v.getTarget() != p) v.getNavigation().moveTo(p, 0.8D);
                    }
                }
            }
            case PARLEY -> {
                if (!Confrontation.open(p)) { fight(party, p); return; } // the exchange closed unanswered
                // Called on every one-second step while the exchange is open.
                Confrontation.watch(p);
                // AI is off during PARLEY, so facing has to be set by hand.
                for (SectVillager v : alive) face(v, p);
            }
            case FIGHT -> {
                for (SectVillager v : alive) {
                    // Re-aims members whose target was cleared or died.
                    if (v.getTarget() == null || !v.getTarget().isAlive()) v.setTarget(p);
                }
            }
            case DONE -> {
                for (SectVillager v : alive) {
                    v.setTarget(null);
                    // Members walk toward a point 24 blocks along +Z from the arrival block until
                    // endsAt lets step discard them.
                    v.getNavigation().moveTo(party.at.getX(), party.at.getY(), party.at.getZ() + 24, 0.6D);
                }
            }
        }
    }

    private static void face(SectVillager v, ServerPlayer p) {
        // atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw. For a player
        // due +Z, atan2 gives 90 degrees and yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(p.getZ() - v.getZ(), p.getX() - v.getX())) - 90D);
        v.setYRot(yaw);
        v.setYHeadRot(yaw);
        // Body, head and facing are all set so they agree while no AI is running.
        v.setYBodyRot(yaw);
    }

    /** Re-enables the AI of every living member. */
    private static void wake(Party party) {
        // Undoes the setNoAi(true) applied on entering PARLEY.
        for (SectVillager v : alive(party)) v.setNoAi(false);
    }

    private static SectVillager nearest(List<SectVillager> alive, ServerPlayer p) {
        // Requires a non-empty list; step calls this only after its empty check.
        SectVillager best = alive.getFirst();
        for (SectVillager v : alive) if (v.distanceToSqr(p) < best.distanceToSqr(p)) best = v;
        return best;
    }

    /** Turns the party on the player. A lawful party that was still
     * approaching or parleying charges the player with resisting arrest. */
    static void fight(Party party, ServerPlayer p) {
        // Repeated calls are no-ops once fighting.
        if (party.state == State.FIGHT) return;
        // Read before the state changes. Past the early return, only DONE yields false, so a party
        // that already stood down brings no charge.
        boolean resisted = party.state == State.PARLEY || party.state == State.APPROACH;
        party.state = State.FIGHT;
        wake(party);
        // Lawful parties only: the player is charged resisting_arrest in the party's jurisdiction,
        // at the bounty CrimeRules gives for that crime.
        if (!party.deserter && resisted)
            Crimes.land(p, party.jurisdiction, "resisting_arrest",
                CrimeRules.get(p.level().registryAccess()).bounty("resisting_arrest", Jurisdictions.cultLaw(party.jurisdiction), 0),
                p.level().getGameTime());
        for (SectVillager v : alive(party)) v.setTarget(p);
    }

    /** The exchange ended: a peaceful answer stands the party down and ends
     * it shortly after; any other answer is a fight. */
    static void answered(ServerPlayer p, boolean peaceful) {
        Party party = PARTIES.get(p.getUUID());
        if (party == null) return;
        // Any non-peaceful answer goes through fight, including its resisting-arrest charge.
        if (!peaceful) { fight(party, p); return; }
        party.state = State.DONE;
        // 200 ticks of grace before step discards the party.
        party.endsAt = party.level.getGameTime() + 200;
        wake(party);
    }

    /** Hunters' blows on their player go through {@link #blow}; the player
     * striking their own hunters ends any talks and starts the fight. */
    private static void onDamage(LivingIncomingDamageEvent e) {
        LivingEntity victim = e.getEntity();
        Entity source = e.getSource().getEntity();
        // A blow from a hunter on a player goes through blow; a result of zero or less cancels the
        // damage entirely.
        if (victim instanceof ServerPlayer p && source != null && MEMBERS.containsKey(source.getUUID())) {
            float amount = blow(p, source, e.getAmount());
            if (amount <= 0) e.setCanceled(true);
            else e.setAmount(amount);
        } else if (source instanceof ServerPlayer attacker
            && MEMBERS.get(victim.getUUID()) instanceof Party party
            && party.player.equals(attacker.getUUID())) {
            // Striking one's own hunters during APPROACH or PARLEY drops the exchange and starts
            // the fight; hits during FIGHT or DONE change nothing.
            if (party.state != State.FIGHT && party.state != State.DONE) {
                Confrontation.forget(attacker.getUUID());
                fight(party, attacker);
            }
        }
    }

    /** Caps a hunter's blow on its player. A lawful party takes a player
     * about to fall to jail instead. Returns the damage to deal (<= 0
     * cancels). */
    public static float blow(ServerPlayer p, Entity source, float amount) {
        Party party = MEMBERS.get(source.getUUID());
        // Hits on anyone other than the party's own player pass through unchanged.
        if (party == null || !party.player.equals(p.getUUID())) return amount;
        // No damage before the fight starts.
        if (party.state != State.FIGHT) return 0;
        float capped = EncounterRules.capHit(amount, p.getMaxHealth());
        // A lawful party jails instead of killing. With 5 health and a capped hit of 4.5, 0.5 < 1,
        // so the player is set to 1 health and imprisoned. Deserter pursuers deal the full capped
        // hit.
        if (!party.deserter && p.getHealth() - capped < 1F) {
            p.setHealth(1F);
            p.sendSystemMessage(Component.translatable("murimcraft.crime.hunters.taken").withStyle(ChatFormatting.RED));
            Confrontation.forget(p.getUUID());
            Jails.imprison(p, party.jurisdiction);
            // Marks the party DONE with the usual 200-tick grace.
            answered(p, true);
            return 0;
        }
        return capped;
    }

    private static void memberDied(LivingEntity member) {
        // Removed first, so a second death event for the same entity finds no party.
        Party party = MEMBERS.remove(member.getUUID());
        if (party == null) return;
        List<SectVillager> alive = alive(party);
        // Drops the dying entity by identity, in case it is still reported alive.
        alive.removeIf(v -> v == member);
        if (alive.isEmpty()) {
            // The beaten message is sent only if the party fell while fighting; otherwise the
            // party ends silently.
            if (party.level.getServer().getPlayerList().getPlayer(party.player) instanceof ServerPlayer p
                && party.state == State.FIGHT) {
                p.sendSystemMessage(Component.translatable(
                    party.deserter ? "murimcraft.crime.hunters.pursuers.beaten" : "murimcraft.crime.hunters.beaten",
                    Jurisdictions.name(party.deserter ? "heavenly_demon" : party.jurisdiction))
                    .withStyle(ChatFormatting.GOLD));
            }
            end(party);
        }
    }

    private static void say(ServerPlayer p, SectVillager v, String key) {
        p.sendSystemMessage(Component.translatable("murimcraft.master.say", v.getDisplayName(), Component.translatable(key))
            .withStyle(ChatFormatting.WHITE));
    }

    static void end(Party party) {
        // The two-argument remove only removes the entry if it still maps to this party, so a
        // newer party for the same player is kept.
        PARTIES.remove(party.player, party);
        for (UUID u : party.members) {
            MEMBERS.remove(u);
            Entity e = party.level.getEntity(u);
            // discard removes entities without a death event, so memberDied is not triggered from
            // here.
            if (e != null) e.discard();
        }
    }

    static void lose(Party party, ServerPlayer p) {
        // Does nothing in DONE or PARLEY; otherwise it stands the party down with the same
        // 200-tick grace as a peaceful answer.
        if (party.state == State.DONE || party.state == State.PARLEY) return;
        party.state = State.DONE;
        party.endsAt = party.level.getGameTime() + 200;
        for (SectVillager v : alive(party)) { v.setNoAi(false); v.setTarget(null); }
        p.sendSystemMessage(Component.translatable("murimcraft.crime.hunters.lost").withStyle(ChatFormatting.GRAY));
    }

    /** Ends the player's party, if any. */
    public static void leave(UUID player) {
        Party party = PARTIES.get(player);
        if (party != null) end(party);
    }

    static void clear() {
        // Drops all tracking without touching entities; tagged hunters found later are refused by
        // the join listener.
        PARTIES.clear();
        MEMBERS.clear();
    }
}
