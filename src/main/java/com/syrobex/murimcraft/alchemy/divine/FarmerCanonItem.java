/*
 * A book item for one chapter of a five-chapter canon. When a player uses it on the server, read
 * marks that chapter as one bit in the player's alchemist mastery, and the item then sends an Open
 * payload carrying the chapter and the updated mask so the client can show the page. The first
 * read of a chapter sets the bit, plays a page-turn sound and posts a green chat line. A second
 * line follows when the mastery reports the canon complete. The chapter index also builds the
 * translation keys for the chat line and the tooltip, so it must be a valid index into CHAPTERS.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemistMastery;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class FarmerCanonItem extends Item {

    /** Chapter key per chapter index — the translation keys use the same. */
    public static final List<String> CHAPTERS =
            List.of("herb", "earth", "fire", "heaven", "heart");

    /**
     * This is both an index into CHAPTERS and a bit position in the canon mask. A value outside
     * 0..4 makes CHAPTERS.get throw in read and in the tooltip.
     */
    private final int chapter;

    public FarmerCanonItem(Properties properties, int chapter) {
        super(properties);
        this.chapter = chapter;
    }

    public int chapter() {
        return chapter;
    }

    /** Chapter read plus the reader's whole canon bitmask, for the page itself. */
    public record Open(int chapter, int read) implements CustomPacketPayload {

        public static final Type<Open> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "farmer_canon_open"));
        /**
         * Both fields travel as var-ints, chapter first and then read, and the record's
         * constructor rebuilds the payload in that same order.
         */
        public static final StreamCodec<ByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Open::chapter,
                        ByteBufCodecs.VAR_INT, Open::read,
                        Open::new);

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    /**
     * Registers Open with its codec as a server-to-client payload under version "1".
     */
    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(Open.TYPE, Open.STREAM_CODEC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            // This must run before the packet is built, so that the mask sent next already
            // includes this chapter's bit.
            read(sp, chapter);
            // The page opens whether or not the chapter was new.
            PacketDistributor.sendToPlayer(sp,
                    new Open(chapter, AlchemistAttachments.mastery(sp).canon()));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Mark one chapter read. Idempotent; announces the whole.
     */
    public static boolean read(ServerPlayer sp, int chapter) {
        // For example, chapter 2 gives bit 0b100. If the mask already has that bit, nothing
        // changes and false is returned, so reading a chapter again is silent.
        int bit = 1 << chapter;
        if ((AlchemistAttachments.mastery(sp).canon() & bit) != 0) {
            return false;
        }
        // update applies withCanon(bit) and returns the resulting mastery, and canonComplete is
        // checked on that result.
        AlchemistMastery after = AlchemistAttachments.update(sp, m -> m.withCanon(bit));
        // Page turn.
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 0.8f, 1.1f);
        sp.sendSystemMessage(Component.translatable("murimcraft.farmer_canon.read",
                        Component.translatable("item.murimcraft.farmer_canon_" + CHAPTERS.get(chapter)))
                .withStyle(ChatFormatting.GREEN));
        // This is reached only when a bit was newly set, so the whole-canon line appears on a read
        // that adds a chapter and leaves the canon complete.
        if (after.canonComplete()) {
            sp.sendSystemMessage(Component.translatable("murimcraft.farmer_canon.whole")
                    .withStyle(ChatFormatting.GREEN));
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The shared subtitle comes first, then the chapter's description key. For example,
        // chapter 0 gives item.murimcraft.farmer_canon_herb.desc.
        tooltip.accept(Component.translatable("item.murimcraft.farmer_canon.subtitle")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable(
                        "item.murimcraft.farmer_canon_" + CHAPTERS.get(chapter) + ".desc")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
