/*
 * Keeps one workpiece on an anvil block and settles hammer blows on the server. A right-click with
 * an item goes to useWith, which handles hammer strikes and placing a billet, rough or piece; an
 * empty hand goes to useEmpty, which opens naming, planning or reforge screens, pours a beast
 * core, or hands the item back. place and take swap the stack, flip the block's WORKING property
 * and, like counted strikes, call changed so the stack and beatOrigin are saved and re-sent to
 * clients. serverTick drops queued automatic strikes on exact beat ticks and pushes gauge state to
 * onlookers. clientTick plays the beat tick and sparks from that synced data.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 铁砧方块实体：砧上只放一件工件，锤击在服务端结算。
 */
public final class MurimAnvilBlockEntity extends BlockEntity {

    /**
     * serverTick sends the gauge only when game time is a multiple of 4, so ticks 100, 104 and 108
     * send and 101 to 103 do not.
     */
    private static final int GAUGE_TICKS = 4;  // gauge 同步间隔（tick）

    /**
     * The single stack on the anvil, which also carries the forge progress that Smithing.work
     * reads. EMPTY means a bare anvil, and both tick methods return at once in that case.
     */
    private ItemStack work = ItemStack.EMPTY;
    /**
     * Game time when the current piece was placed. Beat checks use now minus this value modulo
     * beatTicks, so each new piece restarts the rhythm. It is saved and synced so clients tick on
     * the same beats.
     */
    private long beatOrigin;

    /** 待在拍点上自动落下的锤数（无执锤人），由 {@link #serverTick} 逐一敲下。 */
    private int captureStrikes;

    public MurimAnvilBlockEntity(BlockPos pos, BlockState state) {
        super(SmithyBlocks.ANVIL_TYPE.get(), pos, state);
    }

    public ItemStack work() {
        return work;
    }

    public long beatOrigin() {
        return beatOrigin;
    }

    /**
     * Only the server resolves the click; a client call returns PASS. A hammer always returns
     * SUCCESS, even on a bare anvil. It costs one durability only when the strike counted (not
     * NOT_NOW or CAPPED) and the player lacks infinite materials.
     */
    public InteractionResult useWith(Player player, InteractionHand hand, ItemStack stack) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        if (stack.is(SmithyBlocks.SMITH_HAMMER.get())) {
            if (work.isEmpty()) {
                sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.anvil_empty"));
            } else {
                // nextFloat gives a crack roll in [0, 1).
                var out = strike(server, sp, server.getGameTime(), server.getRandom().nextFloat());
                if (out != ForgeSequence.Outcome.NOT_NOW && out != ForgeSequence.Outcome.CAPPED
                        && !player.hasInfiniteMaterials()) {
                    stack.hurtAndBreak(1, player,
                            hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if ((stack.is(SmithyBlocks.BILLET.get()) || Smithing.isRough(stack)) && work.isEmpty()) {
            // split(1) removes one item from the held stack to place on the anvil; the rest stays
            // in hand.
            place(server, stack.split(1));
            return InteractionResult.SUCCESS;
        }
        // 零件放上空砧，并提示所需境界
        if (work.isEmpty() && ForgeRefining.isPiece(stack)) {
            place(server, stack.split(1));
            sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.piece_on_anvil",
                    RareMetals.refining(server.registryAccess()).minRealm()));
            return InteractionResult.SUCCESS;
        }
        // Any other item, or a loaded anvil, falls back to the empty-hand action.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * The checks run in order. The sneak-naming check comes first, so a rough piece in POLISH
     * smithed by this player opens naming rather than planning. Only a case that matches none of
     * them reaches the take at the end.
     */
    public InteractionResult useEmpty(Player player) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        if (work.isEmpty()) {
            sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.anvil_hint"));
            return InteractionResult.SUCCESS;
        }
        // This local holds the forge data, and is null when the stack has none, which is how
        // pieces are told apart below. this.work is still the stack itself.
        var work = Smithing.work(this.work);
        // 潜行：自己打到抛光阶段的毛坯，打开命名界面
        if (player.isShiftKeyDown() && work != null && work.rough() && work.progress().stage() == ForgeSequence.Stage.POLISH
                && work.smith().equals(sp.getUUID())) {
            com.syrobex.murimcraft.forge.ForgePlanPayloads.openNaming(sp, worldPosition, this.work);
            return InteractionResult.SUCCESS;
        }
        // 潜行：工序尚未开始时打开工序规划
        if (player.isShiftKeyDown() && work != null && !Smithing.sequence(
                server.registryAccess(), work).started()) {
            com.syrobex.murimcraft.forge.ForgePlanPayloads.open(sp, worldPosition, this.work);
            return InteractionResult.SUCCESS;
        }
        // 零件：潜行在炉旁重锻，副手持兽核则注入
        if (work == null && ForgeRefining.isPiece(this.work)) {
            if (player.isShiftKeyDown()) {
                var s = RareMetals.refining(server.registryAccess());
                // Reforging needs a hearth within the refining spiritRange of this anvil.
                if (ForgeRefining.hearthNear(server, worldPosition, s.spiritRange())) {
                    com.syrobex.murimcraft.forge.ForgePlanPayloads.open(sp, worldPosition, this.work);
                } else {
                    sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.reforge.no_hearth"));
                }
                return InteractionResult.SUCCESS;
            }
            if (player.getOffhandItem().is(com.syrobex.murimcraft.item.MurimItems.BEAST_CORE.get())) {
                ForgeRefining.pour(this, server, sp, server.getGameTime());
                return InteractionResult.SUCCESS;
            }
        }
        // Reached on a plain click, or a sneak on a started sequence; the anvil is emptied and the
        // stack given to the player.
        ItemStack out = take(server);
        if (!player.getInventory().add(out)) {
            // If the inventory has no room, the stack is dropped at the player instead.
            player.drop(out, false, net.minecraft.util.Prediction.PREDICTED);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Resets beatOrigin to now, so the beat phase starts fresh with each piece. Block flag 3
     * notifies neighbours and sends the WORKING change to clients.
     */
    public void place(ServerLevel server, ItemStack billet) {
        work = billet;
        beatOrigin = server.getGameTime();
        server.setBlock(worldPosition, getBlockState().setValue(MurimAnvilBlock.WORKING, true), 3);
        server.playSound(null, worldPosition, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.3f, 1.6f);
        changed(server);
    }

    /**
     * Returns the removed stack and sets WORKING back to false; a bare anvil returns EMPTY.
     */
    public ItemStack take(ServerLevel server) {
        ItemStack out = work;
        work = ItemStack.EMPTY;
        server.setBlock(worldPosition, getBlockState().setValue(MurimAnvilBlock.WORKING, false), 3);
        changed(server);
        return out;
    }

    /**
     * Progress is read from the same stack before and after Smithing.strike. That is how the
     * strike that moves a rough piece from FIT to POLISH is caught. A null player, as in
     * serverTick, never opens naming.
     */
    public ForgeSequence.Outcome strike(ServerLevel server, @Nullable ServerPlayer player, long now, float crackRoll) {
        var before = Smithing.work(work);
        var out = Smithing.strike(server, worldPosition, player, work, now, beatOrigin, crackRoll);
        var after = Smithing.work(work);
        // 毛坯从 FIT 进入 POLISH 的那一锤：为执锤人打开命名界面
        if (player != null && before != null && after != null && after.rough()
                && before.progress().stage() == ForgeSequence.Stage.FIT
                && after.progress().stage() == ForgeSequence.Stage.POLISH
                && after.smith().equals(player.getUUID())) {
            ForgePlanPayloads.openNaming(player, worldPosition, work);
        }
        // A RUINED piece is turned into slag by finish, the anvil is emptied, and the slag drops
        // at the block's top centre. NOT_NOW and CAPPED leave nothing to save, so only other
        // outcomes call changed.
        if (out == ForgeSequence.Outcome.RUINED) {
            ItemStack slag = Smithing.finish(server, player, work);
            // The stack returned by take is discarded; only the slag from finish is dropped.
            take(server);
            net.minecraft.world.Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, slag);
        } else if (out != ForgeSequence.Outcome.NOT_NOW && out != ForgeSequence.Outcome.CAPPED) {
            changed(server);
        }
        return out;
    }

    /** 设定待自动落下的锤数，由 {@link #serverTick} 在拍点上逐一敲下。 */
    public void strikeForCapture(int n) {
        // Replaces any count still queued rather than adding to it.
        captureStrikes = n;
    }

    /** 测试用：把砧的拍点起点拨到给定值 */
    public void setBeatOriginForTest(long origin) {
        beatOrigin = origin;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MurimAnvilBlockEntity anvil) {
        if (!(level instanceof ServerLevel server) || anvil.work.isEmpty()) {
            return;
        }
        // Strikes fall only on exact beat ticks. With beatTicks 10 and beatOrigin 95 they fall at
        // 105, 115 and so on. floorMod keeps the remainder non-negative if now is before
        // beatOrigin.
        long now = server.getGameTime();
        // 排队的锤击在拍点上自动落下
        if (anvil.captureStrikes > 0 && Smithing.smithy(server.registryAccess()).onBeat(now, anvil.beatOrigin)
                && Math.floorMod(now - anvil.beatOrigin, Smithing.smithy(server.registryAccess()).beatTicks()) == 0) {
            // 落锤前把料温设到热域中值
            var cw = Smithing.work(anvil.work);
            // A missing material leaves cm null, which skips the strike below.
            var cm = cw == null ? null : Smithing.material(server.registryAccess(), cw.material());
            if (cw != null && cm != null) {
                // Heat is set to the middle of the material's band at now before striking. The
                // queued count drops only when a strike is actually made. The crack roll is 1.0,
                // which nextFloat never returns for a hand strike.
                anvil.work.set(MurimItems.FORGE_WORK.get(), cw.withHeat(cm.band().mid(), now));
                anvil.captureStrikes--;
                anvil.strike(server, null, now, 1.0f);
            }
        }
        // 每 GAUGE_TICKS 个 tick 向旁观者同步一次 gauge 状态
        if (now % GAUGE_TICKS != 0) {
            return;
        }
        // Without forge data there is no sequence to report, so pieces and other stacks send no
        // gauge.
        var w = Smithing.work(anvil.work);
        if (w == null) {
            return;
        }
        ForgeRules.Smithy smithy = Smithing.smithy(server.registryAccess());
        var seq = Smithing.sequence(server.registryAccess(), w);
        var mat = Smithing.material(server.registryAccess(), w.material());
        float heat = w.heatAt(now, smithy.cooling());
        var band = seq.band();
        ForgeSequence.Planned step = seq.current();
        // done/need 为当前阶段的进度，label 标出阶段
        int need, done;
        String label;
        // FOLD and QUENCH report good strikes against perFold. STEP and FIT report strikes against
        // the planned step's count, raised to at least 1. POLISH reports strokes. Other stages
        // show 0 of 1 with the stage id.
        switch (seq.stage()) {
            case FOLD -> { done = seq.good(); need = seq.perFold(); label = "fold"; }
            case STEP, FIT -> { done = seq.stepCount(); need = Math.max(1, step.step().strikes()); label = step.step().kind().id() + ":" + step.modifier().getPath(); }
            // While folds are below foldCap the quench stage is labelled "extra".
            case QUENCH -> { done = seq.good(); need = seq.perFold(); label = seq.folds() < seq.foldCap() ? "extra" : "quench"; }
            case POLISH -> { done = seq.polish(); need = seq.polishStrokes(); label = "polish"; }
            default -> { done = 0; need = 1; label = seq.stage().id(); }
        }
        float beat = smithy.beatPhase(now, anvil.beatOrigin);
        // The gauge is built in a supplier, only when there are looking players. Its fold target
        // is foldCap during QUENCH and requiredFolds otherwise.
        ForgeGauge.sendToLookers(server, pos, () -> new ForgeGauge(pos, heat, band.lo(), band.hi(),
                seq.folds(), seq.stage() == ForgeSequence.Stage.QUENCH ? seq.foldCap() : seq.requiredFolds(),
                seq.score(), seq.impurity(), seq.cracks() > 0, done, need, seq.cracks(), 2, beat, label));
    }

    /** 客户端表现：折叠到淬火及 FIT 阶段逐拍响节拍音，料温高时冒火花 */
    public static void clientTick(Level level, BlockPos pos, BlockState state, MurimAnvilBlockEntity anvil) {
        // Runs from synced fields only: work and beatOrigin arrive through the update tag.
        if (anvil.work.isEmpty()) {
            return;
        }
        ForgeRules.Smithy smithy = Smithing.smithy(level.registryAccess());
        long now = level.getGameTime();
        var cw = Smithing.work(anvil.work);
        // Stages ordered up to QUENCH, plus FIT, count as rhythmic and get a tick on each exact
        // beat.
        boolean folding = cw != null && cw.progress().stage().ordinal() <= ForgeSequence.Stage.QUENCH.ordinal()
                || cw != null && cw.progress().stage() == ForgeSequence.Stage.FIT;
        if (folding && Math.floorMod(now - anvil.beatOrigin, smithy.beatTicks()) == 0) {
            level.playLocalSound(pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.22f, 0.75f, false);
        }
        // Above heat 60, each tick has a 1 in 14 chance of a spark, jittered up to 0.2 blocks
        // either side on x.
        if (cw != null && cw.heatAt(now, smithy.cooling()) > 60
                && level.getRandom().nextInt(14) == 0) {
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.4,
                    pos.getY() + 0.85, pos.getZ() + 0.5, 0, 0.04, 0);
        }
    }

    /**
     * setChanged marks the chunk for saving. sendBlockUpdated makes the server send
     * getUpdatePacket, so clients see the new stack and beatOrigin.
     */
    private void changed(ServerLevel server) {
        setChanged();
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel server && !work.isEmpty()) {
            net.minecraft.world.Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, work);
            work = ItemStack.EMPTY;
        }
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput out) {
        super.saveAdditional(out);
        if (!work.isEmpty()) {
            out.store("work", ItemStack.CODEC, work);
        }
        out.putLong("beat_origin", beatOrigin);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput in) {
        super.loadAdditional(in);
        work = in.read("work", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        beatOrigin = in.getLongOr("beat_origin", 0L);
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public net.minecraft.network.protocol.@Nullable Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
