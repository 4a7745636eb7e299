/*
 * Runs a smithing hearth that holds one work stack, burns coal or charcoal as fuel ticks feeding a
 * FurnaceModel, and pulls the work's own temperature toward the hearth temperature on each server
 * tick. Player clicks arrive through useWith (item in hand) and useEmpty (bare hand), which add
 * fuel, ignite, insert billets or salvageable items, fan the fire, or hand the work back. tickLit
 * drains fuel, rereads the source heat once a second, steps the model, then burns, gauges or melts
 * down the work and writes its temperature back into the ForgeWork component. Spirit-fire state
 * comes from a heat source below or from a timed infusion, and block updates carry it to clients
 * for particles.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.alchemy.FurnaceModel;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.fire.HeatSource;
import com.syrobex.murimcraft.forge.convergence.LongquanTrial;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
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
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** 冶炼炉:一次容纳一件工件,烧煤/炭维持炉温,工件温度随炉温渐近. */
public final class SmithingHearthBlockEntity extends BlockEntity {

    /** 一枚煤/炭 = 30 秒火力. */
    public static final int FUEL_TICKS = 600;
    /**
     * Cap in fuel ticks, worth ten coal at FUEL_TICKS each; useWith refuses a coal that would pass
     * it rather than adding part of one.
     */
    public static final int MAX_FUEL = 6000;

    /** 工件温度每 tick 向炉温逼近的比例. */
    public static final float BILLET_RELAX = 0.04f;

    /**
     * The gauge is pushed when game time is a multiple of 4, so five times a second at 20 ticks
     * per second.
     */
    private static final int GAUGE_TICKS = 4; // ~0.2s 推一次规
    /**
     * Temperature write-back is only checked on ticks that are multiples of 10, and only fires
     * when the billet has drifted more than 2 degrees since the last stamp.
     */
    private static final int SYNC_TICKS = 10; // 工件温度写回物件的检查间隔

    /** 鼓风方块事件 id. */
    public static final int EVENT_BELLOWS = 1;

    /**
     * Holds the hearth temperature and burn values; tickLit steps it from sourceHeat and whether
     * fuel remains, and both values are saved and loaded.
     */
    private final FurnaceModel model = new FurnaceModel();
    /**
     * EMPTY means the hearth is free; input, tick and removal branches all key off isEmpty.
     */
    private ItemStack work = ItemStack.EMPTY;
    /**
     * Remaining burn in ticks; drops by one per tick down to zero and is capped at MAX_FUEL by
     * both adders.
     */
    private int fuel;
    /** 工件自身温度,随炉温平滑逼近;出炉时写入 ForgeWork. */
    private float billetHeat = 20f;
    /** 源头热(自身火力/下方热源,每秒一读);注灵期内至少 80. */
    private float sourceHeat;
    /** 上次写回物件时的工件温度. */
    private float synced = -1f;
    /** 注灵期限(游戏刻):期内炉有灵火,源头热至少 80. */
    private long spiritUntil;
    /**
     * Kept after the spirit period ends; spiritElement() masks it with NONE whenever spirit() is
     * false.
     */
    private FireElement spiritElement = FireElement.NONE;
    /** 下方热源是否为灵火,由 {@link #sourceRead} 刷新. */
    private boolean spiritBelow;

    public SmithingHearthBlockEntity(BlockPos pos, BlockState state) {
        super(SmithyBlocks.HEARTH_TYPE.get(), pos, state);
    }

    public ItemStack work() {
        return work;
    }

    public float heat() {
        return model.heat;
    }

    public float billetHeat() {
        return billetHeat;
    }

    public int fuelTicks() {
        return fuel;
    }

    public boolean lit() {
        // Lit state lives in the block state, not a field; ignite and tickLit flip it with
        // setBlock.
        return getBlockState().getValue(SmithingHearthBlock.LIT);
    }

    /** 炉已点燃且有灵火(下方灵火或注灵期内). */
    public boolean spirit() {
        // The null check guards reading game time before the entity has a level; spirit also
        // requires the hearth to be lit.
        return lit() && level != null
                && (spiritBelow || level.getGameTime() < spiritUntil);
    }

    /** 灵火系别;无灵火时为 NONE. */
    public FireElement spiritElement() {
        return spirit() ? spiritElement : FireElement.NONE;
    }

    /** 注灵:延长灵火期限并设定系别. */
    public void feedSpirit(ServerLevel sl, int durationTicks, FireElement element) {
        long now = sl.getGameTime();
        // Extends from the later of now and the current end, so infusions stack: with 100 ticks
        // left and 200 added, the end becomes now + 300; if already expired, now + 200.
        spiritUntil = Math.max(now, spiritUntil) + durationTicks;
        spiritElement = element;
        // Refreshing at once lets the 80-degree floor apply now instead of at the next
        // once-a-second read.
        sourceRead(sl); // 立即刷新源头热
        changed(sl); // 同步到客户端
    }

    /** 测试用 —— 直接设定炉温与工件温度. */
    public void setHeatForTest(float h) {
        // Both temperatures are set together so the billet does not have to relax toward the new
        // hearth heat.
        model.heat = h;
        billetHeat = h;
    }

    /** 测试用 —— 加燃料,不超上限. */
    public void addFuelForTest(int ticks) {
        fuel = Math.min(MAX_FUEL, fuel + ticks);
    }

    // ---------- 输入 ----------

    public InteractionResult useWith(Player player, InteractionHand hand, ItemStack stack) {
        // Only the server with a real server player acts; every other case passes.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // 打火:打火石扣耐久,火焰弹耗一枚.
        if (stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE)) {
            // When ignition fails (already lit or no fuel), the flint and steel or fire charge is
            // not used up.
            if (!ignite(sl, player)) return InteractionResult.SUCCESS;
            if (stack.is(Items.FLINT_AND_STEEL)) stack.hurtAndBreak(1, player, hand);
            else if (!player.hasInfiniteMaterials()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }

        // 妖兽内核交给 RareMetals 处理.
        if (stack.is(MurimItems.BEAST_CORE.get())) return RareMetals.feedHearth(this, sl, sp, stack);

        // 投料:煤/炭各加 FUEL_TICKS,不超上限.
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
            // Whole coal only: at 5500 fuel, 5500 + 600 = 6100 exceeds 6000, so the coal is
            // refused.
            if (fuel + FUEL_TICKS > MAX_FUEL) {
                say(player, "murimcraft.smithy.fuel_full");
                return InteractionResult.SUCCESS;
            }
            // Fuel is added whether or not the hearth is lit; adding fuel does not ignite it.
            fuel += FUEL_TICKS;
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            sl.playSound(null, worldPosition, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.8f, 0.9f);
            setChanged();
            return InteractionResult.SUCCESS;
        }

        // Fuel, ignition and beast cores are handled above this check, so they still work while
        // the hearth holds work.
        if (!work.isEmpty()) { // 炉内已有工件
            say(player, "murimcraft.smithy.hearth_full");
            return InteractionResult.SUCCESS;
        }
        if (Smithing.isRough(stack)) { // 毛料须先上砧
            say(player, "murimcraft.smithy.rough_to_anvil");
            return InteractionResult.SUCCESS;
        }
        if (stack.is(SmithyBlocks.BILLET.get())) { // 坯料入炉,沿用其当前温度
            ForgeWork w = Smithing.work(stack);
            // split(1) moves one item into the hearth and leaves the rest in the player's hand.
            work = stack.split(1);
            // A billet keeps the temperature it has cooled to since its last stamp; one with no
            // ForgeWork starts at 20.
            billetHeat = w == null
                    ? 20f
                    : w.heatAt(sl.getGameTime(), Smithing.smithy(sl.registryAccess()).cooling());
            changed(sl);
            sl.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.6f, 0.8f);
            return InteractionResult.SUCCESS;
        }
        // 可锻金属:炉已点燃则打开图谱.
        Map.Entry<Identifier, ForgeMaterial> metal = Smithing.materialFor(sl.registryAccess(), stack, player.getOffhandItem());
        // A forgeable metal is not inserted; it only opens the blueprint screen, and only on a lit
        // hearth.
        if (metal != null) {
            if (!lit()) { say(player, "murimcraft.smithy.hearth_unlit"); return InteractionResult.SUCCESS; }
            ForgePlanPayloads.openBlueprints(sp, worldPosition);
            return InteractionResult.SUCCESS;
        }
        // 非锻件:可回收者入炉熔回.
        if (!Smithing.salvage(sl.registryAccess(), stack).isEmpty()) {
            // A non-empty salvage list marks the item as recyclable; it starts cold and melts once
            // tickLit heats it to 70.
            work = stack.split(1);
            billetHeat = 20f;
            changed(sl);
            say(player, "murimcraft.smithy.salvage_in");
            return InteractionResult.SUCCESS;
        }
        // Lets the game fall back to the empty-hand interaction for any other item.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    public InteractionResult useEmpty(Player player) {
        if (!(level instanceof ServerLevel sl)) return InteractionResult.PASS;
        // Fanning wins while lit and not sneaking, so removing work from a lit hearth needs a
        // sneak click.
        if (lit() && !player.isShiftKeyDown()) { // 空手鼓风
            model.fan();
            sl.playSound(null, worldPosition, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                    SoundSource.BLOCKS, 0.35f, 0.6f);
            sl.playSound(null, worldPosition, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.25f, 0.6f);
            // The block event reaches triggerEvent on clients, which draw the bellows burst.
            sl.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_BELLOWS, 0);
            return InteractionResult.SUCCESS;
        }
        // Reached while lit only when sneaking, because the branch above returns otherwise; if
        // qiLightHearth declines, the sneak path below opens the blueprints.
        if (work.isEmpty() && lit() && player instanceof ServerPlayer lp
                && RareMetals.qiLightHearth(this, sl, lp)) return InteractionResult.SUCCESS;
        if (work.isEmpty() && player.isShiftKeyDown() && player instanceof ServerPlayer sp) {
            ForgePlanPayloads.openBlueprints(sp); // 潜行空手打开图谱
            return InteractionResult.SUCCESS;
        }
        if (work.isEmpty()) {
            // Fuel is shown in seconds: 600 ticks reads as 30.
            say(player, "murimcraft.smithy.hearth_status", Math.round(model.heat), fuel / 20);
            return InteractionResult.SUCCESS;
        }
        ItemStack out = takeOut(sl);
        // If the inventory has no room, the work is dropped at the player instead.
        if (!player.getInventory().add(out)) player.drop(out, false, Prediction.PREDICTED);
        return InteractionResult.SUCCESS;
    }

    /** 坯料直接入炉,工件温度从室温 20 起,并提示坯料信息. */
    public void insertBillet(ServerLevel sl, Player player, ItemStack billet) {
        // The given stack is stored as-is with no split, so the caller decides its count.
        work = billet;
        billetHeat = 20f;
        changed(sl);
        sl.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.7f, 0.7f);
        ForgeWork w = Smithing.work(billet);
        if (w != null) {
            say(player, "murimcraft.smithy.billet_made",
                    Smithing.metalName(w.material()),
                    Component.translatable("murimcraft.forge.grade." + w.grade().id())
                            .withStyle(w.grade().color),
                    Smithing.metalIn(sl.registryAccess(), w.material(), w.pattern()),
                    w.pattern().map(Smithing::patternName)
                            .orElse(Component.translatable("murimcraft.smithy.heart_shape")));
        }
    }

    /** 取出工件 —— 把当前温度写入其 ForgeWork 组件. */
    public ItemStack takeOut(ServerLevel sl) {
        ItemStack out = work;
        ForgeWork w = Smithing.work(out);
        // Stamping heat with the current game time lets heatAt work out the cooling after removal.
        if (w != null) out.set(MurimItems.FORGE_WORK.get(), w.withHeat(billetHeat, sl.getGameTime()));
        work = ItemStack.EMPTY;
        changed(sl);
        return out;
    }

    /** 点火;已燃或无燃料时返回 false(无燃料时提示玩家). */
    public boolean ignite(ServerLevel sl, @Nullable Player who) {
        if (lit()) return false;
        if (fuel <= 0) {
            if (who != null) say(who, "murimcraft.smithy.no_fuel");
            return false;
        }
        // Flag 3 updates neighbours and sends the new state to clients.
        sl.setBlock(worldPosition, getBlockState().setValue(SmithingHearthBlock.LIT, true), 3);
        sl.playSound(null, worldPosition, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.8f, 0.9f);
        // Source heat is read immediately so the next model step does not wait up to a second for
        // the staggered read.
        sourceRead(sl); // 立即刷新源头热
        setChanged();
        return true;
    }

    private static void say(Player p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args));
    }

    // ---------- tick ----------

    public static void serverTick(Level level, BlockPos pos, BlockState state, SmithingHearthBlockEntity h) {
        if (level instanceof ServerLevel sl) h.tickLit(sl);
    }

    public void tickLit(ServerLevel sl) {
        long now = sl.getGameTime();
        // Fuel counts down to zero and never goes negative.
        if (fuel > 0) fuel--;
        // Adding the packed position staggers hearths: one whose position is 5 modulo 20 reads
        // when game time is 15 modulo 20.
        if ((now + worldPosition.asLong()) % 20 == 0) sourceRead(sl); // 每秒刷新源头热(按位置错开)
        model.step(sourceHeat, fuel > 0);

        // Both conditions must hold, so a fuel-less hearth stays lit while it cools from high
        // heat; stamping first leaves the work item with its final temperature.
        if (fuel <= 0 && model.heat < 35f) { // 燃料耗尽且炉温降到 35 以下:熄火,工件温度写回物件
            sl.setBlock(worldPosition, getBlockState().setValue(SmithingHearthBlock.LIT, false), 3);
            stamp(sl);
            return;
        }
        if (work.isEmpty()) return;

        // Each tick closes 4% of the gap: hearth 1000 and billet 20 give 20 + 980 × 0.04 = 59.2.
        billetHeat += (model.heat - billetHeat) * BILLET_RELAX;
        ForgeRules.Smithy s = Smithing.smithy(sl.registryAccess());
        ForgeWork w = Smithing.work(work);
        if (w != null) {
            ForgeMaterial m = Smithing.material(sl.registryAccess(), w.material());
            // 过热:超出温区上限 + burnOver 时每秒烧损一次.
            if (m != null && billetHeat > m.band().hi() + s.burnOver() && now % 20 == 0) {
                var seq = Smithing.sequence(sl.registryAccess(), w);
                // The burned sequence is stored back into the work stack, since the sequence is
                // read fresh from it each time.
                seq.burn(0.5f);
                Smithing.store(work, w, seq);
                sl.sendParticles(ParticleTypes.LAVA, worldPosition.getX() + 0.5, worldPosition.getY() + 0.85,
                        worldPosition.getZ() + 0.5, 3, 0.15, 0, 0.15, 0);
            }
            // Runs even when the material is unknown; gauge then falls back to a default band.
            if (now % GAUGE_TICKS == 0) gauge(sl, w, m);
            // The trial hook gets one report per second, and only when the material resolves.
            if (now % 20 == 0 && m != null) // 每秒报告工件是否在锻造温区内.
                LongquanTrial.hearthSecond(
                        sl, worldPosition, billetHeat >= m.band().lo() && billetHeat <= m.band().hi());
        } else if (billetHeat >= 70f) {
            // 非锻件达 70 度熔回:掉落回收物.
            List<ItemStack> metal = Smithing.salvage(sl.registryAccess(), work);
            work = ItemStack.EMPTY;
            for (ItemStack ingots : metal) {
                Containers.dropItemStack(sl, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, ingots);
            }
            sl.playSound(null, worldPosition, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 0.8f, 0.8f);
            changed(sl);
            return;
        }
        // 温度变化超过 2 时定期写回物件.
        if (Math.abs(billetHeat - synced) > 2f && now % SYNC_TICKS == 0) stamp(sl);
    }

    /** 工件温度写回物件 DC(带 gameTime). */
    private void stamp(ServerLevel sl) {
        // Without ForgeWork nothing is written to the item, but synced is still updated and
        // clients are still told.
        ForgeWork w = Smithing.work(work);
        if (w != null) work.set(MurimItems.FORGE_WORK.get(), w.withHeat(billetHeat, sl.getGameTime()));
        synced = billetHeat;
        changed(sl);
    }

    /** 向围观玩家推送温度仪表. */
    private void gauge(ServerLevel sl, ForgeWork w, @Nullable ForgeMaterial m) {
        // Unknown materials are gauged against a 70–85 band and two target folds.
        ForgeMaterial.Band band = m == null ? new ForgeMaterial.Band(70f, 85f) : m.band();
        var seq = Smithing.sequence(sl.registryAccess(), w);
        // 是否超出温区过热.
        boolean burning = billetHeat > band.hi() + Smithing.smithy(sl.registryAccess()).burnOver();
        // The payload is passed as a supplier, so the ForgeGauge is built inside sendToLookers.
        ForgeGauge.sendToLookers(sl, worldPosition, () -> new ForgeGauge(
                worldPosition, billetHeat, band.lo(), band.hi(), seq.folds(),
                m == null ? 2 : m.folds(), 0f,
                model.burn, burning, Math.round(model.heat), 0, fuel / 20,
                1, 0f,
                w.material().getPath()));
    }

    /** 读取源头热:取自身火力与下方热源的较大值;下方为灵火时沿用其系别;注灵期内至少 80. */
    private void sourceRead(ServerLevel sl) {
        // The hearth's own heat comes from the smithy settings, not from the fuel amount.
        float own = Smithing.smithy(sl.registryAccess()).hearthHeat();
        var below = HeatSource.at(sl, worldPosition.below());
        boolean wasBelow = spiritBelow;
        spiritBelow = below.spirit();
        // The element is overwritten only while spirit fire burns below; otherwise the infused
        // element is kept.
        if (spiritBelow) this.spiritElement = FireElement.of(below.element());
        // The larger source wins: own 60 and below 120 give 120; during infusion it is raised to
        // at least 80.
        sourceHeat = Math.max(own, below.heat());
        if (sl.getGameTime() < spiritUntil) sourceHeat = Math.max(sourceHeat, 80f); // 注灵期内至少 80
        // Clients are told only when the below-spirit flag flips, not on every once-a-second read.
        if (wasBelow != spiritBelow) changed(sl); // 下方灵火变化时同步客户端
    }

    private void changed(ServerLevel sl) {
        setChanged();
        // sendBlockUpdated sends getUpdatePacket to clients, which is how they learn spirit and
        // work state.
        sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ---------- 客侧 ----------

    public static void clientTick(Level level, BlockPos pos, BlockState state, SmithingHearthBlockEntity h) {
        // Each call places particles within ±0.275 of the centre: flame with chance 1/2, lava
        // 1/10, smoke 1/5, crackle sound 1/40.
        RandomSource rng = level.getRandom();
        double x = pos.getX() + 0.5 + (rng.nextDouble() - 0.5) * 0.55;
        double z = pos.getZ() + 0.5 + (rng.nextDouble() - 0.5) * 0.55;
        double y = pos.getY() + 0.72;
        if (rng.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0.015, 0);
        }
        if (rng.nextInt(10) == 0) level.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0, 0);
        if (rng.nextInt(5) == 0) level.addParticle(ParticleTypes.SMOKE, x, y + 0.2, z, 0, 0.04, 0);
        if (rng.nextInt(40) == 0) {
            level.playLocalSound(pos, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 0.6f, 0.9f + rng.nextFloat() * 0.2f, false);
        }
        // 有灵火时加灵火粒子.
        if (h.spirit()) RareMetals.spiritFlame(level, pos, h.spiritElement(), rng);
    }

    /** 鼓风事件:客户端在炉口喷出火焰与熔岩粒子;其他事件交给父类. */
    @Override
    public boolean triggerEvent(int id, int param) {
        // Only the bellows id is handled here; other ids go to the parent.
        if (id != EVENT_BELLOWS) return super.triggerEvent(id, param);
        if (level != null && level.isClientSide()) {
            RandomSource rng = level.getRandom();
            for (int i = 0; i < 10; i++) {
                level.addParticle(ParticleTypes.FLAME,
                        worldPosition.getX() + 0.5 + (rng.nextDouble() - 0.5) * 0.5,
                        worldPosition.getY() + 0.75,
                        worldPosition.getZ() + 0.5 + (rng.nextDouble() - 0.5) * 0.5,
                        0, 0.06 + rng.nextDouble() * 0.05, 0);
            }
            for (int i = 0; i < 4; i++) {
                level.addParticle(ParticleTypes.LAVA, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.75, worldPosition.getZ() + 0.5, 0, 0, 0);
            }
        }
        // The bellows event counts as handled on both sides, even though only clients draw
        // particles.
        return true;
    }

    /** 拆炉时掉出炉内工件. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Dropping through takeOut stamps the current temperature onto the dropped work.
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl && !work.isEmpty()) {
            Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, takeOut(sl));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Work is written only when present; loading defaults a missing key to EMPTY.
        if (!work.isEmpty()) out.store("work", ItemStack.CODEC, work);
        out.putInt("fuel", fuel);
        out.putFloat("heat", model.heat);
        out.putFloat("burn", model.burn);
        out.putFloat("billet_heat", billetHeat);
        out.putFloat("source_heat", sourceHeat);
        out.putLong("spirit_until", spiritUntil);
        // The element is saved by its serialized name; on load an unknown name falls back to NONE.
        out.putString("spirit_element", spiritElement.getSerializedName());
        out.putBoolean("spirit_below", spiritBelow);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        work = in.read("work", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        fuel = in.getIntOr("fuel", 0);
        // A missing heat key loads as room temperature 20, matching the billet default.
        model.heat = in.getFloatOr("heat", 20f);
        model.burn = in.getFloatOr("burn", 0f);
        billetHeat = in.getFloatOr("billet_heat", 20f);
        sourceHeat = in.getFloatOr("source_heat", 0f);
        spiritUntil = in.getLongOr("spirit_until", 0L);
        String e = in.getStringOr("spirit_element", "none");
        spiritElement = Arrays.stream(FireElement.values())
                .filter(f -> f.getSerializedName().equals(e)).findFirst()
                .orElse(FireElement.NONE);
        spiritBelow = in.getBooleanOr("spirit_below", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved state, so clients get work, temperatures, fuel and
        // spirit fields.
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from this entity's update tag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
