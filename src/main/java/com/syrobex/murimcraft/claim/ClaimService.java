package com.syrobex.murimcraft.claim;

import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sect claims in the world: finding the claimable site at a position, claiming and
 * unclaiming it, binding a sect's chest, and delivering the owed haul into that chest.
 *
 * <p>{@code ClaimRules} holds everything that needs no world.
 *
 * <p>A claim belongs to the sect. The haul is delivered only to the chest bound in the
 * ledger, and only while that chest is still there and still the sect's.
 */
public final class ClaimService {

    private ClaimService() {}

    /** Structures that count as a claimable mine. */
    public static final TagKey<Structure> MINES =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("murimcraft", "claimable_mine"));

    /** Biomes that count as a claimable herb valley. */
    public static final TagKey<Biome> HERB_VALLEYS =
            TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("murimcraft", "herb_valley"));

    static final int PASS_TICKS = 100; // five seconds

    /** A claimable site: its kind, its ledger key, and the position it was found at. */
    public record Site(ClaimRules.Kind kind, String key, GlobalPos at) {}

    public enum Result { CLAIMED, ALREADY_OURS, HELD_BY_OTHER, LIMIT, UNCLAIMED, NOT_OURS }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once every PASS_TICKS server ticks. The haul is counted in whole days, so this
            // only sets how soon it is delivered.
            if (e.getServer().getTickCount() % PASS_TICKS == 0) pass(e.getServer());
        });
    }

    public static Optional<Site> siteAt(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        GlobalPos at = GlobalPos.of(level.dimension(), pos.immutable());

        StructureStart mine = level.structureManager().getStructureWithPieceAt(pos, MINES);
        // A mine is checked before the biome, so a mine inside a herb valley is claimed as a mine.
        // Its key uses the structure start chunk, so every piece of one mine shares a single key.
        if (mine.isValid()) {
            ChunkPos chunk = mine.getChunkPos();
            return Optional.of(new Site(ClaimRules.Kind.MINE,
                    ClaimRules.key(ClaimRules.Kind.MINE, dim, chunk.x(), chunk.z()), at));
        }
        if (level.getBiome(pos).is(HERB_VALLEYS)) {
            return Optional.of(new Site(ClaimRules.Kind.HERB_VALLEY,
                    ClaimRules.key(ClaimRules.Kind.HERB_VALLEY, dim,
                            ClaimRules.herbCell(pos.getX()), ClaimRules.herbCell(pos.getZ())), at));
        }
        return Optional.empty();
    }

    public static Result claim(MinecraftServer server, Identifier sect, Site site) {
        SectClaims ledger = SectClaims.get(server);
        Optional<SectClaims.Claim> held = ledger.claim(site.key());
        if (held.isPresent()) {
            return held.get().sect().equals(sect) ? Result.ALREADY_OURS : Result.HELD_BY_OTHER;
        }
        // The limit is checked only for new sites. A site already held returns earlier, so
        // reclaiming one's own site never hits LIMIT.
        if (ledger.claimsOf(sect).size() >= ClaimRules.MAX_CLAIMS) return Result.LIMIT;
        // A new claim starts paid to now with nothing owed, so the first haul comes one full day
        // later.
        ledger.put(site.key(), new SectClaims.Claim(sect, site.kind(), site.at(), now(server), 0));
        return Result.CLAIMED;
    }

    public static Result unclaim(MinecraftServer server, Identifier sect, Site site) {
        SectClaims ledger = SectClaims.get(server);
        Optional<SectClaims.Claim> held = ledger.claim(site.key());
        if (held.isEmpty() || !held.get().sect().equals(sect)) return Result.NOT_OURS;
        ledger.remove(site.key());
        return Result.UNCLAIMED;
    }

    /**
     * Binds a just-placed sect chest to the placing player's sect and tells the player whether
     * it was placed fresh or moved from an older position. A player without a sect is told so
     * and nothing is bound.
     */
    static void placeChest(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Optional<Identifier> sect = MurimAttachments.get(player).sect();
        if (sect.isEmpty()) {
            player.sendSystemMessage(msg("chest.no_sect").withStyle(ChatFormatting.GRAY));
            return;
        }
        boolean moved = bindChest(level, pos, sect.get());
        player.sendSystemMessage(msg(moved ? "chest.moved" : "chest.placed", sectName(sect.get()))
                .withStyle(ChatFormatting.GOLD));
    }

    /** Put {@code sect}'s chest at {@code pos}. @return whether an older one was moved. */
    public static boolean bindChest(ServerLevel level, BlockPos pos, Identifier sect) {
        // A position without a sect chest binds nothing and reports no move.
        if (!(level.getBlockEntity(pos) instanceof SectChestBlockEntity chest)) return false;
        chest.setSect(sect);
        SectClaims ledger = SectClaims.get(level.getServer());
        GlobalPos at = GlobalPos.of(level.dimension(), pos.immutable());
        // Compared before bindChest overwrites the old position. Re-placing at the same spot
        // counts as fresh, not moved.
        boolean moved = ledger.chest(sect).filter(old -> !old.equals(at)).isPresent();
        ledger.bindChest(sect, at);
        return moved;
    }

    /** One pass of the clock: accrue every claim, pay every standing chest. */
    public static void pass(MinecraftServer server) {
        SectClaims ledger = SectClaims.get(server);
        accrueAll(server, ledger);
        // Only sects holding at least one claim are visited, so a bound chest of a sect with no
        // claims is never checked or unbound here.
        for (Identifier sect : ledger.claims().values().stream().map(SectClaims.Claim::sect).distinct().toList()) {
            Optional<GlobalPos> at = ledger.chest(sect);
            if (at.isEmpty()) continue;
            ServerLevel level = server.getLevel(at.get().dimension());
            // This skip must stay ahead of the block-entity check. Otherwise a chest in an
            // unloaded chunk would read as missing and be unbound.
            if (level == null || !level.isLoaded(at.get().pos())) continue;  // an unloaded chest waits

            if (level.getBlockEntity(at.get().pos()) instanceof SectChestBlockEntity chest
                    && chest.sect().filter(sect::equals).isPresent()) {
                deliver(ledger, sect, chest);
            } else {
                ledger.unbindChest(sect);   // the bound chest is gone or no longer the sect's
            }
        }
    }

    /** Pay a chest what its sect is owed, if it is the chest bound in the ledger. */
    static void deliverTo(ServerLevel level, SectChestBlockEntity chest) {
        if (chest.sect().isEmpty()) return;
        Identifier sect = chest.sect().get();
        SectClaims ledger = SectClaims.get(level.getServer());
        // Refuses any chest of the sect that is not the one in the ledger, so a second chest
        // cannot collect the haul.
        if (!ledger.chest(sect).equals(Optional.of(GlobalPos.of(level.dimension(), chest.getBlockPos())))) return;
        // Settles up to now before paying, so opening the chest between passes still receives days
        // already due.
        accrueAll(level.getServer(), ledger);
        deliver(ledger, sect, chest);
    }

    private static void accrueAll(MinecraftServer server, SectClaims ledger) {
        long now = now(server);
        for (var e : ledger.claims().entrySet()) {
            SectClaims.Claim c = e.getValue();
            ClaimRules.Accrual a = ClaimRules.accrue(c.paidTo(), c.owed(), now);
            // Skips the put when nothing changed, so a pass with no new whole day leaves the
            // ledger clean.
            if (a.paidTo() == c.paidTo() && a.owed() == c.owed()) continue;
            ledger.put(e.getKey(), c.with(a));
        }
    }

    private static void deliver(SectClaims ledger, Identifier sect, SectChestBlockEntity chest) {
        for (var e : ledger.claimsOf(sect)) {
            SectClaims.Claim c = e.getValue();
            int owed = c.owed();
            while (owed > 0 && insertWhole(chest, haul(c.kind()))) owed--;
            // Only writes back when at least one day was paid, so the ledger is not marked dirty
            // for nothing.
            if (owed != c.owed()) ledger.put(e.getKey(), c.with(new ClaimRules.Accrual(c.paidTo(), owed)));
        }
    }

    /** One day's haul of a kind as item stacks; item ids missing from the registry are skipped. */
    static List<ItemStack> haul(ClaimRules.Kind kind) {
        List<ItemStack> out = new ArrayList<>();
        for (ClaimRules.Yield y : kind.haul()) {
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(y.item()))
                    .ifPresent(item -> out.add(new ItemStack(item, y.count())));
        }
        return out;
    }

    /**
     * Put the whole haul in, or do not touch the container. A haul that does not fit stays
     * owed for the next pass. Returns whether it was put in.
     */
    static boolean insertWhole(Container container, List<ItemStack> stacks) {
        int size = container.getContainerSize();
        List<ItemStack> slots = new ArrayList<>(size);
        // Works on copies so a haul that fails partway leaves the real container untouched.
        for (int i = 0; i < size; i++) slots.add(container.getItem(i).copy());

        for (ItemStack in : stacks) {
            int left = in.getCount();
            for (int i = 0; i < size && left > 0; i++) {
                ItemStack s = slots.get(i);
                // Existing matching stacks are topped up before empty slots are used, so the haul
                // packs into partly filled slots first.
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, in) && s.getCount() < s.getMaxStackSize()) {
                    int add = Math.min(left, s.getMaxStackSize() - s.getCount());
                    s.grow(add);
                    left -= add;
                }
            }
            for (int i = 0; i < size && left > 0; i++) {
                if (slots.get(i).isEmpty()) {
                    int add = Math.min(left, in.getMaxStackSize());
                    slots.set(i, in.copyWithCount(add));
                    left -= add;
                }
            }
            if (left > 0) return false; // nothing has been written yet
        }
        // Every slot is rewritten, including untouched ones, and this only happens once every
        // stack of the haul has fit.
        for (int i = 0; i < size; i++) container.setItem(i, slots.get(i));
        container.setChanged();
        return true;
    }

    static long now(MinecraftServer server) {
        // Time comes from the overworld game clock whatever dimension the claim is in, so all
        // claims accrue on one clock.
        return server.overworld().getGameTime();
    }

    public static Component sectName(Identifier sect) {
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }

    static MutableComponent msg(String key, Object... args) {
        return Component.translatable("murimcraft.claim." + key, args);
    }
}
