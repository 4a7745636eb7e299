package com.syrobex.murimcraft.village.market;

import com.syrobex.murimcraft.cultivation.ManualCatalog;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectRoutineGoal;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.locate.SeedLocate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// The black market: a hidden cave where dealers and buyers of the demonic cult trade, open only
/// **at night**. By day its traders are discarded.
public final class BlackMarket {

    public static final ResourceKey<Structure> STRUCTURE = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "black_market"));
    /// What marks a market trader.
    public static final String TAG = "murimcraft.black_market";
    /// What marks one of the buyers.
    public static final String BUYER = "murimcraft.black_market.buyer";
    /// How many dealers the spawner tries to keep.
    public static final int DEALERS = 6;
    /// How many buyers the spawner tries to keep.
    public static final int BUYERS = 15;
    /// The demonic standing a player needs before anyone admits there is such a place.
    public static final Standing.Tier TRUST = Standing.Tier.RESPECTED;

    /// Per market chunk: the day counted, and how many traders have come that day.
    private static final Map<Long, long[]> CAME = new HashMap<>();

    private BlackMarket() {}

    public static void register() {
        // Every two seconds.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            ServerLevel level = e.getServer().overworld();
            // The offset 7 keeps this work off tick counts that are exact multiples of 40.
            if ((level.getGameTime() % 40) == 7) {
                tick(level);
            }
        });
        // Traders loaded from disk outside the night are dropped.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Only entities loaded from disk are cancelled; freshly spawned traders joining by
            // night are unaffected, and the daytime sweep removes the rest.
            if (e.getLevel() instanceof ServerLevel level && e.loadedFromDisk()
                    && e.getEntity().entityTags().contains(TAG) && !night(level))
                e.setCanceled(true);
        });
        // Per-run bookkeeping is cleared when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            CAME.clear();
            LAST_RUMOUR.clear();
        });
    }

    /// Whether the market is open.
    public static boolean night(Level level) {
        // Phase 3 of the sect routine is taken as night; the market's open hours follow that
        // routine's phases rather than the sky.
        return SectRoutineGoal.phase(level.getOverworldClockTime()) == 3;
    }

    /// Does this mob belong to the market — and so leave when daylight comes?
    public static boolean member(net.minecraft.world.entity.Entity e) {
        return e.entityTags().contains(TAG);
    }

    /// Keeps the market alive at night and gone by day.
    ///
    /// By **day** every trader is discarded.
    ///
    /// By **night** every market a player stands in is topped up.
    static void tick(ServerLevel level) {
        if (!night(level)) {
            // By day the full entity scan runs only every 200 ticks, on the same offset of 7 as
            // the 40-tick cycle, so it coincides with one tick call in five.
            if ((level.getGameTime() % 200) == 7) {            // a scan for strays is not wanted every cycle
                java.util.List<net.minecraft.world.entity.Entity> gone = new java.util.ArrayList<>();
                for (var e : level.getAllEntities())
                    if (e instanceof SectVillager && member(e)) gone.add(e);
                gone.forEach(net.minecraft.world.entity.Entity::discard);
            }
            return;
        }
        var holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).get(STRUCTURE).orElse(null);
        if (holder == null) return;
        for (ServerPlayer p : level.players()) {
            StructureStart start = level.structureManager()
                    .getStructureWithPieceAt(p.getBlockX(), p.getBlockY(), p.getBlockZ(), holder.value());
            if (start.isValid()) populate(level, start);
        }
    }

    /// The cave for this market, found by inspecting its pieces.
    public static Optional<MarketCave> cave(StructureStart start) {
        return start.getPieces().stream()
                .filter(MarketCave.class::isInstance).map(MarketCave.class::cast).findFirst();
    }

    /// Tops the cave up to its complement of traders, capped per day; returns how many came.
    public static int populate(ServerLevel level, StructureStart start) {
        MarketCave cave = cave(start).orElse(null);
        if (cave == null) return 0;
        BoundingBox box = start.getBoundingBox();

        // Traders that have wandered above the cave and stopped are sent back to the hall.
        var here = level.getEntitiesOfClass(SectVillager.class, AABB.of(box).inflate(2), BlackMarket::member);
        MarketLayout layout = cave.layout();
        // Anything more than six blocks above the floor counts as having left the hall; only
        // traders whose navigation has finished are redirected, so one already walking is not
        // interrupted.
        int top = layout.floor() + 5 + 1;
        for (SectVillager v : here) {
            if (v.getY() > top && v.getNavigation().isDone())
                v.getNavigation().moveTo(layout.hall()[0] + 0.5, layout.floor() + 1,
                        layout.hall()[1] + 0.5, 0.6);
        }

        // Arrivals are counted per day, and at most 21 may come in one day.
        long day = Math.floorDiv(level.getOverworldClockTime(), 24000L);
        // Keyed by the structure start's chunk, so every player standing in the same market shares
        // one daily count; the entry is created on first visit with the current day and zero
        // arrivals.
        long[] came = CAME.computeIfAbsent(ChunkPos.pack(start.getChunkPos().x(), start.getChunkPos().z()),
                k -> new long[] { day, 0 });
        // A new day resets the count in place rather than replacing the array, so the cap applies
        // per calendar day of overworld clock time (24000 ticks each).
        if (came[0] != day) {
            came[0] = day;
            came[1] = 0;
        }

        long buyers = here.stream().filter(v -> v.entityTags().contains(BUYER)).count();
        int spawned = 0;
        // Dealers are counted as every market trader in the box that lacks the buyer tag, so a
        // stray buyer never fills a dealer slot; each loop stops early once the day's cap of 21
        // arrivals is reached, even if the complement is short.
        for (long i = here.size() - buyers; i < DEALERS && came[1] < 21; i++)
            if (spawn(level, layout, false)) { spawned++; came[1]++; }
        for (long i = buyers; i < BUYERS && came[1] < 21; i++)
            if (spawn(level, layout, true)) { spawned++; came[1]++; }
        return spawned;
    }

    /// Places one trader at a random free spot in one of the cave's chambers.
    static boolean spawn(ServerLevel level, MarketLayout layout, boolean buyer) {
        RandomSource random = level.getRandom();
        int[] hall = layout.hall();
        for (int tries = 0; tries < 12; tries++) {
            int[] c = layout.chambers().get(random.nextInt(layout.chambers().size()));
            // Picks an offset within the chamber's width around its centre; for a width of 6 the
            // offset runs from -3 to +3 inclusive.
            int x = c[0] + random.nextInt(c[2] + 1) - c[2] / 2;
            int z = c[1] + random.nextInt(c[3] + 1) - c[3] / 2;
            // Needs cave floor, a ticking position and two blocks of air.
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, layout.floor() + 1, z);
            // A spot that fails any check costs one of the 12 tries; after 12 misses no trader is
            // placed and the caller's count is not advanced.
            if (!layout.floorAt(x, z) || !level.isPositionEntityTicking(at)
                    || !level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir())
                continue;
            var v = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
            // A failed create ends the attempt at once, since further tries would fail the same
            // way.
            if (v == null) return false;
            v.snapTo(x + 0.5, at.getY(), z + 0.5, random.nextFloat() * 360f, 0);
            v.setSect(DivineCult.SECT);
            v.setProfession(VillageProfession.MERCHANT);
            v.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT,
                    new AgeableMob.AgeableMobGroupData(false));
            v.addTag(TAG);
            if (buyer) v.addTag(BUYER);
            v.setCustomName(net.minecraft.network.chat.Component.translatable(buyer
                    ? "entity.murimcraft.black_market.buyer" : "entity.murimcraft.black_market.dealer"));
            // The home radius reaches from the hall to the shaft plus 40 blocks, so traders may
            // roam up the shaft without being pulled back; a hall 30 blocks from the shaft gives a
            // radius of 70.
            v.setHomeTo(new net.minecraft.core.BlockPos(hall[0], layout.floor() + 1, hall[1]),
                    (int) Math.ceil(Math.hypot(hall[0] - layout.shaftX(), hall[1] - layout.shaftZ())) + 40);
            // Offers rolled by finalizeSpawn are cleared so only market goods are listed.
            v.getOffers().clear();
            v.getOffers().addAll(buyer ? buyerOffers(random) : dealerOffers(level.registryAccess(), random));
            if (level.addFreshEntity(v)) return true;
        }
        return false;
    }

    // ---- goods the dealers carry --------------------------------------------------------------
    //
    //    columns: item id, count, emeralds, extra cost item (or null), extra count, max uses

    static final Object[][] DEALER = {
            { "murimcraft:asura_combat_manual", 1, 64, "minecraft:gold_block", 4, 1 },
            { "murimcraft:blood_demon_manual", 1, 64, "minecraft:gold_block", 4, 1 },
            { "murimcraft:demonic_breathing_manual", 1, 48, "minecraft:gold_block", 2, 1 },
            { "murimcraft:orthodox_breathing_manual", 1, 8, null, 0, 3 },
            { "murimcraft:unknown_breathing_manual", 1, 24, null, 0, 1 },
            { "murimcraft:turtle_breathing", 1, 64, "minecraft:diamond", 4, 1 },
            { "murimcraft:common_demonic_breathing_manual", 1, 24, null, 0, 1 },
            { "murimcraft:greater_return_pill", 1, 48, "minecraft:diamond", 2, 2 },
            { "murimcraft:heart_protecting_pill", 1, 40, "minecraft:diamond", 1, 2 },
            { "murimcraft:foundation_pill", 1, 32, null, 0, 3 },
            { "murimcraft:heavenly_demon_dao", 1, 64, "minecraft:diamond", 4, 1 },
            { "murimcraft:poison_elixir", 2, 24, null, 0, 3 },
            { "murimcraft:qi_scattering_vial", 2, 28, null, 0, 3 },
            { "minecraft:enchanted_golden_apple", 1, 64, "minecraft:gold_block", 8, 1 },
            { "minecraft:totem_of_undying", 1, 56, "minecraft:diamond", 2, 1 },
            { "minecraft:netherite_scrap", 1, 48, "minecraft:diamond", 2, 2 },
            // pill recipe scrolls
            { "scroll:blood_demon_pill", 1, 48, "minecraft:diamond", 2, 1 },
            { "scroll:greater_return_pill", 1, 56, "minecraft:diamond", 3, 1 },
            // a random sect manual
            { "sect_book", 1, 56, "minecraft:diamond", 3, 1 },
            { "sect_book", 1, 48, "minecraft:diamond", 2, 1 },
            { "murimcraft:yin_yang_harmony", 1, 40, "minecraft:diamond", 2, 1 },
            { "murimcraft:beast_core_refining", 1, 32, null, 0, 1 },
            // forge pattern books, priced from the book
            { "pattern_book", 1, 0, null, 0, 1 },
            { "pattern_book", 1, 0, null, 0, 1 } };

    /// Whether a DEALER in the cave carries `id`.
    public static boolean sells(String id) {
        for (Object[] row : DEALER) if (id.equals(row[0])) return true;
        return false;
    }

    /// What a BUYER pays emeralds for: item id, count, emeralds, max uses.
    static final Object[][] BUYER_WANTS = {
            { "murimcraft:lingzhi", 1, 7, 6 },
            { "murimcraft:wild_ginseng", 1, 9, 6 },
            { "murimcraft:spirit_grass", 8, 4, 8 },
            { "minecraft:gold_ingot", 4, 5, 10 },
            { "minecraft:diamond", 1, 7, 8 },
            { "murimcraft:qi_gathering_pill", 2, 6, 6 },
            { "murimcraft:venom_vial", 1, 8, 4 },
            { "minecraft:ender_pearl", 4, 5, 6 },
            { "minecraft:wither_skeleton_skull", 1, 24, 2 },
            { "minecraft:ghast_tear", 1, 9, 4 },
            { "murimcraft:throwing_needle", 16, 5, 6 },
            { "murimcraft:plum_blossom", 4, 6, 4 } };

    static List<MerchantOffer> dealerOffers(net.minecraft.core.HolderLookup.Provider holders, RandomSource random) {
        List<MerchantOffer> out = new ArrayList<>();
        // Three or four distinct rows are drawn; rows skipped below leave the dealer with fewer
        // offers, possibly none.
        for (int i : pick(random, DEALER.length, 3 + random.nextInt(2))) {
            Object[] t = DEALER[i];
            String id = (String) t[0];
            ItemStack sell;
            if ("pattern_book".equals(id)) {
                // A random pattern book flagged for the black market.
                if (!(holders instanceof net.minecraft.core.RegistryAccess access)) continue;
                List<Map.Entry<net.minecraft.resources.Identifier, com.syrobex.murimcraft.forge.ForgeBook>> books =
                        com.syrobex.murimcraft.forge.PatternKnowledge.books(access).stream()
                                .filter(e -> e.getValue().blackMarket()).toList();
                if (books.isEmpty()) continue;
                Map.Entry<net.minecraft.resources.Identifier, com.syrobex.murimcraft.forge.ForgeBook> book =
                        books.get(random.nextInt(books.size()));
                // Twice the book's price, clamped to 1..64 emeralds.
                int cost = Math.max(1, Math.min(64, book.getValue().price() * 2));
                out.add(new MerchantOffer(new ItemCost(Items.EMERALD, cost),
                        com.syrobex.murimcraft.forge.PatternBookItem.book(book.getKey()), (Integer) t[5], 0, 0f));
                continue;
            } else if ("sect_book".equals(id)) {
                sell = sectBook(holders, random);
            } else if (id.startsWith("scroll:")) {
                sell = scroll(id.substring("scroll:".length()));
            } else if (id.startsWith("murimcraft:") && item(id).isEmpty()) {
                sell = ManualItem.book(net.minecraft.resources.Identifier.parse(id));
            } else {
                sell = stack(id, (Integer) t[1]);
            }
            // A row with nothing to sell is skipped.
            if (sell.isEmpty()) continue;
            // If the extra cost item is not registered, the offer is still made for emeralds
            // alone.
            Optional<ItemCost> extra = t[3] == null ? Optional.empty()
                    : item((String) t[3]).map(it -> new ItemCost(it, (Integer) t[4]));
            out.add(new MerchantOffer(new ItemCost(Items.EMERALD, (Integer) t[2]),
                    extra, sell, (Integer) t[5], 0, 0f));
        }
        return out;
    }

    /// A pill recipe scroll for `murimcraft:<recipe>`.
    private static ItemStack scroll(String recipe) {
        return com.syrobex.murimcraft.alchemy.PillRecipeItem.scroll(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", recipe));
    }

    static List<MerchantOffer> buyerOffers(RandomSource random) {
        List<MerchantOffer> out = new ArrayList<>();
        // A wanted item that is not registered is dropped, so a buyer may list fewer than three
        // offers.
        for (int i : pick(random, BUYER_WANTS.length, 3)) {
            Object[] t = BUYER_WANTS[i];
            item((String) t[0]).ifPresent(it -> out.add(new MerchantOffer(new ItemCost(it, (Integer) t[1]),
                    new ItemStack(Items.EMERALD, (Integer) t[2]), (Integer) t[3], 0, 0f)));
        }
        return out;
    }

    /// A random manual from [#sectBooks], or empty if there is none.
    static ItemStack sectBook(net.minecraft.core.HolderLookup.Provider holders, RandomSource random) {
        List<net.minecraft.resources.Identifier> pool = sectBooks(holders);
        return pool.isEmpty() ? ItemStack.EMPTY
                : com.syrobex.murimcraft.item.ManualItem.book(pool.get(random.nextInt(pool.size())));
    }

    /// The books the market can sell, sorted by id.
    ///
    /// Arts are sold unless `minorOnly`; treatises only of SECT grade; methods and body manuals only
    /// if they belong to a sect; sect manuals never; nothing of the Divine Cult itself.
    public static List<net.minecraft.resources.Identifier> sectBooks(net.minecraft.core.HolderLookup.Provider holders) {
        List<net.minecraft.resources.Identifier> out = new ArrayList<>();
        var arts = holders.lookup(com.syrobex.murimcraft.data.MurimRegistries.ART_MANUAL);
        var treatises = holders.lookup(com.syrobex.murimcraft.data.MurimRegistries.WEAPON_MANUAL);
        for (ManualCatalog.Entry e : ManualCatalog.readable(holders)) {
            // Entries of the Divine Cult's own sect are excluded before the kind is looked at.
            if (e.sect().filter(DivineCult.SECT::equals).isPresent()) continue;
            boolean sells = switch (e.kind()) {
                case METHOD -> e.sect().isPresent();
                // An art or treatise missing from its registry is not sold.
                case ART -> arts.flatMap(r -> r.get(ResourceKey
                        .create(com.syrobex.murimcraft.data.MurimRegistries.ART_MANUAL, e.id())))
                        .map(h -> !h.value().minorOnly()).orElse(false);
                case TREATISE -> treatises.flatMap(r -> r.get(ResourceKey
                        .create(com.syrobex.murimcraft.data.MurimRegistries.WEAPON_MANUAL, e.id())))
                        .map(h -> h.value().grade() == com.syrobex.murimcraft.data.WeaponPath.Grade.SECT)
                        .orElse(false);
                case SECT -> false;
                case BODY -> e.sect().isPresent();
            };
            if (sells) out.add(e.id());
        }
        // Sorting by id string makes the pool order independent of registry iteration order, so
        // the same random roll picks the same manual.
        out.sort(java.util.Comparator.comparing(net.minecraft.resources.Identifier::toString));
        return out;
    }

    /// `k` distinct random indices below `n` (fewer if `n` is smaller).
    private static int[] pick(RandomSource random, int n, int k) {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < n; i++) all.add(i);
        // When k exceeds n every index is returned once, in random order.
        int[] out = new int[Math.min(k, n)];
        // Removing each chosen index from the list guarantees no index is picked twice.
        for (int i = 0; i < out.length; i++) out[i] = all.remove(random.nextInt(all.size()));
        return out;
    }

    /// `Optional.empty()` for an id that is not a registered item.
    private static Optional<net.minecraft.world.item.Item> item(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.Identifier.parse(id))
                .map(net.minecraft.core.Holder::value).filter(it -> it != Items.AIR);
    }

    private static ItemStack stack(String id, int count) {
        return item(id).map(it -> new ItemStack(it, count)).orElse(ItemStack.EMPTY);
    }

    // ---- rumour -------------------------------------------------------------------------------

    static final int RUMOUR_COOLDOWN = 20 * 60;

    private static final Map<UUID, Long> LAST_RUMOUR = new java.util.HashMap<>();

    /// Asks a villager about the market. `null` when he is not one to ask; otherwise the key of
    /// the reply he gave.
    public static String rumour(ServerPlayer player, SectVillager villager) {
        // Only non-warrior cult villagers who are not themselves market traders answer; null tells
        // the caller to handle the interaction some other way.
        if (!villager.sect().equals(DivineCult.SECT) || villager.isWarrior() || member(villager)) return null;
        ServerLevel level = player.level();
        Standing.Tier tier = Factions.get(player).tier(Factions.DEMONIC);
        if (tier.compareTo(TRUST) < 0)
            return whisper(player, villager, "murimcraft.black_market.rumour.refused");

        // A villager asked again before the cooldown is up does not answer.
        long now = level.getGameTime();
        Long last = LAST_RUMOUR.get(player.getUUID());
        // The now >= last check lets a player ask again at once if the game time went backwards,
        // rather than waiting out a stale cooldown; a refused player below the standing tier is
        // not put on cooldown.
        if (last != null && now - last < RUMOUR_COOLDOWN && now >= last)
            return whisper(player, villager, "murimcraft.black_market.rumour.again");

        // The cooldown starts even when no market is found nearby.
        LAST_RUMOUR.put(player.getUUID(), now);
        Optional<BlockPos> at = nearest(level, player.blockPosition());
        if (at.isEmpty()) return whisper(player, villager, "murimcraft.black_market.rumour.none");
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("murimcraft.master.say",
                villager.getName(), net.minecraft.network.chat.Component.translatable(
                        "murimcraft.black_market.rumour.reveal", at.get().getX(), at.get().getZ())));
        return "murimcraft.black_market.rumour.reveal";
    }

    /// The market nearest `from`, **overworld only**.
    public static Optional<BlockPos> nearest(ServerLevel level, BlockPos from) {
        if (level.dimension() != Level.OVERWORLD) return Optional.empty();
        Optional<net.minecraft.core.Holder.Reference<Structure>> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE).get(STRUCTURE);
        if (holder.isEmpty()) return Optional.empty();
        // The search is limited to 100, in the units SeedLocate uses.
        return SeedLocate.nearest(level, holder.get(), from, 100)
                .map(SeedLocate.Found::locatePos);
    }

    private static String whisper(net.minecraft.world.entity.player.Player player, SectVillager villager, String key) {
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("murimcraft.master.say",
                villager.getName(), net.minecraft.network.chat.Component.translatable(key)));
        return key;
    }
}
