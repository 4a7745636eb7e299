package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.crime.Crime;
import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.crime.Stolen;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Quest cargo: marked items carrying a {@link CargoInfo} (employer / value / origin / quest id).
 *
 * <p>Three items wear the mark: the <b>cargo crate</b> (heavy), the <b>sealed letter</b> and the
 * <b>bounty token</b>. Carrying a heavy item slows the bearer, blocks attacks and projectile weapons,
 * and a hard enough hit knocks it loose. A loose item picked up by a recent attacker of its carrier
 * counts as a {@link Crime} robbery. Cargo is handed in at a notice board of its employer: the crew
 * settles the quest, anyone else is paid the value in taels.
 */
public final class Cargo {
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");

    /** The marking — the cargo data a stack carries. */
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<CargoInfo>> CARGO =
            COMPONENTS.registerComponentType("cargo", builder -> builder
                    .persistent(CargoInfo.CODEC)
                    .networkSynchronized(CargoInfo.STREAM_CODEC));

    /** A bulky load — heavy: slows the bearer and takes the hands. */
    public static final DeferredItem<CargoItem> CARGO_CRATE = ITEMS.registerItem("cargo_crate",
            props -> new CargoItem(props, true), props -> props.stacksTo(1));

    /** A slim marked parcel. */
    public static final DeferredItem<CargoItem> SEALED_LETTER = ITEMS.registerItem("sealed_letter",
            props -> new CargoItem(props, false), props -> props.stacksTo(1));

    /** A small marked token. */
    public static final DeferredItem<CargoItem> BOUNTY_TOKEN = ITEMS.registerItem("bounty_token",
            props -> new CargoItem(props, false), props -> props.stacksTo(1));

    /** The heavy-load slow — a transient movement speed modifier. */
    static final Identifier SLOW = Identifier.fromNamespaceAndPath("murimcraft", "cargo_heavy");
    /**
     * Applied as a multiplier on total speed, so -0.30 cuts it by 30%.
     */
    static final double SLOW_BY = -0.30;

    /** How long after a hit an attacker counts for a robbery, and how long a loose item stays robbable. */
    public static final int ROB_TICKS = 600;

    /** How long a dropped cargo item lasts on the ground. */
    public static final int LIFESPAN = 600 * 20;

    /**
     * Not read anywhere in this class.
     */
    public static final double OFFICE_SHARE = 0.75;

    /** The damage that knocks a heavy load loose, capped at a quarter of the carrier's max health. */
    static final float HARD_HIT = 6f;

    /** A knocked or dropped cargo item, robbable until {@code until}. */
    private record Loose(UUID victim, String victimName, Set<UUID> attackers, BlockPos at, long until) {}

    /**
     * Keyed by the item entity's UUID; entries leave on recovery, robbery or pruning, and every
     * map clears when the server stops.
     */
    private static final Map<UUID, Loose> LOOSE = new HashMap<>();
    /** Who struck a carrier lately, and when. */
    private static final Map<UUID, Map<UUID, Long>> HURT = new HashMap<>();
    /**
     * Players who have been told they shouldered a heavy load, used to report state changes only
     * once.
     */
    private static final Set<UUID> SHOULDERED = new HashSet<>();

    private Cargo() {}

    /**
     * Quest cargo items, the data component, the creative tab entries and the game-event handlers
     * are all registered here, and the static state is cleared when the server stops.
     */
    static void register(IEventBus modBus) {
        CargoTalk.register();
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                event.accept(CARGO_CRATE.get());
                event.accept(SEALED_LETTER.get());
                event.accept(BOUNTY_TOKEN.get());
            }
        });
        NeoForge.EVENT_BUS.addListener(Cargo::tick);
        NeoForge.EVENT_BUS.addListener(Cargo::attack);
        NeoForge.EVENT_BUS.addListener(Cargo::useItem);
        NeoForge.EVENT_BUS.addListener(Cargo::hurt);
        NeoForge.EVENT_BUS.addListener(Cargo::death);
        NeoForge.EVENT_BUS.addListener(Cargo::drops);
        NeoForge.EVENT_BUS.addListener(Cargo::pickup);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            LOOSE.clear();
            HURT.clear();
            SHOULDERED.clear();
        });
    }

    // ── The items ───────────────────────────────────────────────────────────────

    /** A marked cargo item. The mark is the component; this class is what wears it. */
    public static final class CargoItem extends Item {
        private final boolean heavy;

        CargoItem(Properties properties, boolean heavy) {
            super(properties);
            this.heavy = heavy;
        }

        public boolean heavy() {
            return heavy;
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            return LIFESPAN;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                Consumer<Component> out, TooltipFlag flag) {
            CargoInfo info = stack.get(CARGO.get());
            if (info != null) {
                out.accept(Component.translatable("murimcraft.cargo.tooltip.employer",
                        Employer.name(info.employer())).withStyle(ChatFormatting.GRAY));
                if (!info.origin().isEmpty()) {
                    out.accept(Component.translatable("murimcraft.cargo.tooltip.origin",
                            info.origin()).withStyle(ChatFormatting.DARK_GRAY));
                }
                out.accept(Component.translatable("murimcraft.cargo.tooltip.value",
                        info.value()).withStyle(ChatFormatting.GOLD));
            }
            if (heavy) {
                out.accept(Component.translatable("murimcraft.cargo.tooltip.heavy")
                        .withStyle(ChatFormatting.RED));
            }
            out.accept(Component.translatable("murimcraft.cargo.tooltip.hand_in")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** Is this stack a cargo item? */
    public static boolean isCargo(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof CargoItem;
    }

    /** Is this stack heavy cargo? */
    public static boolean isHeavy(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof CargoItem cargo && cargo.heavy();
    }

    /** Is this entity a player with heavy cargo anywhere in its inventory? */
    public static boolean heavy(@Nullable Entity entity) {
        if (!(entity instanceof Player player)) return false;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isHeavy(inv.getItem(i))) return true;
        }
        return false;
    }

    /** Does this player hold any cargo item at all? */
    public static boolean carrying(Player player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isCargo(inv.getItem(i))) return true;
        }
        return false;
    }

    /** Marks a cargo stack. */
    static ItemStack stamp(ItemStack stack, CargoInfo info) {
        stack.set(CARGO.get(), info);
        return stack;
    }

    /** A fresh marked cargo stack, not tied to a quest. */
    public static ItemStack loose(CargoItem item, Identifier employer, int value, String origin) {
        return stamp(new ItemStack(item), new CargoInfo(employer, value, origin, ""));
    }

    // ── The carry ───────────────────────────────────────────────────────────────

    /** Applies the heavy-load slow, tells the player when it changes, and prunes stale records. */
    private static void tick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks on the server only; the modifier and messages follow the inventory
        // with up to half a second of lag.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        boolean heavy = heavy(player);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            boolean has = speed.getModifier(SLOW) != null;
            if (heavy && !has) {
                // ADD_MULTIPLIED_TOTAL with -0.30 leaves 70% of the final movement speed.
                speed.addTransientModifier(new AttributeModifier(SLOW, SLOW_BY,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else if (!heavy && has) {
                speed.removeModifier(SLOW);
            }
        }
        // SHOULDERED makes the overlay message show only when the heavy state changes, not on
        // every check.
        if (heavy && SHOULDERED.add(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("murimcraft.cargo.shouldered"));
        } else if (!heavy && SHOULDERED.remove(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("murimcraft.cargo.set_down"));
        }
        // Hits only matter while cargo is carried.
        if (!heavy && !carrying(player)) HURT.remove(player.getUUID());
        // tickCount steps by 10 here, so this prunes every 200 ticks per online player.
        if (player.tickCount % 200 == 0) prune(player.level().getGameTime());
    }

    /**
     * Drops loose records whose robbery window has passed, forgets hits older than ROB_TICKS, then
     * removes carriers left with no recent attacker so HURT only holds live entries.
     */
    private static void prune(long now) {
        LOOSE.values().removeIf(lost -> lost.until < now);
        for (Map<UUID, Long> byAttacker : HURT.values()) {
            byAttacker.values().removeIf(time -> time + ROB_TICKS < now);
        }
        HURT.values().removeIf(Map::isEmpty);
    }

    // ── The hands ───────────────────────────────────────────────────────────────

    /** No attacks while carrying heavy cargo. */
    private static void attack(AttackEntityEvent event) {
        if (!heavy(event.getEntity())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.translatable("murimcraft.cargo.hands_full"));
        }
    }

    /** No projectile weapons while carrying heavy cargo. */
    private static void useItem(LivingEntityUseItemEvent.Start event) {
        if (event.getItem().getItem() instanceof ProjectileWeaponItem
                && heavy(event.getEntity())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                player.sendOverlayMessage(Component.translatable("murimcraft.cargo.hands_full"));
            }
        }
    }

    /** Records the attacker and knocks a heavy load loose on a hard hit. */
    private static void hurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer carrier) || !carrier.isAlive()) return;
        if (!carrying(carrier)) return;
        long now = carrier.level().getGameTime();
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && attacker != carrier) {
            HURT.computeIfAbsent(carrier.getUUID(), k -> new HashMap<>())
                    .put(attacker.getUUID(), now);
        }
        // The knock-loose threshold is the smaller of HARD_HIT and a quarter of max health: at 20
        // max health it is 5, at 40 it is 6.
        float hard = Math.min(HARD_HIT, carrier.getMaxHealth() * 0.25f);
        if (event.getHealthDamage() < hard) return;
        // Checked after the threshold so a light carrier still has its attacker recorded above;
        // only heavy loads come loose.
        if (!heavy(carrier)) return;
        // Only the first heavy stack is knocked loose.
        Inventory inv = carrier.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!isHeavy(inv.getItem(i))) continue;
            // The slot is emptied without a per-slot update, then setChanged marks the inventory
            // dirty once before the stack is thrown.
            ItemStack crate = inv.removeItemNoUpdate(i);
            inv.setChanged();
            knock(carrier, crate, now);
            carrier.sendOverlayMessage(Component.translatable("murimcraft.cargo.knocked")
                    .withStyle(ChatFormatting.RED));
            return;
        }
    }

    /** Throws the stack loose at the carrier's feet, robbable until {@link #ROB_TICKS} run out. */
    private static ItemEntity knock(ServerPlayer carrier, ItemStack stack, long now) {
        ServerLevel level = carrier.level();
        double angle = carrier.getRandom().nextDouble() * Math.PI * 2;
        ItemEntity item = new ItemEntity(level, carrier.getX(), carrier.getY() + 0.8,
                carrier.getZ(), stack, Math.cos(angle) * 0.2, 0.25, Math.sin(angle) * 0.2);
        // The 40-tick pickup delay stops the carrier from instantly grabbing the crate back.
        item.setPickUpDelay(40);
        level.addFreshEntity(item);
        loose(carrier, item, now);
        level.playSound(null, carrier.blockPosition(), SoundEvents.WOOD_BREAK,
                SoundSource.PLAYERS, 0.9f, 0.8f);
        return item;
    }

    private static void loose(ServerPlayer carrier, ItemEntity item, long now) {
        // Only attackers whose last hit falls within ROB_TICKS of now are copied in, so an old
        // attacker cannot later rob this item.
        Map<UUID, Long> by = HURT.getOrDefault(carrier.getUUID(), Map.of());
        Set<UUID> attackers = new HashSet<>();
        for (Map.Entry<UUID, Long> entry : by.entrySet()) {
            if (entry.getValue() + ROB_TICKS >= now) attackers.add(entry.getKey());
        }
        // The carrier's scoreboard name is stored because the robbery is charged against that name
        // after the carrier may have gone.
        LOOSE.put(item.getUUID(), new Loose(carrier.getUUID(), carrier.getScoreboardName(), attackers,
                item.blockPosition(), now + ROB_TICKS));
    }

    /** On death every heavy stack is knocked loose where the carrier died. */
    private static void death(LivingDeathEvent event) {
        // A cancelled death leaves the inventory alone; otherwise every heavy slot is thrown, with
        // a single setChanged after the loop.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer carrier)) return;
        Inventory inv = carrier.getInventory();
        long now = carrier.level().getGameTime();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isHeavy(inv.getItem(i))) knock(carrier, inv.removeItemNoUpdate(i), now);
        }
        inv.setChanged();
    }

    /** Cargo in a dead carrier's drops becomes robbable too. */
    private static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer carrier)) return;
        long now = carrier.level().getGameTime();
        for (ItemEntity item : event.getDrops()) {
            // Drops are checked against every cargo item, not just heavy ones, so letters and
            // tokens become robbable too.
            if (isCargo(item.getItem())) loose(carrier, item, now);
        }
    }

    private static void pickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer picker)) return;
        ItemEntity item = event.getItemEntity();
        Loose lost = LOOSE.get(item.getUUID());
        if (lost == null) return;
        ItemStack stack = item.getItem();
        if (!isCargo(stack)) return;
        // The victim or anyone on the quest's crew takes the item back with no crime, and it stops
        // being robbable.
        if (picker.getUUID().equals(lost.victim) || crew(stack, picker)) {
            LOOSE.remove(item.getUUID()); // the carrier or its own crew recovers it
            return;
        }
        // A robbery needs both a recorded attacker and pickup before the window closes; anyone
        // else picks it up with no crime and the record stays until pruned.
        if (lost.attackers.contains(picker.getUUID()) && lost.until >= picker.level().getGameTime()
                && picker.getInventory().getFreeSlot() >= 0) {
            LOOSE.remove(item.getUUID());
            robbery(picker, lost.at, stack, lost.victimName);
        }
    }

    /** Marks the stack as stolen and commits a robbery scaled to its value. {@code victim} is the carrier's name. */
    public static Crimes.Outcome robbery(ServerPlayer robber, BlockPos at, ItemStack stack, String victim) {
        CargoInfo info = stack.get(CARGO.get());
        // A stack with no mark or a zero value still counts as a robbery worth 1.
        int value = info == null ? 1 : Math.max(1, info.value());
        String law = Jurisdictions.at(robber.level(), at.getX(), at.getZ());
        // The day stamp divides game time by 24000 ticks per day, so tick 50000 gives day 2.
        stack.set(Crime.STOLEN.get(), new Stolen(law == null ? "" : law, "player:" + victim, Math.floorDiv(robber.level().getGameTime(), 24000L), robber.level() instanceof ServerLevel sl ? Stolen.placeAt(sl, at.getX(), at.getZ()) : ""));
        return Crimes.commit(robber, at, "robbery", value, null);
    }

    private static boolean crew(ItemStack stack, ServerPlayer player) {
        Link link = link(player.level(), stack);
        return link != null && (link.owner == player
                || link.quest.party().contains(player.getUUID()));
    }

    // ── The hand-in ─────────────────────────────────────────────────────────────

    /** The result of handing cargo in at a notice board. */
    public enum HandIn {
        /** Not a cargo stack. */
        NOT_CARGO,
        /** No notice board here. */
        NO_OFFICE,
        /** A board that does not post for the cargo's employer. */
        WRONG_OFFICE,
        /** The quest's crew handed it in; the quest settles. */
        CREW,
        /** Anyone else — paid the value in taels. */
        STRANGER,
        /** The owner's cargo with no live quest behind it — taken without pay. */
        VOID
    }

    record Link(ServerPlayer owner, Quest quest) {}

    /** The online quest owner and quest the stack's parcel mark points to, if still current. */
    @Nullable
    static Link link(ServerLevel level, ItemStack stack) {
        QuestParcels.Mark mark = QuestParcels.Mark.of(stack);
        if (mark == null) return null;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(mark.owner());
        if (owner == null) return null;
        // The quest must still carry the same "lot" note as the mark, so a parcel from an earlier
        // run of the quest no longer links.
        Optional<Quest> found = QuestLog.get(owner).quest(mark.id())
                .filter(quest -> quest.state().note("lot") == mark.lot());
        return found.map(quest -> new Link(owner, quest)).orElse(null);
    }

    public static HandIn handIn(ServerPlayer player, BlockPos pos, ItemStack stack) {
        CargoInfo info = stack.get(CARGO.get());
        if (!isCargo(stack) || info == null) return HandIn.NOT_CARGO;
        ServerLevel level = player.level();
        NoticeBoards.Board board = NoticeBoards.board(level, pos);
        if (board == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.cargo.no_office")
                    .withStyle(ChatFormatting.GRAY));
            return HandIn.NO_OFFICE;
        }
        if (!NoticeBoards.employersAt(level, board).contains(info.employer())) {
            player.sendSystemMessage(Component.translatable("murimcraft.cargo.wrong_office",
                    Employer.name(info.employer())).withStyle(ChatFormatting.GRAY));
            return HandIn.WRONG_OFFICE;
        }
        Link link = link(level, stack);
        QuestParcels.Mark mark = QuestParcels.Mark.of(stack);
        // Only the mark's owner gets VOID; a stranger holding the same orphaned cargo is still
        // paid below.
        if (link == null && mark != null && mark.owner().equals(player.getUUID())) {
            // The owner's own cargo whose quest is gone: take it without pay.
            stack.shrink(stack.getCount());
            player.sendSystemMessage(Component.translatable("murimcraft.cargo.void",
                    Employer.name(info.employer())).withStyle(ChatFormatting.GRAY));
            return HandIn.VOID;
        }
        boolean crew = link != null && (link.owner == player
                || link.quest.party().contains(player.getUUID()));
        // The copy keeps the name for the payment message after the hand stack has been emptied.
        ItemStack taken = stack.copy();
        stack.shrink(stack.getCount());
        level.playSound(null, pos, SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                SoundSource.BLOCKS, 0.8f, 1.0f);
        if (crew) {
            // If the crew hand-in is refused, it falls through and the crew member is paid like a
            // stranger.
            if (RealmQuests.officeHandIn(link.owner, link.quest, player, board.holding().name)) {
                return HandIn.CREW;
            }
        }
        int value = info.value();
        // Taels go out in stacks of at most 64: a value of 150 gives 64, 64 and 22; a value of 0
        // gives nothing.
        for (int left = value; left > 0; left -= 64) {
            SectMissions.giveBesideHand(player,
                    new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
        }
        player.sendSystemMessage(Component.translatable("murimcraft.cargo.paid_stranger",
                taken.getHoverName(), Employer.name(info.employer()), value)
                .withStyle(ChatFormatting.GOLD));
        // The owner is told someone else took the cargo, but not when the owner handed it in.
        if (link != null && link.owner != player) {
            RealmQuests.cargoTaken(link.owner, link.quest, player);
        }
        return HandIn.STRANGER;
    }

    /** The first crew member carrying the quest's parcels, or {@code null} when none does. */
    @Nullable
    static ServerPlayer holder(List<ServerPlayer> crew, UUID owner, Quest q) {
        for (ServerPlayer p : crew) {
            if (QuestParcels.carried(p, owner, q) > 0) return p;
        }
        return null;
    }

    /** Knocks a stack loose as if the attacker had just hit the carrier — for tests. */
    public static ItemEntity knockForTest(ServerPlayer carrier, ServerPlayer attacker, ItemStack stack) {
        long now = carrier.level().getGameTime();
        HURT.computeIfAbsent(carrier.getUUID(), k -> new HashMap<>()).put(attacker.getUUID(), now);
        return knock(carrier, stack, now);
    }

    /** Is this item still recorded as loose — for tests. */
    public static boolean looseForTest(ItemEntity item) {
        return LOOSE.containsKey(item.getUUID());
    }
}
