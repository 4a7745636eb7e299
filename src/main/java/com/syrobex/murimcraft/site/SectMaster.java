/*
 * Implements a sect NPC that stays put and that players talk to in order to join its sect or buy
 * its manual. The sect id and the master and elder flags live in synched entity data, so the
 * client's name plate follows them. They are saved as a sect string plus one role string
 * ("master", "elder" or "disciple"), which loading maps back onto the two flags. Right-clicking
 * hands the entity to Talk.open, and the public query and action methods answer for one player at
 * a time. Joining writes the player's sect attachment and hands out manuals; sales take emeralds
 * straight from the inventory.
 */
package com.syrobex.murimcraft.site;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MeditationSit;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hua.HuaPeople;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.talk.TalkGate;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.tang.TangGate;
import com.syrobex.murimcraft.village.voice.NpcLines;
import com.syrobex.murimcraft.village.voice.NpcVoice;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A sect's master, elder or disciple. Which sect it belongs to and its role live in
 * synched entity data and are saved with the entity.
 */
public class SectMaster extends PathfinderMob {

    /**
     * Emerald cost for a paying player; the refusal message shows the same number.
     */
    public static final int MANUAL_PRICE = 8;

    /**
     * Held as a string so it can sync; sect() parses it back.
     */
    private static final EntityDataAccessor<String> SECT =
            SynchedEntityData.defineId(SectMaster.class, EntityDataSerializers.STRING);
    /**
     * MASTER and ELDER encode three roles: master when MASTER is set, elder when only ELDER is
     * set, disciple when neither is. Every role check tests isMaster first, so MASTER wins if both
     * are set.
     */
    private static final EntityDataAccessor<Boolean> MASTER =
            SynchedEntityData.defineId(SectMaster.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ELDER =
            SynchedEntityData.defineId(SectMaster.class, EntityDataSerializers.BOOLEAN);

    /** Id of both the manual item and the data component that holds its sect. */
    private static final Identifier MANUAL = Identifier.fromNamespaceAndPath("murimcraft", "manual");
    /**
     * Created lazily by duel so repeated duels reuse one goal. Goals are not saved, so after a
     * reload the entity has only its look goals until duel runs again.
     */
    private MeleeAttackGoal duelGoal;

    public SectMaster(EntityType<? extends SectMaster> type, Level level) {
        super(type, level);
        // Persistent from creation, so natural despawning never removes it.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // 40 health is twice the mob default of 20, and knockback resistance 1.0 is the maximum,
        // so hits don't push it back.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults describe a murimcraft:mount_hua master until setup or loading overwrites them.
        builder.define(SECT, "murimcraft:mount_hua");
        builder.define(MASTER, true);
        builder.define(ELDER, false);
    }

    @Override
    protected void registerGoals() {
        // Look goals only: with no stroll or attack goal, the entity stays where it stands until
        // duel adds one.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    /** Fights {@code foe} in melee, adding the attack goal on first use. */
    public void duel(LivingEntity foe) {
        // Priority 0 puts the attack ahead of both look goals. Speed 1.2 and true make it keep
        // chasing a target it cannot see.
        if (duelGoal == null) {
            duelGoal = new MeleeAttackGoal(this, 1.2D, true);
            goalSelector.addGoal(0, duelGoal);
        }
        if (getTarget() != foe) {
            setTarget(foe);
        }
    }

    public Identifier sect() {
        // tryParse returns null for a malformed string, for example one with uppercase letters,
        // and the getter then falls back to murimcraft:mount_hua instead of failing.
        Identifier id = Identifier.tryParse(entityData.get(SECT));
        return id == null ? Identifier.fromNamespaceAndPath("murimcraft", "mount_hua") : id;
    }

    public boolean isMaster() {
        return entityData.get(MASTER);
    }

    /**
     * Leaves ELDER untouched; the elder role is applied separately through makeElder.
     */
    public void setup(Identifier sect, boolean master) {
        entityData.set(SECT, sect.toString());
        entityData.set(MASTER, master);
    }

    /** Turns this master into an elder of the same sect. */
    public void makeElder() {
        entityData.set(MASTER, false);
        entityData.set(ELDER, true);
    }

    public boolean isElder() {
        return entityData.get(ELDER);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("sect", entityData.get(SECT));
        // Collapses the two flags into one word with master taking precedence: MASTER gives
        // "master", otherwise ELDER gives "elder", otherwise "disciple".
        out.putString("role", isMaster() ? "master" : isElder() ? "elder" : "disciple");
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // entities saved without persistence never despawn once loaded again
        setPersistenceRequired();
        // A missing key reads as mount_hua. An unparsable string gives null, which keeps the
        // current synched sect.
        Identifier sect = Identifier.tryParse(in.getStringOr("sect", "murimcraft:mount_hua"));
        // Any role except "disciple" or "elder" loads as master, including a missing key or an
        // unknown word. An elder first loads as a non-master, then makeElder sets ELDER.
        String role = in.getStringOr("role", "master");
        setup(sect == null ? sect() : sect,
                !"disciple".equals(role) && !"elder".equals(role));
        if ("elder".equals(role)) {
            makeElder();
        }
    }

    @Override
    protected Component getTypeName() {
        // Dotted form for the sect.<namespace>.<path> key, for example murimcraft:five_poisons
        // becomes murimcraft.five_poisons.
        String sect = sect().getNamespace() + "." + sect().getPath();
        String key = isMaster() ? "entity.murimcraft.sect_master.title"
                : isElder() ? "entity.murimcraft.sect_master.elder" : "entity.murimcraft.sect_master.disciple";
        // Three cases in order: a master of a sect in NAMED_MASTERS gets that sect's own name key.
        // A sect in OWN_NAMES gets the role key with the path appended, for example
        // entity.murimcraft.sect_master.elder.beast_palace. Anything else gets the generic role
        // key with the sect name as argument.
        if (isMaster() && NAMED_MASTERS.containsKey(sect())) {
            return Component.translatable(NAMED_MASTERS.get(sect()));
        }
        if (OWN_NAMES.contains(sect())) {
            return Component.translatable(key + "." + sect().getPath());
        }
        return Component.translatable(key,
                Component.translatable("sect." + sect));
    }

    /** Sects whose master has a name of their own, with its translation key. */
    public static final Map<Identifier, String> NAMED_MASTERS = Map.of(
            HuaPeople.SECT, "npc.murimcraft.sect_master.mount_hua");

    /** Sects with their own title keys per role and their own ".self" sect name. */
    public static final Set<Identifier> OWN_NAMES = Set.of(
            Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon"),
            Identifier.fromNamespaceAndPath("murimcraft", "spear_master"),
            Identifier.fromNamespaceAndPath("murimcraft", "five_poisons"),
            Identifier.fromNamespaceAndPath("murimcraft", "thunderbolt_hall"),
            Identifier.fromNamespaceAndPath("murimcraft", "north_sea_ice_palace"),
            Identifier.fromNamespaceAndPath("murimcraft", "beast_palace"),
            Identifier.fromNamespaceAndPath("murimcraft", "eastern_sea_palace"),
            MurimAlliance.ID);

    /**
     * Name the NPC uses for its own sect: OWN_NAMES sects use the sect.<ns>.<path>.self key,
     * others the plain sect key.
     */
    private Component selfName() {
        String sect = "sect." + sect().getNamespace() + "." + sect().getPath();
        return Component.translatable(OWN_NAMES.contains(sect()) ? sect + ".self" : sect);
    }

    /** Masters always show their name. */
    @Override
    public boolean shouldShowName() {
        return isMaster() || super.shouldShowName();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Together with requiresCustomPersistence and setPersistenceRequired, this stops
     * distance-based despawning.
     */
    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click isn't processed once per hand, and
        // TalkGate.refuses can turn the player away before anything opens.
        if (hand != InteractionHand.MAIN_HAND || TalkGate.refuses(player, this)) {
            return InteractionResult.PASS;
        }
        // On the client it still returns SUCCESS, so the swing plays while only the server opens
        // the talk.
        if (player instanceof ServerPlayer server) {
            Talk.open(server, this);
        }
        return InteractionResult.SUCCESS;
    }

    public Component talkTitle() {
        return getTypeName();
    }

    public Component talkGreeting(ServerPlayer player) {
        Component sectName = selfName();
        // Alliance envoys are checked first, so they never reach the sect greetings below.
        if (MurimAlliance.ID.equals(sect())) {
            return envoy(player);
        }
        // Every non-master, elders included, gives the disciple line.
        if (!isMaster()) {
            return Component.translatable("murimcraft.master.disciple", sectName);
        }
        Optional<Identifier> own = MurimAttachments
                .get(player).sect();
        // A player already in another sect hears a line naming that sect.
        if (own.isPresent() && !own.get().equals(sect())) {
            return Component.translatable("murimcraft.master.other", Component.translatable(
                    "sect." + own.get().getNamespace() + "." + own.get().getPath()));
        }
        if (own.isPresent()) {
            // Maps the player's rank in their sect hierarchy to a voice tier, defaulting to NOVICE
            // when SectRanks finds no membership.
            NpcVoice.Tier tier = SectRanks.membership(player)
                    .map(m -> NpcVoice.tier(m.hierarchy().rank(m.rank()).id(), m.rank(),
                            m.hierarchy().lowest()))
                    .orElse(NpcVoice.Tier.NOVICE);
            // The last argument advances by one each second (20 ticks), and only keys that
            // NpcLines knows pass the filter. A null pick falls back to the fixed member line.
            String key = NpcVoice.pick(NpcLines.keys()::contains,
                    "sect_master", "sect_master", NpcVoice.member(tier),
                    player.tickCount / 20);
            return Component.translatable(key == null ? "murimcraft.master.member" : key);
        }
        // Sectless players get this sect's own greeting plus an offer to join it.
        return Component.translatable("murimcraft.talk.master.greet",
                Component.translatable("murimcraft.master.greet." + sect().getPath()),
                Component.translatable("murimcraft.master.offer", sectName));
    }

    /** Whether this entity can answer for its sect: a master, or an elder. */
    public boolean speaksForSect() {
        return isMaster() || isElder();
    }

    /** Whether this master would take the player in: a sectless player, a sect that
     *  takes members, and a gate that isn't shut. */
    public boolean mayJoin(ServerPlayer player) {
        // All four checks must hold. Elders pass speaksForSect as well as masters, so they can
        // take members too.
        return speaksForSect()
                && !MurimAlliance.ID.equals(sect()) // the alliance takes no direct members
                && MurimAttachments.get(player).sect().isEmpty()
                // a shut gate takes no members
                && !TangGate.shuts(level(), sect());
    }

    /** Takes the player into this sect unless a {@link JoinSectEvent} listener cancels it,
     *  in which case the refusal is spoken instead. */
    public boolean join(ServerPlayer player) {
        // The Tang clan skips JoinSectEvent and every step below; the result depends only on
        // TangClan.offer returning OPENED.
        if (TangClan.SECT.equals(sect())) {
            return TangClan.offer(player) == TangClan.Join.OPENED;
        }
        // A listener that cancels supplies the refusal line, which is spoken instead and leaves
        // the player's sect unchanged.
        JoinSectEvent event = NeoForge.EVENT_BUS.post(new JoinSectEvent(player, sect(), this));
        if (event.isCanceled()) {
            say(player, event.refusal());
            return false;
        }
        // The sect is written before the welcome and the manuals. The welcome key is per sect,
        // murimcraft.master.welcome.<path>.
        MurimAttachments.update(player,
                c -> c.withSect(Optional.of(sect())));
        MeditationSit.hold(player);
        say(player, Component.translatable("murimcraft.master.welcome." + sect().getPath()));
        giveManual(player);
        level().playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0F, 0.7F);
        Murimcraft.LOGGER.info("{} joined {} at {}", player.getScoreboardName(), sect(), blockPosition());
        return false;
    }

    /** Whether this master or elder heads the player's own sect. */
    public boolean ownSect(ServerPlayer player) {
        // Unlike ownMaster, elders count here too; a sectless player never matches.
        return speaksForSect()
                && MurimAttachments.get(player)
                        .sect().filter(sect()::equals).isPresent();
    }

    /** The warning before joining: the rank a new member starts at. */
    public Component joinWarning(ServerPlayer player) {
        // Names the lowest rank of the sect's hierarchy on this server, or a generic lowest-rank
        // line when no hierarchy exists.
        Component start = SectRanks.of(player.level().getServer(), sect())
                .map(h -> SectRanks.rankName(h, h.lowest()))
                .orElse(Component.translatable("murimcraft.talk.join.lowest"));
        return Component.translatable("murimcraft.talk.join.warn", selfName(), start);
    }

    /** Whether this is the master of the player's own sect. */
    public boolean ownMaster(ServerPlayer player) {
        return isMaster() && MurimAttachments.get(player)
                .sect().filter(sect()::equals).isPresent();
    }

    public boolean sellsManual() {
        // True only when both the item and the data component are registered under
        // murimcraft:manual.
        return manual().isPresent();
    }

    /** The alliance's greeting: junior envoys, sectless players, members by rank, and
     *  outsiders by their sect each get their own line. */
    private Component envoy(ServerPlayer player) {
        // A non-master envoy gives one fixed junior line whoever the player is.
        if (!isMaster()) {
            return Component.translatable("murimcraft.alliance.envoy.junior");
        }
        Optional<Identifier> own = MurimAttachments
                .get(player).sect();
        if (own.isEmpty()) {
            return Component.translatable("murimcraft.alliance.sectless");
        }
        // An alliance member with no rank id is named as alliance_warrior.
        if (AllianceRanks.member(player)) {
            String rank = AllianceRanks.rankId(player)
                    .orElse("alliance_warrior");
            return Component.translatable("murimcraft.alliance.envoy.member",
                    Component.translatable("hierarchy.murimcraft." + rank));
        }
        return Component.translatable("murimcraft.alliance.envoy.outsider",
                Component.translatable("sect." + own.get().getNamespace() + "." + own.get().getPath()));
    }

    /** Sells a manual for emeralds; creative players get it free. */
    public void sellManual(ServerPlayer player) {
        // When no manual can be built, nothing happens, not even a message.
        if (manual().isEmpty()) {
            return;
        }
        // Because of short-circuiting, takeEmeralds is never called for creative players, so they
        // keep their emeralds.
        if (player.isCreative() || takeEmeralds(player, MANUAL_PRICE)) {
            giveManual(player);
            level().playSound(null, blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1.0F, 1.0F);
        } else {
            // The refusal passes MANUAL_PRICE, so the shown price matches the charge.
            say(player, Component.translatable("murimcraft.master.member_price",
                    MANUAL_PRICE));
        }
    }

    /** All-or-nothing: takes exactly {@code count} if the player holds them, else nothing. */
    private static boolean takeEmeralds(ServerPlayer player, int count) {
        Inventory inv = player.getInventory();
        // The first pass counts emeralds over every slot, so nothing is removed unless the whole
        // price is there. For example, stacks of 5 and 4 give 9, which covers a price of 8.
        int have = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(Items.EMERALD)) {
                have += inv.getItem(i).getCount();
            }
        }
        if (have < count) {
            return false;
        }
        int left = count;
        // The second pass drains slots in order: with 5 and 4 it takes 5 from the first and 3 from
        // the second, leaving 1.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.EMERALD)) {
                int take = Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Optional<ItemStack> manual() {
        // One id names both the item and its component; if either is unregistered there is no
        // manual.
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(MANUAL);
        Optional<DataComponentType<?>> component = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(MANUAL);
        if (item.isEmpty() || component.isEmpty()) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item.get());
        // The unchecked cast treats the component as holding an Identifier; the stack is stamped
        // with this entity's sect.
        stack.set((DataComponentType<Identifier>) component.get(), sect());
        return Optional.of(stack);
    }

    private void giveManual(ServerPlayer player) {
        manual().ifPresent(stack -> {
            // The name is read before add, because a successful add can empty the stack.
            Component name = stack.getHoverName();
            // When the inventory can't take the stack, it is dropped at the player instead.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
            say(player, Component.translatable("murimcraft.master.manual", name));
        });
        // plus the sect-grade treatise of the player's native path, if there is one
        ManualDrops.treatise(
                player.level().registryAccess(),
                ManualDrops.nativePath(player, sect()),
                WeaponPath.Grade.SECT).ifPresent(id -> {
            // As with the manual above, the name is taken before the book is handed to
            // ManualDrops.give.
            ItemStack book = ManualItem.book(id);
            Component name = book.getHoverName();
            ManualDrops.give(player, book);
            say(player, Component.translatable("murimcraft.master.manual", name));
        });
    }

    private void say(ServerPlayer player, Component line) {
        // Every NPC line goes out as a system message wrapped in murimcraft.master.say, with the
        // entity's name as speaker.
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", getName(), line));
    }
}
