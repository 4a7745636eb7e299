/*
 * A shelf block whose block entity keeps one book id, which it receives when a stack carrying the
 * technique-book component is placed. On the server a right click sends the player a readout built
 * by view, which looks the book up through LibraryStudy and packs its requirements, the player's
 * judgement and the player's merit into a LibraryShelfView. The client answers with a
 * LibraryShelfCopy payload. copy checks reach, takes or copies the book, and then resends the
 * readout so the client sees the result. register must run on the mod bus so the deferred
 * registers and payload handlers are bound before BLOCK, ITEM or TYPE are read.
 */
package com.syrobex.murimcraft.library;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The library shelf: a block with a block entity that remembers which book it holds.
 * Judging and studying the book are left to {@link LibraryStudy}.
 */
public final class TechniqueBookshelfBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its Properties alone, since the block keeps no other
     * state; codec() hands this back to the game.
     */
    public static final MapCodec<TechniqueBookshelfBlock> CODEC = simpleCodec(TechniqueBookshelfBlock::new);

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    /**
     * All three registers share the "murimcraft" namespace, so the block, its item and its entity
     * type each resolve to murimcraft:technique_bookshelf.
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    public static final DeferredBlock<TechniqueBookshelfBlock> BLOCK = BLOCKS.registerBlock(
            "technique_bookshelf", TechniqueBookshelfBlock::new,
            p -> p.mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD));
    public static final DeferredItem<?> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);
    /**
     * The entity type accepts only BLOCK as a valid block. The supplier calls BLOCK.get() only
     * when the registry fires, after the block itself has been registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShelfEntity>> TYPE = ENTITIES
            .register("technique_bookshelf", () -> new BlockEntityType<>(ShelfEntity::new, BLOCK.get()));

    public TechniqueBookshelfBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Registers the block, its item and block entity type, the creative tab entry and the shelf payloads. */
    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // The item is added to the functional-blocks creative tab and to no other tab.
        modBus.addListener((final BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
                e.accept(ITEM.get());
            }
        });
        // Both payloads are registered under version "1": the readout goes to the client and the
        // copy request to the server. The handler ignores any context whose player is not a
        // ServerPlayer.
        modBus.addListener((final RegisterPayloadHandlersEvent e) -> e
                .registrar("1")
                .playToClient(LibraryShelfView.TYPE, LibraryShelfView.STREAM_CODEC)
                .playToServer(LibraryShelfCopy.TYPE, LibraryShelfCopy.STREAM_CODEC,
                        (final LibraryShelfCopy shelfCopy, final IPayloadContext ctx) -> {
                    final Player player = ctx.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        copy(serverPlayer, shelfCopy.pos());
                    }
                }));
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ShelfEntity(pos, state);
    }

    /** Placing a stack that names a book puts that book on the shelf. */
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
            @Nullable final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The component lookup yields null when the stack has none, and the shelf then stays
        // empty.
        final Identifier book = stack.get(MurimItems.TECHNIQUE_BOOK.get());
        if (book != null && level.getBlockEntity(pos) instanceof ShelfEntity shelf) {
            shelf.setBook(book);
        }
    }

    /** Every right click opens the shelf's readout, empty or not. */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hit) {
        // On the client, or if the entity is missing, nothing is sent, but the click still reports
        // SUCCESS.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof ShelfEntity shelf) {
            open(serverPlayer, shelf);
        }
        return InteractionResult.SUCCESS;
    }

    /** Send the shelf's readout to one player. */
    public static void open(final ServerPlayer player, final ShelfEntity shelf) {
        Broadcast.send(player, view(player, shelf));
    }

    /** Handle a copy request: within reach, steal or copy the shelf's book, then resend the readout. */
    private static void copy(final ServerPlayer player, final BlockPos pos) {
        // The limit is a squared distance measured from the block centre, so reach is 8 blocks. A
        // player 8 blocks away gives 64, which is accepted; 8.1 blocks gives 65.61, which is
        // refused.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
            return;                                                  // out of reach: nothing happens
        }
        if (!(player.level().getBlockEntity(pos) instanceof ShelfEntity shelf)) {
            return;
        }
        final Optional<Identifier> id = shelf.book();
        // An empty shelf still answers, so the client gets the "missing" readout rather than
        // silence.
        if (id.isEmpty()) {
            Broadcast.send(player, view(player, shelf));
            return;
        }
        // If the id names no known book, nothing is taken or copied, but the readout is still
        // resent below.
        final Optional<TechniqueBook> book = LibraryStudy.find(player, id.get());
        if (book.isPresent()) {
            // Only a STEAL judgement leads to take. Any other judgement is passed to
            // LibraryStudy.copy to handle.
            if (LibraryStudy.judgeAt(player, book.get(), pos) == LibraryStudy.Copy.STEAL) {
                if (LibraryStudy.take(player, shelf, book.get()) == LibraryStudy.Copy.TAKEN) {
                    // The player is told of the theft only when take reports TAKEN.
                    player.sendSystemMessage(Component.translatable("murimcraft.library.taken"));
                }
            } else {
                LibraryStudy.copy(player, book.get());
            }
        }
        // The readout is rebuilt after the change, so an emptied shelf or a new copy judgement
        // shows up at once.
        Broadcast.send(player, view(player, shelf));   // the same readout, the new answer
    }

    /** Build the client's readout of the shelf. */
    public static LibraryShelfView view(final ServerPlayer player, final ShelfEntity shelf) {
        // flatMap folds an empty shelf and an unknown id into one case, so both give the same
        // placeholder.
        final Optional<TechniqueBook> book = shelf.book().flatMap(id -> LibraryStudy.find(player, id));
        if (book.isEmpty()) {
            // The placeholder uses the id murimcraft:missing, tier "iron" and code "missing", with
            // every fact zero except the player's real merit and an empty Ask.
            return new LibraryShelfView(shelf.getBlockPos(), Identifier.fromNamespaceAndPath("murimcraft", "missing"),
                    "iron", LibraryStudy.Copy.MISSING.name().toLowerCase(Locale.ROOT),
                    new LibraryShelfView.Facts(0, 0, 0, 0, CultMerit.merit(player)),
                    new LibraryShelfView.Ask(false, "", 0, "", 0, 0, "", ""));
        }
        final TechniqueBook pages = book.get();
        final TechniqueBook.Teachings ask = pages.teachings();
        // The judgement is taken at the shelf's position through the same judgeAt call that copy
        // uses, so the shown code matches what a copy request would do in the same state.
        final LibraryStudy.Copy code = LibraryStudy.judgeAt(player, pages, shelf.getBlockPos());
        // Enum names are lower-cased with Locale.ROOT so the wire strings do not shift with the
        // server's locale. Each absent optional requirement becomes "" or 0 in the Ask.
        return new LibraryShelfView(shelf.getBlockPos(), pages.technique(),
                LibraryFloors.held(MurimAttachments.get(player).realm()).name().toLowerCase(Locale.ROOT),
                code.name().toLowerCase(Locale.ROOT),
                new LibraryShelfView.Facts(ask.realm(), LibraryFloors.floor(ask.realm()),
                        LibraryStudy.risk(player, pages), LibraryFloors.price(pages), CultMerit.merit(player)),
                new LibraryShelfView.Ask(ask.weapon().isPresent(),
                        ask.weapon().map(w -> w.path().toString()).orElse(""),
                        ask.weapon().map(TechniqueBook.WeaponNeed::stage).orElse(0),
                        ask.prerequisite().map(p -> p.technique().toString()).orElse(""),
                        ask.prerequisite().map(TechniqueBook.Prerequisite::mastery).orElse(0),
                        ask.body().flatMap(TechniqueBook.BodyNeed::poison).orElse(0),
                        ask.body().flatMap(TechniqueBook.BodyNeed::physique).map(Identifier::toString).orElse(""),
                        pages.path().map(TechniqueBook.Path::getSerializedName).orElse("")));
    }

    /** The shelf entity: one saved field, the book. */
    public static final class ShelfEntity extends BlockEntity {

        /**
         * A null book means the shelf is empty; book() exposes it as an Optional.
         */
        @Nullable
        private Identifier book;

        public ShelfEntity(final BlockPos pos, final BlockState state) {
            super(TYPE.get(), pos, state);
        }

        public Optional<Identifier> book() {
            return Optional.ofNullable(book);
        }

        public void setBook(final Identifier book) {
            this.book = book;
            // setChanged marks the block entity dirty so the new book is saved with the chunk.
            setChanged();
        }

        /** Empties the shelf. */
        public void clearBook() {
            this.book = null;
            setChanged();
        }

        @Override
        protected void saveAdditional(final ValueOutput output) {
            super.saveAdditional(output);
            // storeNullable takes the null case, so an empty shelf saves no book.
            output.storeNullable("book", Identifier.CODEC, book);
        }

        @Override
        protected void loadAdditional(final ValueInput input) {
            super.loadAdditional(input);
            // When the "book" entry is absent the shelf loads as empty, the same state as after
            // clearBook.
            this.book = input.read("book", Identifier.CODEC).orElse(null);
        }
    }
}
