/*
 * Ties a player's respawn point to a cart entity instead of a bed. remember stores a CartBed
 * attachment holding the cart UUID, its dimension, an anchor block and the spawn it replaced; it
 * also adds the player to the cart's sleepers, records the cart in the per-level Index saved data
 * and writes a forced spawn at the cart. cartMoved keeps the index and the sleepers' spawns
 * following the cart, and onSetSpawn unbinds the player when the spawn is changed from outside.
 * onRespawnPosition picks the target in order: the loaded cart, its indexed position, the replaced
 * spawn, then the default respawn. Every spawn write goes through restoreSpawn, whose thread-local
 * flag keeps onSetSpawn from reacting to them.
 */
package com.syrobex.murimcraft.entity.cart;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/** Respawning at carts. The player's {@code BED} attachment records the bound
 *  cart, its last known position and the spawn point it replaced. */
public final class CartSpawn {
    private CartSpawn() {}

    /**
     * Attachment types under the murimcraft namespace; nothing here exists until register hands
     * this to the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Defaults to NONE, is saved through MAP_CODEC, and copyOnDeath carries the binding to the
     * player entity created on respawn, which is where onRespawnPosition and later calls read it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CartBed>> BED =
        TYPES.register("cart_bed", () -> AttachmentType.<CartBed>builder(() -> CartBed.NONE)
            .serialize(CartBed.MAP_CODEC)
            .copyOnDeath()
            .build());

    /**
     * Call once with the mod bus; the attachment registry goes there, while both event listeners
     * go on the game bus.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener(CartSpawn::onSetSpawn);
        NeoForge.EVENT_BUS.addListener(CartSpawn::onRespawnPosition);
    }

    /** The known wagon, or null. */
    public static CartBed bed(ServerPlayer player) {
        CartBed bed = player.getData(BED);
        // An attachment with an empty cart, such as the NONE default, also gives null, so a
        // non-null result always has a cart UUID and callers may call cart().get() after the null
        // check.
        return bed == null || bed.cart().isEmpty() ? null : bed;
    }

    /** Binds the player's respawn to this cart. The spawn point in use before
     *  the first binding is kept as the fallback. */
    public static void remember(ServerPlayer player, CartEntity cart,
                                ServerPlayer.@Nullable RespawnConfig previous) {
        // On the client side nothing is bound.
        if (!(cart.level() instanceof ServerLevel level)) return;
        CartBed old = bed(player);
        // An existing binding keeps its own fallback, so the spawn that was in use before any cart
        // survives rebinding. Example: with a bed spawn, binding cart A stores the bed; binding
        // cart B later sees previous as A's forced cart spawn but keeps the bed from
        // old.fallback().
        Optional<LevelData.RespawnData> fallback = old != null ? old.fallback()
            : previous == null ? Optional.empty() : Optional.of(previous.respawnData());
        boolean forced = old != null ? old.fallbackForced() : previous != null && previous.forced();
        // Moving to another cart first detaches the player from the old one; forget resets the
        // attachment, which the next lines overwrite.
        if (old != null && !old.cart().get().equals(cart.getUUID())) forget(player);
        CartBed current = new CartBed(Optional.of(cart.getUUID()), level.dimension(),
            cart.blockPosition(), fallback, forced);
        player.setData(BED, current);
        cart.addSleeper(player.getUUID());
        Index.get(level).put(cart);
        // The attachment is written before the spawn, and the spawn write passes through
        // restoreSpawn, so onSetSpawn ignores it.
        writeSpawn(player, level, cart.blockPosition(), cart.getYRot());
    }

    /** Keeps the sleepers' spawn points following the cart. A sleeper's spawn
     *  is rewritten only when the cart leaves the recorded chunk; sleepers no
     *  longer bound to this cart are dropped. */
    public static void cartMoved(CartEntity cart) {
        // A cart with no sleepers is neither indexed nor followed here.
        if (!(cart.level() instanceof ServerLevel level) || cart.sleepers().isEmpty()) return;
        Index.get(level).put(cart);
        MinecraftServer server = level.getServer();
        // A cart is indexed only in the level it is in, so entries left in other levels are dropped.
        for (ServerLevel other : server.getAllLevels()) {
            if (other != level) Index.get(other).remove(cart.getUUID());
        }
        BlockPos at = cart.blockPosition();
        for (UUID id : cart.sleepers()) {
            ServerPlayer sleeper = server.getPlayerList().getPlayer(id);
            // Offline sleepers keep their place in the list, and their anchor is only updated when
            // they are online as the cart moves.
            if (sleeper == null) continue;
            CartBed bed = bed(sleeper);
            // The player is now unbound or bound to another cart, so this cart stops tracking
            // them.
            if (bed == null || !bed.cart().get().equals(cart.getUUID())) {
                cart.removeSleeper(id);
                continue;
            }
            // Spawns are rewritten only on chunk changes in the same level. Example: anchor x=17
            // is chunk 1; moving to x=31 stays in chunk 1 and is skipped, while x=32 enters chunk
            // 2 and rewrites.
            if (bed.dimension() == level.dimension() && sameChunk(bed.anchor(), at)) continue;
            sleeper.setData(BED, new CartBed(bed.cart(), level.dimension(),
                at, bed.fallback(), bed.fallbackForced()));
            writeSpawn(sleeper, level, at, cart.getYRot());
        }
        // Dropping stale sleepers may leave none, in which case the index entry goes too.
        if (cart.sleepers().isEmpty()) Index.get(level).remove(cart.getUUID());
    }

    /**
     * Shifting right by 4 is floor division by 16, so negatives map as chunks do: x=-1 gives chunk
     * -1 and x=0 gives chunk 0. Height is ignored.
     */
    static boolean sameChunk(BlockPos first, BlockPos second) {
        return (first.getX() >> 4) == (second.getX() >> 4)
            && (first.getZ() >> 4) == (second.getZ() >> 4);
    }

    /**
     * Clears the binding first, then detaches the player from the cart if find locates it alive in
     * some level; an unfound cart's sleepers and index entry are left as they are.
     */
    public static void forget(ServerPlayer player) {
        CartBed old = bed(player);
        player.setData(BED, CartBed.NONE);
        if (old == null) return;
        CartEntity cart = find(player.level().getServer(), old);
        if (cart != null) {
            cart.removeSleeper(player.getUUID());
            if (cart.sleepers().isEmpty() && cart.level() instanceof ServerLevel level) {
                Index.get(level).remove(cart.getUUID());
            }
        }
    }

    /**
     * True only while restoreSpawn is setting the respawn position on this thread.
     */
    private static final ThreadLocal<Boolean> INTERNAL = ThreadLocal.withInitial(() -> false);

    /** An outside spawn change unbinds the cart, unless it is a point within
     *  three blocks of the anchor that is not a real bed. Changes made by this
     *  class, or while the player is in the wagon, are ignored. */
    static void onSetSpawn(PlayerSetSpawnEvent event) {
        if (Boolean.TRUE.equals(INTERNAL.get())) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CartBed bed = bed(player);
        if (bed == null || CartSleep.inWagon(player)) return;
        BlockPos next = event.getNewSpawn();
        // distSqr uses whole-block differences, so within three blocks means a squared distance of
        // at most 9. Example: anchor (0,64,0) and new spawn (2,64,2) give 8 and keep the binding
        // unless that block is a bed; (3,64,1) gives 10 and unbinds. A null new spawn always
        // unbinds.
        if (next != null && next.distSqr(bed.anchor()) <= 9.0 && !realBed(player, event.getSpawnLevel(), next)) return;
        forget(player);
    }

    private static boolean realBed(ServerPlayer player, ResourceKey<Level> dim, BlockPos pos) {
        // An unknown dimension or an unloaded chunk counts as not a bed.
        ServerLevel level = dim == null ? null : player.level().getServer().getLevel(dim);
        return level != null && level.hasChunkAt(pos) && level.getBlockState(pos).getBlock() instanceof BedBlock;
    }

    /** Respawns at the loaded cart, else at its indexed position, else at the
     *  fallback spawn. */
    static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        // Respawns after the end fight keep their own transition.
        if (event.isFromEndFight()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CartBed bed = bed(player);
        if (bed == null) return;
        MinecraftServer server = player.level().getServer();
        TeleportTransition original = event.getTeleportTransition();
        CartEntity cart = find(server, bed);
        if (cart != null && cart.level() instanceof ServerLevel level) {
            Vec3 stand = safeStand(level, cart.blockPosition());
            // The binding is kept here, so the next respawn tries the cart again.
            if (stand == null) {
                fallbackRespawn(event, player, bed, original);
                return;
            }
            // A spot at the cart's own block level uses the cart's exact position.
            if (stand.y - cart.blockPosition().getY() < 0.5) stand = cart.position().add(0, 0.05, 0);
            // Rewrites the spawn at the cart's current block, which also corrects an anchor that
            // cartMoved skipped within one chunk.
            writeSpawn(player, level, cart.blockPosition(), cart.getYRot());
            event.setTeleportTransition(new TeleportTransition(level, stand,
                Vec3.ZERO, cart.getYRot(), 0, false, false, original.relatives(),
                original.postTeleportTransition()));
            event.setCopyOriginalSpawnPosition(true);
            return;
        }
        // The cart is not loaded: use its last indexed position.
        Indexed seen = indexed(server, bed);
        if (seen != null) {
            // The anchor and dimension move to the indexed entry, which may lie in another level
            // than the one recorded.
            player.setData(BED, new CartBed(bed.cart(), seen.level().dimension(),
                seen.pos(), bed.fallback(), bed.fallbackForced()));
            writeSpawn(player, seen.level(), seen.pos(), original.yRot());
            // standAt never returns null, so an unloaded area still yields the indexed block
            // itself.
            event.setTeleportTransition(new TeleportTransition(seen.level(), standAt(seen.level(), seen.pos()),
                Vec3.ZERO, original.yRot(), 0, false, false, original.relatives(),
                original.postTeleportTransition()));
            event.setCopyOriginalSpawnPosition(true);
            return;
        }
        // Neither the cart nor its index entry was found, so the binding is dropped for good
        // before choosing where to respawn.
        player.setData(BED, CartBed.NONE);
        // No fallback: clear the spawn point and use the default respawn.
        if (bed.fallback().isEmpty()) {
            restoreSpawn(player, null);
            event.setTeleportTransition(TeleportTransition.createDefault(
                player, original.postTeleportTransition()));
            event.setCopyOriginalSpawnPosition(true);
            return;
        }
        LevelData.RespawnData fallback = bed.fallback().get();
        ServerLevel fallbackLevel = server.getLevel(fallback.dimension());
        // An unknown fallback dimension leaves the event's own transition in place; the binding is
        // already cleared.
        if (fallbackLevel == null) return;
        // The replaced spawn is restored with its original forced flag.
        restoreSpawn(player, new ServerPlayer.RespawnConfig(fallback, bed.fallbackForced()));
        event.setTeleportTransition(new TeleportTransition(fallbackLevel,
            Vec3.atBottomCenterOf(fallback.pos()), Vec3.ZERO, fallback.yaw(),
            fallback.pitch(), false, false, original.relatives(),
            original.postTeleportTransition()));
        event.setCopyOriginalSpawnPosition(true);
    }

    /**
     * Unlike the tail of onRespawnPosition, this leaves both the binding and the player's spawn
     * point untouched.
     */
    private static void fallbackRespawn(PlayerRespawnPositionEvent event, ServerPlayer player,
                                        CartBed bed, TeleportTransition original) {
        // Without a fallback, or with an unknown fallback dimension, the
        // default respawn is used.
        MinecraftServer server = player.level().getServer();
        ServerLevel level = bed.fallback().isPresent()
            ? server.getLevel(bed.fallback().get().dimension()) : null;
        if (level == null)
            event.setTeleportTransition(TeleportTransition.createDefault(
                player, original.postTeleportTransition()));
        else {
            LevelData.RespawnData data = bed.fallback().get();
            event.setTeleportTransition(new TeleportTransition(level, Vec3.atBottomCenterOf(data.pos()),
                Vec3.ZERO, data.yaw(), data.pitch(), false, false, original.relatives(),
                original.postTeleportTransition()));
        }
        event.setCopyOriginalSpawnPosition(true);
    }

    /** The first spot at or up to three blocks above {@code pos} where a player
     *  fits without touching lava; null if there is none or a chunk is not
     *  loaded. */
    static @Nullable Vec3 safeStand(ServerLevel level, BlockPos pos) {
        // Tries four blocks, the cart's own and the three above it. Example: cart block at y=64
        // blocked, y=65 clear of collisions with no lava at 65 or 66, so 65 is used. The first
        // unloaded candidate ends the search with null.
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos candidate = pos.above(dy);
            if (!level.hasChunkAt(candidate)) return null;
            Vec3 feet = Vec3.atBottomCenterOf(candidate);
            AABB box = EntityTypes.PLAYER.getDimensions().makeBoundingBox(feet);
            // Lava is tested at the feet block and at the block above, where the head would be.
            if (level.noBlockCollision(null, box)
                && !level.getFluidState(candidate).is(FluidTags.LAVA)
                && !level.getFluidState(candidate.above()).is(FluidTags.LAVA)) {
                // Lifted 0.05 above the block's bottom center.
                return feet.add(0, 0.05, 0);
            }
        }
        return null;
    }

    /** Like {@link #safeStand}, but falls back to {@code pos} itself. */
    static Vec3 standAt(ServerLevel level, BlockPos pos) {
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos candidate = pos.above(dy);
            // An unloaded candidate ends the search, and the block itself is used instead of null.
            if (!level.hasChunkAt(candidate)) break;
            Vec3 feet = Vec3.atBottomCenterOf(candidate);
            AABB box = EntityTypes.PLAYER.getDimensions().makeBoundingBox(feet);
            if (level.noBlockCollision(null, box)
                && !level.getFluidState(candidate).is(FluidTags.LAVA)
                && !level.getFluidState(candidate.above()).is(FluidTags.LAVA))
                return feet.add(0, 0.05, 0);
        }
        return Vec3.atBottomCenterOf(pos).add(0, 0.05, 0);
    }

    /** Sets the respawn point without {@link #onSetSpawn} treating it as an
     *  outside change. */
    static void restoreSpawn(ServerPlayer player, ServerPlayer.@Nullable RespawnConfig config) {
        // Resetting in finally keeps the flag from staying true if setRespawnPosition throws.
        INTERNAL.set(true);
        try {
            player.setRespawnPosition(config, false);
        } finally {
            INTERNAL.set(false);
        }
    }

    /** Forces the respawn point to the given cart position. */
    private static void writeSpawn(ServerPlayer player, ServerLevel level, BlockPos pos, float yaw) {
        // Always forced, with pitch 0 and the given yaw.
        restoreSpawn(player, new ServerPlayer.RespawnConfig(
            LevelData.RespawnData.of(level.dimension(), pos, yaw, 0), true));
    }

    /**
     * Searches the recorded dimension first, then every other level; dead cart entities are
     * skipped, and an empty binding or a cart loaded nowhere gives null.
     */
    public static @Nullable CartEntity find(MinecraftServer server, CartBed bed) {
        if (bed.cart().isEmpty()) return null;
        UUID id = bed.cart().get();
        ServerLevel home = server.getLevel(bed.dimension());
        if (home != null && home.getEntity(id) instanceof CartEntity c && c.isAlive()) return c;
        // Not in the recorded dimension: search the other levels.
        for (ServerLevel level : server.getAllLevels()) {
            if (level == home) continue;
            if (level.getEntity(id) instanceof CartEntity c && c.isAlive()) return c;
        }
        return null;
    }

    record Indexed(ServerLevel level, BlockPos pos) {}

    /**
     * Same search order as find, but over saved positions, so it works for carts that are not
     * loaded; the first level holding an entry wins.
     */
    static @Nullable Indexed indexed(MinecraftServer server, CartBed bed) {
        if (bed.cart().isEmpty()) return null;
        UUID id = bed.cart().get();
        ServerLevel home = server.getLevel(bed.dimension());
        if (home != null) {
            Optional<BlockPos> pos = Index.get(home).pos(id);
            if (pos.isPresent()) return new Indexed(home, pos.get());
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level == home) continue;
            Optional<BlockPos> pos = Index.get(level).pos(id);
            if (pos.isPresent()) return new Indexed(level, pos.get());
        }
        return null;
    }

    /** Per-level map of cart UUID to the cart's last known block position. */
    public static final class Index extends SavedData {
        /**
         * Saved as a map from UUID strings to positions; decoding goes through the package
         * constructor, which copies into a HashMap.
         */
        public static final Codec<Index> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, BlockPos.CODEC)
                .xmap(Index::new, Index::positions);
        /**
         * The no-argument constructor creates empty data for a level with no saved file.
         */
        public static final SavedDataType<Index> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "cart_spawns"),
            Index::new, CODEC);

        private final Map<UUID, BlockPos> positions;

        /**
         * Map.of() is only the copy source; the stored map is always a mutable HashMap.
         */
        public Index() { this(Map.of()); }

        Index(Map<UUID, BlockPos> positions) {
            this.positions = new HashMap<>(positions);
        }

        /**
         * Loads or creates the index of that level, so each level holds its own map.
         */
        public static Index get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * The live map, read by CODEC when saving.
         */
        Map<UUID, BlockPos> positions() { return positions; }

        public Optional<BlockPos> pos(UUID id) {
            return Optional.ofNullable(positions.get(id));
        }

        public void put(CartEntity cart) { put(cart.getUUID(), cart.blockPosition()); }

        public void put(UUID id, BlockPos pos) {
            // Stored immutable so later changes to the passed position cannot reach the map; the
            // level is marked for saving only when the entry is new or differs.
            BlockPos old = positions.put(id, pos.immutable());
            if (old == null || !old.equals(pos)) setDirty();
        }

        public void remove(UUID id) {
            // Removing an absent UUID marks nothing.
            if (positions.remove(id) != null) setDirty();
        }
    }

    /** The player's cart binding; an empty {@code cart} means none.
     *  {@code fallback} is the spawn point in use before the cart took over. */
    public record CartBed(Optional<UUID> cart, ResourceKey<Level> dimension,
                          BlockPos anchor, Optional<LevelData.RespawnData> fallback,
                          boolean fallbackForced) {
        /**
         * Dimension and anchor are placeholders; the empty cart is what marks no binding.
         */
        public static final CartBed NONE =
            new CartBed(Optional.empty(), Level.OVERWORLD, BlockPos.ZERO, Optional.empty(), false);
        /**
         * Empty optionals are left out of the saved form, and a missing fallback_forced reads as
         * false.
         */
        public static final MapCodec<CartBed> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                UUIDUtil.CODEC.optionalFieldOf("cart").forGetter(CartBed::cart),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(CartBed::dimension),
                BlockPos.CODEC.fieldOf("anchor").forGetter(CartBed::anchor),
                LevelData.RespawnData.CODEC.optionalFieldOf("fallback").forGetter(CartBed::fallback),
                Codec.BOOL.optionalFieldOf("fallback_forced", false).forGetter(CartBed::fallbackForced)
            ).apply(instance, CartBed::new));
        public static final Codec<CartBed> CODEC = MAP_CODEC.codec();
    }
}
