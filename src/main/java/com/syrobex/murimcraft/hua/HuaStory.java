/*
 * Runs a four-part Hua sect side quest: honouring graves with plum blossoms, a bounty on
 * demonic-faction kills, a timed duel against a summoned cult champion, and a letter carried to
 * the Wudang master. Each player's progress lives in a State record attached to the player, which
 * is saved and copied on death. Dialogue options registered by talk() route NPC conversations into
 * the step methods, which read story(), check the stage, write a new State through set() and award
 * merit via CultMerit. Game-bus listeners settle champion deaths, count bounty kills, keep other
 * mobs out of an active duel and refuse expired champions when they rejoin the world.
 */
package com.syrobex.murimcraft.hua;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.CultHierarchy;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * 华山派支线：守墓、悬赏、决斗、送信四段，进度存在玩家身上的附件里。
 */
public final class HuaStory {
    /**
     * Membership, war lookup and NPC role checks all compare against this identifier.
     */
    public static final Identifier SECT = HuaPeople.SECT;

    /**
     * Used only to recognise the master who receives the letter.
     */
    public static final Identifier WUDANG = Identifier.fromNamespaceAndPath("murimcraft", "wudang");
    /** 天魔教。 */
    public static final Identifier CULT = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
    /** 本支线功绩的来源标识。 */
    public static final Identifier REASON = Identifier.fromNamespaceAndPath("murimcraft", "hua_story");

    // ── 数额 ─────────────────────────────────────────────────────────

    /** 守墓要交的梅花数。 */
    public static final int BLOSSOMS = 3;
    /** 悬赏要杀满的魔道中人数。 */
    public static final int CONTRACT_KILLS = 5;

    /**
     * Paid once, when the blossoms are handed over.
     */
    public static final int GRAVES_MERIT = 20;
    /**
     * Peacetime bounty pay; contract() tells wartime pay apart by paid > CONTRACT_MERIT, so
     * DUEL_MERIT must stay above this value.
     */
    public static final int CONTRACT_MERIT = 30;
    /**
     * Paid both for winning the duel and, instead of CONTRACT_MERIT, for a bounty reported while
     * Hua is at war with a demonic sect.
     */
    public static final int DUEL_MERIT = 60;
    /**
     * Paid when the letter closes after choosing the joint front.
     */
    public static final int JOINT_MERIT = 40;
    /**
     * Paid when the letter closes after choosing to hold the pass.
     */
    public static final int PASS_MERIT = 25;

    // ── 决斗 ─────────────────────────────────────────────────────────

    /** 挑战者的时限（tick），过期不再进入世界。 */
    public static final long CHAMPION_WAIT = 20 * 60 * 5;
    /** 魔教挑战者的实体标签。 */
    public static final String CHAMPION_TAG = "hua_cult_champion";
    /** 挑战玩家的 UUID。 */
    static final String CHALLENGER = "HuaChallenger";
    /** 过期 tick。 */
    static final String UNTIL = "HuaChampionUntil";

    // ── 各段进度读数 ─────────────────────────────────────────────────

    public static final int HEARD = 1;
    /**
     * Stage values are per field, so the same number means different things in different fields;
     * HEARD, ACCEPTED, CALLED and CARRYING are all 1.
     */
    public static final int HONOURED = 2;
    /**
     * Bounty flag: 1 while a bounty is open, 0 otherwise.
     */
    public static final int ACCEPTED = 1;
    /**
     * Duel runs 0 (none), 1 (champion called), 2 (won).
     */
    public static final int CALLED = 1;
    /**
     * Once the duel field reaches this, the duel option is hidden and callChampion refuses.
     */
    public static final int WON = 2;
    /**
     * Letter runs 0, then 1 while carried, then 2 or 3 after delivery, then 4 or 5 after closing.
     */
    public static final int CARRYING = 1;
    public static final int ANSWERED_JOINT = 2;
    public static final int ANSWERED_PASS = 3;
    /**
     * The letter talk option is offered only while letter is below this, which also hides it at
     * CLOSED_PASS.
     */
    public static final int CLOSED_JOINT = 4;
    /**
     * Also the upper clamp for the letter field.
     */
    public static final int CLOSED_PASS = 5;

    /**
     * Must be registered on the mod bus (done in register()) before STORY can be resolved.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Defaults to State.NONE, is serialized through MAP_CODEC so it survives saving, and
     * copyOnDeath keeps quest progress across respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STORY =
            TYPES.register("hua_story", () -> AttachmentType
                    .builder(() -> State.NONE)
                    .serialize(State.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    private HuaStory() {}

    /**
     * 各段进度。
     *
     * <p>{@code champion} 是当前召出的挑战者的 UUID 字符串，没有时为空。</p>
     */
    public record State(
            int graves, int contract, int kills, int served,
            int duel, int letter,
            String champion
    ) {
        /**
         * All stages at zero and no champion.
         */
        public static final State NONE = new State(0, 0, 0, 0, 0, 0, "");

        /**
         * Every construction passes through these clamps, including decoding, so out-of-range
         * values are pulled in: graves 5 becomes 2, kills 9 becomes 5, letter -1 becomes 0. served
         * only has a floor of 0, and a null champion becomes an empty string.
         */
        public State {
            graves = Math.clamp(graves, 0, 2);
             contract = Math.clamp(contract, 0, 1);
             kills = Math.clamp(kills, 0, CONTRACT_KILLS);
             served = Math.max(0, served);
             duel = Math.clamp(duel, 0, 2);
             letter = Math.clamp(letter, 0, CLOSED_PASS);
             champion = champion == null ? "" : champion;
        }

        /**
         * Each key is optional with a zero or empty default, so a partial or missing tag decodes
         * to the NONE values, and decoding goes through the clamping constructor.
         */
        public static final MapCodec<State> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("graves", 0).forGetter(State::graves),
                Codec.INT.optionalFieldOf("contract", 0).forGetter(State::contract),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(State::kills),
                Codec.INT.optionalFieldOf("served", 0).forGetter(State::served),
                Codec.INT.optionalFieldOf("duel", 0).forGetter(State::duel),
                Codec.INT.optionalFieldOf("letter", 0).forGetter(State::letter),
                Codec.STRING.optionalFieldOf("champion", "").forGetter(State::champion)
        ).apply(i, State::new));

        /**
         * Each wither copies every other field unchanged, so updates never lose progress in
         * another part.
         */
        State withGraves(int v) { return new State(v, contract, kills, served, duel, letter, champion); }

        /**
         * Replaces the bounty flag, kill count and served count together.
         */
        State withContract(int c, int k, int s) {
            return new State(graves, c, k, s, duel, letter, champion);
        }

        /**
         * Replaces the duel stage and the champion UUID together, so a settled duel clears the
         * stored champion.
         */
        State withDuel(int v, String who) { return new State(graves, contract, kills, served, v, letter, who); }

        State withLetter(int v) { return new State(graves, contract, kills, served, duel, v, champion); }
    }

    /**
     * Registers the attachment type on the mod bus, then the four game-bus listeners, then the
     * talk options.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        HuaPeople.register();

        NeoForge.EVENT_BUS.addListener(HuaStory::onDeath);
        NeoForge.EVENT_BUS.addListener(HuaStory::onJoin);
        NeoForge.EVENT_BUS.addListener(HuaStory::onTarget);
        NeoForge.EVENT_BUS.addListener(HuaStory::onIncomingDamage);

        talk();
    }

    /**
     * Checking hasData first means a player with no progress reads NONE without a default value
     * being attached just by reading.
     */
    public static State story(Player player) {
        return player.hasData(STORY) ? player.getData(STORY) : State.NONE;
    }

    /**
     * Replaces the whole record; callers build the new value from a wither on a freshly read
     * state.
     */
    private static void set(ServerPlayer player, State state) {
        player.setData(STORY, state);
    }

    // ── 门槛 ─────────────────────────────────────────────────────────

    /**
     * 玩家是否为华山门人。
     */
    public static boolean member(Player player) {
        // A player with no sect is not a member.
        return MurimAttachments.get(player).sect().map(SECT::equals).orElse(false);
    }

    /**
     * 华山是否正与魔道门派交战。
     */
    public static boolean atWarWithCult(MinecraftServer server) {
        // Reads the current war state from the server's ledger.
        return atWarWithCult(server, WarLedger.get(server).state());
    }

    /** 同上，但用调用方手里的战况。 */
    static boolean atWarWithCult(MinecraftServer server, WarState state) {
        // Only active wars count. Hua may be either side, and wars Hua is not part of give null
        // and are skipped. Returns on the first demonic opponent.
        for (WarState.War war : state.wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            Identifier other = SECT.equals(war.attacker()) ? war.defender()
                    : SECT.equals(war.defender()) ? war.attacker() : null;
            if (other != null && demonicSect(server, other)) return true;
        }
        return false;
    }

    /**
     * The cult counts as demonic by identity; any other sect depends on its faction, and an
     * unknown faction counts as not demonic.
     */
    private static boolean demonicSect(MinecraftServer server, Identifier sect) {
        return CULT.equals(sect)
                || Factions.ofSect(server.registryAccess(), sect).map(Factions.DEMONIC::equals).orElse(false);
    }

    /**
     * 该生物是否属魔道派别。
     */
    private static boolean demonic(LivingEntity victim) {
        // A victim with no faction never counts toward the bounty.
        return CultMerit.factionOf(victim).map(Factions.DEMONIC::equals).orElse(false);
    }

    // ── 1. 守墓 ─────────────────────────────────────────────────────

    /**
     * 拿够三朵梅交给守墓人。
     */
    public static boolean honourGraves(ServerPlayer player) {
        // Reading story() as a separate step lets the stage check use the latest stored value.
        State s = story(player);
        // Only works at stage HEARD, so the keeper must have been spoken to once; at 0 or 2
        // nothing happens.
        if (!member(player) || s.graves() != 1) return false;

        var sample = new ItemStack(AlchemyItems.PLUM_BLOSSOM.get());
        // The total is checked before anything is removed, so a short inventory is never partly
        // emptied.
        if (player.getInventory().countItem(sample.getItem()) < BLOSSOMS) return false;
        // Counts down how many blossoms are still to be taken.
        int left = BLOSSOMS;
        // Takes across stacks until three are gone. With stacks of 2 and 5, the first loses 2, the
        // second loses 1, and left reaches 0, which ends the loop.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && left > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(sample.getItem())) continue;
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            left -= take;
        }
        set(player, story(player).withGraves(2));
        // Merit is awarded only after the stage is advanced to HONOURED.
        CultMerit.award(player, GRAVES_MERIT, REASON);
        return true;
    }

    // ── 2. 悬赏 ─────────────────────────────────────────────────────

    /**
     * 接下悬赏——进度清零。
     */
    public static boolean acceptContract(ServerPlayer player) {
        State s = story(player);
        // Refuses only while a bounty is already open; after a report the flag is 0 again, so
        // bounties can repeat. Kills reset to 0 while served is kept.
        if (!member(player) || s.contract() == ACCEPTED) return false;
        set(player, s.withContract(ACCEPTED, 0, s.served()));
        return true;
    }

    /**
     * 接了悬赏后，每杀一名魔道中人记一次。
     */
    public static boolean noteKill(ServerPlayer player, LivingEntity victim) {
        State s = story(player);
        // Counting stops once the count reaches five, and only demonic victims count.
        if (!member(player) || s.contract() != ACCEPTED || s.kills() >= CONTRACT_KILLS
                || !demonic(victim)) return false;
        // Each counted kill adds exactly one.
        int n = s.kills() + 1;
        set(player, s.withContract(ACCEPTED, n, s.served()));
        // The fifth kill sends the full message; earlier ones report n of 5.
        player.sendSystemMessage(Component.translatable(n >= CONTRACT_KILLS
                ? "murimcraft.hua.story.contract.full" : "murimcraft.hua.story.contract.counted",
                n, CONTRACT_KILLS));
        return true;
    }

    /**
     * 杀满后交差领赏，没杀满时什么也不做。
     */
    public static int reportContract(ServerPlayer player) {
        State s = story(player);
        // Returns 0 when there is no open bounty or it is not yet full; otherwise it closes the
        // bounty and adds one to served.
        if (!member(player) || s.contract() != ACCEPTED || s.kills() < CONTRACT_KILLS) return 0;
        set(player, s.withContract(0, 0, s.served() + 1));
        // Rival: when we really are at war with them, hunting their faithful merits more.
        MinecraftServer server = player.level().getServer();
        // Pays 60 while Hua is at war with a demonic sect and 30 otherwise; a missing server
        // counts as peace.
        int pay = server != null && atWarWithCult(server) ? DUEL_MERIT : CONTRACT_MERIT;
        CultMerit.award(player, pay, REASON);
        return pay;
    }

    // ── 3. 决斗 ─────────────────────────────────────────────────────

    /**
     * 找出为该玩家召出、仍活着的挑战者。
     */
    public static @Nullable SectVillager champion(ServerPlayer player) {
        // An empty stored UUID or a non-server level gives no champion.
        String raw = story(player).champion();
        if (raw.isEmpty() || !(player.level() instanceof ServerLevel level)) return null;
        // A stored string that is not a valid UUID is treated as no champion; only an entity
        // loaded in the player's current level can be found.
        try {
            Entity e = level.getEntity(UUID.fromString(raw));
            // A dead champion or a non-villager entity counts as absent.
            return e instanceof SectVillager v && v.isAlive() ? v : null;
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * 召出天魔教挑战者，与玩家限时决斗；已有活着的挑战者时直接返回它。
     */
    public static @Nullable SectVillager callChampion(ServerPlayer player, Mob host) {
        State s = story(player);
        // Refuses after the duel is won or if the host is not in a server level.
        if (!member(player) || s.duel() == WON || !(host.level() instanceof ServerLevel level)) return null;
        // Returning the living champion stops repeated talks from spawning a second one.
        SectVillager waiting = champion(player);
        if (waiting != null) return waiting;

        // Creation can fail, which gives null and leaves the state unchanged.
        SectVillager champ = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
        if (champ == null) return null;
        champ.setSect(CULT);
        // One realm above the player, kept within 3 to 7: realm 1 gives 3, realm 4 gives 5, realm
        // 9 gives 7.
        int realm = Math.clamp(MurimAttachments.get(player).realm() + 1, 3, 7);
        // 在召唤者南边三格处出现。
        BlockPos at = host.blockPosition().south(3);
        // Centred on the block, with yaw and pitch 0.
        champ.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        // Runs before the weapon check, so the cult weapon fills only a main hand that
        // finalizeSpawn left empty.
        champ.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        if (champ.getMainHandItem().isEmpty()) {
            champ.setItemSlot(EquipmentSlot.MAINHAND, SectVillager.weaponOf(CULT));
        }
        // The weapon is never dropped on death.
        champ.setDropChance(EquipmentSlot.MAINHAND, 0f);
        champ.setRank(CultHierarchy.title(realm));
        // Health is reset after cultivation so the champion starts at its new maximum.
        MobCultivation.apply(champ, new MobRealm(realm, false));
        champ.setHealth(champ.getMaxHealth());
        // Keeps the champion from despawning during the duel.
        champ.setPersistenceRequired();
        // The tag and the two persistent keys identify the champion and its challenger.
        // isChampion, dueling, onDeath and onJoin read them.
        champ.addTag(CHAMPION_TAG);
        champ.getPersistentData().putString(CHALLENGER, player.getStringUUID());
        // The deadline is the current game time plus 6000 ticks.
        champ.getPersistentData().putLong(UNTIL, level.getGameTime() + CHAMPION_WAIT);
        level.addFreshEntity(champ);
        champ.setCustomName(Component.translatable("murimcraft.hua.champion"));
        champ.setCustomNameVisible(true);
        // Aims the champion at its challenger right after it enters the world.
        champ.setTarget(player);
        set(player, s.withDuel(CALLED, champ.getStringUUID()));
        return champ;
    }

    /**
     * 是否为支线召出的挑战者。
     */
    public static boolean isChampion(Entity entity) {
        // Requires a living entity carrying the tag.
        return entity instanceof LivingEntity && entity.entityTags().contains(CHAMPION_TAG);
    }

    /**
     * 挑战者有对手且仍在时限内。
     */
    public static boolean dueling(Entity champion) {
        // Needs the tag, a non-empty challenger and a game time at or before the deadline; a
        // missing deadline defaults to Long.MIN_VALUE, so it counts as expired.
        return isChampion(champion)
                && !champion.getPersistentData().getStringOr(CHALLENGER, "").isEmpty()
                && champion.level().getGameTime() <= champion.getPersistentData().getLongOr(UNTIL, Long.MIN_VALUE);
    }

    private static String challenger(Entity champion) {
        // Gives an empty string outside a duel, so a UUID comparison against it fails.
        return dueling(champion) ? champion.getPersistentData().getStringOr(CHALLENGER, "") : "";
    }

    // ── 4. 送信 ─────────────────────────────────────────────────────

    /**
     * 从掌门手里接信。
     */
    public static boolean takeLetter(ServerPlayer player) {
        State s = story(player);
        // The letter can be taken only once, from stage 0.
        if (!member(player) || s.letter() != 0) return false;
        set(player, s.withLetter(CARRYING));
        return true;
    }

    /**
     * 把信送到，择联防或守关其一。
     */
    public static boolean deliverLetter(ServerPlayer player, boolean jointFront) {
        State s = story(player);
        // Delivery works only while carrying, and the choice is fixed here as 2 or 3.
        if (!member(player) || s.letter() != CARRYING) return false;
        set(player, s.withLetter(jointFront ? ANSWERED_JOINT : ANSWERED_PASS));
        return true;
    }

    /**
     * 回禀掌门结案，按所择的一面领赏。
     */
    public static int closeLetter(ServerPlayer player) {
        State s = story(player);
        // Only a delivered letter can be closed; otherwise it returns 0.
        if (!member(player) || (s.letter() != ANSWERED_JOINT && s.letter() != ANSWERED_PASS)) return 0;
        // Stage 2 closes to 4 and pays 40; stage 3 closes to 5 and pays 25.
        boolean joint = s.letter() == ANSWERED_JOINT;
        set(player, s.withLetter(joint ? CLOSED_JOINT : CLOSED_PASS));
        int pay = joint ? JOINT_MERIT : PASS_MERIT;
        CultMerit.award(player, pay, REASON);
        return pay;
    }

    // ── 事件 ──────────────────────────────────────────────────────

    /** 挑战者之死与魔道中人之死都在这里结算。 */
    private static void onDeath(LivingDeathEvent event) {
        // A canceled death settles nothing.
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        Entity source = event.getSource().getEntity();
        // Only a direct server-player source counts as the killer; any other source leaves it
        // null.
        ServerPlayer killer = source instanceof ServerPlayer p ? p : null;

        if (isChampion(victim)) {
            // The challenger is looked up among online players; if they are offline, their duel
            // state is left unchanged.
            String raw = victim.getPersistentData().getStringOr(CHALLENGER, "");
            ServerPlayer challenger = raw.isEmpty() ? null
                    : level.getServer().getPlayerList().getPlayer(UUID.fromString(raw));
            // Settles only while the challenger's duel is still CALLED, so a second settlement
            // cannot occur.
            if (challenger != null && story(challenger).duel() == CALLED) {
                // Identity comparison: the duel counts as won only if the challenger's own player
                // object landed the kill.
                if (challenger == killer) {
                    set(challenger, story(challenger).withDuel(WON, ""));
                    CultMerit.award(challenger, DUEL_MERIT, REASON);
                    challenger.sendSystemMessage(Component.translatable("murimcraft.hua.story.duel.won"));
                } else {
                    // 挑战者死于他人之手——决斗作废，可重新召唤。
                    set(challenger, story(challenger).withDuel(0, ""));
                    challenger.sendSystemMessage(Component.translatable("murimcraft.hua.story.duel.spoiled"));
                }
            }
        }
        // Every player kill is offered to noteKill, which ignores it unless a bounty is open and
        // the victim is demonic.
        if (killer != null) noteKill(killer, victim);
    }

    /**
     * 决斗期间不让旁人插手。
     */
    private static void onTarget(LivingChangeTargetEvent event) {
        // Clearing a target (null) is always allowed, and the client side is skipped.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null || event.getEntity().level().isClientSide()) return;
        if (keepsOut(event.getEntity(), target)) event.setCanceled(true);
    }

    /**
     * 别的生物不得盯上决斗中的挑战者；挑战者也只盯它的对手。
     */
    public static boolean keepsOut(LivingEntity mob, LivingEntity target) {
        // No entity other than the champion itself may target a champion that is still dueling.
        if (target != mob && dueling(target)) return true;
        // A dueling champion may only target the entity whose UUID matches its challenger.
        return dueling(mob) && !challenger(mob).equals(target.getStringUUID());
    }

    /**
     * 决斗中的挑战者不受其他生物伤害。
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only damage whose source entity is a Mob is blocked; damage from players or with no
        // entity source still lands.
        if (event.getSource().getEntity() instanceof Mob && dueling(event.getEntity())) event.setCanceled(true);
    }

    /**
     * 过了时限的挑战者不再进入世界。
     */
    private static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Only server-side joins of tagged living champions are checked.
        if (!isChampion(e) || event.getLevel().isClientSide()) return;
        // A missing deadline defaults to Long.MAX_VALUE, so such a champion always rejoins.
        // Spawned at tick 1000, the deadline is 7000, and a rejoin at tick 7001 is canceled.
        if (event.getLevel().getGameTime() > e.getPersistentData().getLongOr(UNTIL, Long.MAX_VALUE)) event.setCanceled(true);
    }

    // ── 对话 ──────────────────────────────────────────────────────

    private static boolean role(Mob npc, String role) {
        // Matches a Hua sect villager whose city role equals the given string.
        return npc instanceof SectVillager v && SECT.equals(v.sect()) && role.equals(v.cityRole());
    }

    private static boolean master(Mob npc, Identifier sect) {
        // Matches a SectMaster of the given sect that reports isMaster().
        return npc instanceof SectMaster m && sect.equals(m.sect()) && m.isMaster();
    }

    private static TalkOption.Reply say(String key, Object... args) {
        // Prefixes the key, so "graves.heard" becomes murimcraft.hua.story.graves.heard.
        return TalkOption.Reply.say(Component.translatable("murimcraft.hua.story." + key, args));
    }

    private static TalkOption choice(String id, java.util.function.BiFunction<Mob, ServerPlayer, TalkOption.Reply> run) {
        // The availability test always passes, so both menu entries always show.
        return TalkOption.of(id, 1, (n, p) -> true, run);
    }

    /**
     * Registers six options, each gated on NPC role and membership. The graves option hides at
     * HONOURED, the duel option at WON, and the letter option from CLOSED_JOINT on. The Wudang
     * menu appears only while carrying; its choices call deliverLetter again and reply
     * "letter.late" if the stage has moved on since the menu opened.
     */
    private static void talk() {
        // 总在：问下一步。
        TalkOptions.register(TalkOption.of("hua_counsel", 50,
                (n, p) -> role(n, "hua_sword_master") && member(p),
                (n, p) -> say(counsel(p))));
        // 第一段：守墓。
        TalkOptions.register(TalkOption.of("hua_graves", 51,
                (n, p) -> role(n, "hua_grave_keeper") && member(p) && story(p).graves() < HONOURED,
                (n, p) -> graves(p)));
        // 第二段：悬赏。
        TalkOptions.register(TalkOption.of("hua_contract", 52,
                (n, p) -> role(n, "hua_sword_master") && member(p),
                (n, p) -> contract(p)));
        // 第三段：决斗。
        TalkOptions.register(TalkOption.of("hua_duel", 53,
                (n, p) -> role(n, "hua_drill_master") && member(p) && story(p).duel() < WON,
                HuaStory::duel));
        // 第四段：送信。
        TalkOptions.register(TalkOption.of("hua_letter", 54,
                (n, p) -> master(n, SECT) && member(p) && story(p).letter() < CLOSED_JOINT,
                (n, p) -> letter(p)));
        // 武当掌门那头择一面。
        TalkOptions.register(TalkOption.of("hua_letter_wudang", 55,
                (n, p) -> master(n, WUDANG) && member(p) && story(p).letter() == CARRYING,
                (n, p) -> TalkOption.Reply.menu(Component.translatable("murimcraft.hua.story.letter.ask"), List.of(
                        choice("hua_joint_front", (m, q) -> deliverLetter(q, true)
                                ? say("letter.joint") : say("letter.late")),
                        choice("hua_hold_pass", (m, q) -> deliverLetter(q, false)
                                ? say("letter.pass") : say("letter.late"))))));
    }

    /**
     * Points to the first unfinished part in quest order.
     */
    private static String counsel(ServerPlayer player) {
        State s = story(player);
        if (s.graves() < HONOURED) return "counsel.graves";
        // Suggests the bounty only if none was ever reported and none is open; with graves 2,
        // contract 1 and served 0, the advice moves on to the duel.
        if (s.served() == 0 && s.contract() == 0) return "counsel.contract";
        if (s.duel() < WON) return "counsel.duel";
        if (s.letter() < CLOSED_JOINT) return "counsel.letter";
        return "counsel.done";
    }

    private static TalkOption.Reply graves(ServerPlayer player) {
        State s = story(player);
        // The first talk only marks the graves as heard and names the blossom count.
        if (s.graves() == 0) {
            set(player, s.withGraves(HEARD));
            return say("graves.heard", BLOSSOMS);
        }
        if (honourGraves(player)) return say("graves.honoured");
        // When short, replies with the required count and how many are held.
        return say("graves.short", BLOSSOMS, player.getInventory().countItem(AlchemyItems.PLUM_BLOSSOM.get()));
    }

    private static TalkOption.Reply contract(ServerPlayer player) {
        State s = story(player);
        MinecraftServer server = player.level().getServer();
        // The war flag only picks the acceptance text; the pay uses reportContract's own check.
        boolean war = server != null && atWarWithCult(server);
        if (s.contract() != ACCEPTED) {
            acceptContract(player);
            return say(war ? "contract.accepted_war" : "contract.accepted", CONTRACT_KILLS);
        }
        // Reports how many kills remain: 3 kills gives 2.
        if (s.kills() < CONTRACT_KILLS) return say("contract.left", CONTRACT_KILLS - s.kills());
        int paid = reportContract(player);
        // Wartime pay is 60, which exceeds 30, and picks the war text.
        return say(paid > CONTRACT_MERIT ? "contract.paid_war" : "contract.paid");
    }

    private static TalkOption.Reply duel(Mob npc, ServerPlayer player) {
        // A called duel whose champion is still alive only gets a reminder.
        boolean waiting = story(player).duel() == CALLED && champion(player) != null;
        if (waiting) return say("duel.waits");
        // A failed summon also replies with the waiting text.
        return callChampion(player, npc) != null ? say("duel.called") : say("duel.waits");
    }

    private static TalkOption.Reply letter(ServerPlayer player) {
        State s = story(player);
        // First talk hands over the letter.
        if (s.letter() == 0) {
            takeLetter(player);
            return say("letter.carry");
        }
        // While carrying, the Hua master only waits for delivery.
        if (s.letter() == CARRYING) return say("letter.waiting");
        // 信已送到，回禀结案。
        boolean joint = s.letter() == ANSWERED_JOINT;
        closeLetter(player);
        return say(joint ? "letter.joint_closed" : "letter.pass_closed");
    }

    /**
     * Public entry to the package-private overload, using a war state the caller already holds.
     */
    public static boolean atWarWithCultIn(MinecraftServer server, WarState state) {
        return atWarWithCult(server, state);
    }
}
