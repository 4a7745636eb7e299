package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.divine.CustomDivines;
import com.syrobex.murimcraft.forge.divine.NightResult;
import com.syrobex.murimcraft.village.network.CultTerritory;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/**
 * <p><em>The homes.</em> Where treasures rest: racks, Ou Yezi's forge and cultivator tomb chests.
 * Opening a home yields a copy the ledger owes there — one never issued, one unclaimed, or one
 * lost long enough to resurface. A treasure whose every copy is accounted for does not appear.</p>
 *
 * <p>How long a lost copy stays away is the pack rules' ledger {@code returnDays}.</p>
 */
public final class ArtifactHomes {

    public static final String LONGQUAN_WELL = "longquan_well";
    public static final String LONGQUAN_WALL = "longquan_wall";
    public static final String LONGQUAN_FURNACE = "longquan_furnace";
    public static final String LONGQUAN_HALL = "longquan_hall";
    public static final String ARMOURY = "armoury";
    public static final String CRATER = "meteor_crater";
    public static final String CRATER_DEMONIC = "meteor_crater_demonic";
    /** The common cultivator tomb. */
    public static final String TOMB = "tomb";
    /** The tomb in the eastern lowland, tried before the common one. */
    public static final String TOMB_EAST = "tomb_east";
    /** The tomb on dark ground. */
    public static final String TOMB_DEMONIC = "tomb_demonic";

    /** The hall home of a named treasure, or empty when it has none there. */
    public static String hallHome(String guild) {
        return switch (guild) {
            case "tai_e" -> LONGQUAN_HALL;
            case "shengxie", "yuchang", "gongbu" -> "longquan_hall_" + guild;
            default -> "";
        };
    }

    /** The armoury home of a named treasure, or empty when it has none there. */
    public static String armouryHome(String guild) {
        return switch (guild) {
            case "chixiao", "fentian" -> ARMOURY;
            case "shenhao", "miezheng", "shenyuan", "liuhuo" -> ARMOURY + "_" + guild;
            default -> "";
        };
    }

    /** Ou Yezi's forge: lost custom designs resurface here. */
    public static final String LONGQUAN_CUSTOM = "longquan_custom";

    static final ResourceKey<LootTable> TOMB_CHEST = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("murimcraft", "chests/cultivator_tomb"));

    private ArtifactHomes() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(ArtifactHomes::onOpen);
    }

    /**
     * Take the blade standing on a rack; on an empty rack, draw what its home owes, else read
     * its plaque.
     */
    public static void use(ServerLevel level, ArtifactRackBlockEntity rack, ServerPlayer p) {
        ItemStack blade = rack.blade();
        if (!blade.isEmpty()) {
            rack.setBlade(ItemStack.EMPTY);
            var taken = blade.copy();
            // The ledger row is looked up from the original stack, not the copy handed over, so
            // the row moves to the player even when the copy is dropped on the ground.
            if (!p.getInventory().add(taken)) {
                // A full inventory drops the blade rather than losing it.
                p.drop(taken, false, Prediction.PREDICTED);
            }
            var ledger = ArtifactLedger.get(level.getServer());
            var row = ArtifactTracking.valid(ledger, blade);
            if (row != null) {
                ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER, ArtifactTracking.dim(level),
                        p.blockPosition(), p.getUUID(), p.getName().getString(), level.getGameTime());
            }
            p.sendSystemMessage(Component.translatable("murimcraft.artifact.rack.taken", blade.getHoverName())
                    .withStyle(ChatFormatting.GOLD), true);
            level.playSound(null, rack.getBlockPos(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    SoundSource.BLOCKS, 0.8f, 1.2f);
            return;
        }
        // An empty rack draws through the same path as any home, with the rack itself as the block
        // and its own home name; the consumer stands the drawn copy on the rack.
        var drawn = open(level, rack.getBlockPos(), rack.home(), stack -> rack.setBlade(stack));
        if (drawn != null) {
            p.sendSystemMessage(Component.translatable("murimcraft.artifact.rack.rests", rack.blade().getHoverName())
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (!rack.plaque().isEmpty()) {
            p.sendSystemMessage(plaque(level, Identifier.parse(rack.plaque())), false);
        } else {
            p.sendSystemMessage(Component.translatable("murimcraft.artifact.rack.empty").withStyle(ChatFormatting.GRAY),
                    true);
        }
    }

    /** Stands a stack on a rack without touching the ledger. */
    public static void layForCapture(ArtifactRackBlockEntity rack, ItemStack stack) {
        rack.setBlade(stack);
    }

    /**
     * Place the blade in hand onto an empty rack — the counterpart of {@link #use}. A marked
     * blade makes the rack its home.
     */
    public static boolean lay(ServerLevel level, ArtifactRackBlockEntity rack, ServerPlayer p, InteractionHand hand) {
        var stack = p.getItemInHand(hand);
        if (!rack.blade().isEmpty()) {
            p.sendSystemMessage(Component.translatable("murimcraft.artifact.rack.occupied")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // A marked stack whose row does not validate is refused outright and stays in hand, rather
        // than being displayed as a plain item.
        if (Artifacts.mark(stack) == null) {
            // No mark: a single item is displayed, the ledger is not involved.
            layForCapture(rack, stack.copyWithCount(1));
            stack.shrink(1);
            level.playSound(null, rack.getBlockPos(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.BLOCKS, 0.8f, 0.9f);
            return true;
        }
        var ledger = ArtifactLedger.get(level.getServer());
        var row = ArtifactTracking.valid(ledger, stack);
        if (row == null) return false;
        // The whole stack is copied and the hand cleared, so a marked stack is laid entire, unlike
        // the single item taken from an unmarked one.
        rack.setBlade(stack.copy());
        p.setItemInHand(hand, ItemStack.EMPTY);
        var laid = ledger.move(row.serial(), ArtifactLedger.State.IN_CONTAINER, ArtifactTracking.dim(level),
                rack.getBlockPos(), null, "", level.getGameTime());
        // Moving the row and then rewriting its home makes this rack the place a later due copy of
        // this serial returns to first.
        if (laid != null) ledger.put(laid.withHome(ArtifactTracking.dim(level), rack.getBlockPos()));
        p.sendSystemMessage(Component.translatable("murimcraft.artifact.rack.laid", stack.getHoverName())
                .withStyle(ChatFormatting.GOLD), true);
        level.playSound(null, rack.getBlockPos(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8f, 0.9f);
        return true;
    }

    // ---- the opening --------------------------------------------------------------------

    /**
     * What an opening would deliver: {@code row} is null when no copy has been issued yet, and
     * {@code resurfaced} is set when a lost copy comes back.
     */
    public record Pending(Identifier id, ArtifactLedger.@Nullable Row row, boolean resurfaced) {}

    /**
     * Unclaimed copies are always due; a lost copy is due only once its resurfacing time, measured
     * from since(), has passed. The && binds tighter than ||, so the time test applies to LOST
     * alone.
     */
    private static boolean due(ArtifactLedger.Row r, long now, int returnDays) {
        return r.state() == ArtifactLedger.State.UNCLAIMED
                || r.state() == ArtifactLedger.State.LOST
                        && LedgerRules.resurfaceDue(r.since(), now, returnDays);
    }

    /**
     * Whether the copy's home rack still stands. A home in another dimension or in an unloaded
     * chunk is trusted.
     */
    private static boolean rackStands(ServerLevel level, ArtifactLedger.Row r) {
        if (!r.hasHome()) return false;
        if (!r.homeDim().equals(ArtifactTracking.dim(level))) return true;
        var at = r.blockPosHome();
        // An unloaded chunk is not read, so the rack is assumed present rather than forcing a
        // load.
        return !level.isLoaded(at) || level.getBlockEntity(at) instanceof ArtifactRackBlockEntity;
    }

    /** What the home at this block owes, or null when nothing is owed. */
    public static @Nullable Pending pending(ServerLevel level, BlockPos at, String home) {
        var ledger = ArtifactLedger.get(level.getServer());
        long now = level.getGameTime();
        int returnDays = Binding.rules(level.registryAccess()).ledger().returnDays();
        String dim = ArtifactTracking.dim(level);

        // A due copy whose recorded home is this very block comes back here first.
        for (var r : ledger.rows())
            if (r.hasHome() && r.homeDim().equals(dim) && r.homePos() == at.asLong()
                    && due(r, now, returnDays)) {
                return new Pending(r.id(), r, r.state() == ArtifactLedger.State.LOST);
            }

        // Otherwise a treasure declaring this home: a first copy if none was ever issued, else a
        // due copy whose own rack is gone.
        if (!home.isEmpty() && !LONGQUAN_CUSTOM.equals(home))
            for (var e : Artifacts.registry(level.registryAccess()).entrySet()) {
                if (!e.getValue().home().equals(home)) continue;
                var id = e.getKey().identifier();
                // A treasure with no copies yet yields a first issue; once any copy exists, only a
                // due copy whose rack is gone can be delivered here.
                if (ledger.copies(id) == 0) return new Pending(id, null, false);
                for (var r : ledger.rows())
                    if (r.id().equals(id) && due(r, now, returnDays) && !rackStands(level, r))
                        return new Pending(id, r, r.state() == ArtifactLedger.State.LOST);
            }
        return null;
    }

    /** The stack an opening would deliver; a treasure not yet issued previews as its first copy. */
    public static ItemStack preview(ServerLevel level, Pending p) {
        // The synthetic row is only a preview and is never written to the ledger; it stands for
        // copy 1 in the unclaimed state.
        var row = p.row() != null ? p.row()
                : new ArtifactLedger.Row(p.id(), 1, 0, ArtifactLedger.State.UNCLAIMED,
                        ArtifactTracking.dim(level), 0, Optional.empty(), "", 0, "", 0,
                        List.of(), 0, 0, "", 0);
        return Artifacts.create(level.registryAccess(), row);
    }

    /**
     * Open a home: a copy owed here is issued if needed, recorded in the container and handed to
     * {@code into}. Returns the copy's row, or null when nothing here is owed.
     */
    public static ArtifactLedger.@Nullable Row open(ServerLevel level, BlockPos at, String home,
                                                   Consumer<ItemStack> into) {
        var server = level.getServer();
        var ledger = ArtifactLedger.get(server);
        long now = level.getGameTime();
        int returnDays = Binding.rules(level.registryAccess()).ledger().returnDays();
        // Ou Yezi's forge returns lost custom designs instead.
        if (LONGQUAN_CUSTOM.equals(home)) {
            return openCustom(level, at, into, ledger, now, returnDays);
        }
        // pending is evaluated again at open time rather than trusted from an earlier preview, so
        // the ledger state decides what is delivered.
        var p = pending(level, at, home);
        if (p == null) return null;
        var id = p.id();
        var row = p.row();
        if (row == null) {
            // The first copy is issued directly into this container, so it is never seen
            // unclaimed.
            row = ledger.issue(id, "", now, ArtifactLedger.State.IN_CONTAINER,
                    ArtifactTracking.dim(level), at);
            Murimcraft.LOGGER.info("MURIM_ARTIFACT issued {} copy 1 serial {} at its home {} {}",
                    id, row.serial(), home, at.toShortString());
        }
        var stack = Artifacts.create(level.registryAccess(), row);
        // An empty stack returns null before the row is moved, so nothing is recorded in a
        // container that received no item; a freshly issued row stays as issued.
        if (stack.isEmpty()) return null;
        ledger.move(row.serial(), ArtifactLedger.State.IN_CONTAINER, ArtifactTracking.dim(level),
                at, null, "", now);
        into.accept(stack);
        if (p.resurfaced()) {
            server.getPlayerList().broadcastSystemMessage(Component.translatable("murimcraft.artifact."
                    + DivineArtifact.name(id) + ".returns").withStyle(ChatFormatting.GOLD), false);
            Murimcraft.LOGGER.info("MURIM_ARTIFACT {} copy {} resurfaced at {} {}", id, row.copy(),
                    home, at.toShortString());
        }
        // The row is read back after the move so the caller sees the updated state and position.
        return ledger.row(row.serial());
    }

    /** Ou Yezi's forge: the first lost custom design that is due comes back. */
    private static ArtifactLedger.@Nullable Row openCustom(ServerLevel level, BlockPos at, Consumer<ItemStack> into,
                                                           ArtifactLedger ledger, long now, int returnDays) {
        var customs = CustomDivines.get(level.getServer());
        for (var r : ledger.rows()) {
            // Only lost rows that are due qualify; rows of every treasure are scanned, and def()
            // filters those without a custom design.
            if (r.state() != ArtifactLedger.State.LOST
                    || !LedgerRules.resurfaceDue(r.since(), now, returnDays)) continue;
            var def = customs.def(r.id());
            if (def == null) continue;      // An abandoned design simply does not return.

            var stack = NightResult.custom(level.registryAccess(), r, def, "");
            ledger.move(r.serial(), ArtifactLedger.State.IN_CONTAINER, ArtifactTracking.dim(level),
                    at, null, "", now);
            into.accept(stack);
            var named = def.named() ? Component.literal(def.name()) : stack.getHoverName();
            level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                    "murimcraft.artifact.custom.returns", named).withStyle(ChatFormatting.GOLD), false);
            Murimcraft.LOGGER.info("MURIM_ARTIFACT {} copy {} resurfaced at Ou Yezi's forge {}",
                    r.id(), r.copy(), at.toShortString());
            return ledger.row(r.serial());
        }
        return null;
    }

    // ---- plaques --------------------------------------------------------------------------

    /** A rack's plaque: what became of the treasure's first copy. */
    static Component plaque(ServerLevel level, Identifier id) {
        var name = Component.translatable("murimcraft.artifact.name." + id.getPath());
        if (Artifacts.def(level.registryAccess(), id) == null)
            return Component.translatable("murimcraft.artifact.plaque.unknown", name).withStyle(ChatFormatting.GRAY);

        // The plaque names the first issued copy.
        ArtifactLedger.Row first = null;
        // The loop keeps the last row with copy 1, so any copy-1 row found decides the plaque.
        for (var r : ArtifactLedger.get(level.getServer()).rows())
            if (r.id().equals(id) && r.copy() == 1) first = r;
        if (first == null)
            return Component.translatable("murimcraft.artifact.plaque.waiting", name).withStyle(ChatFormatting.GOLD);
        return switch (first.state()) {
            case UNCLAIMED, DROPPED -> Component.translatable("murimcraft.artifact.plaque."
                    + (first.state() == ArtifactLedger.State.DROPPED ? "dropped" : "waiting"), name).withStyle(ChatFormatting.GOLD);
            case IN_CONTAINER -> Component.translatable("murimcraft.artifact.plaque.resting", name).withStyle(ChatFormatting.GOLD);
            case HELD_PLAYER, HELD_NPC -> Component.translatable("murimcraft.artifact.plaque.held", name, first.holderName()).withStyle(ChatFormatting.GOLD);
            case LOST -> Component.translatable("murimcraft.artifact.plaque.lost", name).withStyle(ChatFormatting.GOLD);
        };
    }

    // ---- tomb chests ----------------------------------------------------------------------

    /**
     * Opening a cultivator tomb chest may deliver a treasure: the dark-ground tomb's, else the
     * east tomb's and then the common tomb's.
     */
    private static void onOpen(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof ServerPlayer p)) return;

        if (level.getBlockEntity(e.getPos()) instanceof RandomizableContainer chest
                && TOMB_CHEST.equals(chest.getLootTable())) {
            BlockPos at = e.getPos().immutable();
            List<String> homes;
            if (darkGround(level, at)) homes = List.of(TOMB_DEMONIC);
            else if (eastLowland(at)) homes = List.of(TOMB_EAST, TOMB);
            else homes = List.of(TOMB);
            for (var home : homes) {
                // Homes are tried in order and the first that delivers stops the loop, so the east
                // tomb takes precedence over the common one.
                if (open(level, at, home, stack -> {
                    // Unpack before stocking: the loot rolls lazily on first open and would
                    // otherwise wipe the stack.
                    chest.unpackLootTable(p);
                    int slot = -1;
                    // The first empty slot receives the treasure; a full chest overwrites its last
                    // slot.
                    for (int i = 0; i < chest.getContainerSize() && slot < 0; i++)
                        if (chest.getItem(i).isEmpty()) slot = i;
                    chest.setItem(slot < 0 ? chest.getContainerSize() - 1 : slot, stack);
                    p.sendSystemMessage(Component.translatable("murimcraft.artifact.tomb.found")
                            .withStyle(ChatFormatting.GOLD), true);
                }) != null) break;
            }
        }
    }

    /** The eastern lowland: east of the origin (x > 0) and below height 83. */
    public static boolean eastLowland(BlockPos at) {
        // Example: x = 10, y = 70 is in the lowland; x = 0 or y = 83 is not.
        return at.getX() > 0 && at.getY() < 83;
    }

    /** Dark ground: the Nether, cult territory, or a badlands biome. */
    public static boolean darkGround(Level level, BlockPos at) {
        if (level.dimension() == Level.NETHER) return true;
        // The cult territory test needs the world seed, which only a server level gives; on other
        // levels this test is skipped.
        if (level instanceof ServerLevel server
                && CultTerritory.distance(server.getSeed(), at.getX(), at.getZ()) < CultTerritory.RADIUS) return true;
        return level.getBiome(at).is(BiomeTags.IS_BADLANDS);
    }

}
