package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.VillageWork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The cellar: a grain mash in a barrel becomes demonic ale after one Minecraft day. A batch yields
 *  four servings; players bottle them one at a time with glass bottles, villages all at once. */
public final class BarrelBrewing {
    /** Ticks until a batch matures (one Minecraft day). */
    static final long MATURE_TICKS = 24_000;

    /**
     * One barrel's brew state. servings 0 means no batch, and the codec only accepts 0 to 4
     * servings; readyAt is an absolute game time in ticks.
     */
    public record Batch(long readyAt, int servings) {
        public static final MapCodec<Batch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.LONG.fieldOf("ready_at").forGetter(Batch::readyAt),
                Codec.intRange(0, 4).fieldOf("servings").forGetter(Batch::servings)
        ).apply(i, Batch::new));
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Every barrel starts with the empty batch (0, 0), and the codec saves the batch with the
     * block entity.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Batch>> BATCH = TYPES.register(
            "brew_batch", () -> AttachmentType.builder(() -> new Batch(0, 0)).serialize(Batch.CODEC).build());

    private BarrelBrewing() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // The attachment registers on the mod bus, but the right-click listener goes on the game
        // bus.
        NeoForge.EVENT_BUS.addListener(BarrelBrewing::interact);
    }

    /** Village work: starts a batch from a mash in the barrel, or bottles a matured batch in one go
     *  through VillageWork's conversion. */
    public static boolean work(ServerLevel level, BarrelBlockEntity barrel) {
        Batch b = barrel.getData(BATCH);
        // A barrel holds at most one batch, so a new batch starts only after the last serving is
        // taken.
        if (b.servings() == 0) {
            for (int i = 0; i < barrel.getContainerSize(); i++) {
                if (barrel.getItem(i).is(AlchemyItems.GRAIN_MASH.get())) {
                    barrel.removeItem(i, 1);
                    // Starting at game time 1000 gives readyAt 25000. Only one mash is used per
                    // batch.
                    barrel.setData(BATCH, new Batch(level.getGameTime() + MATURE_TICKS, 4));
                    barrel.setChanged();
                    return true;
                }
            }
            // An empty barrel with no mash gives no work.
            return false;
        }
        if (level.getGameTime() < b.readyAt()) return false;
        // All remaining servings are bottled at once, one bottle per serving. The batch is kept if
        // VillageWork cannot make the conversion.
        if (!VillageWork.convert(barrel, Items.GLASS_BOTTLE, b.servings(), AlchemyItems.DEMONIC_ALE.get(), b.servings())) return false;
        barrel.setData(BATCH, new Batch(0, 0));
        barrel.setChanged();
        return true;
    }

    private static void interact(PlayerInteractEvent.RightClickBlock e) {
        // Respects other handlers that denied block or item use, so a denied click never starts or
        // takes a brew.
        if (e.getEntity().isSpectator() || e.getUseBlock() == TriState.FALSE || e.getUseItem() == TriState.FALSE) return;
        // Runs only on the server, because only the server holds the attachment and the game time.
        if (!(e.getLevel() instanceof ServerLevel level) || !(level.getBlockEntity(e.getPos()) instanceof BarrelBlockEntity barrel)) return;
        ItemStack held = e.getItemStack();
        if (!held.is(AlchemyItems.GRAIN_MASH.get()) && !held.is(Items.GLASS_BOTTLE)) return;     // other items are the vanilla barrel's business
        Batch b = barrel.getData(BATCH);
        if (held.is(Items.GLASS_BOTTLE) && b.servings() == 0) return;                            // empty barrel + bottle: leave vanilla be
        // Cancels from here on, so the barrel does not also open its inventory for a handled mash
        // or bottle.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (held.is(AlchemyItems.GRAIN_MASH.get())) {
            if (b.servings() > 0) {                                   // a batch is still in the barrel
                e.getEntity().sendOverlayMessage(Component.translatable("murimcraft.brew.occupied"));
                return;
            }
            // Creative players keep their mash.
            if (!e.getEntity().getAbilities().instabuild) held.shrink(1);
            barrel.setData(BATCH, new Batch(level.getGameTime() + MATURE_TICKS, 4));
            e.getEntity().sendOverlayMessage(Component.translatable("murimcraft.brew.started"));
        } else if (level.getGameTime() < b.readyAt()) {
            // Worked example: 21 ticks left gives (21 + 19) / 20 = 2 seconds, so any part of a
            // second counts as a whole one.
            long seconds = ((b.readyAt() - level.getGameTime()) + 19) / 20;    // remaining ticks, rounded up to seconds
            e.getEntity().sendOverlayMessage(Component.translatable("murimcraft.brew.wait", seconds));
        } else {
            if (!e.getEntity().getAbilities().instabuild) held.shrink(1);
            // ale left past maturity counts as aged, one step per extra day
            ItemStack brew = new ItemStack(AlchemyItems.DEMONIC_ALE.get());
            // Whole extra days past readyAt, rounded down. Taken 30000 ticks after maturity, the
            // ale gets 1 step.
            com.syrobex.murimcraft.forge.ouyezi.OuYezi.markAged(brew, (int) ((level.getGameTime() - b.readyAt()) / BarrelBrewing.MATURE_TICKS));
            // Drops the ale at the player when the inventory is full.
            if (!e.getEntity().getInventory().add(brew)) e.getEntity().drop(brew, false, Prediction.PREDICTED);
            // readyAt is kept so later servings are aged from the same maturity. At 0 servings the
            // barrel reads as empty again.
            barrel.setData(BATCH, new Batch(b.readyAt(), b.servings() - 1));
        }
        // Marks the block entity as changed, so the attachment is saved even when the click only
        // showed a message.
        barrel.setChanged();
    }
}
