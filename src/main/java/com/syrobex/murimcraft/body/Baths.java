package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.alchemy.Herb;
import com.syrobex.murimcraft.alchemy.HerbItem;
import com.syrobex.murimcraft.alchemy.Herbs;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Baths refine the body externally, internally or both, following the
 * brew's {@link BodyNature.Side}.
 * <ul>
 *   <li>{@link MedicineVatBlock} — its block entity holds the brew.</li>
 *   <li>a {@code minecraft:water_cauldron} — bath items are tossed in and
 *       boil into a brew once heat has stood below for the configured
 *       seconds.</li>
 *   <li>a {@link BloodPoolBlock} — a fixed-potency blood brew that never
 *       runs out.</li>
 * </ul>
 * A bather trains every second and, every dose interval, stores a share of
 * qi and uses up one dose of a vat or cauldron.
 *
 * <p>Tubs answer as one block: {@link #heated} checks every cell under a
 * tub, and entering by any part moves the player to the tub's centre
 * ({@link Tub#center}).
 */
public final class Baths {
    /** Blocks that heat a bath from below. */
    public static final TagKey<Block> HEAT =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", "body/heat"));

    private static final Identifier BLOOD = Identifier.fromNamespaceAndPath("murimcraft", "blood");

    /**
     * What {@link #at} answers for a bath block.
     *
     * @param potency refining strength
     * @param side which refinings it trains
     * @param qiType the kind of qi a bather stores from it
     * @param tint the brew's colour
     */
    public record Brew(float potency, BodyNature.Side side, Identifier qiType, MedicineVatBlock.Tint tint) {
        public static final Codec<Brew> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("potency").forGetter(Brew::potency),
                BodyNature.Side.CODEC.fieldOf("side").forGetter(Brew::side),
                Identifier.CODEC.fieldOf("qi_type").forGetter(Brew::qiType),
                Codec.STRING.xmap(
                        s -> MedicineVatBlock.Tint.valueOf(s.toUpperCase(Locale.ROOT)),
                        MedicineVatBlock.Tint::getSerializedName).fieldOf("tint").forGetter(Brew::tint)
        ).apply(i, Brew::new));
    }

    /** The last bather seen in a blood pool and when; the seat lapses 40 ticks after the last refresh. */
    private record PoolSeat(UUID bather, long seen) {}

    /**
     * Held in memory only, so every seat is gone after a restart; entries are overwritten, never
     * removed.
     */
    private static final Map<GlobalPos, PoolSeat> POOLS = new HashMap<>();

    /** Whether another bather still holds this pool. */
    private static boolean poolTaken(ServerLevel level, BlockPos center, UUID by) {
        // Keyed by dimension and position, so pools at the same coordinates in different
        // dimensions hold separate seats.
        PoolSeat s = POOLS.get(GlobalPos.of(level.dimension(), center));
        // The bather's own seat never counts as taken, and a seat not refreshed within 40 ticks
        // (two seconds) lapses, so a bather who walks off frees the pool without any cleanup.
        return s != null && !s.bather().equals(by)
                && level.getGameTime() - s.seen() < 40L;
    }

    /** Take the pool's seat (the bather refreshes it each second). */
    private static void poolSeen(ServerLevel level, BlockPos center, UUID by) {
        // Copied to an immutable position so a mutable cursor reused by the caller cannot shift
        // the key inside the map.
        POOLS.put(GlobalPos.of(level.dimension(), center.immutable()),
                new PoolSeat(by, level.getGameTime()));
    }

    private Baths() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(Baths::onUseCauldron);
    }

    /** Whether a heat block sits under this bath (under any cell of a tub). */
    public static boolean heated(Level level, BlockPos pos) {
        BlockState here = level.getBlockState(pos);
        if (Tub.isTub(here)) {
            // A tub is checked from its centre, so asking about any cell gives the same answer for
            // the whole tub.
            for (BlockPos cell : Tub.cells(Tub.center(here, pos))) {
                if (heatedBelow(level, cell)) return true;
            }
            return false;
        }
        return heatedBelow(level, pos);
    }

    private static boolean heatedBelow(Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (!below.is(HEAT)) return false;
        // Heat blocks that can be lit only count while lit.
        return !below.hasProperty(BlockStateProperties.LIT)
                || below.getValue(BlockStateProperties.LIT);
    }

    /**
     * Brews a list of items: potency comes from the summed item potencies
     * scaled by the vessel, the side follows whichever of external or
     * internal weighs more (even halves for BOTH items), and the qi type and
     * tint come from the strongest item.
     */
    public static Brew brew(RegistryAccess access, List<Identifier> items, float vessel) {
        BodyRules.Bath r = BodyRules.of(access).training().bath();
        float sum = 0;
        float ext = 0;
        float in = 0;
        Item strongest = null;
        // Starts below any real potency so the first bath item always becomes the strongest; on a
        // tie the earlier item is kept.
        float best = -1;
        for (Identifier id : items) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            Optional<BodyNature.Bath> b = BodyNature.of(item).flatMap(BodyNature::bath);
            // Items without a bath nature add nothing; if none qualify, the sum is zero and
            // strongest stays null, which gives neutral qi.
            if (b.isEmpty()) continue;
            float pot = b.get().potency();
            sum += pot;
            // A BOTH item counts on each side and is split in half, so it adds its full potency
            // only once overall; for example, potency 4 adds 2 external and 2 internal.
            if (b.get().side().external()) ext += b.get().side() == BodyNature.Side.BOTH ? pot / 2 : pot;
            if (b.get().side().internal()) in += b.get().side() == BodyNature.Side.BOTH ? pot / 2 : pot;
            if (pot > best) {
                best = pot;
                strongest = item;
            }
        }
        // The tolerance absorbs float rounding from the halving, so equal weights yield BOTH
        // rather than an arbitrary side; no items at all also yields BOTH.
        BodyNature.Side side = Math.abs(ext - in) < 1e-4f ? BodyNature.Side.BOTH
                : ext > in ? BodyNature.Side.EXTERNAL : BodyNature.Side.INTERNAL;
        return new Brew(BodyMath.bathPotency(sum, r.minPotency(), r.maxPotency(), vessel),
                side, qiType(access, strongest), tint(access, strongest, side));
    }

    /** The bath's qi type: a herb's own, else the item's qi nature, else neutral. */
    private static Identifier qiType(HolderLookup.Provider access, Item item) {
        if (item == null) return QiTypes.NEUTRAL;
        if (item instanceof HerbItem herb) return herb.qiType(access);
        return QiNature.of(item).map(QiNature::type).orElse(QiTypes.NEUTRAL);
    }

    /** A herb's element colour; without a herb, water for internal brews and metal otherwise. */
    private static MedicineVatBlock.Tint tint(HolderLookup.Provider access, Item item, BodyNature.Side side) {
        Optional<Herb> herb = item == null ? Optional.empty() : Herbs.of(access, item);
        if (herb.isEmpty()) {
            // Only INTERNAL maps to water; BOTH and EXTERNAL take metal.
            return side == BodyNature.Side.INTERNAL
                    ? MedicineVatBlock.Tint.WATER : MedicineVatBlock.Tint.METAL;
        }
        return switch (herb.get().element()) {
            case WOOD -> MedicineVatBlock.Tint.WOOD;
            case FIRE -> MedicineVatBlock.Tint.FIRE;
            case EARTH -> MedicineVatBlock.Tint.EARTH;
            case METAL -> MedicineVatBlock.Tint.METAL;
            case WATER -> MedicineVatBlock.Tint.WATER;
        };
    }

    private static boolean waterCauldron(BlockState state) {
        return state.is(Blocks.WATER_CAULDRON);
    }

    /**
     * On a water cauldron, an empty main hand tries to enter the bath and a
     * bath item is tossed in.
     */
    private static void onUseCauldron(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        BlockState state = level.getBlockState(e.getPos());
        if (!waterCauldron(state)) return;
        ItemStack stack = e.getItemStack();
        if (stack.isEmpty() && e.getHand() == InteractionHand.MAIN_HAND) {
            // Only a successful entry consumes the click.
            if (enter(p, e.getPos())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // Non-bath items fall through to vanilla handling untouched.
        if (BodyNature.of(stack.getItem()).flatMap(BodyNature::bath).isEmpty()) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        addToCauldron(p, level, e.getPos(), stack);
    }

    /**
     * Toss one item from the stack into the cauldron. A cauldron that has
     * already brewed or holds the maximum number of items refuses it.
     */
    public static boolean addToCauldron(ServerPlayer p, ServerLevel level, BlockPos pos, ItemStack stack) {
        BodyRules.Bath r = Bodies.rules(p).training().bath();
        // The entry is created on the first toss, so a cauldron has state only after something has
        // been added.
        CauldronBrew c = CAULDRONS.computeIfAbsent(
                GlobalPos.of(level.dimension(), pos.immutable()), k -> new CauldronBrew());
        // A brewed cauldron refuses more items until its doses run out, so its contents cannot be
        // topped up.
        if (c.brew != null || c.items.size() >= r.maxItems()) {
            p.sendSystemMessage(Component.translatable(c.brew != null
                    ? "murimcraft.body.vat.brewed" : "murimcraft.body.vat.full"), true);
            return false;
        }
        c.items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // Starts the heat wait now if heat is already below.
        cauldron(level, pos);
        stack.consume(1, p);
        level.playSound(null, pos, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5f, 1.2f);
        // Tossing works even when cold; the message only tells the player whether heat is already
        // below.
        p.sendSystemMessage(Component.translatable(heated(level, pos)
                ? "murimcraft.body.vat.added" : "murimcraft.body.vat.cold",
                c.items.size(), r.maxItems()), true);
        return true;
    }

    /** A cauldron's contents: items waiting to boil, then the brew and its remaining doses. */
    private static final class CauldronBrew {
        final List<Identifier> items = new ArrayList<>();
        /**
         * A value of -1 means the heat wait has not started; otherwise it holds the game time at
         * which heat was first seen.
         */
        long since = -1;
        /** Non-null once boiled. */
        Brew brew;
        int doses;
    }

    /** Cauldrons being brewed or bathed in, one per block. */
    private static final Map<GlobalPos, CauldronBrew> CAULDRONS = new HashMap<>();

    /** How far above a tub's block the bather is placed. */
    public static final double TUB_FLOOR = 0.0625;

    /**
     * A cauldron's state, forgotten once it is no longer a water cauldron.
     * While heated, the items boil into a brew after the configured seconds;
     * losing heat restarts the wait.
     */
    private static Optional<CauldronBrew> cauldron(ServerLevel level, BlockPos pos) {
        GlobalPos key = GlobalPos.of(level.dimension(), pos);
        CauldronBrew c = CAULDRONS.get(key);
        if (c == null) return Optional.empty();
        // Emptying or replacing the cauldron drops its brew and any waiting items.
        if (!waterCauldron(level.getBlockState(pos))) {
            CAULDRONS.remove(key);
            return Optional.empty();
        }
        if (c.brew == null && !c.items.isEmpty()) {
            long now = level.getGameTime();
            // Any tick without heat resets the wait, so the heat must stand for the whole span
            // without a break.
            if (!heated(level, pos)) {
                c.since = -1;
            } else if (c.since < 0) {
                c.since = now;
            }
            BodyRules.Bath r = BodyRules.of(level.registryAccess()).training().bath();
            // With heatSeconds 30, the brew forms 600 game ticks after heat arrives, but only when
            // this method is called; there is no tick of its own.
            if (c.since >= 0 && now - c.since >= r.heatSeconds() * 20L) {
                c.brew = brew(level.registryAccess(), c.items, r.cauldron());
                // One dose per item tossed in, so three items give three doses.
                c.doses = c.items.size();
                c.items.clear();
            }
        }
        return Optional.of(c);
    }

    /** The brew at a bath block (any part of a tub), if it holds one. */
    static Optional<Brew> at(ServerLevel level, BlockPos pos) {
        // A tub answers as its centre, whichever cell is asked.
        pos = Tub.center(level.getBlockState(pos), pos);
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BloodPoolBlock) {
            // The blood pool has no block entity; its brew is rebuilt on every call from the
            // rules' blood pool potency.
            return Optional.of(new Brew(BodyRules.of(level.registryAccess()).training().bath().bloodPool(),
                    BodyNature.Side.BOTH, BLOOD, MedicineVatBlock.Tint.BLOOD));
        }
        if (state.getBlock() instanceof MedicineVatBlock
                && level.getBlockEntity(pos) instanceof MedicineVatBlockEntity vat) {
            return vat.brew();
        }
        // A cauldron only answers once brewed and while doses remain.
        if (waterCauldron(state)) {
            return cauldron(level, pos).filter(c -> c.doses > 0).map(c -> c.brew);
        }
        return Optional.empty();
    }

    /**
     * Step into a bath. Refuses when there is no brew or another bather holds
     * the vat or pool; otherwise places the player in it and starts meditation.
     */
    public static boolean enter(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        // Entry is anchored at the centre, so the player is placed and tracked there whichever
        // cell was clicked.
        pos = Tub.center(level.getBlockState(pos), pos);
        Optional<Brew> bath = at(level, pos);
        if (bath.isEmpty()) {
            // A plain water cauldron stays silent.
            if (!waterCauldron(level.getBlockState(pos))) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.vat.not_ready"), true);
            }
            return false;
        }
        // One bather per vat or blood pool.
        if (level.getBlockEntity(pos) instanceof MedicineVatBlockEntity vat) {
            if (vat.taken(p.getUUID(), level.getGameTime())) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.vat.taken"), true);
                return false;
            }
            vat.seen(p.getUUID(), level.getGameTime());
        }
        if (level.getBlockState(pos).getBlock() instanceof BloodPoolBlock) {
            if (poolTaken(level, pos, p.getUUID())) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.vat.taken"), true);
                return false;
            }
            poolSeen(level, pos, p.getUUID());
        }
        // Ordinary baths seat the player 0.2 above the block; tubs use the shallower floor.
        double floor = Tub.isTub(level.getBlockState(pos)) ? TUB_FLOOR : 0.2;
        p.snapTo(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5, p.getYRot(), p.getXRot());
        p.setOnGround(true);
        BodyTraining.Acc a = BodyTraining.acc(p);
        a.bath = pos.immutable();
        // Resetting the counter makes the first scald message show and restarts the dose interval
        // on every entry.
        a.bathSeconds = 0;
        level.playSound(null, pos, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.5f, 0.8f);
        p.sendSystemMessage(Component.translatable(bath.get().tint() == MedicineVatBlock.Tint.BLOOD
                ? "murimcraft.body.bath.blood"
                : "murimcraft.body.bath.enter." + bath.get().side().name().toLowerCase(Locale.ROOT)), true);
        if (CultivationMethods.has(p) && !Session.of(p).meditating()) {
            CultivationLoop.startMeditation(p);
        }
        return true;
    }

    private static Optional<Brew> current(ServerPlayer p) {
        BodyTraining.Acc a = BodyTraining.acc(p);
        if (a.bath == null) return Optional.empty();
        // Comparing block positions means leaving the centre block of a tub ends the bath, even
        // when staying inside the tub.
        if (!p.blockPosition().equals(a.bath) || p.isPassenger()) {
            // Leaving the bath block or mounting something ends the bath.
            a.bath = null;
            return Optional.empty();
        }
        Optional<Brew> b = at(p.level(), a.bath);
        if (b.isEmpty()) a.bath = null;
        return b;
    }

    /** The current bath's potency; zero outside any bath. */
    public static float potency(ServerPlayer p) {
        return current(p).map(Brew::potency).orElse(0f);
    }

    /** One second in the bath: training, scalding, and every dose interval qi and a spent dose. */
    static void second(ServerPlayer p, BodyRules rules) {
        Optional<Brew> now = current(p);
        if (now.isEmpty()) return;
        Brew b = now.get();
        BodyTraining.Acc a = BodyTraining.acc(p);
        ServerLevel level = p.level();
        BodyRules.Bath r = rules.training().bath();

        // Checking the block as well as the tint keeps a blood-tinted brew from a vat out of the
        // endless pool path.
        boolean blood = b.tint() == MedicineVatBlock.Tint.BLOOD
                && level.getBlockState(a.bath).getBlock() instanceof BloodPoolBlock;
        String kind = blood ? "blood_pool" : "bath";
        BodyRules.Kind k = rules.kind(kind);
        BodyTraining.add(p, kind,
                b.side().external() ? k.external() * b.potency() : 0,
                b.side().internal() ? k.internal() * b.potency() : 0,
                0);
        // Keep the bather's claim on the vat or pool fresh.
        if (level.getBlockEntity(a.bath) instanceof MedicineVatBlockEntity vat) {
            vat.seen(p.getUUID(), level.getGameTime());
        }
        if (blood) poolSeen(level, a.bath, p.getUUID());

        // A brew too strong for the bather's realm scalds.
        if (BodyMath.scalds(b.potency(), MurimAttachments.get(p).realm(),
                r.scaldBase(), r.scaldPerRealm())) {
            p.hurtServer(level, level.damageSources().hotFloor(), r.scaldDamage());
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, r.weaknessSeconds() * 20, 0));
            // The scald message is sent only in the first second; damage and weakness recur every
            // second.
            if (a.bathSeconds == 0) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.bath.scald"), true);
            }
        }

        // The counter is incremented before the check, so with doseSeconds 10 the first dose falls
        // on the tenth second.
        if (++a.bathSeconds % r.doseSeconds() != 0) return;

        // A share of qi from each dose.
        float years = r.qiShare() * StoredQiLoop.span(p);
        if (years > 0) {
            StoredQiLoop.store(p, b.qiType(), years,
                    QiRules.of(p.registryAccess()).intake().grade(1),
                    StoredQi.Origin.PILL, null);
        }

        // The blood pool never empties.
        if (blood) return;

        if (level.getBlockEntity(a.bath) instanceof MedicineVatBlockEntity vat) {
            vat.dose(level);
            if (vat.doses() <= 0) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.bath.spent"), true);
            }
        } else {
            // A missing entry, for example lost on restart, spends nothing here.
            CauldronBrew c = CAULDRONS.get(GlobalPos.of(level.dimension(), a.bath));
            if (c != null && --c.doses <= 0) {
                CAULDRONS.remove(GlobalPos.of(level.dimension(), a.bath));
                // The spent cauldron becomes empty, so the water goes together with the brew.
                level.setBlockAndUpdate(a.bath, Blocks.CAULDRON.defaultBlockState());
                p.sendSystemMessage(Component.translatable("murimcraft.body.bath.spent"), true);
            }
        }
    }

    /** Brews a cauldron's items at once, without waiting for heat. */
    public static void brewCauldronNowForTest(ServerLevel level, BlockPos pos) {
        CauldronBrew c = CAULDRONS.get(GlobalPos.of(level.dimension(), pos));
        // Does nothing unless unbrewed items are waiting, matching the timed path's preconditions.
        if (c == null || c.brew != null || c.items.isEmpty()) return;
        c.brew = brew(level.registryAccess(), c.items,
                BodyRules.of(level.registryAccess()).training().bath().cauldron());
        c.doses = c.items.size();
        c.items.clear();
    }
}
