/*
 * Runs a pill furnace's brew on the server and keeps its contents, fuel, wear and ownership
 * between saves. Clicks arrive through useWith and useEmpty. They add fuel, ingredients, adjuncts
 * or pills for the turning vessel, and while lit they fan, vent or press qi fire into the brew.
 * Ignition picks the recipe and builds a FurnaceBrew and its BrewEvents. After that, each server
 * tick in tickLit steps the FurnaceModel heat first, then the brew and its events, the block's
 * heat band, the overheat warnings and the gauge packets. When the brew is done, finish or
 * finishTurn scores it, fills the output, rewards the alchemist and any helpers, and calls reset,
 * which clears the brew state but keeps fuel and wear.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.HeatSource;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.world.FengShui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The block-entity over server state, plus the thin client visual tick.
 */
public final class PillFurnaceBlockEntity extends BlockEntity {
    /**
     * Wear budgets per tier: maxDurability maps tier 1 to 30, tier 2 to 120 and any other tier to
     * 400. Each finished brew costs one point.
     */
    public static final int CLAY_DURABILITY = 30;
    public static final int BRONZE_DURABILITY = 120;
    public static final int PURPLE_GOLD_DURABILITY = 400;
    /**
     * A press is ignored when it lands within five ticks of the one before it. Every press,
     * ignored or not, moves the timestamp, so fast repeated clicks stay ignored until a pause
     * longer than five ticks.
     */
    public static final int QI_FIRE_PRESS_GAP = 5;
    /**
     * Fire energy that FengShui must read at the furnace for roomBonus to give anything; at or
     * above it the brew gets 0.05, or 0.10 for a fire-element player.
     */
    public static final float ROOM_FIRE_ENERGY = 80f;
    /**
     * A coal or charcoal adds 1600 ticks and fuel is capped at 4800. A piece is refused whole if
     * it would pass the cap, so at 3300 ticks the next coal is refused even though 1500 ticks of
     * room remain.
     */
    public static final int FUEL_TICKS = 1_600;
    public static final int MAX_FUEL = 4_800;
    /**
     * Durability restored by one copper ingot on an uncracked furnace, clamped at the tier's
     * maximum.
     */
    public static final int REPAIR = 10;
    /**
     * The gauge is broadcast on game ticks divisible by four, that is five times a second.
     */
    private static final int GAUGE_TICKS = 4;
    /**
     * The heat model whose heat, burn and overheat this class reads and overwrites directly, for
     * example to pin heat during a rote or a hold.
     */
    private final FurnaceModel model = new FurnaceModel();
    /**
     * Non-null only while a brew runs; tickLit returns at once without it, and reset sets it back
     * to null.
     */
    private @Nullable FurnaceBrew brew;
    /**
     * Ingredients in insertion order. Entry 0 supplies the main bracket for event planning and the
     * beast-core quality on the pill, and each entry carries its set index and adjunct mark.
     */
    private final List<Inserted> items = new ArrayList<>();
    /**
     * Set at ignition and cleared by reset; insert and finish use it to find the active recipe
     * again among all known recipes.
     */
    private @Nullable Identifier recipeId;
    /**
     * Ticks of fuel left. Each lit tick burns one, and at zero the model steps as an unfuelled
     * fire.
     */
    private int fuel;
    private ItemStack output = ItemStack.EMPTY;
    /**
     * -1 marks a furnace that has never worn; durability() reads it as the tier's maximum, so a
     * newly placed furnace needs no write.
     */
    private int durability = -1;
    private boolean scorched;
    /**
     * The player who lit the brew. Event messages and warnings go to them, the output is held for
     * them and the brew is scored with their mastery.
     */
    private @Nullable UUID owner;
    /**
     * Cached readings of the heat source below the block. sourceRead refreshes them at ignition
     * and every 20 ticks while lit.
     */
    private float sourceHeat;
    private float sourceDrift = 1f;
    /**
     * fire is the latest reading of the source below. brewFire is copied from it at ignition and
     * stays fixed for the brew's purity, element, yin and spirit checks.
     */
    private HeatSource.Fire fire = HeatSource.Fire.NONE;
    private HeatSource.Fire brewFire = HeatSource.Fire.NONE;
    private @Nullable BrewEvents events;
    /**
     * Qi presses made in the current phase, used to price the next press. qiBurstPhase -1 makes
     * the first press of any brew reset the count.
     */
    private int qiBursts;
    private int qiBurstPhase = -1;
    /**
     * A negative value means no hold. Zero or more pins model.heat to this value after every model
     * step.
     */
    private float heldHeat = -1f;
    /**
     * Warning level for this brew: 1 once scorching is noted, 2 once the groan was sent. It only
     * rises until the next ignition sets it to 0.
     */
    private int warned;
    /**
     * True when the lighter did not know the recipe at ignition; finish then teaches it if the
     * pill came out graded.
     */
    private boolean discovering;
    /**
     * Room bonus fraction taken at ignition, later a factor (1 + room) in the score multiplier.
     */
    private float room;
    /**
     * Half of Long.MIN_VALUE so that now - lastQiPress cannot overflow for any game time of zero
     * or more, which keeps the first press from counting as held.
     */
    private long lastQiPress = Long.MIN_VALUE / 2;
    /**
     * Game time until which the brew is marked steady; a press by a player at or past the steady
     * realm sets it.
     */
    private long steadyUntil;
    private @Nullable Integer forcedGrade;
    /**
     * Ticks left before a capture forces the finish. Zero means no countdown.
     */
    private int captureFinish;
    private @Nullable Float patternRoll;
    /**
     * Number of sets in the running batch. It is 1 outside a batch and reset puts it back to 1.
     */
    private int sets = 1;
    /**
     * The grade a rote brew will give, or -1 when the brew is not a rote.
     */
    private int roteGrade = -1;
    /**
     * Claim on the output: until game time passes ownedUntil, only outputOwner may take it from
     * useEmpty.
     */
    private @Nullable UUID outputOwner;
    private long ownedUntil;
    /**
     * Players other than the owner who spent qi on this brew; shareOut pays them and then clears
     * the set.
     */
    private final java.util.Set<UUID> helpers = new java.util.HashSet<>();
    private AlchemyScoring.@Nullable Result lastResult;
    /**
     * Pills loaded for a nine-turn brew. While it holds anything, insertions go to turnHerb and
     * ignition goes to igniteTurn.
     */
    private ItemStack turning = ItemStack.EMPTY;
    private com.syrobex.murimcraft.alchemy.divine.@Nullable PillNight night;

    public PillFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(FurnaceBlocks.TYPE.get(), pos, state);
    }

    public int tier() {
        // Falls back to tier 1 when the state's block is no PillFurnaceBlock, which keeps the
        // tier-based tables answering.
        return getBlockState().getBlock() instanceof PillFurnaceBlock b ? b.tier : 1;
    }

    public int maxDurability() {
        return switch (tier()) {
            case 1 -> CLAY_DURABILITY;
            case 2 -> BRONZE_DURABILITY;
            default -> PURPLE_GOLD_DURABILITY;
        };
    }

    public int durability() {
        // Turns the -1 sentinel into the tier maximum: a new bronze furnace reads 120.
        return durability < 0 ? maxDurability() : durability;
    }

    public int gradeCap() {
        // The highest pill grade each tier may produce: 1, 2, and 3 for any tier above 2.
        return switch (tier()) {
            case 1 -> 1;
            case 2 -> 2;
            default -> 3;
        };
    }

    public boolean lit() {
        return getBlockState().getValue(PillFurnaceBlock.LIT);
    }

    public FurnaceModel model() {
        return model;
    }

    public @Nullable FurnaceBrew brew() {
        return brew;
    }

    public List<Inserted> inserted() {
        // Hands out an immutable copy so callers cannot change the bin behind the brew.
        return List.copyOf(items);
    }

    public ItemStack output() {
        return output;
    }

    public boolean scorched() {
        return scorched;
    }

    public int fuelTicks() {
        return fuel;
    }

    public @Nullable Identifier recipeId() {
        return recipeId;
    }

    public boolean discovering() {
        return discovering;
    }

    public float room() {
        return room;
    }

    public int sets() {
        return sets;
    }

    public @Nullable BrewEvents events() {
        return events;
    }

    public HeatSource.Fire brewFire() {
        return brewFire;
    }

    public boolean rote() {
        // True exactly when a rote grade was chosen at ignition.
        return roteGrade >= 0;
    }

    public ItemStack turning() {
        return turning;
    }

    public com.syrobex.murimcraft.alchemy.divine.@Nullable PillNight night() {
        return night;
    }

    private AlchemyRules rules() {
        // Uses the shipped defaults while the block entity has no level, for example during
        // loading; otherwise the rules come from the level's registries.
        return level == null ? AlchemyRules.SHIPPED : AlchemyRules.of(level.registryAccess());
    }

    public int maxSets() {
        // Batch size limit for this tier, from the rules.
        return rules().sets(tier());
    }

    public void holdHeat(float heat) {
        // A negative heat only lifts the hold and leaves the model's heat where it is; a heat of
        // zero or more also sets the model at once.
        this.heldHeat = heat;
        if (heat >= 0) {
            this.model.heat = heat;
        }
    }

    public void setDurabilityForTest(int value) {
        this.durability = value;
    }

    public void forceGradeForTest(@Nullable Integer grade) {
        this.forcedGrade = grade;
    }

    public void patternRollForTest(@Nullable Float roll) {
        this.patternRoll = roll;
    }

    public void finishAfterForCapture(int ticks) {
        // Clamped to at least 1, so a request of 0 still ends the brew on the next lit tick
        // instead of never.
        captureFinish = Math.max(1, ticks);
    }

    /**
     * Capture script state: the tick of each entry, its target seconds, a counter of script calls,
     * and a flag that stops script from running again inside its own fast-forward.
     */
    private int @Nullable [] scriptAt;
    private float[] scriptTo = new float[0];
    private int scriptTick;
    private boolean scripting;

    /** A scripted control play for capture: at tick {@code at[i]} the brew runs on held
     *  heat until {@code toSeconds[i]} seconds of it have elapsed; a negative entry
     *  answers whatever event is open at that tick instead. */
    public void scriptForCapture(int[] at, float[] toSeconds) {
        // Copies both arrays so later changes by the caller do not move the script; the counter
        // restarts from zero.
        this.scriptAt = at.clone();
        this.scriptTo = toSeconds.clone();
        this.scriptTick = 0;
    }

    private void script(ServerLevel server) {
        // The scripting flag matters because the fast-forward calls tickLit, and tickLit calls
        // script first; without it the play would recurse.
        if (scriptAt == null || scripting) {
            return;
        }
        if (brew != null) {
            // Once a script is set, every tick holds the heat at the band's middle plus any event
            // lift, so the brew never strays while the script waits.
            holdHeat((brew.lo() + brew.hi()) / 2f
                    + (events == null ? 0f : events.lift()));
        }
        // Counts every call, lit or not, because tickLit calls script before checking for a brew;
        // calls made inside a fast-forward return early and are not counted.
        scriptTick++;
        for (int i = 0; i < scriptAt.length; i++) {
            if (scriptAt[i] != scriptTick) {
                continue;
            }
            if (scriptTo[i] < 0) {
                // A negative target answers the open event; with none open the entry is spent
                // without effect.
                var open = events == null ? null : events.active();
                if (open == null) {
                    continue;
                }
                // A clash or a yin brew is answered by venting, anything else by the fan.
                // The test plays the controls, it does not re-derive the rules.
                boolean vent = open.kind == BrewEvents.Kind.CLASH || events.yin();
                if (vent) {
                    model.vent();
                } else {
                    model.fan();
                }
                // The furnace control runs first and the event is answered after it, the same
                // order as a player's fan or vent click.
                var caught = events.respond(
                        vent ? BrewEvents.Response.VENT : BrewEvents.Response.FAN);
                if (caught != null) {
                    server.sendParticles(ParticleTypes.END_ROD, worldPosition.getX() + 0.5,
                            worldPosition.getY() + 1, worldPosition.getZ() + 0.5,
                            14, 0.25, 0.3, 0.25, 0.04);
                }
                continue;
            }
            scripting = true;
            // The fast-forward runs at most 2400 ticks, two minutes at 20 per second. It stops
            // early when the furnace goes out, the brew finishes or enough seconds have passed, so
            // a target of 30 runs until elapsedSeconds reaches 30.
            for (int guard = 0; guard < 20 * 120 && lit() && brew != null && !brew.done()
                    && elapsedSeconds(brew) < scriptTo[i]; guard++) {
                holdHeat((brew.lo() + brew.hi()) / 2f
                        + (events == null ? 0f : events.lift()));
                tickLit(server);
            }
            scripting = false;
        }
    }

    /// Seconds of brewing elapsed to where `b` stands, walking its timed phases.
    private static float elapsedSeconds(FurnaceBrew b) {
        // The snapshot lays phases out flat in threes, and every third value starting at index 2
        // is summed as a finished phase's length. With phase index 2, lengths 10 and 20 and 5
        // seconds into the current phase, the result is 35.
        var flat = b.snapshot().phases();
        float t = 0;
        // The size check stops the walk if the phase index runs past the phases the snapshot
        // holds.
        for (int i = 0; i < b.phaseIndex() && i * 3 + 2 < flat.size(); i++) {
            t += flat.get(i * 3 + 2);
        }
        return t + b.phaseElapsed();
    }

    public void takeOutputForTest() {
        output = ItemStack.EMPTY;
    }

    public AlchemyScoring.@Nullable Result lastResultForTest() {
        return lastResult;
    }

    public void addFuelForTest(int ticks) {
        fuel = Math.min(MAX_FUEL, fuel + ticks);
    }

    private static void say(Player player, String key, Object... args) {
        // Messages go to the overlay line above the hotbar, not to chat.
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /// The display name of a best grade; a negative grade means no best yet.
    public static Component bestName(int grade) {
        // A negative grade, such as an unbrewed recipe's best, shows the no-best text instead of a
        // grade name.
        return Component.translatable(grade < 0 ? "murimcraft.alchemist.no_best"
                : PillGrade.nameKey(grade));
    }

    private static boolean isFan(ItemStack s) {
        return s.is(AlchemyItems.FEATHER_FAN.get()) || s.is(MurimItems.IRON_FAN.get());
    }

    private static boolean isFuel(ItemStack s) {
        return s.is(Items.COAL) || s.is(Items.CHARCOAL);
    }

    public InteractionResult useWith(Player player, InteractionHand hand, ItemStack stack) {
        // Only the server acts; on the client every click passes.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.PASS;
        }
        boolean lit = lit();
        // Igniters come before all other checks. A shift-click lights by rote. The flint loses
        // durability, or a fire charge is used up, only when ignite returned true.
        if (stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE)) {
            if (!ignite(server, player, player.isShiftKeyDown())) {
                return InteractionResult.SUCCESS;
            }
            if (stack.is(Items.FLINT_AND_STEEL)) {
                stack.hurtAndBreak(1, player, hand);
            } else if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        if (isFuel(stack)) {
            // Fuel is taken lit or unlit, and a full furnace refuses the piece without using it.
            if (fuel + FUEL_TICKS > MAX_FUEL) {
                say(player, "murimcraft.furnace.fuel_full");
                return InteractionResult.SUCCESS;
            }
            fuel += FUEL_TICKS;
            if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            server.playSound(null, worldPosition, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.8f, 1f);
            setChanged();
            return InteractionResult.SUCCESS;
        }
        if (isFan(stack)) {
            // A fan on a cold furnace is still handled here, so it is never tried as an
            // ingredient.
            if (lit) {
                model.fan();
                server.playSound(null, worldPosition, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.BLOCKS, 0.4f, 1.6f);
                respond(server, player, BrewEvents.Response.FAN);
            }
            return InteractionResult.SUCCESS;
        }
        // Copper repairs only on a shift-click or with an empty bin; otherwise it falls through
        // and is tried as an ingredient.
        if (stack.is(Items.COPPER_INGOT) && (player.isShiftKeyDown() || items.isEmpty())) {
            return repair(player, stack);
        }
        // Everything else counts as an ingredient, a pill for the turning vessel or an adjunct;
        // insert sorts it out.
        return insert(server, player, stack);
    }

    public InteractionResult useEmpty(Player player) {
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.PASS;
        }
        // Clicks with an empty hand take the first case that applies: collecting output, lit
        // controls, taking back the turning pills, taking back the last ingredient, then a status
        // line.
        if (!output.isEmpty()) {
            long left = ownedUntil - server.getGameTime();
            if (outputOwner != null && left > 0 && !player.getUUID().equals(outputOwner)) {
                // The claim's remaining ticks are shown as seconds rounded up: 21 ticks left reads
                // as 2 seconds.
                say(player, "murimcraft.furnace.owned", (left + 19) / 20);
                return InteractionResult.SUCCESS;
            }
            ItemStack out = output;
            output = ItemStack.EMPTY;
            if (!player.getInventory().add(out)) {
                // A full inventory drops the output at the player instead of keeping it in the
                // furnace.
                player.drop(out, false, net.minecraft.util.Prediction.PREDICTED);
            }
            setChanged();
            return InteractionResult.SUCCESS;
        }
        if (lit()) {
            // While lit, a shift-click vents. A cultivator at or past the qi-fire realm presses
            // qi, and anyone else only reads the heat.
            if (player.isShiftKeyDown()) {
                model.vent();
                server.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 1.2f);
                respond(server, player, BrewEvents.Response.VENT);
            } else if (player instanceof ServerPlayer sp
                    && MurimAttachments.get(sp).realm() >= rules().qiFire().realm()) {
                qiFire(server, sp);
            } else {
                say(player, "murimcraft.furnace.heat", Math.round(model.heat));
            }
            return InteractionResult.SUCCESS;
        }
        // The pills come back only once the bin is empty, so shift-clicks return the herbs one at
        // a time before the vessel itself.
        if (player.isShiftKeyDown() && items.isEmpty() && !turning.isEmpty()) {
            ItemStack back = this.turning;
            this.turning = ItemStack.EMPTY;
            if (!player.getInventory().add(back)) {
                player.drop(back, false, net.minecraft.util.Prediction.PREDICTED);
            }
            setChanged();
            sync();
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown() && !items.isEmpty()) {
            // Last in, first out: the most recent ingredient comes back.
            Inserted last = items.remove(items.size() - 1);
            var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getValue(last.item());
            ItemStack back = new ItemStack(item);
            // An age bracket is written for herbs and for any item whose bracket is not 1, so a
            // plain item at bracket 1 comes back without an age component; the prep is always
            // written back.
            if (last.bracket() != 1 || item instanceof HerbItem) {
                HerbAge.with(back, last.bracket());
            }
            HerbPrep.with(back, last.prep());
            if (!player.getInventory().add(back)) {
                player.drop(back, false, net.minecraft.util.Prediction.PREDICTED);
            }
            setChanged();
            sync();
            return InteractionResult.SUCCESS;
        }
        // Shows item count, durability out of maximum, and fuel in whole seconds (ticks divided by
        // 20).
        say(player, "murimcraft.furnace.status", items.size(), durability(), maxDurability(), fuel / 20);
        return InteractionResult.SUCCESS;
    }

    /** A cultivator presses qi into the fire: the heat jumps to the phase target at a qi
     *  cost that grows with each burst in the same phase. Presses closer together than
     *  {@link #QI_FIRE_PRESS_GAP} ticks are ignored. */
    public void qiFire(ServerLevel server, ServerPlayer player) {
        FurnaceBrew b = brew;
        // A rote refuses presses, and so does an unlit furnace or one with no brew.
        if (b == null || !lit() || rote()) {
            return; // the rote is not watched, so it answers to no hand
        }
        AlchemyRules.QiFire rule = rules().qiFire();
        Cultivation c = MurimAttachments.get(player);
        long now = server.getGameTime();
        if (c.realm() < rule.realm()) {
            return;
        }
        // The realm check comes first, then the press timing, then deviation; only then is the
        // heat compared with the target.
        boolean held = now - lastQiPress <= QI_FIRE_PRESS_GAP;
        lastQiPress = now;
        if (held) {
            return;
        }
        if (c.deviating(now)) {
            say(player, "murimcraft.furnace.qi_fire_deviation");
            return;
        }
        // Already at the target: there is nothing to press, unless a non-yin condense
        // event is asking for added heat.
        float lift = events == null ? 0f : events.lift();
        // The target is the middle of the band plus any event lift. Heat within 0.5 below it
        // counts as reached, so with a band of 100 to 140 and no lift, heat 119.6 reports steady.
        float target = (b.lo() + b.hi()) / 2f + lift;
        var open = events == null ? null : events.active();
        boolean asked = open != null && open.kind == BrewEvents.Kind.CONDENSE && !events.yin();
        if (model.heat >= target - 0.5f && !asked) {
            say(player, "murimcraft.furnace.qi_fire_steady");
            return;
        }
        // The burst count starts again in each new phase, so the first press of a phase is always
        // priced at rule.cost(0).
        if (qiBurstPhase != b.phaseIndex()) { // the cost climbs only within this phase
            qiBurstPhase = b.phaseIndex();
            qiBursts = 0;
        }
        // The price is a fraction of the player's inner qi, and that fraction comes from the rules
        // for the current burst count.
        float cost = c.innerQi() * rule.cost(qiBursts);
        // qi is only spent when the fire actually answers
        if (!Circulation.require(player, Circulation.Use.FURNACE)) {
            return;
        }
        // A price of zero or less is refused like an empty pool, so no press is ever free.
        if (c.qi() < cost || cost <= 0) {
            say(player, "murimcraft.furnace.qi_fire_empty");
            return;
        }
        MurimAttachments.update(player, m -> m.withQi(m.qi() - cost));
        if (owner != null && !owner.equals(player.getUUID())) {
            // Only a player other than the owner is added; a brew with no owner records no
            // helpers.
            helpers.add(player.getUUID()); // a helper, credited when the brew finishes
        }
        qiBursts++;
        // The heat is only ever raised here, never lowered; a condense event may ask for a press
        // even when the heat is already above target.
        if (model.heat < target) {
            // raise the heat to the target at once
            model.heat = target;
            // and raise the burn so the fire's equilibrium sits near the target
            // instead of sagging back
            float base = model.equilibrium(sourceHeat, fuel > 0) - model.burn * 20f;
            model.burn = Math.min(2.5f, Math.max(model.burn, (target - base) / 20f));
        }
        if (heldHeat >= 0) {
            // A held heat would otherwise pin the model back to the old value on the next tick.
            heldHeat = model.heat; // the press answers at once, hold or no hold
        }
        if (c.realm() >= rule.steadyRealm()) {
            // The steady window is rule.steadySeconds turned into ticks and counted from this
            // press.
            steadyUntil = now + Math.round(rule.steadySeconds() * 20f);
        }
        respond(server, player, BrewEvents.Response.QI);
        // a ring of soul fire around the vessel
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 0.5,
                z = worldPosition.getZ() + 0.5;
        for (int i = 0; i < 12; i++) {
            double a = i / 12.0 * Math.PI * 2;
            server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x + Math.cos(a) * 0.6,
                    y - 0.3, z + Math.sin(a) * 0.6, 1, 0, 0.05, 0, 0.02);
        }
        server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y + 0.5, z, 6, 0.15, 0.1, 0.15, 0.03);
        server.playSound(null, worldPosition, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.4f,
                1.6f + 0.1f * Math.min(qiBursts, 4));
        // The burst count is already raised, so the percentage shown is the price of the next
        // press.
        say(player, "murimcraft.furnace.qi_fire_burst",
                Math.round(rule.cost(qiBursts) * 100));
    }

    /// Answers the open brew event with a player's action; a catch chimes and tells
    /// the player which event was caught.
    private void respond(ServerLevel server, Player player, BrewEvents.Response r) {
        // Without events there is nothing to answer, and a response that catches no event gives no
        // feedback.
        if (events == null) {
            return;
        }
        var caught = events.respond(r);
        if (caught == null) {
            return;
        }
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1.0,
                z = worldPosition.getZ() + 0.5;
        server.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 1f, caught == BrewEvents.Kind.CONDENSE ? 1.8f : 1.2f);
        server.sendParticles(ParticleTypes.END_ROD, x, y, z, 14, 0.25, 0.3, 0.25, 0.04);
        // The message key ends with the caught kind's name in lower case.
        say(player, "murimcraft.furnace.event_caught." + caught.name().toLowerCase(
                java.util.Locale.ROOT));
        setChanged();
    }

    private InteractionResult repair(Player player, ItemStack stack) {
        // A lit furnace cannot be repaired, and the copper is kept.
        if (lit()) {
            return InteractionResult.SUCCESS;
        }
        BlockState state = getBlockState();
        // A cracked furnace has its crack mended first and gains no durability from that ingot;
        // one more ingot then restores durability.
        if (state.getValue(PillFurnaceBlock.CRACKED)) {
            level.setBlock(worldPosition, state.setValue(PillFurnaceBlock.CRACKED, false), 3);
        } else {
            if (durability() >= maxDurability()) {
                say(player, "murimcraft.furnace.repair_not_needed");
                return InteractionResult.SUCCESS;
            }
            // Clamped at the maximum: a clay furnace at 25 of 30 goes to 30, not 35.
            durability = Math.min(maxDurability(), durability() + REPAIR);
        }
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        level.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.4f);
        setChanged();
        return InteractionResult.SUCCESS;
    }

    private Inserted record(ServerLevel server, ItemStack stack,
            AlchemyRecipes.@Nullable Known known) {
        // Turns a stack into an Inserted record that keeps the heat at insertion, the bracket, the
        // potency, the herb's element, whether it came in on time, and its prep.
        Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(stack.getItem());
        Optional<Herb> herb = Herbs.of(server.registryAccess(), stack.getItem());
        // a beast core is not a herb: its bracket reads as quality, not age, and potency
        // rides that same quality
        boolean core = stack.is(MurimItems.BEAST_CORE.get());
        // For a beast core the bracket field holds its quality; for anything else it holds the
        // herb's age bracket.
        int bracket = core ? com.syrobex.murimcraft.world.BeastCoreItem.quality(stack)
                : HerbAge.of(stack);
        // Items that are neither a registered herb nor a core get no potency.
        float potency = herb.isPresent() || core ? HerbAge.potency(bracket) : 0f;
        int timed = 0;
        // Timing is judged only against a known recipe, which insert supplies only during a lit
        // brew. It gives 1 inside an auxiliary's window, -1 outside, and 0 when no timed auxiliary
        // names this item. If several match, the last one wins.
        if (known != null) {
            for (AlchemyRecipe.Aux a : known.recipe().aux()) {
                if (a.item().equals(id) && a.timed()) {
                    boolean in = brew != null
                            && brew.phaseIndex() == a.phase().get()
                            && brew.phaseElapsed() >= a.from()
                            && brew.phaseElapsed() <= a.to();
                    timed = in ? 1 : -1;
                }
            }
        }
        return new Inserted(id, bracket, model.heat, potency,
                herb.map(Herb::element), timed,
                HerbPrep.of(stack));
    }

    private InteractionResult insert(ServerLevel server, Player player, ItemStack stack) {
        // Order matters: a full output or a running pill night blocks everything, then the turning
        // vessel is tried, then normal placement, and a lit brew's refusal falls back to an
        // adjunct.
        boolean lit = lit();
        if (!output.isEmpty()) {
            say(player, "murimcraft.furnace.output_full");
            return InteractionResult.SUCCESS;
        }
        if (night != null) {
            say(player, "murimcraft.furnace.night_busy");
            return InteractionResult.SUCCESS;
        }
        // nine turns: a finished pill loads the turning vessel first
        var pillOf = turnRecipe(server, stack);
        // A finished pill loads the vessel only while cold, and only into an empty bin or a vessel
        // that is already loaded; otherwise it is tried as an ordinary ingredient.
        if (pillOf != null && !lit && (items.isEmpty() || !turning.isEmpty())) {
            return loadTurning(server, player, stack);
        }
        if (!turning.isEmpty()) {
            return turnHerb(server, player, stack, lit);
        }
        List<AlchemyRecipes.Known> all = AlchemyRecipes.all(server.registryAccess());
        // Only while lit is the running recipe looked up, so that placement and timing check
        // against it alone.
        AlchemyRecipes.Known active = lit && recipeId != null
                ? all.stream().filter(k -> k.id().equals(recipeId)).findFirst().orElse(null)
                : null;
        // A rote takes no late ingredients or adjuncts.
        if (lit && rote()) {
            say(player, "murimcraft.furnace.rote_busy");
            return InteractionResult.SUCCESS;
        }
        Inserted next = lit ? record(server, stack, active) : record(server, stack, null);
        int max = maxSets();
        // Lit, only the running recipe may place the item, and a lost recipe refuses it outright.
        // Cold, any recipe for this tier may take it. A negative set means refused; otherwise it
        // is the set the item joins, within the batch limit.
        int set = lit
                ? (active == null ? -1
                    : AlchemyRecipes.place(List.of(active), tier(), items, next, true, max))
                : AlchemyRecipes.place(all, tier(), items, next, false, max);
        // refused during a live brew: try it as an adjunct before refusing
        if (set < 0 && lit && brew != null) {
            InteractionResult adjunct = adjunct(server, player, stack, next);
            if (adjunct != null) {
                return adjunct;
            }
        }
        if (set < 0) {
            // The refusal message tells three cases apart: an item that starts no recipe, a herb
            // with a nature offered to a cold furnace, and any other misfit.
            boolean herb = !lit && !items.isEmpty()
                    && PillTraits
                    .natureOf(server.registryAccess(), stack.getItem()).isPresent();
            say(player, items.isEmpty() ? "murimcraft.furnace.refused_first"
                    : herb ? "murimcraft.furnace.adjunct_unlit"
                    : "murimcraft.furnace.refused");
            return InteractionResult.SUCCESS;
        }
        // When a cold placement lands in a set above the last item's set, a new batch set has
        // begun; the message shows it counting from 1, for example set 2 of 3.
        boolean newSet = !lit && !items.isEmpty()
                && set > items.get(items.size() - 1).set();
        items.add(next.withSet(set));
        if (newSet) {
            say(player, "murimcraft.furnace.set_started", set + 1, max);
        }
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        server.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.4f, 1.5f);
        setChanged();
        sync();
        return InteractionResult.SUCCESS;
    }

    /// The adjunct path behind the refusal: a herb with a nature goes into the live brew,
    /// caught if inside its window, up to the slots the tier and rank grant per set.
    /// Null when the stack has no nature or no brew is running.
    private @Nullable InteractionResult adjunct(ServerLevel server, Player player,
            ItemStack stack, Inserted next) {
        // Capacity is the slots for this tier and rank times the batch's sets: 2 slots and 3 sets
        // allow 6 adjuncts. An item past that is refused and kept.
        Optional<Identifier> nature = PillTraits
                .natureOf(server.registryAccess(), stack.getItem());
        if (nature.isEmpty() || brew == null) {
            return null;
        }
        AlchemyRules.Adjuncts rules = rules().adjuncts();
        AlchemistMastery mastery = AlchemistAttachments.mastery(player);
        int slots = rules.slots(tier(), mastery.rank());
        long used = items.stream().filter(Inserted::isAdjunct).count();
        // Every adjunct already in counts against the capacity, whether it was caught or missed.
        if (used >= (long) slots * sets) {
            say(player, "murimcraft.furnace.adjunct_full", slots,
                    Component.translatable(AlchemistMastery.rankKey(mastery.rank())));
            return InteractionResult.SUCCESS;
        }
        // Whether the adjunct is caught depends only on the brew's position against the rules'
        // window when it goes in.
        boolean caught = rules.inWindow(brew.phases(), brew.phaseIndex(), brew.phaseElapsed());
        int same = (int) items.stream()
                .filter(i -> i.isAdjunct() && i.item().equals(next.item())).count();
        // Copies of the same adjunct go to the sets in turn: with 2 sets the first copy goes to
        // set 0, the second to set 1, the third back to set 0.
        items.add(next.withSet(same % Math.max(1, sets)).asAdjunct(caught));
        // The nature is named only when the player has already discovered it.
        Component name = Component.translatable(mastery.discovered(nature.get().toString())
                ? HerbNature.nameKey(nature.get()) : "murimcraft.nature.unknown");
        say(player, caught ? "murimcraft.furnace.adjunct_in" : "murimcraft.furnace.adjunct_missed",
                name);
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        server.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS,
                0.5f, caught ? 1.8f : 0.7f);
        if (caught) {
            server.sendParticles(ParticleTypes.ENCHANT, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5,
                    10, 0.2, 0.15, 0.2, 0.3);
        }
        setChanged();
        sync();
        return InteractionResult.SUCCESS;
    }

    /// Every adjunct put in, with whether it was caught in its window, for the scorer.
    private List<PillTraits.Adjunct> adjuncts(ServerLevel server) {
        // Items whose id no longer resolves to a herb are skipped. An adjunct counts as caught
        // when its mark is above zero.
        List<PillTraits.Adjunct> out = new ArrayList<>();
        for (Inserted i : items) {
            if (!i.isAdjunct()) {
                continue;
            }
            Herbs.lookup(server.registryAccess(), i.item()).ifPresent(h ->
                    out.add(new PillTraits.Adjunct(h.nature(), i.bracket(), i.adjunct() > 0)));
        }
        return out;
    }

    /** The recipe whose result is this elixir, or null for anything else. */
    private static AlchemyRecipes.@Nullable Known turnRecipe(ServerLevel server, ItemStack stack) {
        // Only elixirs qualify, and the first recipe whose result matches is used.
        if (stack.isEmpty() || !(stack.getItem() instanceof ElixirItem)) {
            return null;
        }
        Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(stack.getItem());
        for (AlchemyRecipes.Known k : AlchemyRecipes.all(server.registryAccess())) {
            if (k.recipe().result().equals(id)) {
                return k;
            }
        }
        return null;
    }

    private static int turnsOf(ItemStack stack) {
        // Pills without the turns component count as never turned.
        return stack.getOrDefault(MurimItems.PILL_TURNS.get(), 0);
    }

    /// Loads pills into the turning vessel, up to the furnace's sets times the pills per
    /// set; NineTurns decides which pills may go in.
    private InteractionResult loadTurning(ServerLevel server, Player player, ItemStack stack) {
        // The NineTurns rules decide whether this pill may join the vessel, given its grade,
        // turns, the furnace's grade cap and whether it matches what is already loaded.
        AlchemyRules.Turns t = rules().turns();
        boolean same = turning.isEmpty() || ItemStack.isSameItemSameComponents(turning, stack);
        var refusal = com.syrobex.murimcraft.alchemy.divine.NineTurns.canLoad(
                com.syrobex.murimcraft.alchemy.PillGrade.of(stack), turnsOf(stack),
                gradeCap(), same, t);
        if (refusal != com.syrobex.murimcraft.alchemy.divine.NineTurns.Refusal.OK) {
            say(player, refusal.key(),
                    Component.translatable(com.syrobex.murimcraft.alchemy.PillGrade
                            .nameKey(gradeCap())));
            return InteractionResult.SUCCESS;
        }
        // The vessel holds the batch limit times the pills per set, and a partial stack is taken:
        // with a limit of 2, 3 pills per set and 4 loaded, 2 are taken from a stack of 5.
        int room = maxSets() * t.pills() - turning.getCount();
        int take = Math.min(stack.getCount(), room);
        if (take <= 0) {
            say(player, "murimcraft.furnace.turn_full", maxSets() * t.pills());
            return InteractionResult.SUCCESS;
        }
        // The vessel is remade from the incoming stack; since only matching pills pass the load
        // check, nothing differs but the count.
        turning = stack.copyWithCount(turning.getCount() + take);
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(take);
        }
        say(player, "murimcraft.furnace.turn_loaded", turning.getCount(),
                com.syrobex.murimcraft.alchemy.divine.NineTurns.sets(turning.getCount(), t),
                t.pills());
        server.playSound(null, worldPosition, SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.BLOCKS, 0.6f, 1.4f);
        setChanged();
        sync();
        return InteractionResult.SUCCESS;
    }

    /// While the vessel is cold, only the turning recipe's main herb goes in, one per set.
    private InteractionResult turnHerb(ServerLevel server, Player player,
            ItemStack stack, boolean lit) {
        AlchemyRecipes.Known k = turnRecipe(server, turning);
        // A lit vessel or a vessel with no matching recipe takes no herbs.
        if (lit || k == null) {
            say(player, "murimcraft.furnace.rote_busy");
            return InteractionResult.SUCCESS;
        }
        // Only the turning recipe's main item is accepted, and the refusal names it.
        if (!net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(stack.getItem()).equals(k.recipe().main().item())) {
            say(player, "murimcraft.furnace.turn_herb",
                    Component.translatable(net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getValue(k.recipe().main().item()).getDescriptionId()));
            return InteractionResult.SUCCESS;
        }
        int sets = com.syrobex.murimcraft.alchemy.divine.NineTurns.sets(turning.getCount(),
                rules().turns());
        // One main herb per set of pills, at least one even before a full set is loaded.
        if (items.size() >= Math.max(1, sets)) {
            say(player, "murimcraft.furnace.turn_herbs_full", Math.max(1, sets));
            return InteractionResult.SUCCESS;
        }
        items.add(record(server, stack, null));
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        server.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.4f, 1.5f);
        setChanged();
        sync();
        return InteractionResult.SUCCESS;
    }

    /// Lights a loaded turning vessel: it needs whole sets of pills and one main herb
    /// per set.
    private boolean igniteTurn(ServerLevel server, @Nullable Player who) {
        // Ignition for the vessel follows the same steps as ignite with a different setup: no room
        // bonus, no discovery, phases from NineTurns and a sets count taken from the pills.
        AlchemyRules rules = rules();
        AlchemyRules.Turns t = rules.turns();
        AlchemyRecipes.Known known = turnRecipe(server, turning);
        int sets = com.syrobex.murimcraft.alchemy.divine.NineTurns.sets(turning.getCount(), t);
        if (known == null) {
            return false;
        }
        // The pill count must be a whole multiple of the pills per set; a partial set refuses to
        // light.
        if (sets <= 0 || turning.getCount() % t.pills() != 0) {
            if (who != null) {
                say(who, "murimcraft.furnace.turn_count", t.pills());
            }
            return false;
        }
        // One main herb is needed per set; the message says how many are still missing.
        if (items.size() < sets) {
            if (who != null) {
                say(who, "murimcraft.furnace.turn_needs_herb", sets - items.size(),
                        Component.translatable(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getValue(known.recipe().main().item()).getDescriptionId()));
            }
            return false;
        }
        recipeId = known.id();
        helpers.clear();
        this.sets = sets;
        roteGrade = -1;
        discovering = false;
        room = 0;
        sourceRead(server);
        brewFire = fire;
        // Brew speed factor: 1.0, 1.15 or 1.3 for tiers 1, 2 and 3, times 0.8 if cracked, plus the
        // fire's purity. A cracked bronze furnace on a fire of purity 0.1 gives 1.15 × 0.8 + 0.1 =
        // 1.02.
        float factor = (tier() == 1 ? 1f : tier() == 2 ? 1.15f : 1.3f)
                * (getBlockState().getValue(PillFurnaceBlock.CRACKED) ? 0.8f : 1f)
                + brewFire.purity();
        List<FurnaceBrew.Phase> phases = com.syrobex.murimcraft.alchemy.divine.NineTurns
                .phases(known.recipe().brewPhases(), t);
        // The seed mixes position and game time, so furnaces lit on the same tick still differ.
        long seed = worldPosition.asLong() ^ server.getGameTime();
        events = planEvents(rules, phases, seed);
        brew = new FurnaceBrew(phases, factor,
                sourceDrift * (tier() == 3 ? 0.5f : 1f) * events.drift(), seed);
        qiBursts = 0;
        qiBurstPhase = -1;
        scorched = false;
        warned = 0;
        owner = who == null ? null : who.getUUID();
        if (who != null) {
            say(who, "murimcraft.furnace.turn_started", turning.getCount());
        }
        server.setBlock(worldPosition, getBlockState().setValue(PillFurnaceBlock.LIT, true)
                .setValue(PillFurnaceBlock.HEAT_BAND, FurnaceModel.band(model.heat)), 3);
        server.playSound(null, worldPosition, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.8f, 1.3f);
        setChanged();
        return true;
    }

    /// Ends a nine-turn brew: NineTurns judges the outcome from the brew's quality; a
    /// failure leaves only dregs.
    private void finishTurn(ServerLevel server) {
        // The events settle their scorecard against the model before quality is read. A scorched
        // brew, or no brew at all, counts as quality 0.
        FurnaceBrew b = brew;
        BrewEvents ev = events;
        if (ev != null) {
            ev.finish(model);
        }
        AlchemyRules.Turns t = rules().turns();
        AlchemyRecipes.Known known = turnRecipe(server, turning);
        float quality = b == null || scorched ? 0f
                : com.syrobex.murimcraft.alchemy.divine.NineTurns.quality(b,
                ev == null ? 0f : ev.purityBonus());
        int grade = com.syrobex.murimcraft.alchemy.PillGrade.of(turning);
        int turns = turnsOf(turning);
        // NineTurns gets the sets, the pills' current grade and turns, the grade cap and the
        // quality, and returns whether it worked, the pill count, the new grade and the new turns.
        var outcome = com.syrobex.murimcraft.alchemy.divine.NineTurns.outcome(sets, grade,
                turns, gradeCap(), quality, t);
        ServerPlayer who = owner == null ? null
                : server.getPlayerByUUID(owner) instanceof ServerPlayer sp ? sp : null;
        ItemStack out;
        if (outcome.ok()) {
            // A success keeps the loaded pills' other components and writes the new grade and
            // turns; a failure leaves one or two dregs.
            out = turning.copyWithCount(outcome.count());
            com.syrobex.murimcraft.alchemy.PillGrade.with(out, outcome.grade());
            out.set(MurimItems.PILL_TURNS.get(), outcome.turns());
        } else {
            out = new ItemStack(AlchemyItems.PILL_DREGS.get(),
                    1 + server.getRandom().nextInt(2));
        }
        // The loaded stack is kept here because reset empties the vessel, and the result message
        // still needs its name.
        ItemStack before = turning;
        reset(server);
        output = out;
        outputOwner = who == null ? null : who.getUUID();
        ownedUntil = server.getGameTime() + PillPrices.get(server.registryAccess()).ownedSeconds() * 20L;
        // Wear is clamped at zero here, and this path never breaks the furnace.
        durability = Math.max(0, durability() - 1);
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1.1,
                z = worldPosition.getZ() + 0.5;
        if (outcome.ok()) {
            server.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 1.2f, 1.2f);
            server.sendParticles(ParticleTypes.END_ROD, x, y, z, 24, 0.25, 0.3, 0.25, 0.05);
            for (int i = 0; i < 16; i++) {
                double a = i / 16.0 * Math.PI * 2;
                server.sendParticles(new DustParticleOptions(0xFFE7A0, 1.2f),
                        x + Math.cos(a) * 0.8, y, z + Math.sin(a) * 0.8, 1, 0, 0.02, 0, 0);
            }
        } else {
            server.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1f, 0.7f);
            server.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 12, 0.2, 0.2, 0.2, 0.02);
        }
        // The report and the award need the owner online and the recipe still known. A failure is
        // awarded as grade -1 at full point scale and never teaches.
        if (who != null && known != null) {
            Component name = before.getHoverName();
            if (outcome.ok()) {
                who.sendSystemMessage(Component.translatable("murimcraft.furnace.turned", name,
                        outcome.count(),
                        Component.translatable(com.syrobex.murimcraft.alchemy.PillGrade
                                .nameKey(outcome.grade())),
                        Component.translatable("murimcraft.pill_turns." + outcome.turns()),
                        Math.round(quality * 100)));
            } else {
                who.sendSystemMessage(Component.translatable(
                        "murimcraft.furnace.turn_failed", name, Math.round(quality * 100),
                        Math.round(t.minQuality() * 100)));
            }
            award(who, known, known.id().getPath(), outcome.ok() ? outcome.grade() : -1,
                    false, 1f);
        }
        setChanged();
    }

    /// Opens a pill night on a filled, unlit furnace. Returns a refusal key, or null once
    /// the furnace is lit for the night.
    public @Nullable String beginNight(ServerLevel server, ServerPlayer who,
            com.syrobex.murimcraft.alchemy.divine.PillNight n) {
        // Refusals come in order: already burning or in a night, then contents that are not a
        // plain full bin, then a bin that matches no recipe. The key of the first one is returned.
        if (lit() || night != null) {
            return "murimcraft.pill_mirror.refuse.burning";
        }
        if (!turning.isEmpty() || !output.isEmpty() || items.isEmpty()) {
            return "murimcraft.pill_mirror.refuse.incomplete";
        }
        AlchemyRecipes.Known known = AlchemyRecipes.resolve(
                AlchemyRecipes.all(server.registryAccess()), tier(), items);
        if (known == null) {
            return "murimcraft.pill_mirror.refuse.no_recipe";
        }
        AlchemyRules rules = rules();
        recipeId = known.id();
        helpers.clear();
        // A night always brews one set, and its factor ignores cracks.
        sets = 1;
        roteGrade = -1;
        discovering = false;
        room = roomBonus(server, who);
        sourceRead(server);
        brewFire = fire;
        float factor = (tier() == 1 ? 1f : tier() == 2 ? 1.15f : 1.3f) + brewFire.purity();
        List<FurnaceBrew.Phase> phases = com.syrobex.murimcraft.alchemy.divine.NineTurns
                .divine(known.recipe().brewPhases(), rules.night().turnSeconds());
        long seed = worldPosition.asLong() ^ server.getGameTime();
        // Event elements come from every ingredient here, not only the first set as in planEvents.
        List<com.syrobex.murimcraft.data.ElementTable.Element> herbs = new ArrayList<>();
        for (Inserted i : items) {
            i.element().ifPresent(herbs::add);
        }
        events = BrewEvents.nineTurns(rules.events(), phases,
                BrewEvents.yin(herbs), seed);
        // A night's drift is the source's drift halved whatever the tier, with no event drift
        // factor.
        brew = new FurnaceBrew(phases, factor, sourceDrift * 0.5f, seed);
        qiBursts = 0;
        qiBurstPhase = -1;
        scorched = false;
        warned = 0;
        owner = who.getUUID();
        night = n;
        server.setBlock(worldPosition, getBlockState().setValue(PillFurnaceBlock.LIT, true)
                .setValue(PillFurnaceBlock.HEAT_BAND, FurnaceModel.band(model.heat)), 3);
        setChanged();
        return null;
    }

    /// Ends a pill night, putting its result in the output, held for the alchemist.
    public void endNight(ServerLevel server, ItemStack out) {
        // Without a night record the brew's owner takes the claim.
        UUID alchemist = night == null ? owner : night.alchemist;
        night = null;
        reset(server);
        output = out;
        outputOwner = alchemist;
        ownedUntil = server.getGameTime()
                + PillPrices.get(server.registryAccess()).ownedSeconds() * 20L;
        // Wear is clamped at 1, so ending a night never wears the furnace out.
        durability = Math.max(1, durability() - 1);
        setChanged();
        sync();
    }

    public boolean ignite(ServerLevel server, @Nullable Player who) {
        return ignite(server, who, false);
    }

    /** Lights the bin's contents. {@code byRote} brews a recipe the player has mastered
     *  without events or drift, at a grade set by mastery, if the fuel covers the brew. */
    public boolean ignite(ServerLevel server, @Nullable Player who, boolean byRote) {
        // Refusal order: already lit, then a loaded vessel with free output goes to its own
        // ignition, then an empty bin, a full output, and no matching recipe.
        if (lit()) {
            return false;
        }
        // a loaded turning vessel takes its own ignition
        if (!turning.isEmpty() && output.isEmpty()) {
            return igniteTurn(server, who);
        }
        if (items.isEmpty()) {
            if (who != null) {
                say(who, "murimcraft.furnace.empty");
            }
            return false;
        }
        if (!output.isEmpty()) {
            if (who != null) {
                say(who, "murimcraft.furnace.output_full");
            }
            return false;
        }
        List<AlchemyRecipes.Known> all = AlchemyRecipes.all(server.registryAccess());
        AlchemistMastery mastery = who == null ? null : AlchemistAttachments.mastery(who);
        AlchemyRecipes.Known known = AlchemyRecipes.resolve(all, tier(), items);
        if (known == null) {
            if (who != null) {
                say(who, "murimcraft.furnace.refused");
            }
            return false;
        }
        // The batch is split by set index. With more than one set, every set must complete the
        // recipe on its own, and the message names the first incomplete set counting from 1.
        List<List<Inserted>> batch = AlchemyRecipes.sets(items);
        for (int s = 0; batch.size() > 1 && s < batch.size(); s++) {
            if (!AlchemyRecipes.complete(known.recipe(), batch.get(s))) {
                if (who != null) {
                    say(who, "murimcraft.furnace.set_incomplete", s + 1);
                }
                return false;
            }
        }
        AlchemyRules rules = rules();
        String key = known.id().getPath();
        int rote = -1;
        if (byRote) {
            // A rote needs enough brews of this recipe and a good enough best at the player's
            // rank; the refusal shows progress clamped to the requirement.
            int brews = mastery == null ? 0 : mastery.familiarityOf(key);
            int best = mastery == null ? -1 : mastery.bestOf(key);
            if (mastery == null || !rules.roteReady(brews, best, mastery.rank())) {
                if (who != null) {
                    say(who, "murimcraft.furnace.rote_not_ready", Math.min(brews, rules.rote().brews()), rules.rote().brews(),
                            bestName(best), net.minecraft.network.chat.Component
                            .translatable(PillGrade.nameKey(rules.rote().minBest())));
                }
                return false;
            }
            // the fuel must cover the whole brew before a rote may be called
            int need = java.lang.Math.round(new FurnaceBrew(
                    known.recipe().brewPhases(), 1f, 0f, 0L).totalSeconds() * 20f);
            if (fuel < need) {
                say(who, "murimcraft.furnace.rote_fuel", (need + 19) / 20, fuel / 20);
                return false;
            }
            // The rote grade comes from the best grade and rank, capped by this furnace's grade
            // cap.
            rote = rules.roteGrade(best, mastery.rank(), gradeCap());
        }
        recipeId = known.id();
        helpers.clear();
        this.sets = batch.size();
        roteGrade = rote;
        // Discovery is judged only for a known lighter; an ignition without a player never
        // teaches.
        discovering = mastery != null && !mastery.knows(key);
        room = roomBonus(server, who);
        sourceRead(server);
        // brew speed: the tier's factor, lowered when cracked, plus the fire's purity
        brewFire = fire;
        float factor = (tier() == 1 ? 1f : tier() == 2 ? 1.15f : 1.3f)
                * (getBlockState().getValue(PillFurnaceBlock.CRACKED) ? 0.8f : 1f)
                + brewFire.purity();
        // The rules narrow the recipe's phases for this tier and batch size.
        List<FurnaceBrew.Phase> phases = rules.narrow(known.recipe().brewPhases(),
                tier(), this.sets);
        long seed = worldPosition.asLong() ^ server.getGameTime();
        // A rote gets an empty event plan and zero drift, so its brew runs on the band's middle
        // with nothing to answer.
        events = rote >= 0
                ? BrewEvents.none(rules.events())
                : planEvents(rules, phases, seed);
        // Drift is the source's drift, halved at tier 3, times the rules' drift for tier and batch
        // size, times the events' factor.
        float drift = rote >= 0 ? 0f
                : sourceDrift * (tier() == 3 ? 0.5f : 1f)
                * rules.drift(tier(), this.sets) * events.drift();
        brew = new FurnaceBrew(phases, factor, drift, seed);
        qiBursts = 0;
        qiBurstPhase = -1;
        if (rote >= 0 && who != null) {
            say(who, "murimcraft.furnace.rote_started",
                    Component.translatable(PillGrade.nameKey(rote)));
        }
        scorched = false;
        warned = 0;
        owner = who == null ? null : who.getUUID();
        // Lighting sets the heat band from the heat the model already has, so a warm furnace shows
        // its band at once.
        BlockState lit = getBlockState().setValue(PillFurnaceBlock.LIT, true)
                .setValue(PillFurnaceBlock.HEAT_BAND, FurnaceModel.band(model.heat));
        server.setBlock(worldPosition, lit, 3);
        server.playSound(null, worldPosition, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.8f, 1.0f);
        setChanged();
        return true;
    }

    /// Plans the brew's events from the first set's herb elements and the fire's element.
    private BrewEvents planEvents(AlchemyRules rules, List<FurnaceBrew.Phase> phases, long seed) {
        // Elements of first-set ingredients plus the fire's element decide which events can occur.
        // Yin is judged from the herbs alone, and the first ingredient's bracket is the main
        // bracket, 0 for an empty bin.
        java.util.EnumSet<com.syrobex.murimcraft.data.ElementTable.Element> present =
                java.util.EnumSet.noneOf(com.syrobex.murimcraft.data.ElementTable.Element.class);
        List<com.syrobex.murimcraft.data.ElementTable.Element> herbs = new ArrayList<>();
        for (Inserted i : items) {
            if (i.set() != 0) {
                continue;
            }
            i.element().ifPresent(e -> { present.add(e); herbs.add(e); });
        }
        brewFire.element().ifPresent(present::add);
        int mainBracket = items.isEmpty() ? 0 : items.get(0).bracket();
        return BrewEvents.plan(rules.events(), phases, present, mainBracket,
                BrewEvents.yin(herbs), seed);
    }

    private float roomBonus(ServerLevel server, @Nullable Player who) {
        // Below the threshold, or with no fire-element lighter, the bonus is 0 or 0.05; a lighter
        // whose combat element is fire gets 0.10.
        if (FengShui.read(server, worldPosition).energy(ElementTable.Element.FIRE) < ROOM_FIRE_ENERGY) {
            return 0f;
        }
        // a fire-element player doubles the room's bonus
        boolean fire = who != null && CombatDamage.element(
                CombatDamage.elements(server), who)
                .filter(e -> e == ElementTable.Element.FIRE).isPresent();
        return fire ? 0.10f : 0.05f;
    }

    private void sourceRead(ServerLevel server) {
        // The heat source is read from the block directly below the furnace.
        fire = HeatSource.at(server, worldPosition.below());
        sourceHeat = fire.heat();
        sourceDrift = fire.drift();
    }

    private void sync() {
        // Flag 3 resends the block so the client gets the update tag, which is the full saved
        // data.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The whole save goes to clients, so a client copy holds the same contents and brew
        // snapshot the server saves.
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  PillFurnaceBlockEntity furnace) {
        // Only the server runs the brew; everything happens in tickLit.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        furnace.tickLit(server);
    }

    /**
     * Heat smoke keyed to the state's HEAT_BAND, with an occasional large puff in the
     * upper bands. State-driven (not brew-driven) so a furnace whose heat was placed
     * directly still breathes.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  PillFurnaceBlockEntity furnace) {
        // The smoke colour comes from the band's table entry. An opaque alpha is added for the
        // entity-effect particle and masked away again for the dust, which takes plain RGB.
        int band = state.getValue(PillFurnaceBlock.HEAT_BAND);
        net.minecraft.util.RandomSource rng = level.getRandom();
        int color = 0xFF00_0000 | FurnaceModel.SMOKE[band];
        // Bands 3 and up puff twice per tick, and roughly one tick in six adds a large smoke
        // cloud.
        int count = band >= 3 ? 2 : 1;
        for (int i = 0; i < count; i++) {
            double x = pos.getX() + 0.5 + (rng.nextDouble() - 0.5) * 0.35;
            double z = pos.getZ() + 0.5 + (rng.nextDouble() - 0.5) * 0.35;
            double y = pos.getY() + 1.0 + rng.nextDouble() * 0.2;
            level.addParticle(
                    new DustParticleOptions(color & 0x00FF_FFFF, 1.5f),
                    x, y, z, 0, 0.06, 0);
            // a second, softer layer in the same colour
            level.addParticle(
                    ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, color),
                    x, y + 0.1, z, 0, 0.05, 0);
        }
        if (band >= 3 && rng.nextInt(6) == 0) {
            level.addParticle(ParticleTypes.LARGE_SMOKE,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 0, 0.05, 0);
        }
    }

    /**
     * The server tick of a lit brew: the heat model steps first, then the brew, the
     * events, the block state and the gauge all read the settled heat.
     */
    public void tickLit(ServerLevel server) {
        // script runs before the brew check, so a capture script can advance even while cold.
        script(server);
        FurnaceBrew b = brew;
        if (b == null || !lit()) {
            return;
        }
        long t0 = com.syrobex.murimcraft.perf.TickTimings.open();
        try {
        long now = server.getGameTime();
        // fuel burns every lit tick
        if (fuel > 0) {
            // Fuel burns one per lit tick and stops at zero.
            fuel -= 1;
        }
        // re-read the heat source every 20 ticks, staggered by position
        if ((now + worldPosition.asLong()) % 20L == 0L) {
            sourceRead(server);
        }
        // All three paths step the model so that burn and fuel still evolve, and only then may the
        // heat be replaced: a rote pins it to the band's middle with no overheat, and a hold pins
        // it to the held value.
        if (roteGrade >= 0) {
            // a rote holds the middle of the band, with no drift
            model.step(sourceHeat, fuel > 0);
            model.heat = (b.lo() + b.hi()) / 2f; // never scorches, never runs away
            model.overheat = 0f;
        } else if (heldHeat >= 0) {
            // a held heat stays where it was set; the model only steps around it
            float keep = heldHeat;
            model.step(sourceHeat, fuel > 0);
            model.heat = keep;
        } else {
            model.step(sourceHeat, fuel > 0);
        }
        // A capture finish ends the brew before the brew itself ticks.
        if (captureFinish > 0 && --captureFinish == 0) {
            finish(server);
            return;
        }
        // steady comes from a recent qi press
        b.setSteady(steadyUntil > now);
        BrewEvents ev = events;
        // an event may lift the target band before the brew reads the heat
        b.setLift(ev == null ? 0f : ev.lift());
        b.tick(model.heat);
        if (ev != null) {
            var started = ev.tick(b.phaseIndex(), b.phaseElapsed(), model.heat, b.lo(), b.hi(), model);
            if (started != null) {
                eventStarts(server, started);
            }
            // Event effects run every fourth tick.
            if (now % 4L == 0L) {
                eventFx(server, ev);
            }
        }
        // the block's heat band follows the heat
        int band = FurnaceModel.band(model.heat);
        BlockState state = getBlockState();
        // The block is only rewritten when the band changes, so a steady heat sends no block
        // updates.
        if (state.getValue(PillFurnaceBlock.HEAT_BAND) != band) {
            server.setBlock(worldPosition, state.setValue(PillFurnaceBlock.HEAT_BAND, band), 3);
        }
        // An explosion ends the tick before warnings, the gauge or the finish, since explode
        // resets the furnace.
        if (model.explodes()) {
            explode(server);
            return;
        }
        warnings(server);
        // Scorching sticks for the rest of the brew even if the heat later falls back.
        if (model.scorched()) {
            scorched = true;
        }
        if (now % GAUGE_TICKS == 0L) {
            gauge(server, b);
        }
        // a pill night takes over the finish: it ticks, and condenses once the brew is done
        var n = night;
        // During a pill night the night's own tick and condense step take the place of finish, and
        // the night may end during its tick.
        if (n != null) {
            com.syrobex.murimcraft.alchemy.divine.PillNight.tick(server, this, n, now);
            if (night == null) {
                return; // the night ended during its tick
            }
            if (b.done()) {
                com.syrobex.murimcraft.alchemy.divine.PillNight.condense(server, this, n, now);
            }
            return;
        }
        if (b.done()) {
            finish(server);
        }
        } finally {
            // The timing section closes on every exit, early returns included.
            com.syrobex.murimcraft.perf.TickTimings.close(com.syrobex.murimcraft.perf.Section.ALCHEMY, t0);
        }
    }

    /// An event begins: a sound for it, and a message to the brew's owner.
    private void eventStarts(ServerLevel server, BrewEvents.Kind kind) {
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1, z = worldPosition.getZ() + 0.5;
        // Only condense, essence and clash have sounds; a clash also bursts the colours of the
        // clashing elements.
        switch (kind) {
            case CONDENSE -> server.playSound(null, worldPosition,
                    SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 0.8f, 1.6f);
            case ESSENCE -> server.playSound(null, worldPosition,
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 0.35f, 1.8f);
            case CLASH -> {
                server.playSound(null, worldPosition,
                        SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.9f, 0.6f);
                server.playSound(null, worldPosition,
                        SoundEvents.LAVA_POP, SoundSource.BLOCKS, 1f, 0.8f);
                clashBurst(server, x, y, z);
            }
            default -> {
            }
        }
        // The owner hears of every event kind, offline owners get nothing, and a yin brew's
        // condense event uses its own message key.
        net.minecraft.world.entity.player.Player p = owner == null ? null
                : server.getPlayerByUUID(owner);
        if (p != null) {
            say(p, "murimcraft.furnace.event." + kind.name().toLowerCase(java.util.Locale.ROOT)
                    + (kind == BrewEvents.Kind.CONDENSE && events != null && events.yin() ? "_yin" : ""));
        }
    }

    /// Bursts the colours of the first pair of present elements where one overcomes the
    /// other; with no such pair, nothing bursts.
    private void clashBurst(ServerLevel server, double x, double y, double z) {
        // Elements come from every ingredient and the brew fire. Pairs are tried in enum order,
        // and only the first ordered pair where the first overcomes the second bursts, 20 dust
        // particles in each colour.
        java.util.EnumSet<com.syrobex.murimcraft.data.ElementTable.Element> present =
                java.util.EnumSet.noneOf(com.syrobex.murimcraft.data.ElementTable.Element.class);
        for (Inserted i : items) {
            i.element().ifPresent(present::add);
        }
        brewFire.element().ifPresent(present::add);
        for (var a : present) {
            for (var b : present) {
                if (!BrewEvents.overcomes(a, b)) {
                    continue;
                }
                for (var e : new com.syrobex.murimcraft.data.ElementTable.Element[] {a, b}) {
                    int color = com.syrobex.murimcraft.fire.FireElement.of(Optional.of(e)).color;
                    server.sendParticles(new DustParticleOptions(color, 1.4f),
                            x, y, z, 20, 0.35, 0.25, 0.35, 0.15);
                }
                return;
            }
        }
    }

    private void eventFx(ServerLevel server, BrewEvents ev) {
        // Only an open condense or essence event shows effects.
        BrewEvents.Event open = ev.active();
        if (open == null) {
            return;
        }
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1, z = worldPosition.getZ() + 0.5;
        long t = server.getGameTime();
        if (open.kind == BrewEvents.Kind.CONDENSE) {
            // rays condensing inward: dusts circling in and falling toward the pot
            for (int k = 0; k < 3; k++) {
                // Three dusts, 120 degrees apart, circle with game time. Over each 20-tick cycle
                // the radius shrinks from 0.9 to 0.235 and the height falls from 0.6 to 0.22 above
                // the top, drawing them in toward the pot.
                double a = t * 0.35 + k * Math.PI * 2 / 3;
                double r = 0.9 - (t % 20) * 0.035;
                server.sendParticles(new DustParticleOptions(0xFFE7A0, 1.1f),
                        x + Math.cos(a) * r, y + 0.6 - (t % 20) * 0.02, z + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            server.sendParticles(ParticleTypes.END_ROD, x, y + 0.15, z, 1, 0.1, 0.05, 0.1, 0.005);
        } else if (open.kind == BrewEvents.Kind.ESSENCE) {
            server.sendParticles(ParticleTypes.SQUID_INK, x, y + 0.1, z, 2, 0.2, 0.1, 0.2, 0.01);
        }
    }

    private void warnings(ServerLevel server) {
        float o = model.overheat;
        // Overheat of 5 or more creaks once a second. At 12 or more the owner gets one groan
        // message per brew.
        if (o >= 5f && server.getGameTime() % 20L == 0L) {
            server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN,
                    SoundSource.BLOCKS, 0.7f, 0.5f);
        }
        if (o >= 12f && warned < 2) {
            warned = 2;
            Player p = owner == null ? null : server.getPlayerByUUID(owner);
            if (p != null) {
                say(p, "murimcraft.furnace.groans");
            }
        }
        // Scorching raises the level to 1 only if nothing was sent yet, so it never lowers a sent
        // groan.
        if (model.scorched() && warned < 1) {
            warned = 1;
        }
    }

    private void gauge(ServerLevel server, FurnaceBrew b) {
        // Built once per broadcast tick, not once per viewer; only the adjunct preview
        // and slot count differ per viewer.
        FurnaceGauge g = null;
        net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(worldPosition);
        for (ServerPlayer p : server.players()) {
            // The distance limit is squared: 64 means 8 blocks from the centre.
            if (p.distanceToSqr(c) > 64) {
                continue;
            }
            // only players within 8 blocks looking at the furnace (about 16 degrees
            // off centre) are sent the gauge
            net.minecraft.world.phys.Vec3 to = c.subtract(p.getEyePosition());
            // A viewer whose eye sits on the centre is skipped, since that direction cannot be
            // normalised. A dot product of 0.96 allows about 16 degrees off the line of sight.
            if (to.lengthSqr() < 1e-4
                    || p.getViewVector(1f).dot(to.normalize()) < 0.96) {
                continue;
            }
            // The gauge is built lazily, so a furnace nobody watches builds none.
            if (g == null) {
                g = gaugeFor(server, b);
            }
            int rank = AlchemistAttachments.mastery(p).rank();
            AlchemyRules.Adjuncts a = rules().adjuncts();
            // Each viewer gets the adjunct preview of their own rank and their own slot count
            // times sets; a rote shows zero slots.
            PacketDistributor.sendToPlayer(p, g.forViewer(a.preview(rank),
                    rote() ? 0 : a.slots(tier(), rank) * sets));
        }
    }

    private FurnaceGauge gaugeFor(ServerLevel server, FurnaceBrew b) {
        // The flat phase list is regrouped into bands of three values; a trailing partial group is
        // dropped.
        List<Float> flat = b.snapshot().phases();
        List<FurnaceGauge.Band> phases = new ArrayList<>();
        for (int i = 0; i + 2 < flat.size(); i += 3) {
            phases.add(new FurnaceGauge.Band(flat.get(i), flat.get(i + 1), flat.get(i + 2)));
        }
        // event marks are sent to every viewer
        List<FurnaceGauge.Mark> marks = new ArrayList<>();
        // Flag bits: 1 harmony, 2 yin, 4 rote, 8 steady, 32 pill night, 64 turning vessel.
        int flags = 0;
        if (events != null) {
            for (BrewEvents.Event e : events.events()) {
                marks.add(new FurnaceGauge.Mark(e.kind.ordinal(), e.phase, e.at, e.window, e.state()));
            }
            if (events.harmony()) {
                flags |= 1;
            }
            if (events.yin()) {
                flags |= 2;
            }
        }
        int adjuncts = 0;
        boolean caught = false;
        for (Inserted i : items) {
            if (i.isAdjunct()) {
                adjuncts++;
                caught |= i.adjunct() > 0;
            }
        }
        // The adjunct window mark: 1 open, 0 still ahead, 2 passed with a catch,
        // 3 passed without one.
        if (!rote()) {
            // The rules' window array reads as phase index, start and end; the mark carries the
            // start and the width, end minus start.
            float[] w = rules().adjuncts().window(b.phases());
            int wp = (int) w[0];
            boolean before = b.phaseIndex() < wp
                    || b.phaseIndex() == wp && b.phaseElapsed() < w[1];
            boolean open = b.phaseIndex() == wp && b.phaseElapsed() >= w[1] && b.phaseElapsed() <= w[2];
            int state = open ? 1 : before ? 0 : caught ? 2 : 3;
            marks.add(new FurnaceGauge.Mark(FurnaceGauge.ADJUNCT_MARK, wp, w[1], w[2] - w[1], state));
        }
        if (rote()) {
            flags |= 4;
        }
        if (!turning.isEmpty()) {
            flags |= 64;
        }
        int divine = 0;
        var n = night;
        if (n != null) {
            flags |= 32;
            // Night progress is packed into one int, with landed and patterns each capped at 15:
            // bolts 2, landed 3, patterns 1 gives 0x231, that is 561.
            divine = (n.bolts << 8) | (Math.min(15, n.landed()) << 4)
                    | Math.min(15, n.patterns());
        }
        if (steadyUntil > server.getGameTime()) {
            flags |= 8;
        }
        return new FurnaceGauge(worldPosition, model.heat, b.lo(), b.hi(), b.lift(),
                b.phaseIndex(), b.phaseElapsed(), phases, marks, model.overheat,
                scorched, durability(), maxDurability(), fuel / 20, sets, maxSets(), flags,
                brewFire.kind().ordinal(),
                com.syrobex.murimcraft.fire.FireElement.of(brewFire.element()).ordinal(),
                adjuncts, 0, divine);
    }

    private void finish(ServerLevel server) {
        // A loaded vessel finishes through finishTurn; the normal path below never runs for it.
        if (!turning.isEmpty()) {
            finishTurn(server);
            return;
        }
        FurnaceBrew b = brew;
        AlchemyRecipes.Known known = AlchemyRecipes.all(server.registryAccess()).stream()
                .filter(k -> k.id().equals(recipeId)).findFirst().orElse(null);
        ServerPlayer owner = this.owner == null ? null
                : server.getPlayerByUUID(this.owner) instanceof ServerPlayer sp ? sp : null;
        AlchemistMastery mastery = owner == null ? AlchemistMastery.EMPTY
                : AlchemistAttachments.mastery(owner);
        // The mastery key is the recipe id's path, or an empty key when no recipe is set.
        String key = recipeId == null ? "" : recipeId.getPath();

        int grade = -1;
        AlchemyScoring.Result result = null;
        BrewReport.Parts parts = null;
        boolean wasScorched = scorched;
        BrewEvents ev = events;
        if (ev != null) {
            // Events settle against the final model before any score reads them.
            ev.finish(model); // settle the scorecard at the final reading
        }
        AlchemyRules.Events eventRules = rules().events();
        // The yin fire bonus needs a yin brew on a yin fire, or further down a poison pill made on
        // a yin fire.
        float yinFire = ev != null && ev.yin() && brewFire.yin() ? eventRules.yinFireScore() : 0f;
        // the brew's event results feed the scorer
        AlchemyScoring.Extras extras = ev == null ? AlchemyScoring.Extras.NONE
                : AlchemyScoring.Extras.of(ev, brewFire.element());
        // adjunct natures carried into the brew add purity and forgiveness
        AlchemyRules.Adjuncts adjunctRules = rules().adjuncts();
        // The carried natures come from the adjuncts, split by batch size. Only brew-only natures
        // add purity and forgiveness here, at carried strength when they scale by bracket and at
        // strength 1 otherwise.
        Map<Identifier, Float> carried = PillTraits.carried(adjuncts(server), sets, adjunctRules);
        float naturePurity = 0f;
        int forgive = 0;
        for (var c : carried.entrySet()) {
            HerbNature n = HerbNature.lookup(server.registryAccess(), c.getKey()).orElse(null);
            if (n != null && n.brewOnly()) {
                // natures that scale by bracket use the carried strength
                float strength = n.scalesByBracket() ? c.getValue() : 1f;
                naturePurity += n.brewAmount(HerbNature.Type.PURITY, strength);
                forgive += Math.round(n.brewAmount(HerbNature.Type.FORGIVE_LINE, 1f));
            }
        }
        extras = extras.withAdjuncts(naturePurity, forgive, adjunctRules.missedImpurity());
        if (known != null && b != null) {
            Elixir made = ElixirEffects.of(server.registryAccess(),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getValue(known.recipe().result()))
                    .orElse(null);
            float yin = yinFire > 0 || (made != null && made.poison() && brewFire.yin())
                    ? eventRules.yinFireScore() : 0f;
            // Bonuses multiply: mastery 0.1, familiarity 0.05, room 0.05 and no yin give 1.1 ×
            // 1.05 × 1.05 ≈ 1.213.
            float multiplier = (1f + mastery.masteryBonus())
                    * (1f + mastery.familiarityBonus(key))
                    * (1f + room)
                    * (1f + yin);
            AlchemyScoring.Bonus bonus = new AlchemyScoring.Bonus(1f, multiplier);
            // Recipes that need a tier 3 furnace are capped at grade 2 unless the fire is a spirit
            // fire.
            int cap = known.recipe().minFurnace() >= 3 && !brewFire.spirit()
                    ? Math.min(gradeCap(), 2) : gradeCap();
            // the batch is graded by its weakest set
            List<Inserted> weakest = items;
            // Every set is scored and the lowest score stands for the batch, together with that
            // set's parts for the report. If the split yields no sets, the whole bin is scored
            // once.
            for (List<Inserted> set : AlchemyRecipes.sets(items)) {
                AlchemyScoring.Result r = AlchemyScoring.evaluate(known.recipe(), set, b, cap,
                        bonus, extras);
                if (result == null || r.score() < result.score()) {
                    result = r;
                    weakest = set;
                }
            }
            if (result == null) {
                result = AlchemyScoring.evaluate(known.recipe(), items, b, cap,
                        bonus, extras);
            }
            parts = BrewReport.parts(known.recipe(), weakest, b);
            // A scorched brew fails whatever its score.
            grade = scorched ? -1 : result.grade();
        }
        lastResult = result;
        // a rote and a test override replace the scored grade
        boolean byRote = roteGrade >= 0;
        // The rote grade replaces the score only when the recipe was found, and a test grade
        // overrides both.
        if (byRote && known != null) {
            grade = roteGrade;
        }
        if (forcedGrade != null) {
            grade = forcedGrade;
        }
        float roomBonus = room;
        boolean patterned = false;
        // Only a scored grade 3 can be raised to 4, using the test roll when one is set. A grade
        // of 4 from any source, a forced one included, gets the pillar effect.
        if (!byRote && grade == 3 && AlchemistMastery.patterned(grade, mastery.points(),
                patternRoll != null ? patternRoll : server.getRandom().nextFloat())) {
            grade = 4;
        }
        if (grade == 4) {
            patterned = true;
        }
        ItemStack out;
        if (grade >= 0 && known != null) {
            Item pill = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getValue(known.recipe().result());
            // one yield roll per set, plus a chance of an extra pill from rank 3 on
            int count = 0;
            // Each set rolls its own yield from the grade, and from rank 3 each set has a one in
            // ten chance of an extra pill.
            for (int s = 0; s < sets; s++) {
                count += FurnaceBrew.yield(grade, server.getRandom().nextFloat());
                if (mastery.rank() >= 3 && server.getRandom().nextFloat() < 0.1f) {
                    count += 1;
                }
            }
            out = new ItemStack(pill, count);
            PillGrade.with(out, grade);
            // the pill keeps the carried natures its grade allows
            PillTraits.with(out, PillTraits.kept(carried,
                    id -> HerbNature.lookup(server.registryAccess(), id)
                            .map(HerbNature::brewOnly).orElse(true), grade, adjunctRules));
            // a beast-core brew records the core's quality on the pill
            Inserted first = items.isEmpty() ? null : items.get(0);
            // When the first ingredient is a beast core, its stored bracket is the core's quality
            // and is written on the pill.
            if (first != null && first.item().equals(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(com.syrobex.murimcraft.item.MurimItems.BEAST_CORE.get()))) {
                out.set(com.syrobex.murimcraft.item.MurimItems.BEAST_CORE_QUALITY.get(),
                        first.bracket());
            }
        } else {
            // A failure leaves one or two dregs.
            out = new ItemStack(com.syrobex.murimcraft.alchemy.AlchemyItems.PILL_DREGS.get(),
                    1 + server.getRandom().nextInt(2));
        }
        output = out;
        boolean taught = known != null && discovering && grade >= 0;
        // read the batch size before reset puts it back to one
        int batchSets = sets;
        AlchemyRules rules = rules();
        float pointScale = rules.points(batchSets) * (byRote ? rules.rote().points() : 1f);
        reset(server);
        // Unlike the other endings this wear is not clamped, and reaching zero breaks the furnace
        // below.
        durability = durability() - 1;
        server.playSound(null, worldPosition,
                grade < 0 ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 1f, 1f);
        if (grade >= 0) {
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.2, worldPosition.getZ() + 0.5, 8, 0.2, 0.2, 0.2, 0.01);
        }
        if (patterned) {
            PillarFx.start(server, worldPosition);
            server.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.BLOCKS, 1f, 1.6f);
        }
        // Messages, awards, nature discovery and insight go only to an owner who is online;
        // helpers are paid and commissions run even when the owner is not.
        if (owner != null) {
            say(owner, grade < 0 ? "murimcraft.furnace.failed" : "murimcraft.furnace.done",
                    Component.translatable(PillGrade.nameKey(grade)));
            if (byRote && known != null) {
                // a rote gets a short report: pill, grade and count
                owner.sendSystemMessage(Component.translatable("murimcraft.furnace.rote_report",
                        PillRecipeItem.pillName(known.id()),
                        Component.translatable(PillGrade.nameKey(grade)), out.getCount()));
            } else if (result != null && parts != null) {
                Component line = BrewReport.line(
                        PillRecipeItem.pillName(known.id()),
                        grade, parts, result, mastery.masteryBonus(),
                        mastery.familiarityBonus(key), roomBonus, wasScorched, ev,
                        brewFire.kind());
                // a batch appends its set count and pill total to the line
                owner.sendSystemMessage(batchSets > 1
                        ? Component.empty().append(line).append(
                        Component.translatable("murimcraft.furnace.batch_sets",
                                batchSets, out.getCount()))
                        : line);
            }
            if (known != null) {
                award(owner, known, key, grade, taught, pointScale);
            }
            // a successful brew teaches the natures it carried
            if (grade >= 0 && !carried.isEmpty()) {
                discover(owner, carried.keySet(), adjunctRules.naturePoints());
            }
            if (known != null && grade >= 0) {
                com.syrobex.murimcraft.cultivation.Insight.brewed(owner, known.id());
            }
        }
        // helpers get their share; the lighter's commissions judge the pill
        shareOut(server, owner, known, grade, pointScale);
        discovering = false;
        // A worn-out furnace drops what it holds, including the new output, then is removed; only
        // tier 1 returns clay.
        if (durability <= 0) {
            dropContents();
            // a worn-out furnace breaks, giving back clay at the lowest tier
            Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                    new ItemStack(Items.CLAY_BALL, tier() == 1 ? 3 : 0));
            server.playSound(null, worldPosition, SoundEvents.ITEM_BREAK.value(),
                    SoundSource.BLOCKS, 1f, 0.8f);
            server.removeBlock(worldPosition, false);
        }
        setChanged();
    }

    /// Holds the output for the brew's owner for a while, pays every helper who pressed
    /// qi fire a share of the brew's points, and lets the lighter's commissions judge
    /// a successful pill.
    private void shareOut(ServerLevel server, @Nullable ServerPlayer lighter,
            AlchemyRecipes.@Nullable Known known, int grade, float pointScale) {
        // The claim goes to the owner's id even when that player is offline, and lasts the priced
        // number of seconds.
        PillPrices prices = PillPrices.get(server.registryAccess());
        outputOwner = owner;
        ownedUntil = server.getGameTime() + prices.ownedSeconds() * 20L;
        if (known != null) {
            // Offline helpers get nothing. Online ones get the points the brew would give them,
            // times the point scale and the helper share, and always at least one point.
            for (UUID id : helpers) {
                if (!(server.getPlayerByUUID(id) instanceof ServerPlayer helper)) {
                    continue;
                }
                AlchemistAttachments.update(helper, m -> m.withPoints(m.points()
                        + Math.max(1, Math.round(m.pointsForBrew(known.id().getPath(), known.recipe().minFurnace(), grade)
                        * pointScale * prices.helperShare()))));
                helper.sendSystemMessage(Component.translatable("murimcraft.furnace.co_brewed",
                        PillRecipeItem.pillName(known.id())));
            }
            // Commissions judge only a graded pill, and only for a lighter who is online.
            if (lighter != null && grade >= 0) {
                PillCommissions.judge(server, worldPosition, lighter, known.recipe().result(),
                        grade);
            }
        }
        helpers.clear();
    }

    /// The output's owner, or null when no ownership period was ever set.
    public @Nullable UUID outputOwner() {
        // The claim id is returned even after the hold ends; null comes only while ownedUntil is
        // still 0.
        return ownedUntil > 0 ? outputOwner : null;
    }

    private static void award(ServerPlayer owner, AlchemyRecipes.Known known, String key,
                              int grade, boolean taught, float pointScale) {
        // read the rank before and after the award so a rank-up can be announced
        int before = AlchemistAttachments.mastery(owner).rank();
        AlchemistAttachments.update(owner, m -> {
            AlchemistMastery next = m.afterBrew(key, known.recipe().minFurnace(), grade,
                    pointScale);
            // Learning is applied in the same update as the brew's points.
            return taught ? next.learn(key) : next;
        });
        if (taught) {
            owner.sendSystemMessage(Component.translatable("murimcraft.alchemist.discovered",
                    PillRecipeItem.pillName(known.id())));
        }
        int after = AlchemistAttachments.mastery(owner).rank();
        if (after > before) {
            owner.sendSystemMessage(Component.translatable("murimcraft.alchemist.rank_up",
                    Component.translatable(AlchemistMastery.rankKey(after))));
        }
    }

    /// Teaches the owner the natures not yet discovered, with points for each, and
    /// announces any rank-up.
    private static void discover(ServerPlayer owner,
            java.util.Set<Identifier> natures, int pointsEach) {
        AlchemistMastery before = AlchemistAttachments.mastery(owner);
        // Only natures missing from the snapshot taken before the update are taught and announced;
        // a set with nothing new changes nothing.
        List<String> fresh = natures.stream()
                .map(Identifier::toString)
                .filter(nature -> !before.discovered(nature)).toList();
        if (fresh.isEmpty()) {
            return;
        }
        AlchemistAttachments.update(owner, m -> m.discover(fresh, pointsEach));
        for (String n : fresh) {
            Identifier id = Identifier.parse(n);
            owner.sendSystemMessage(Component.translatable("murimcraft.alchemist.nature_learned",
                    Component.translatable(HerbNature.nameKey(id)),
                    Component.translatable(HerbNature.flavorKey(id))));
        }
        int after = AlchemistAttachments.mastery(owner).rank();
        if (after > before.rank()) {
            owner.sendSystemMessage(Component.translatable("murimcraft.alchemist.rank_up",
                    Component.translatable(AlchemistMastery.rankKey(after))));
        }
    }

    /** Clears the brew and the contents and puts the block back to unlit; fuel and
     *  durability stay. */
    private void reset(ServerLevel server) {
        // The heat itself is left alone, so the model cools from where it stood; burn and overheat
        // return to zero.
        items.clear();
        turning = ItemStack.EMPTY;
        night = null;
        brew = null;
        recipeId = null;
        scorched = false;
        discovering = false;
        model.burn = 0;
        model.overheat = 0;
        heldHeat = -1f;
        sets = 1;
        roteGrade = -1;
        events = null;
        brewFire = HeatSource.Fire.NONE;
        // The block state is only reset while the block is still a furnace.
        if (getBlockState().getBlock() instanceof PillFurnaceBlock) {
            server.setBlock(worldPosition,
                    getBlockState().setValue(PillFurnaceBlock.LIT, false)
                            .setValue(PillFurnaceBlock.HEAT_BAND, 0), 3);
        }
    }

    private void explode(ServerLevel server) {
        // A pill night hears of the blast before reset clears it, and the heat drops to 20 before
        // the blast fires.
        BlockPos pos = worldPosition;
        int tier = tier();
        Player lighter = owner == null ? null : server.getPlayerByUUID(owner);
        // an explosion ends any pill night
        com.syrobex.murimcraft.alchemy.divine.PillNight n = night;
        night = null;
        if (n != null) {
            com.syrobex.murimcraft.alchemy.divine.PillNight.exploded(server, pos, n);
        }
        reset(server);
        model.heat = 20f;
        FurnaceBlast.explode(server, pos, lighter);
        // Clay breaks outright and drops its contents and clay. Bronze loses a fifth of its
        // maximum and cracks, so 120 loses 24. Higher tiers lose half; both keep at least 1.
        if (tier == 1) {
            dropContents();
            Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, new ItemStack(Items.CLAY_BALL, 3));
            server.removeBlock(pos, false);
        } else if (tier == 2) {
            durability = Math.max(1, durability() - maxDurability() / 5);
            server.setBlock(pos, getBlockState().setValue(PillFurnaceBlock.CRACKED, true), 3);
            setChanged();
        } else {
            durability = Math.max(1, durability() - maxDurability() / 2);
            setChanged();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Breaking the block drops what dropContents gives back before removal.
        dropContents();
    }

    /** Drops the output, a cold turning vessel and an idle bin's herbs; outside a server
     *  level it does nothing. */
    public void dropContents() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The output drops whatever the furnace's state.
        if (!output.isEmpty()) {
            Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, output);
            output = ItemStack.EMPTY;
        }
        // a turning vessel drops whole, never as herbs
        if (!lit() && !turning.isEmpty()) {
            Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, turning);
            turning = ItemStack.EMPTY;
        }
        if (!lit()) { // a live brew's herbs are spent; only an idle bin gives back
            for (Inserted i : items) {
                ItemStack s = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getValue(i.item()));
                // Age and prep are written back only onto herbs.
                if (s.getItem() instanceof HerbItem) {
                    HerbAge.with(s, i.bracket());
                    HerbPrep.with(s, i.prep());
                }
                Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, s);
            }
        }
        // The bin is emptied either way, so a lit brew's ingredients are gone after this.
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The -1 durability sentinel is saved as is. Held heat, burst counts, steady time, helpers
        // and warning level are not written, and the rote grade is saved as an int.
        out.store("items", Inserted.CODEC.listOf(), List.copyOf(items));
        out.putInt("fuel", fuel);
        out.putInt("durability", durability);
        out.putFloat("heat", model.heat);
        out.putFloat("burn", model.burn);
        out.putFloat("overheat", model.overheat);
        out.putBoolean("scorched", scorched);
        out.putBoolean("discovering", discovering);
        out.putFloat("room", room);
        out.putFloat("source_heat", sourceHeat);
        out.putFloat("source_drift", sourceDrift);
        out.putInt("sets", sets);
        out.putInt("rote_grade", roteGrade);
        if (!output.isEmpty()) {
            out.store("output", net.minecraft.world.item.ItemStack.CODEC, output);
        }
        if (recipeId != null) {
            out.store("recipe", Identifier.CODEC, recipeId);
        }
        if (owner != null) {
            out.store("owner", net.minecraft.core.UUIDUtil.CODEC, owner);
        }
        if (outputOwner != null) {
            out.store("output_owner", net.minecraft.core.UUIDUtil.CODEC, outputOwner);
        }
        out.putLong("owned_until", ownedUntil);
        if (brew != null) {
            out.store("brew", FurnaceBrew.Snapshot.CODEC, brew.snapshot());
        }
        if (events != null) {
            out.store("events", BrewEvents.Snapshot.CODEC, events.snapshot());
        }
        // only the brew fire's kind and element are saved
        out.putInt("fire_kind", brewFire.kind().ordinal());
        out.putInt("fire_element", com.syrobex.murimcraft.fire.FireElement.of(brewFire.element()).ordinal());
        if (!turning.isEmpty()) {
            out.store("turning", net.minecraft.world.item.ItemStack.CODEC, turning);
        }
        if (night != null) {
            out.store("night", com.syrobex.murimcraft.alchemy.divine.PillNight.CODEC, night);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys fall back to a new furnace's values: no fuel, untouched durability, heat
        // 20, drift 1, one set, no rote.
        items.clear();
        in.read("items", Inserted.CODEC.listOf()).ifPresent(items::addAll);
        fuel = in.getIntOr("fuel", 0);
        durability = in.getIntOr("durability", -1);
        model.heat = in.getFloatOr("heat", 20f);
        model.burn = in.getFloatOr("burn", 0f);
        model.overheat = in.getFloatOr("overheat", 0f);
        scorched = in.getBooleanOr("scorched", false);
        discovering = in.getBooleanOr("discovering", false);
        room = in.getFloatOr("room", 0f);
        sourceHeat = in.getFloatOr("source_heat", 0f);
        sourceDrift = in.getFloatOr("source_drift", 1f);
        sets = in.getIntOr("sets", 1);
        roteGrade = in.getIntOr("rote_grade", -1);
        output = in.read("output", net.minecraft.world.item.ItemStack.CODEC)
                .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        recipeId = in.read("recipe", Identifier.CODEC).orElse(null);
        owner = in.read("owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        outputOwner = in.read("output_owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        ownedUntil = in.getLongOr("owned_until", 0L);
        brew = in.read("brew", FurnaceBrew.Snapshot.CODEC)
                .map(FurnaceBrew::restore).orElse(null);
        // The level may be null during loading, in which case the shipped event rules are used to
        // restore the events.
        AlchemyRules.Events eventRules = (level == null ? AlchemyRules.SHIPPED : rules()).events();
        events = in.read("events", BrewEvents.Snapshot.CODEC)
                .map(snap -> BrewEvents.restore(eventRules, snap)).orElse(null);
        // Stored ordinals are clamped into range, so an out-of-range value maps to the nearest
        // valid kind or element.
        HeatSource.Kind kind = HeatSource.Kind.values()[
                Math.clamp(in.getIntOr("fire_kind", 0), 0, HeatSource.Kind.values().length - 1)];
        com.syrobex.murimcraft.fire.FireElement element = com.syrobex.murimcraft.fire.FireElement.values()[
                Math.clamp(in.getIntOr("fire_element", 0), 0,
                        com.syrobex.murimcraft.fire.FireElement.values().length - 1)];
        // The fire is rebuilt from its kind and element alone; the other arguments are fixed at 0,
        // 1 and 0 rather than read back.
        brewFire = new HeatSource.Fire(0, 1f, kind, 0f, element.element());
        turning = in.read("turning", net.minecraft.world.item.ItemStack.CODEC)
                .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        night = in.read("night", com.syrobex.murimcraft.alchemy.divine.PillNight.CODEC).orElse(null);
    }
}
