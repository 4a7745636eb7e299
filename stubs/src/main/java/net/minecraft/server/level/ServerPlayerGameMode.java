// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** A player's game mode (survival, creative...) and the use and attack clicks on blocks it carries out. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = mode;
        return true;
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    /** A use click with the stack in the air: the RightClickItem event, unless cancelled, then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        return stack.use(level, player, hand);
    }

    /**
     * A use click on a block: the RightClickBlock event; unless it is cancelled, the block is used when the event
     * allows it or, by default, when the player is not sneaking with something in hand (the item on the block first,
     * then, if the block asks for it, the empty main hand); if the block took no action, the item is used on it
     * unless the event forbids it.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean handsFull = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean secondary = player.isShiftKeyDown() && handsFull;
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !secondary) {
            InteractionResult r = level.getBlockState(pos).useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r;
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                r = level.getBlockState(pos).useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /**
     * A left click on a block: START when the player starts hitting it, STOP when the player has hit it through,
     * ABORT when the player gives up. The LeftClickBlock event first; unless it is cancelled, a start hits the block
     * (its attack) and breaks it at once in creative or when it breaks in no time, and a stop breaks it (unless it is
     * unbreakable and the player is not in creative).
     */
    public void handleBlockBreakAction(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, action)).isCanceled()) return;
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        float destroyTime = state.getDestroySpeed(level, pos);
        if (action == PlayerInteractEvent.LeftClickBlock.Action.START) {
            state.attack(level, pos, player);
            if (isCreative() || destroyTime == 0) destroyBlock(pos);
        } else if (action == PlayerInteractEvent.LeftClickBlock.Action.STOP && (isCreative() || destroyTime >= 0)) {
            destroyBlock(pos);
        }
    }

    /**
     * The player breaks the block: the BreakBlockEvent (cancelled, the block stays), the block's playerWillDestroy,
     * its removal, then, unless the player is in creative, its playerDestroy, which drops its loot.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        broken.getBlock().destroy(level, pos, broken);
        if (!isCreative()) broken.getBlock().playerDestroy(level, player, pos, broken, blockEntity, player.getMainHandItem().copy());
        return true;
    }
}
