/*
 * Runs a sect villager entity, either a trading villager or a warrior, whose sect, rank,
 * profession, civic role, persona and hellborn flag live in synced entity data. Merchants roll a
 * random run of sect wares, and specialists build fixed profession menus that are capped by the
 * goods in their own inventory. Restocks run on half-day shifts, with a fallback that reopens a
 * shelf after it stays sold out for a while. A villager can be turned into a porter and back, and
 * while it is trading, price adjustments stay baked into its offers until the customer leaves. The
 * save methods write every field, and the load methods read them back with defaults.
 */
package com.syrobex.murimcraft.village;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.HerbAge;
import com.syrobex.murimcraft.alchemy.PillCommissions;
import com.syrobex.murimcraft.alchemy.PillPrices;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.crime.FaceTattoo;
import com.syrobex.murimcraft.crime.Guards;
import com.syrobex.murimcraft.crime.Hunters;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WanderingMaster;
import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.WeaponManual;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.faction.AllianceSignal;
import com.syrobex.murimcraft.faction.CultDoctrine;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.faction.SwornFoes;
import com.syrobex.murimcraft.forge.ForgeCommissions;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.healer.HealerRules;
import com.syrobex.murimcraft.identity.SectGarb;
import com.syrobex.murimcraft.identity.SectTokens;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.library.LibraryGuardian;
import com.syrobex.murimcraft.living.AnchorPosts;
import com.syrobex.murimcraft.living.CourtWork;
import com.syrobex.murimcraft.living.LivingPerks;
import com.syrobex.murimcraft.living.Market;
import com.syrobex.murimcraft.living.MarketPrices;
import com.syrobex.murimcraft.npc.NpcPaths;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.talk.TalkGate;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.tang.TangCorps;
import com.syrobex.murimcraft.tang.TangDraught;
import com.syrobex.murimcraft.tang.TangGate;
import com.syrobex.murimcraft.tang.TangRivals;
import com.syrobex.murimcraft.village.city.CityServices;
import com.syrobex.murimcraft.village.logistics.LocalPorterGoal;
import com.syrobex.murimcraft.village.logistics.PorterJob;
import com.syrobex.murimcraft.village.market.BlackMarket;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.palace.PalaceZone;
import com.syrobex.murimcraft.village.voice.NpcLines;
import com.syrobex.murimcraft.village.voice.NpcVoice;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarMarchGoal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A murim villager sworn to a sect. Merchants sell a rotating pick of the sect's wares; other
 * professions trade their craft against their own stock.
 */
public class SectVillager extends AbstractVillager {
    /**
     * The sect id is kept as a string so it can sync, and sect() parses it back with a fallback
     * when it does not parse.
     */
    private static final EntityDataAccessor<String> SECT =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.STRING);
    /** Born of demonic qi: fire cannot wound the body. */
    private static final EntityDataAccessor<Boolean> HELLBORN =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.BOOLEAN);
    /** Rank within the sect; empty for plain disciples. */
    private static final EntityDataAccessor<String> RANK =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.STRING);

    /**
     * One id does two jobs here: manual() uses it to look up both the manual item and the data
     * component type that records which sect the manual belongs to.
     */
    private static final Identifier MANUAL =
            Identifier.fromNamespaceAndPath("murimcraft", "manual");
    /** Radius around a villager's home it may roam. */
    public static final int HOME_RADIUS = 40;
    /** Seated dimensions: a torso on a cushion reads shorter than standing, eye included. */
    public static final float SEATED_HEIGHT = 1.35F;
    public static final float SEATED_EYE = 1.05F;

    /**
     * Counts down one per aiStep. It limits how often a hostile villager speaks when a player
     * tries to interact: after a line, it waits 20 ticks.
     */
    private int talkCooldown;

    /** The worker role. */
    private static final EntityDataAccessor<String> PROFESSION =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.STRING);
    /** A civic post such as guard captain; separate from the profession. */
    private static final EntityDataAccessor<String> CITY_ROLE =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.STRING);
    /** The persona preset id (empty = plain sect look). */
    private static final EntityDataAccessor<String> PERSONA =
            SynchedEntityData.defineId(SectVillager.class, EntityDataSerializers.STRING);
    /**
     * Holds no value after setProfession, which clears it so that every change of role starts
     * without a workplace.
     */
    private BlockPos workplace;
    /** The cushion it is meditating on; null when not at rest. */
    private @Nullable BlockPos meditationSeat;
    /** The last restock shift honored. */
    private long lastRestock = -1;
    /** The shift a ware was first seen sold out; -1 while nothing is. */
    private long soldOutShift = -1;
    /** Set once the fallback restock has reopened the shelf. */
    private boolean fallbackOpen;
    /** The last week pill commissions were posted for. */
    private long orderWeek = -1;
    /** Last day this villager ate. */
    private long lastMealDay = -1;

    /** The delivery work this porter holds; null when not a porter. */
    private PorterJob porterJob;
    /**
     * Holds the merchant menu while the villager works as a porter, so porterDismiss can put it
     * back. It is saved only while it is set.
     */
    private MerchantOffers porterMerchantOffers;
    /**
     * A porter assignment waiting to be taken up, read from the save. aiStep tries assignPorter
     * once on the server and then clears this field and the home below, whether or not the
     * assignment succeeds.
     */
    private String generatedPorterGroup = "";
    private BlockPos generatedPorterHome;

    /** Take delivery work as a porter; villagers with a city role decline. */
    public boolean assignPorter(String group, BlockPos home) {
        // Refuses a villager that has a city role, is not on the server in the overworld, is a
        // warrior, is outside the divine cult, or belongs to the black market.
        if (!cityRole().isEmpty() || !(level() instanceof ServerLevel s)
                || s.dimension() != Level.OVERWORLD || isWarrior() || !sect().equals(DivineCult.SECT)
                || BlackMarket.member(this)) {
            return false;
        }
        if (profession() != VillageProfession.MERCHANT && profession() != VillageProfession.PORTER) {
            return false;
        }
        // By short-circuit, the network claim is tried only when the villager has no job yet or
        // already holds one for this same group. A job for a different group refuses at once, and
        // no claim is made.
        if (porterJob != null && !porterJob.group().equals(group)
                || !DemonicNetwork.get(s).claimPorter(group, getStringUUID())) {
            return false;
        }
        // A merchant's offers are kept so they can be restored on dismissal.
        if (profession() == VillageProfession.MERCHANT) {
            // The menu has to be captured before setProfession below, because moving from merchant
            // to porter is a change of role, and that change nulls the offers.
            porterMerchantOffers = getOffers();
        }
        // If the villager already holds a job for this group, that job is kept as it is. Only a
        // villager with no job gets a fresh one, with empty optionals and a zero count.
        if (porterJob == null) {
            porterJob = new PorterJob(group, home, Optional.empty(), Optional.empty(), false, 0L);
        }
        setProfession(VillageProfession.PORTER);
        // A porter needs a home to return to. If it has none, the spot where it stands becomes its
        // home, with the normal roaming radius.
        if (!hasHome()) {
            setHomeTo(blockPosition(), HOME_RADIUS);
        }
        return true;
    }

    public PorterJob porterJob() { return porterJob; }
    public void setPorterJob(PorterJob job) { porterJob = job; }
    public SimpleContainer porterCargo() { return porterCargo; }
    /**
     * A two-slot hold for carried goods. It is always saved as exactly two entries, empty slots
     * included.
     */
    private final SimpleContainer porterCargo = new SimpleContainer(2);

    public long lastMealDay() { return lastMealDay; }
    /**
     * Package-private, so only classes in this package record meals.
     */
    void ateOnDay(long day) { lastMealDay = day; }

    public VillageProfession profession() {
        // The profession is stored as its string id and parsed again on every read.
        return VillageProfession.parse(entityData.get(PROFESSION));
    }

    /** Change the working role; the workplace is cleared. */
    public void setProfession(VillageProfession profession) {
        // A new role gets a new menu; the same role keeps it.
        if (profession() != profession) {
            // The base class rebuilds its offers when they are null. Because the offers are
            // cleared only when the role really changes, setting the same profession again keeps
            // the current menu and its uses.
            this.offers = null;
        }
        entityData.set(PROFESSION, profession.id());
        this.workplace = null;
    }

    public BlockPos workplace() { return workplace; }
    public void setWorkplace(BlockPos pos) { this.workplace = pos; }

    /**
     * Restock once per half-day shift during working hours (2000 to 10000 ticks into the day).
     * Returns true when it did.
     */
    public boolean restockAtWork() {
        if (!(level() instanceof ServerLevel l) || isTrading() || isWarrior()) return false;
        // The overworld clock is used for every dimension. floorDiv and floorMod keep the day and
        // the time of day correct even when the clock value is negative.
        long now = level().getOverworldClockTime();
        long day = Math.floorDiv(now, 24000);
        int t = Math.floorMod(now, 24000);
        // Work hours run from tick 2000 to tick 9999 of the day. Outside that window nothing
        // restocks.
        if (t < 2000 || t >= 10000) return false;
        // Each day has two shifts, split at tick 6000. For example, a clock of 5×24000+3000 gives
        // day 5 and t=3000, which is shift 10. A clock of 5×24000+7000 gives shift 11.
        long shift = day * 2 + (t >= 6000 ? 1 : 0);
        // Each shift restocks at most once, so every call after the first in the same shift
        // returns false.
        if (shift <= lastRestock) return false;
        if (profession() == VillageProfession.MERCHANT) {
            // Merchants reset every offer except posted commissions.
            getOffers().stream().filter(o -> !PillCommissions.posted(o)).forEach(MerchantOffer::resetUses);
        } else {
            // Specialists reset buying offers and copied goods, then cap the rest by their stock.
            getOffers().stream().filter(o -> paysOut(o.getResult()) && !PillCommissions.posted(o)
                    || copied(o.getResult())).forEach(MerchantOffer::resetUses);
            // Resetting the uses reopens every offer fully. refreshStock then marks as used every
            // trade the inventory cannot cover, so specialists never sell goods they do not hold.
            refreshStock();
        }
        // Weekly commissions go out when a new week begins, but not for the first week seen.
        long week = PillCommissions.week(level().getGameTime(), PillPrices.get(level().registryAccess()));
        // orderWeek starts at -1. On the first restock it only records the week, and commissions
        // are posted from the next change of week onward.
        if (week != orderWeek) {
            if (orderWeek >= 0) PillCommissions.weekly(this, week);
            orderWeek = week;
        }
        lastRestock = shift;
        return true;
    }

    /** Shifts a ware must stay sold out before the fallback restock reopens the shelf. */
    public static final int FALLBACK_SHIFTS = 2;

    public boolean fallbackRestock() {
        // Only specialists take the fallback. Merchants, porters, any villager with a porter job,
        // and black market members never reopen through this path.
        if (!(level() instanceof ServerLevel) || isTrading() || isWarrior()
                || profession() == VillageProfession.MERCHANT || profession() == VillageProfession.PORTER
                || this.porterJob != null || BlackMarket.member(this)) return false;
        long now = level().getOverworldClockTime();
        // Uses the same half-day shift numbering as restockAtWork.
        long shift = Math.floorDiv(now, 24000) * 2 + (Math.floorMod(now, 24000) >= 6000 ? 1 : 0);
        // Only shelf goods count as missing. A buying offer that pays out currency may run out
        // without starting the fallback clock.
        boolean missing = getOffers().stream().anyMatch(o -> !paysOut(o.getResult()) && o.isOutOfStock());
        // A fresh sell-out closes the fallback again, so refreshStock goes back to capping offers
        // by the real stock.
        if (missing) fallbackOpen = false;
        // Nothing sold out, or a start in the future: remember the current state and stay shut.
        if (!missing || soldOutShift > shift) {
            // A stored start later than the current shift, as can happen when the clock is set
            // back, restarts the count from now instead of waiting for a future shift.
            soldOutShift = missing ? shift : -1;
            return false;
        }
        if (soldOutShift < 0) {
            soldOutShift = shift;
            return false;
        }
        // For example, a sell-out first seen at shift 10 stays closed at shift 11, because 11−10=1
        // is below 2. It reopens at shift 12, which is the next morning shift.
        if (shift - soldOutShift < FALLBACK_SHIFTS) return false;
        // Posted commissions keep their uses. Every other offer is fully reopened, and
        // fallbackOpen then stops refreshStock from cutting these offers back to the empty stock.
        getOffers().stream().filter(o -> !PillCommissions.posted(o)).forEach(MerchantOffer::resetUses);
        soldOutShift = -1;
        fallbackOpen = true;
        return true;
    }

    public SectVillager(EntityType<? extends SectVillager> type, Level level) {
        super(type, level);
        // Sect villagers never despawn. removeWhenFarAway also returns false for the same reason.
        this.setPersistenceRequired();
        // Lets the ground navigator plan paths through doors. OpenDoorGoal then opens and closes
        // those doors.
        if (this.getNavigation() instanceof GroundPathNavigation ground) ground.setCanOpenDoors(true);
    }

    public static AttributeSupplier.Builder villagerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    /** Sect warriors: decent health, hard hits and armor. */
    public static AttributeSupplier.Builder warriorAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 7)
                .add(Attributes.ARMOR, 6)
                .add(Attributes.FOLLOW_RANGE, 24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    private WarMarchGoal marchGoal;

    public WarMarchGoal marchGoal() { return marchGoal; }

    /** True while the war march goal is active. */
    public boolean atWar() {
        // The march goal exists only on warriors, because registerGoals creates it. For other
        // villagers this is always false.
        return marchGoal != null && marchGoal.active();
    }

    /** Holding a court or anchor post. */
    private boolean posted() {
        // While it holds a court or anchor post, a villager does not flee, panic or wander off.
        // The overridden goals in registerGoals check this.
        return CourtWork.holds(this) || AnchorPosts.holds(this);
    }

    public boolean isWarrior() {
        // Warrior status comes from the entity type, not from the profession, so a warrior keeps
        // it whatever its profession says.
        return getType() == MurimVillages.WARRIOR.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These are the defaults a new villager starts with before spawning or loading replaces
        // them: the heavenly demon sect, not hellborn, no rank, the merchant profession, and no
        // city role or persona.
        builder.define(SECT, "murimcraft:heavenly_demon");
        builder.define(HELLBORN, false);
        builder.define(RANK, "");
        builder.define(PROFESSION, "merchant");
        builder.define(CITY_ROLE, "");
        builder.define(PERSONA, "");
    }

    public String cityRole() { return entityData.get(CITY_ROLE); }

    public String persona() { return entityData.get(PERSONA); }

    public void setPersona(String persona) {
        // A null value is stored as an empty string, so readers only ever see empty for "no
        // persona".
        entityData.set(PERSONA, persona == null ? "" : persona);
    }

    /** Live tattoo markups — baked into base costs, restored when the customer leaves. */
    private int[] tattooSurcharge = new int[0];
    private int[] guildDiscount = new int[0];
    private int[] marketShock = new int[0];

    @Override
    public void setTradingPlayer(@Nullable Player player) {
        // A null player means the trade window closed. Each adjustment still baked into the offers
        // is undone, and then its array is reset to empty, so a second close does nothing.
        if (player == null) {
            // The customer left: undo every price adjustment baked into the offers.
            if (tattooSurcharge.length > 0) {
                FaceTattoo.restore(this, tattooSurcharge);
                tattooSurcharge = new int[0];
            }
            if (marketShock.length > 0) {
                MarketPrices.clear(this, marketShock);
                marketShock = new int[0];
            }
            if (guildDiscount.length > 0) {
                LivingPerks.restore(this, guildDiscount);
                guildDiscount = new int[0];
            }
        }
        // The base class is called last, so the trading player is cleared only after the offer
        // prices are restored.
        super.setTradingPlayer(player);
    }

    public void setCityRole(String role) {
        String r = role == null ? "" : role;
        entityData.set(CITY_ROLE, r);
        // The guard captain carries his title as a name.
        if (r.equals("guard_captain")) {
            setCustomName(Component.translatable("entity.murimcraft.guard_captain"));
        }
    }

    @Override
    public boolean fireImmune() {
        // A hellborn body is fire immune even when its entity type is not.
        return entityData.get(HELLBORN) || super.fireImmune();
    }

    public boolean hellborn() { return entityData.get(HELLBORN); }

    public void setHellborn(boolean hellborn) {
        entityData.set(HELLBORN, hellborn);
        // Becoming hellborn also puts out any fire already burning, since the body can no longer
        // be hurt by it.
        if (hellborn) this.clearFire();
    }

    public String rank() { return entityData.get(RANK); }

    public void setRank(String rank) { entityData.set(RANK, rank); }

    public Identifier sect() {
        @Nullable Identifier id = Identifier.tryParse(entityData.get(SECT));
        // A stored string that cannot be parsed as an id falls back to the heavenly demon sect, so
        // callers never receive null.
        return id == null ? Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon") : id;
    }

    public void setSect(Identifier sect) {
        entityData.set(SECT, sect.toString());
    }

    /** The faction this villager's sect belongs to. */
    public java.util.Optional<Identifier> faction() {
        // Looks the sect up in the faction data of the current registries. A sect without a
        // faction gives an empty result.
        return Factions.ofSect(level().registryAccess(), sect());
    }

    /** Same or allied sects stand together, as do players sworn to them unless hostile. */
    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Whoever the Tang corps hunts is no ally.
        if (other instanceof LivingEntity who && TangCorps.hunts(this, who)) return false;
        // Ally when the other is a sect villager or sect master of the same or an allied sect, or
        // a player sworn to such a sect who is not regarded as hostile. Anything else falls back
        // to the base rule. The Tang corps check above runs first and overrides all of these.
        return other instanceof SectVillager v && (sect().equals(v.sect())
                        || Factions.allied(sect(), v.sect()))
                || other instanceof SectMaster m && (sect().equals(m.sect())
                        || Factions.allied(sect(), m.sect()))
                || other instanceof Player p && MurimAttachments.get(p).sect()
                        .filter(s -> s.equals(sect()) || Factions.allied(s, sect())).isPresent()
                        && regard(p) != com.syrobex.murimcraft.faction.Standing.Attitude.HOSTILE
                || super.considersEntityAsAlly(other);
    }

    /** An arena opponent this villager treats as hostile. */
    private @Nullable UUID arenaFoe;

    public void setArenaFoe(@Nullable UUID foe) {
        this.arenaFoe = foe;
    }

    /** How this villager regards someone. */
    public com.syrobex.murimcraft.faction.Standing.Attitude regard(LivingEntity who) {
        // The arena foe check comes before every sect rule, so a sparring opponent is hostile even
        // when standing would make them friendly.
        if (arenaFoe != null && arenaFoe.equals(who.getUUID())) {
            return com.syrobex.murimcraft.faction.Standing.Attitude.HOSTILE;
        }
        return regard(level(), sect(), who);
    }

    /**
     * How members of a sect regard someone: palace trespass, the Tang clan's own reading, Tang
     * rivalry, then faction standing, sect garb and sect tokens.
     */
    public static com.syrobex.murimcraft.faction.Standing.Attitude regard(
            Level level, Identifier sect, LivingEntity who) {
        // The divine cult turns on palace trespassers.
        if (who instanceof Player pp && sect.equals(DivineCult.SECT)
                && level instanceof ServerLevel cs
                && PalaceZone.trespasser(cs, pp)) {
            // Palace trespass is checked first, so it overrides every standing and token check
            // below.
            return com.syrobex.murimcraft.faction.Standing.Attitude.HOSTILE;
        }
        // The Tang clan reads its own standing; an unseen player stays neutral.
        if (who instanceof Player tp && TangClan.SECT.equals(sect)) {
            if (TangClan.unseen(tp)) {
                // An unseen player stays neutral toward the Tang clan, and rivalry and faction
                // standing are never consulted for them.
                return com.syrobex.murimcraft.faction.Standing.Attitude.NEUTRAL;
            }
            com.syrobex.murimcraft.faction.Standing.Attitude tang = TangClan.attitude(tp);
            // A neutral Tang reading falls through to the general checks below. A friendly or
            // hostile reading is returned at once.
            if (tang != com.syrobex.murimcraft.faction.Standing.Attitude.NEUTRAL) return tang;
        }
        if (who instanceof Player rp && TangRivals.hostile(sect, rp)) {
            return com.syrobex.murimcraft.faction.Standing.Attitude.HOSTILE;
        }
        Optional<Identifier> own = Factions.ofSect(level.registryAccess(), sect);
        // Only players are judged by standing. Mobs, and sects that have no faction, are regarded
        // as neutral.
        if (own.isEmpty() || !(who instanceof Player)) return Standing.Attitude.NEUTRAL;
        Standing.Attitude book = Factions.attitude(who, own.get());
        // A firm entry in the player's faction book settles the matter before affiliation, garb or
        // tokens are looked at.
        if (book == Standing.Attitude.HOSTILE || book == Standing.Attitude.FRIENDLY) return book;
        Optional<Identifier> theirs = Factions.affiliation(who);
        if (theirs.isPresent() && !theirs.get().equals(own.get())) {
            // A demonic-faction sect is hostile to a player sworn to any other faction. Other
            // factions turn hostile only when their relation to the player's faction is −0.5 or
            // lower. A relation that is not listed counts as 0.
            if (own.get().equals(Factions.DEMONIC)) return Standing.Attitude.HOSTILE;
            Faction f = Factions.all(level.registryAccess()).get(own.get());
            if (f != null && f.relations().getOrDefault(theirs.get(), 0.0f) <= -0.5f) {
                return Standing.Attitude.HOSTILE;
            }
        }
        // Recognised sect garb or a sect token earns a friendly welcome.
        if (book == Standing.Attitude.FRIENDLY
                || (!SectGarb.recognised(who, sect) && !SectTokens.vouches(who, sect))) return book;
        return Standing.Attitude.FRIENDLY;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Warriors fight. Other villagers trade and flee instead. The goals after this branch are
        // shared by both.
        if (isWarrior()) {
            marchGoal = new WarMarchGoal(this);
            goalSelector.addGoal(2, marchGoal);
            goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.75, true));
            goalSelector.addGoal(2, new AllianceSignal.AnswerGoal(this));
            // Answer blows and attack hostile mobs, never fellow villagers.
            targetSelector.addGoal(1, new HurtByTargetGoal(this, SectVillager.class).setAlertOthers());
            // Attack only mobs that are Enemy. The selector also leaves out sect villagers, so
            // warriors never pick fellow villagers as targets.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Mob.class, 5, false, false,
                    (t, level) -> t instanceof Enemy && !(t instanceof SectVillager)));
            // At war, attack hostile sect bodies while marching the road; sworn foes are engaged regardless.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, SectVillager.class, 5, false, false,
                    (t, level) -> sect() != null && (WarCampaign.hostileBody(level.getServer(), sect(), t)
                            && WarCampaign.roadMember(level.getServer(), this)
                            || SwornFoes.engage(this, t))) {
                @Override protected double getFollowDistance() {
                    // The march goal can widen or narrow the range at which sect bodies are picked
                    // up, using the normal follow range as its base.
                    return WarMarchGoal.targetRange(SectVillager.this, super.getFollowDistance());
                }
            });
            // A hostile-standing player, a wanted one, or the Tang corps' quarry.
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                    (t, level) -> regard(t) == Standing.Attitude.HOSTILE
                            || ((t instanceof Player p) && Guards.hunts(this, p))
                            || TangCorps.hunts(this, t)));
        } else {
            goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
            goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Monster.class, 8.0F, 0.6, 0.7) {
                // Posted villagers hold their post instead of fleeing monsters.
                @Override public boolean canUse() { return !posted() && super.canUse(); }
            });
            goalSelector.addGoal(1, new PanicGoal(this, 0.7) {
                @Override public boolean canUse() { return !posted() && super.canUse(); }
            });
            goalSelector.addGoal(2, new LookAtTradingPlayerGoal(this));
        }
        goalSelector.addGoal(3, new DemonicNetwork.PatrolGoal(this));
        goalSelector.addGoal(3, new LocalPorterGoal(this));
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.6) {
            // Warriors on a war march may leave their home radius. This goal would otherwise pull
            // them back home.
            @Override public boolean canUse() { return !atWar() && super.canUse(); }
        });
        goalSelector.addGoal(5, new SectRoutineGoal(this));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.4) {
            @Override public boolean canUse() { return !atWar() && !posted() && super.canUse(); }

            /** Re-pick up to four times to avoid stepping onto an edge. */
            @Override protected @Nullable Vec3 getPosition() {
                // Each roll can land somewhere else. After four rolls that all land on an edgy
                // spot, the goal gets no position and the stroll does not start.
                for (int i = 0; i < 4; i++) {
                    Vec3 p = super.getPosition();
                    if (p == null) return null;
                    // The footing is tested half a block above the picked point, so the block
                    // checked is the one the body would stand in.
                    if (!Footing.edgy(level(), BlockPos.containing(p.x, p.y + 0.5, p.z))) return p;
                }
                return null;
            }
        });
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Home is where it spawns.
        this.setHomeTo(this.blockPosition(), HOME_RADIUS);
        // Warriors are soldiers, not merchants.
        if (this.isWarrior() && this.profession() == VillageProfession.MERCHANT) {
            this.setProfession(VillageProfession.SOLDIER);
        }
        if (this.isWarrior()) {
            setItemSlot(EquipmentSlot.MAINHAND, this.weapon());
            // The sect weapon drops only rarely, at a 5% chance.
            setDropChance(EquipmentSlot.MAINHAND, 0.05F);
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private ItemStack weapon() {
        return weaponOf(level().registryAccess(), sect(), getUUID());
    }

    /** The sect's weapon, or the weapon of the NPC path this body follows. */
    public static ItemStack weaponOf(
            RegistryAccess access, Identifier sect, java.util.UUID uuid) {
        ItemStack own = weaponOf(sect);
        Identifier path = NpcPaths.path(access, sect, uuid);
        // When the sect has an NPC path for this body's UUID, that path may choose a different
        // weapon, with the sect weapon as its fallback.
        return path == null ? own : NpcPaths.weapon(access, sect, path, own, uuid);
    }

    public static ItemStack weaponOf(Identifier sect) {
        String path = sect.getPath();
        // For example, the shaolin path asks for monk_staff and falls back to staff. Any sect not
        // listed here asks for its own path plus "_jian" and falls back to jian. If neither item
        // is registered, the result is an iron sword.
        String id = switch (path) {
            case "heavenly_demon" -> "heavenly_demon_dao";
            case "shaolin" -> "monk_staff";
            case "green_forest" -> "dao";
            default -> path + "_jian";
        };
        return item(id)
                .or(() -> item(path.equals("shaolin") ? "staff" : "jian"))
                .map(ItemStack::new)
                .orElseGet(() -> new ItemStack(Items.IRON_SWORD));
    }

    private static Optional<Item> item(String path) {
        // Looks the item up in the mod namespace. An unregistered path gives an empty result
        // instead of air.
        return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("murimcraft", path));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Both cooldowns count down once per tick and stop at zero.
        if (talkCooldown > 0) talkCooldown--;
        if (strikeCooldown > 0) strikeCooldown--;
        if (!level().isClientSide() && LibraryGuardian.is(this)) LibraryGuardian.tick(this);
        // The weapon stays drawn while fighting a living target or within the drawn window.
        if (!level().isClientSide()) {
            net.minecraft.world.entity.LivingEntity foe = this.getTarget();
            // The weapon stays drawn while the target is alive, or until the tick that drawWeapon
            // set. The flag is written only when it changes.
            boolean drawn = foe != null && foe.isAlive() || this.tickCount < drawnUntil;
            if (drawn != this.isAggressive()) this.setAggressive(drawn);
        }
        if (!level().isClientSide() && !generatedPorterGroup.isEmpty()) {
            assignPorter(generatedPorterGroup,
                    generatedPorterHome == null ? blockPosition() : generatedPorterHome);
            generatedPorterGroup = "";
            generatedPorterHome = null;
        }
        // Runs every server tick for any villager that holds a porter job.
        if (!level().isClientSide() && porterJob != null) LocalPorterGoal.reconcile(this);
        // The tick offsets 0 and 50 within each 100-tick cycle spread merchant restocks and
        // specialist fallback checks across different ticks.
        if (!level().isClientSide() && !this.isWarrior()
                && this.profession() == VillageProfession.MERCHANT
                && (this.tickCount % 100) == 0 && !BlackMarket.member(this)) {
            this.restockAtWork();
        }
        // Other professions check for the fallback restock.
        if (!level().isClientSide() && !this.isWarrior()
                && profession() != VillageProfession.MERCHANT && (tickCount % 100) == 50) {
            fallbackRestock();
        }
        // These warrior tasks run once a second, each at its own offset of 0, 7, 9 or 11 ticks, so
        // they fall on separate ticks. The alliance and doctrine steps are timed under the merit
        // section.
        if (this.isWarrior() && level() instanceof ServerLevel s
                && sect().equals(DivineCult.SECT) && this.tickCount % 20 == 0) {
            martialPractice(s);
        }
        if (this.isWarrior() && level() instanceof ServerLevel s && this.tickCount % 20 == 7) {
            long mcm = TickTimings.open();
            AllianceSignal.tick(s, this);
            TickTimings.close(Section.MERIT, mcm);
        }
        if (this.isWarrior() && level() instanceof ServerLevel s && this.tickCount % 20 == 9) {
            long mcm = TickTimings.open();
            CultDoctrine.tick(s, this);
            TickTimings.close(Section.MERIT, mcm);
        }
        if (this.isWarrior() && level() instanceof ServerLevel s && this.tickCount % 20 == 11
                && Poisons.TANG.equals(sect())) {
            TangDraught.tick(s, this);
        }
        // Idle warriors outside war units slowly regain health.
        if (this.isWarrior() && !level().isClientSide() && getTarget() == null && (tickCount % 100) == 0
                && ! this.getPersistentData().getBooleanOr("MurimWarUnit", false)) {
            this.heal(1.0F);
        }
        // Stay still on the cushion; get up once it is gone.
        if (meditationSeat != null && !level().isClientSide()) {
            // The body is pinned each tick. If something has changed its pose, it is seated again.
            // Once a second it checks whether the cushion is still there.
            setDeltaMovement(Vec3.ZERO);
            if (getPose() != Pose.SITTING) sitDown();
            if (tickCount % 20 == 0
                    && !DemonicMeditationCushionBlock.isSeat(level().getBlockState(meditationSeat))) {
                endMeditation();
            }
        }
    }

    /** Seated bodies use a shorter box. */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // A seated villager is 0.6 wide and 1.35 tall, with its eyes at 1.05. Every other pose
        // keeps the size of its entity type.
        return pose == Pose.SITTING
                ? EntityDimensions.scalable(0.6f, SEATED_HEIGHT).withEyeHeight(SEATED_EYE)
                : super.getDefaultDimensions(pose);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A wandering master vanishes when struck.
        if (WanderingMaster.is(this)) {
            // A struck wandering master is removed and takes no damage. Returning false reports
            // that no hurt happened.
            discard();
            return false;
        }
        // A blow ends meditation.
        if (isMeditating()) endMeditation();
        boolean hurt = super.hurtServer(level, source, amount);
        // A body that survives a player's blow may speak to the attacker.
        if (hurt && isAlive() && strikeCooldown == 0
                && source.getEntity() instanceof ServerPlayer p) {
            Component line = line(NpcVoice.Reason.STRUCK);
            if (line != null) { say(p, line); strikeCooldown = 200; }
        }
        return hurt;
    }

    /** Slain by a player: last words. */
    @Override
    public void die(DamageSource source) {
        // The last words are sent before the base death handling runs, and only for a player kill
        // on the server.
        if (!level().isClientSide() && source.getEntity() instanceof ServerPlayer p) {
            Component fall = line(NpcVoice.Reason.FALLEN);
            if (fall != null) say(p, fall);
        }
        super.die(source);
    }

    /** Cooldown between lines spoken when struck. */
    private int strikeCooldown;

    /** Tick until which the weapon stays drawn. */
    private int drawnUntil;

    public boolean isMeditating() {
        return meditationSeat != null;
    }

    public @Nullable BlockPos meditationSeat() {
        return meditationSeat;
    }

    /** Take a cushion: claim it, snap onto it, stop moving and sit. */
    public void beginMeditation(BlockPos seat) {
        // The position is stored as an immutable copy, so later changes to a mutable position
        // passed in cannot move the seat.
        this.meditationSeat = seat.immutable();
        DemonicMeditationCushionBlock.claim(level(), this.meditationSeat);
        // Centre on the seat cell.
        this.snapTo(seat.getX() + 0.5, seat.getY() + 0.35, seat.getZ() + 0.5, getYRot(), getXRot());
        this.setYBodyRot(getYRot());
        this.setYHeadRot(getYRot());
        setDeltaMovement(Vec3.ZERO);
        // Stops the current path, so navigation does not pull the body off the cushion.
        getNavigation().stop();
        sitDown();
    }

    /** Sitting pose with a resized hitbox. */
    private void sitDown() {
        setPose(Pose.SITTING);
        // Recomputes the hitbox so the seated dimensions from getDefaultDimensions take effect.
        refreshDimensions();
    }

    public void endMeditation() {
        if (meditationSeat != null) {
            // Releases the claim on the cushion before forgetting the seat. The pose is reset
            // separately, so a sitting body without a seat still stands up.
            DemonicMeditationCushionBlock.release(level(), meditationSeat);
            meditationSeat = null;
        }
        if (getPose() == Pose.SITTING) {
            setPose(Pose.STANDING);
            refreshDimensions();
        }
    }

    /**
     * Divine cult warriors from realm 3 up learn two demonic arts, gather qi while idle and cast
     * at a visible target within range unless a bystander would be caught.
     */
    private void martialPractice(ServerLevel server) {
        Cultivation c = MurimAttachments.get(this);
        // Warriors below realm 3 skip all of this.
        if (c.realm() < 3) return;
        Identifier hand = Identifier.fromNamespaceAndPath("murimcraft", "demonic_crimson_hand");
        Identifier fang = Identifier.fromNamespaceAndPath("murimcraft", "demonic_shadow_fang");
        // The first time this runs, the warrior joins its sect, gets the qi that the default
        // progression lists for its realm (keeping its inner qi if that is higher), fills its
        // current qi, and learns both arts.
        if (!c.knows(hand)) {
            Progression progression = server.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                    .getValue(MurimRegistries.DEFAULT_PROGRESSION);
            float qi = progression.realms().get(c.realm()).qiYears();
            MurimAttachments.update(this, x -> x.withSect(Optional.of(sect()))
                    .withInnerQi(Math.max(x.innerQi(), qi)).withQi(qi).learn(hand).learn(fang));
        }
        LivingEntity target = getTarget();
        if (target == null) {
            // With no target, qi grows every call by inner qi divided by 120. For example, 240
            // inner qi adds 2 qi on each 20-tick call.
            MurimAttachments.update(this, x -> x.withQi(x.qi() + x.innerQi() / 120.0F));
            return;
        }
        // A squared distance of 400 is 20 blocks, so casting needs sight of a target closer than
        // that. The hunter check can also hold the arts back.
        if (!hasLineOfSight(target) || distanceToSqr(target) >= 400.0 || Hunters.holdsArts(this)) return;
        // Anyone within 28 blocks who is not this warrior, not the target, not an ally, not an
        // Enemy and not a hostile-regarded player counts as a bystander and blocks the cast.
        boolean bystander = !server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(28.0),
                e -> e != this && e != target && !isAlliedTo(e) && !(e instanceof Enemy)
                        && (!(e instanceof Player) || regard(e) != Standing.Attitude.HOSTILE)).isEmpty();
        if (bystander) return;
        lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        // A squared distance under 20, about 4.5 blocks, uses the crimson hand. Anything further
        // uses the shadow fang.
        TechniqueCaster.cast(server, this, distanceToSqr(target) < 20.0 ? hand : fang);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only main-hand clicks on a living villager that is not already trading are handled.
        if (hand != InteractionHand.MAIN_HAND || !isAlive() || isTrading()) return InteractionResult.PASS;
        if (TalkGate.refuses(player, this)) return InteractionResult.PASS;
        if (LibraryGuardian.is(this)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("murimcraft.guardian.bribe"));
            }
            return InteractionResult.SUCCESS;
        }
        if (WanderingMaster.is(this)) {
            if (player instanceof ServerPlayer sp) WanderingMaster.offer(sp);
            return InteractionResult.SUCCESS;
        }
        // Below this point the interaction needs a server player. On the client, the click is
        // simply reported as handled.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A hostile villager refuses, speaking at most once per cooldown.
        if (regard(player) == Standing.Attitude.HOSTILE) {
            if (talkCooldown == 0) {
                Component said = line(sp);
                if (said != null) say(sp, said);
                talkCooldown = 20;
            }
            playSound(SoundEvents.VILLAGER_NO);
            return InteractionResult.SUCCESS;
        }
        // Redeeming a forge commission, and then a pill commission, takes the click before the
        // talk screen can open.
        if (ForgeCommissions.redeem(this, sp, hand)) return InteractionResult.SUCCESS;
        if (PillCommissions.redeem(this, sp, hand)) return InteractionResult.SUCCESS;
        Talk.open(sp, this);
        playSound(SoundEvents.VILLAGER_AMBIENT);
        return InteractionResult.SUCCESS;
    }

    /** A title that overrides the default one in conversation. */
    private @Nullable Component talkTitle;

    public void setTalkTitle(@Nullable Component title) { talkTitle = title; }

    public Component talkTitle() {
        if (talkTitle != null) return talkTitle;
        // Plain unranked merchants go by their craft.
        if (!isWarrior() && profession() == VillageProfession.MERCHANT && rank().isEmpty()) {
            return craftName(sect(), profession());
        }
        return getTypeName();
    }

    /** Rotating line counter, seeded per body so lines don't cycle in lockstep. */
    private int talkTurn = -1;

    public void drawWeapon(int ticks) {
        // Taking the max means a shorter call never cuts short a longer draw that is already
        // running.
        drawnUntil = Math.max(drawnUntil, this.tickCount + ticks);
    }

    /** Why this body speaks to the player. */
    public NpcVoice.Reason reason(ServerPlayer player) {
        return NpcLines.reason(this, player, regard(player));
    }

    /** This body's line for a reason, or null when it stays silent. */
    public @Nullable Component line(NpcVoice.Reason reason) {
        // The line counter starts from the low 16 bits of the UUID hash, a value from 0 to 65535.
        // Because it is never negative, -1 can mark "not yet seeded".
        if (talkTurn < 0) talkTurn = getUUID().hashCode() & 0xFFFF;
        return NpcLines.line(this, reason, talkTurn++);
    }

    public @Nullable Component line(ServerPlayer player) {
        return line(reason(player));
    }

    private void say(ServerPlayer player, Component line) {
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", getName(), line));
    }

    @Override
    protected Component getTypeName() {
        Identifier s = sect();
        // For example, the heavenly demon sect gives "sect.murimcraft.heavenly_demon.self", and
        // the alliance id also gets ".self". Every other sect uses the plain sect key.
        String sectKey = "sect." + s.getNamespace() + "." + s.getPath()
                + (s.getPath().equals("heavenly_demon") || MurimAlliance.ID.equals(s) ? ".self" : "");
        // A ranked alchemist is checked before the general specialist rule, so it is named as an
        // alchemist master of its sect.
        if (!this.isWarrior() && this.profession() == VillageProfession.ALCHEMIST
                && !rank().isEmpty()) {
            return Component.translatable("entity.murimcraft.profession.alchemist_master",
                    Component.translatable(sectKey));
        }
        boolean alliance = MurimAlliance.ID.equals(s);
        // Specialists are named by their craft.
        if (!this.isWarrior() && this.profession() != VillageProfession.MERCHANT) {
            return craftName(s, this.profession());
        }
        // A ranked merchant or warrior combines the hierarchy title for its rank with the sect
        // name.
        if (!rank().isEmpty()) {
            Component title = Component.translatable("hierarchy." + s.getNamespace() + "." + rank());
            // Alliance ranks stand alone, without a sect name.
            return alliance ? title : Component.translatable(
                    "entity.murimcraft.sect_villager.ranked", title, Component.translatable(sectKey));
        }
        if (alliance) {
            return Component.translatable(this.isWarrior()
                    ? "entity.murimcraft.sect_warrior.murim_alliance"
                    : "entity.murimcraft.sect_villager.murim_alliance");
        }
        return Component.translatable(this.isWarrior()
                        ? "entity.murimcraft.sect_warrior.of"
                        : "entity.murimcraft.sect_villager.of",
                Component.translatable(sectKey));
    }

    /** The craft name: the divine cult and beggars use the full key, others the plain one, alliance-prefixed in the alliance. */
    static Component craftName(Identifier sect, VillageProfession profession) {
        String key = "entity.murimcraft.profession." + profession.id();
        // Within the divine cult, and for beggars of any sect, the full profession key is used.
        // Elsewhere the ".plain" key is used, wrapped in the alliance prefix when the sect is the
        // alliance.
        if (DivineCult.SECT.equals(sect) || profession == VillageProfession.BEGGAR) return Component.translatable(key);
        Component plain = Component.translatable(key + ".plain");
        return MurimAlliance.ID.equals(sect)
                ? Component.translatable("entity.murimcraft.profession.alliance", plain) : plain;
    }

    @Override
    protected void updateTrades(ServerLevel level) {
        MerchantOffers offers = getOffers();
        // Porters do not trade.
        if (profession() == VillageProfession.PORTER) return;
        // Specialists trade by profession; the random sect trades belong to merchants.
        if (profession() != VillageProfession.MERCHANT) {
            // The specialist menu, city services and pill commissions are all added to the same
            // offer list.
            professionTrades(offers);
            CityServices.addOffers(this, offers);
            PillCommissions.addOffers(this, offers);
            return;
        }
        // Up to four sect wares from a random start, plus the sect manual when there is one.
        List<Trade> pool = Trade.forSect(sect());
        // The run starts at a random index and wraps around the pool. For the 13 righteous wares,
        // a start of 11 picks indexes 11, 12, 0 and 1.
        int start = random.nextInt(pool.size());
        for (int i = 0; i < Math.min(4, pool.size()); i++) {
            Trade t = pool.get((start + i) % pool.size());
            // Any ware in the tables must be a registered item. If one is not, menu building fails
            // with an exception.
            Item it = item(t.item()).orElseThrow(
                    () -> new IllegalStateException("Unregistered village trade: " + t.item()));
            // The number of uses comes from Market.uses, given the ware's base uses and the
            // caravan ledger's delivered count for that item's id.
            int uses = Market.uses(t.uses(), CaravanLedger.get(level).delivered(
                    BuiltInRegistries.ITEM.getKey(it).toString()));
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, t.price()),
                    new ItemStack(it, t.count()), uses, 5, 0.05f));
        }
        // The manual costs 24 emeralds plus a book, sells once, grants 20 xp and has no price
        // multiplier.
        manual().ifPresent(m -> offers.add(new MerchantOffer(
                new ItemCost(Items.EMERALD, 24), Optional.of(new ItemCost(Items.BOOK)), m, 1, 20, 0.0f)));
        // The native-path treatise is offered only when the sect has a manual, so the green forest
        // and the alliance do not get one.
        if (manual().isPresent()) {
            // A common treatise for the sect's native weapon path.
            ManualDrops.treatise(level().registryAccess(),
                    ManualDrops.nativePath(this, sect()),
                    WeaponPath.Grade.COMMON)
                .ifPresent(id -> offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 12),
                    ManualItem.book(id), 2, 10, 0.05f)));
        }
        CityServices.addOffers(this, offers);
        PillCommissions.addOffers(this, offers);
    }

    private void weaponTrades(MerchantOffers offers) {
        String path = sect().getPath();
        // Some sects get their own version of a weapon: shaolin gets its own gauntlets and the
        // green forest its own meteor hammer. Any item that resolves to air is skipped.
        for (Object[] w : new Object[][]{
                {"qiang", 13},
                {path.equals("shaolin") ? "shaolin_gauntlets" : "iron_gauntlets", 10},
                {path.equals("green_forest") ? "green_forest_meteor_hammer" : "meteor_hammer", 14},
                {"rope_dart", 12}}) {
            Item item = VillageWork.item((String) w[0]);
            if (item != Items.AIR) {
                offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, (Integer) w[1]),
                        new ItemStack(item), 2, 8, 0.05f));
            }
        }
    }

    /** Common weapon manuals that belong to no school. */
    private void treatiseTrades(MerchantOffers offers) {
        level().registryAccess()
                .lookupOrThrow(MurimRegistries.WEAPON_MANUAL)
                .entrySet().stream()
                .filter(e -> e.getValue().grade()
                        == WeaponPath.Grade.COMMON
                        && e.getValue().school().isEmpty())
                .map(e -> e.getKey().identifier()).sorted().forEach(id -> {
                    net.minecraft.world.item.ItemStack book = new net.minecraft.world.item.ItemStack(
                            MurimItems.MANUAL_ITEM.get());
                    book.set(MurimItems.MANUAL.get(), id);
                    offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 12), book, 2, 10, 0.05f));
                });
    }

    /** The profession's wares and purchases, uniform across sects. */
    private void professionTrades(MerchantOffers offers) {
        // Each profession sells one of its goods for 3 emeralds. Professions not listed, which
        // resolve to air, sell nothing here.
        Item item = switch (profession()) {
            case FARMER -> Items.WHEAT;
            case MILLER -> VillageWork.item("flour");
            case BAKER -> Items.BREAD;
            case BLACKSMITH -> Items.IRON_PICKAXE;
            case MINER -> Items.RAW_IRON;
            case CARPENTER -> Items.CRIMSON_PLANKS;
            case FISHERMAN -> Items.COD;
            case HERBALIST -> VillageWork.item("dried_tea");
            case BREWER -> VillageWork.item("demonic_ale");
            case TAVERN_KEEPER -> VillageWork.item("cultivation_tea");
            case ALCHEMIST -> VillageWork.item("qi_gathering_pill");
            case BUTCHER -> Items.COOKED_BEEF;
            case WEAVER -> Items.WOOL.white();
            case MARTIAL_ARTIST -> VillageWork.item("dao");
            default -> Items.AIR;
        };
        if (item != Items.AIR) {
            int uses = 12;
            if (level() instanceof ServerLevel s) {
                // The base of 12 uses is adjusted by caravan deliveries, but only on the server,
                // where the ledger can be reached.
                uses = Market.uses(12, CaravanLedger.get(s).delivered(
                        BuiltInRegistries.ITEM.getKey(item).toString()));
            }
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(item),
                    uses, 5, 0.05f));
        }
        // Buying offers take 8 of the profession's input for 1 emerald, up to 16 times.
        // rewardTradeXp stores what is bought in the villager's inventory.
        Item buy = switch (profession()) {
            case FARMER, MILLER, BREWER -> Items.WHEAT;
            case BAKER -> VillageWork.item("flour");
            case BLACKSMITH, MINER -> Items.RAW_IRON;
            case CARPENTER -> Items.CRIMSON_STEM;
            case FISHERMAN -> Items.COD;
            case HERBALIST -> VillageWork.item("tea_leaves");
            case TAVERN_KEEPER -> VillageWork.item("dried_tea");
            case ALCHEMIST -> VillageWork.item("spirit_grass");
            default -> Items.AIR;
        };
        if (buy != Items.AIR) {
            offers.add(new MerchantOffer(new ItemCost(buy, 8), new ItemStack(Items.EMERALD),
                    16, 3, 0.05f));
        }
        if ((profession() == VillageProfession.ALCHEMIST
                || profession() == VillageProfession.HERBALIST)) {
            Item pill = VillageWork.item("internal_injury_pill");
            if (pill != Items.AIR) {
                offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 12),
                        new ItemStack(pill), 4, 5, 0.05f));
            }
        }
        if (profession() == VillageProfession.ALCHEMIST) {
            recipeScrollTrades(offers);
        }
        if (profession() == VillageProfession.HERBALIST) {
            herbSeedTrades(offers);
        }
        if (profession() == VillageProfession.TAVERN_KEEPER) {
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 4),
                    new ItemStack(VillageWork.item("demonic_ale")), 12, 5, 0.05f));
        }
        if (profession() == VillageProfession.BLACKSMITH
                && VillageWork.item("jian") != Items.AIR) {
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 12),
                    new ItemStack(VillageWork.item("jian")), 4, 8, 0.05f));
        }
        if (profession() == VillageProfession.BLACKSMITH) weaponTrades(offers);
        if (profession() == VillageProfession.BLACKSMITH) treatiseTrades(offers);
        if (profession() == VillageProfession.BLACKSMITH) {
            ForgeCommissions.addOffers(this, offers);
        }
        // Only the divine cult's smiths sell black iron.
        if (profession() == VillageProfession.BLACKSMITH && DivineCult.SECT.equals(sect())) {
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, BLACK_IRON_PRICE),
                    new ItemStack(RareMetals.BLACK_IRON_INGOT.get()),
                    BLACK_IRON_USES, 10, 0.05f));
        }
        if (profession() == VillageProfession.PHYSICIAN) {
            // The sect's healer rules set the prices and add its own pills.
            HealerRules.Sect healer = HealerRules.of(level().registryAccess(), sect());
            // Each base price goes through the sect's healer rules before the offer is made, and
            // the sect's own packed pills are added after the base ones.
            offerPill(offers, "qi_restoring_pill", healer.price(10), 8);
            offerPill(offers, "heart_calming_pill", healer.price(14), 4);
            offerPill(offers, "detox_pill", healer.price(5), 8);
            for (HealerRules.Pill packed : healer.pills())
                offerPill(offers, packed.item(), healer.price(packed.price()), packed.uses());
        }
        // Bankers exchange gold and emeralds both ways.
        if (profession() == VillageProfession.BANKER) {
            // The bank rate is the same in both directions, 3 to 1: three gold ingots buy an
            // emerald, and three emeralds buy a gold ingot.
            offers.add(new MerchantOffer(new ItemCost(Items.GOLD_INGOT, 3),
                    new ItemStack(Items.EMERALD), 12, 5, 0.05f));
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 3),
                    new ItemStack(Items.GOLD_INGOT), 12, 5, 0.05f));
        }
    }

    /** Herb seeds, wild ginseng seeds and young lingzhi. */
    private static void herbSeedTrades(MerchantOffers offers) {
        for (String seed : new String[]{"spirit_grass_seeds", "plum_blossom_seeds",
                "bellflower_root_seeds", "mugwort_seeds"}) {
            Item item = VillageWork.item(seed);
            // Each of the tier-one seed offers gives four seeds for 2 emeralds, up to 8 times.
            if (item != Items.AIR) offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2),
                    new ItemStack(item, TIER1_SEED_COUNT), 8, 2, 0.05f));
        }
        Item ginseng = VillageWork.item("wild_ginseng_seeds");
        if (ginseng != Items.AIR)
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, TIER2_SEED_PRICE),
                    new ItemStack(ginseng), 3, 5, 0.05f));
        // Lingzhi is sold at age zero.
        Item lingzhi = VillageWork.item("lingzhi");
        if (lingzhi != Items.AIR)
            offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 14),
                    HerbAge.with(new ItemStack(lingzhi), 0), 3, 5, 0.05f));
    }

    /** Pill recipe scrolls, offered when the recipe item is registered. */
    private static void recipeScrollTrades(MerchantOffers offers) {
        for (Object[] r : new Object[][]{
                {"heart_calming_pill", 18}, {"qi_restoring_pill", 16},
                {"internal_injury_pill", 14}, {"lesser_return_pill", 24}}) {
            Identifier id = Identifier.fromNamespaceAndPath("murimcraft", (String) r[0]);
            // The scroll offers are added only when the pill recipe item is registered, and this
            // check is the same for every recipe in the table.
            if (BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath(
                    "murimcraft", "pill_recipe"))) {
                offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, (Integer) r[1]),
                        PillRecipeItem.scroll(id), 2, 8, 0.05f));
            }
        }
    }

    private static void offerPill(MerchantOffers offers, String path, int price, int uses) {
        Item pill = VillageWork.item(path);
        // A pill that is not registered resolves to air and is skipped quietly.
        if (pill != Items.AIR) offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, price),
                new ItemStack(pill), uses, 5, 0.05f));
    }

    /** The sect's manual for sale; none for the green forest or the alliance. */
    private Optional<ItemStack> manual() {
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(MANUAL);
        Optional<DataComponentType<?>> component = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(MANUAL);
        // If either the manual item or its component is not registered, no manual is offered.
        if (item.isEmpty() || component.isEmpty()) return Optional.empty();
        if (sect().getPath().equals("green_forest") || MurimAlliance.ID.equals(sect())) return Optional.empty();
        ItemStack stack = new ItemStack(item.get());
        // The component is stored as a wildcard type, so it is cast to the Identifier type in
        // order to stamp this villager's sect onto the book.
        stack.set((DataComponentType<Identifier>) component.get(), sect());
        return Optional.of(stack);
    }

    /** A merchant ware: item path, count per trade, emerald price and uses. */
    record Trade(String item, int count, int price, int uses) {
        static final List<Trade> RIGHTEOUS = List.of(
                new Trade("qi_gathering_pill", 2, 6, 6),
                new Trade("lesser_return_pill", 1, 8, 4),
                new Trade("detox_pill", 1, 5, 6),
                new Trade("qi_restoring_pill", 1, 10, 4),
                new Trade("spirit_elixir", 1, 12, 3),
                new Trade("heart_calming_pill", 1, 14, 3),
                new Trade("internal_injury_pill", 1, 16, 4),
                new Trade("hundred_poison_antidote", 1, 7, 4),
                new Trade("wild_ginseng", 2, 4, 8),
                new Trade("lingzhi", 1, 6, 6),
                new Trade("jian", 1, 12, 2),
                new Trade("staff", 1, 8, 2),
                new Trade("plum_blossom", 4, 3, 8));
        static final List<Trade> DEMONIC = List.of(
                new Trade("qi_gathering_pill", 2, 6, 6),
                new Trade("foundation_pill", 1, 18, 2),
                new Trade("qi_restoring_pill", 1, 10, 4),
                new Trade("venom_vial", 2, 6, 6),
                new Trade("numbing_vial", 2, 6, 6),
                new Trade("spirit_grass", 2, 4, 8),
                new Trade("throwing_needle", 8, 5, 6),
                new Trade("dao", 1, 12, 2),
                new Trade("poison_elixir", 1, 9, 4));
        static final List<Trade> UNORTHODOX = List.of(
                new Trade("lesser_return_pill", 1, 7, 4),
                new Trade("spirit_elixir", 1, 12, 3),
                new Trade("throwing_dagger", 6, 5, 6),
                new Trade("dao", 1, 10, 2),
                new Trade("iron_fan", 1, 14, 2),
                new Trade("wild_ginseng", 2, 4, 8),
                new Trade("poison_elixir", 1, 9, 4));

        static List<Trade> forSect(Identifier sect) {
            // Only the heavenly demon and green forest paths have their own tables. Every other
            // sect, the alliance included, uses the righteous wares.
            return switch (sect.getPath()) {
                case "heavenly_demon" -> Trade.DEMONIC;
                case "green_forest" -> Trade.UNORTHODOX;
                default -> Trade.RIGHTEOUS;
            };
        }
    }

    static final int BLACK_IRON_PRICE = 20;
    static final int BLACK_IRON_USES = 2;
    static final int TIER1_SEED_PRICE = 2;
    static final int TIER1_SEED_COUNT = 4;
    static final int TIER2_SEED_PRICE = 14;

    public boolean trades(ServerPlayer player) {
        // Warriors never trade, and neither does a villager that is already serving someone.
        if (isWarrior() || isTrading()) return false;
        // No trade while the Tang gate is shut to this sect.
        if (TangGate.shuts(level(), sect())) return false;
        // Specialists recount their stock first, so that the shelf the player sees matches their
        // inventory.
        if (profession() != VillageProfession.MERCHANT) refreshStock();
        return !getOffers().isEmpty();
    }

    /** Open the shop window, explaining an empty shelf first. */
    public void openTrade(ServerPlayer player) {
        // The sold-out notice and any posted commission notice are spoken before the window opens.
        Component empty = shelfNotice();
        if (empty != null) say(player, empty);
        Component posted = PillCommissions.notice(this);
        if (posted != null) say(player, posted);
        PillCommissions.prices(this, player);
        setTradingPlayer(player);
        // Apply the current market prices.
        if (marketShock.length > 0) MarketPrices.clear(this, marketShock);
        marketShock = MarketPrices.apply(this);
        // A face tattoo surcharges the prices; setTradingPlayer restores them on close.
        if (tattooSurcharge.length > 0) FaceTattoo.restore(this, tattooSurcharge);
        tattooSurcharge = FaceTattoo.charge(this, player);
        // Living perks discount the goods.
        if (guildDiscount.length > 0) LivingPerks.restore(this, guildDiscount);
        guildDiscount = LivingPerks.discount(this, player);
        openTradingScreen(player, getDisplayName(), 1);
    }

    public void porterRecover(ServerPlayer player) {
        // Whether the cargo was empty is read before recovery runs. If nothing is recovered, the
        // message then tells an empty hold apart from one that could not be unloaded.
        boolean empty = porterCargo.isEmpty();
        int recovered = LocalPorterGoal.recover(this, player);
        player.sendSystemMessage(Component.translatable(
                recovered > 0 ? "murimcraft.porter.recovered"
                        : empty ? "murimcraft.porter.empty" : "murimcraft.porter.full",
                recovered));
    }

    /** Assign this villager as a porter for the group, anchored at its home. */
    public void porterAssign(ServerPlayer player, String group) {
        // The porter is anchored at its home, or where it stands when it has no home.
        BlockPos anchor = hasHome() ? getHomePosition() : blockPosition();
        if (assignPorter(group, anchor)) {
            player.sendSystemMessage(Component.translatable("murimcraft.porter.assigned", group));
        } else {
            player.sendSystemMessage(Component.translatable("murimcraft.porter.taken"));
        }
    }

    /** Reverse assignPorter once the cargo is delivered. */
    public void porterDismiss(ServerPlayer player) {
        // Dismissal waits until the hold is empty, so no cargo is lost with the job.
        if (!porterCargo.isEmpty()) {
            player.sendSystemMessage(Component.translatable("murimcraft.porter.deliver_first"));
            return;
        }
        // The porter claim is released in the overworld's network, where assignPorter made it.
        DemonicNetwork.get(player.level().getServer().overworld()).releasePorter(getStringUUID());
        porterJob = null;
        setProfession(VillageProfession.MERCHANT);
        // setProfession has just nulled the offers, because porter to merchant is a change of
        // role. The saved merchant menu is then put back, or, if none was saved, the menu is
        // rebuilt the next time the offers are requested.
        if (porterMerchantOffers != null) offers = porterMerchantOffers;
        porterMerchantOffers = null;
        player.sendSystemMessage(Component.translatable("murimcraft.porter.dismissed"));
    }

    protected SoundEvent getAmbientSound() {
        // Warriors make no idle sound. Other villagers use the vanilla villager sounds.
        return this.isWarrior() ? null : SoundEvents.VILLAGER_AMBIENT;
    }
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }
    @Override
    protected SoundEvent getTradeUpdatedSound(boolean valid) {
        return valid ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO;
    }
    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    public @Nullable Component shelfNotice() {
        // Merchants never explain an empty shelf. Their stock does not come from their inventory.
        if (profession() == VillageProfession.MERCHANT) return null;
        List<Component> gone = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (MerchantOffer o : getOffers()) {
            if (o.isOutOfStock() && !paysOut(o.getResult())) {
                Component name = o.getResult().getHoverName();
                // Goods are compared by their display string, so two offers for the same good
                // appear only once in the list.
                if (seen.add(name.getString())) gone.add(name);
            }
        }
        if (gone.isEmpty()) return null;
        return Component.translatable("murimcraft.shop.sold_out",
                ComponentUtils.formatList(gone, Component.literal(", ")));
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Posted commissions settle through PillCommissions.
        if (PillCommissions.posted(offer)) {
            if (getTradingPlayer() instanceof ServerPlayer sp) PillCommissions.filled(this, sp, offer);
            return;
        }
        // Specialists track their stock; merchants and copied goods do not.
        if (profession() != VillageProfession.MERCHANT && !copied(offer.getResult())) {
            // An offer that pays out emeralds is treated as the villager buying: a copy of the
            // player's payment goes into the villager's inventory, and whatever does not fit is
            // dropped at its feet.
            if (offer.getResult().is(Items.EMERALD)) {
                // The counter buys: the player's goods go into the shop's stores.
                ItemStack bought = offer.getCostA();
                ItemStack left = getInventory().addItem(bought.copy());
                if (!left.isEmpty()) spawnAtLocation((ServerLevel) level(), left);
            } else {
                // Selling takes the goods out of the inventory.
                ItemStack sold = offer.getResult();
                int left = sold.getCount();
                // Removes the sold count slot by slot, in order, until it is covered or the slots
                // run out. For example, selling 2 goods from slots holding 1 and 5 takes 1 from
                // the first slot and 1 from the second.
                for (int i = 0; i < getInventory().getContainerSize() && left > 0; i++) {
                    if (getInventory().getItem(i).is(sold.getItem())) {
                        int take = Math.min(left, getInventory().getItem(i).getCount());
                        getInventory().removeItem(i, take);
                        left -= take;
                    }
                }
            }
            return;
        }
    }

    /** True for results that pay out currency rather than shelf stock. */
    static boolean paysOut(ItemStack result) {
        return result.is(Items.EMERALD) || result.is(MurimItems.TAEL.get());
    }

    /** True for goods that are not drawn from stock. */
    static boolean copied(ItemStack result) {
        // Recipe scrolls, forge slips and black iron are not drawn from stock, so refreshStock and
        // rewardTradeXp leave them alone.
        return result.is(AlchemyItems.PILL_RECIPE.get())
                || result.is(MurimItems.FORGE_SLIP.get())
                || result.is(RareMetals.BLACK_IRON_INGOT.get());
    }

    /** Cap each stocked offer by the goods in this villager's inventory. */
    public void refreshStock() {
        for (MerchantOffer offer : getOffers()) {
            if (!paysOut(offer.getResult()) && !copied(offer.getResult())) {
                int count = 0;
                for (int i = 0; i < getInventory().getContainerSize(); i++) {
                    if (getInventory().getItem(i).is(offer.getResult().getItem())) {
                        count += getInventory().getItem(i).getCount();
                    }
                }
                // The shortfall is the offer's max uses minus the number of whole trades the stock
                // can fill. For example, 7 goods at 2 per trade fill 3 trades, so with 6 max uses
                // the shortfall is 3, which leaves 3 trades open. Stock of 20 gives a shortfall of
                // 0.
                int missing = Math.max(0, offer.getMaxUses() - count / offer.getResult().getCount());
                // While the fallback is open, offers are not cut back to the stock.
                if (fallbackOpen && missing >= offer.getUses()) continue;
                offer.resetUses();
                // Uses are rebuilt from zero, one step at a time, until they equal the shortfall.
                for (int i = 0; i < missing; i++) offer.increaseUses();
            }
        }
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("sect", entityData.get(SECT));
        out.putString("profession", profession().id());
        out.putLong("last_restock_shift", lastRestock);
        out.putLong("sold_out_shift", soldOutShift);
        out.putBoolean("fallback_open", fallbackOpen);
        out.putLong("order_week", orderWeek);
        out.putLong("last_meal_day", lastMealDay);
        if (porterMerchantOffers != null) {
            out.store("porter_merchant_offers", MerchantOffers.CODEC, porterMerchantOffers);
        }
        if (!generatedPorterGroup.isEmpty()) out.putString("generated_porter_group", generatedPorterGroup);
        if (generatedPorterHome != null) out.store("generated_porter_home", BlockPos.CODEC, generatedPorterHome);
        if (porterJob != null) out.store("porter_job", PorterJob.CODEC, porterJob);
        // The cargo is always written as a two-entry list, and the optional codec keeps the empty
        // slots.
        out.store("porter_cargo", ItemStack.OPTIONAL_CODEC.listOf(),
                java.util.List.of(porterCargo.getItem(0), porterCargo.getItem(1)));
        if (workplace != null) out.store("workplace", BlockPos.CODEC, workplace);
        if (meditationSeat != null) out.store("meditation_seat", BlockPos.CODEC, meditationSeat);
        if (hellborn()) out.putBoolean("hellborn", true);
        if (!rank().isEmpty()) out.putString("rank", rank());
        if (!cityRole().isEmpty()) out.putString("city_role", cityRole());
        if (!persona().isEmpty()) out.putString("persona", persona());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A save without a sect reads as the heavenly demon sect. A string that does not parse
        // leaves the synced default in place.
        @Nullable Identifier sect = Identifier.tryParse(in.getStringOr("sect", "murimcraft:heavenly_demon"));
        if (sect != null) setSect(sect);
        setHellborn(in.getBooleanOr("hellborn", false));
        setRank(in.getStringOr("rank", ""));
        // Loading through the setter re-applies the guard captain's title name.
        setCityRole(in.getStringOr("city_role", ""));
        setPersona(in.getStringOr("persona", ""));
        // Saves without a profession default by entity type.
        entityData.set(PROFESSION, VillageProfession.parse(
                in.getStringOr("profession", isWarrior() ? "soldier" : "merchant")).id());
        lastRestock = in.getLongOr("last_restock_shift", -1);
        soldOutShift = in.getLongOr("sold_out_shift", -1);
        fallbackOpen = in.getBooleanOr("fallback_open", false);
        orderWeek = in.getLongOr("order_week", -1);
        lastMealDay = in.getLongOr("last_meal_day", -1);
        porterMerchantOffers = in.read("porter_merchant_offers", MerchantOffers.CODEC).orElse(null);
        generatedPorterGroup = in.getStringOr("generated_porter_group", "");
        generatedPorterHome = in.read("generated_porter_home", BlockPos.CODEC).orElse(null);
        porterJob = in.read("porter_job", PorterJob.CODEC).orElse(null);
        java.util.List<ItemStack> cargo = in.read(
                "porter_cargo", ItemStack.OPTIONAL_CODEC.listOf()).orElse(java.util.List.of());
        // Missing or short cargo lists are filled with empty stacks, so both slots are always set.
        for (int slot = 0; slot < 2; slot++) {
            porterCargo.setItem(slot, slot < cargo.size() ? cargo.get(slot) : ItemStack.EMPTY);
        }
        workplace = in.read("workplace", BlockPos.CODEC).orElse(null);
        meditationSeat = in.read("meditation_seat", BlockPos.CODEC).orElse(null);
        // Resume on the cushion: the seat is saved, so the pose must be restored with it.
        if (meditationSeat != null) sitDown();
        // Marks the villager as persistent again after loading, as the constructor does for a new
        // one.
        setPersistenceRequired();
    }
}
