/*
 * Runs the daily jobs of sect villagers around their work station, using the nearest barrel within
 * a few blocks as a shared depot. work picks a recipe by profession and routes it through craft,
 * which rehearses every withdrawal and the output on a copy of the depot before writing anything
 * back. Alchemists cycle through the registered pill recipes, filtered by sect and rank, and
 * blacksmiths chain several crafts in one call. Other helpers harvest ripe crops, mine exposed
 * iron and coal into the villager's own inventory, move shop goods from depot to villager, and
 * empty the villager's inventory into the depot.
 */
package com.syrobex.murimcraft.village;

import com.syrobex.murimcraft.alchemy.AlchemyRecipe;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.BarrelBrewing;
import com.syrobex.murimcraft.alchemy.TeaCrop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/** 村民职业工位的活: 工位 + 几格内的木桶作仓库,
 *  读仓库库存做一件活, 做好的货放回仓库; 另有收作物、挖露天矿、补货与存货. */
public final class VillageWork {
    private VillageWork() {}

    /** 工位附近最近的木桶容器, 没有则为 null. */
    public static BlockPos depotAt(ServerLevel level, BlockPos station) {
        // The search covers a 9×4×9 box from one block below the station to two above. Because the
        // comparison is strict, the first barrel found wins a tie.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(station.offset(-4, -1, -4), station.offset(4, 2, 4))) {
            // Unloaded chunks are skipped so the scan never forces a chunk load.
            if (!level.hasChunkAt(p) || !level.getBlockState(p).is(Blocks.BARREL)
                    || !(level.getBlockEntity(p) instanceof Container)) continue;
            double d = p.distSqr(station);
            // betweenClosed hands out one mutable position that it keeps reusing, so the winner
            // must be copied with immutable().
            if (d < bestDist) { bestDist = d; best = p.immutable(); }
        }
        return best;
    }

    /** 做一件活: 原料够就消耗原料放成品进箱子, 返回是否真做了(否则静等人往里放货). */
    public static boolean work(SectVillager worker, BlockPos station) {
        if (!(worker.level() instanceof ServerLevel level)) return false;
        // The limit is a squared distance, so the worker must be within 4 blocks of the station's
        // centre, measured at the station's own height. At 3 blocks away the value is 9 and work
        // continues. At 5 blocks it is 25 and nothing happens.
        if (worker.distanceToSqr(station.getX() + 0.5, station.getY(), station.getZ() + 0.5) > 16) return false;
        BlockPos depot = depotAt(level, station);
        if (depot == null || !(level.getBlockEntity(depot) instanceof Container store)) return false;
        return switch (worker.profession()) {
            case MILLER -> convert(store, Items.WHEAT, 3, item("flour"), 2);
            case BAKER -> convert(store, item("flour"), 2, Items.BREAD, 3);
            case BUTCHER -> convert(store, Items.BEEF, 1, Items.COOKED_BEEF, 1);
            case WEAVER -> convert(store, Items.STRING, 4, Items.WOOL.white(), 1);
            case CARPENTER -> convert(store, Items.CRIMSON_STEM, 1, Items.CRIMSON_PLANKS, 4);
            case ALCHEMIST -> alchemy(level, worker, store);
            case PHYSICIAN -> convert(store, item("spirit_grass"), 2, item("qi_restoring_pill"), 1);
            case HERBALIST -> convert(store, item("tea_leaves"), 4, item("dried_tea"), 2);
            case BREWER -> {
                // 酒师: 先把小麦磨成酒醪, 仓库若是木桶也往前推一锅.
                boolean grain = convert(store, Items.WHEAT, 6, item("grain_mash"), 1);
                boolean barrel = store instanceof BarrelBlockEntity b
                        && BarrelBrewing.work(level, b);
                yield grain || barrel;
            }
            case TAVERN_KEEPER -> craft(store, Map.of(item("dried_tea"), 2, Items.GLASS_BOTTLE, 1),
                    item("cultivation_tea"), 1);
            case BLACKSMITH -> {
                // 锻造: 原铁+煤炼铁锭, 再依次打铁剑、门派长兵器、铁镐.
                boolean smelt = craft(store, Map.of(Items.RAW_IRON, 3, Items.COAL, 1), Items.IRON_INGOT, 3);
                boolean jian = craft(store, Map.of(Items.IRON_INGOT, 2, Items.STICK, 1), item("jian"), 1);
                boolean weapon = craft(store, Map.of(Items.IRON_INGOT, 3, Items.STICK, 1),
                        item(sectWeapon(worker.sect().getPath(), level.getGameTime() / 24000L)), 1);
                boolean pickaxe = craft(store, Map.of(Items.IRON_INGOT, 3, Items.STICK, 2), Items.IRON_PICKAXE, 1);
                // Every craft has already run before this line, so the order of the || operands
                // only decides the result and changes nothing in the depot.
                yield smelt || jian || pickaxe || weapon;
            }
            default -> false;
        };
    }

    /** 丹师: 轮流试全部丹方, 材料够即炼一份; 起点每 1200 tick 轮换. */
    public static boolean alchemy(ServerLevel level, SectVillager worker,
                                  Container store) {
        List<AlchemyRecipes.Known> all =
                AlchemyRecipes.all(level.registryAccess());
        if (all.isEmpty()) return false;
        // 轮转起点: 不让永远先试到同一种
        int start = Math.floorMod(level.getGameTime() / 1200, all.size());
        for (int i = 0; i < all.size(); i++) {
            var k = all.get((start + i) % all.size());
            if (!npcMayBrew(k.recipe(), worker.sect(), !worker.rank().isEmpty())) continue;
            // The method returns on the first recipe that succeeds, so one call brews at most one
            // pill.
            if (convertRecipe(store, k.recipe())) return true;
        }
        return false;
    }

    /** NPC 可炼的丹: 门派丹只有本宗有职级者可炼; 其余丹按炉级, 有职级者到 2 级, 否则 1 级. */
    public static boolean npcMayBrew(AlchemyRecipe r,
                                     Identifier sect, boolean hasRank) {
        // A sect recipe needs both a rank and an exact sect match. A wandering villager with no
        // rank can never brew it, whatever its furnace level.
        if (r.sect().isPresent())
            return hasRank && r.sect().get().equals(sect);
        // With a rank, recipes whose minFurnace is 2 or lower are allowed. Without a rank, only
        // those at 1 or lower pass.
        return r.minFurnace() <= (hasRank ? 2 : 1);
    }

    /** 按丹方消耗主材与辅材, 产丹一颗. */
    public static boolean convertRecipe(Container store,
                                        AlchemyRecipe r) {
        Item out = BuiltInRegistries.ITEM.getOptional(r.result()).orElse(Items.AIR);
        Map<Item, Integer> in = new LinkedHashMap<>();
        // merge adds counts for the same item. If an auxiliary ingredient is the same item as the
        // main one with a count of 2, the map holds 3 of that item.
        in.merge(BuiltInRegistries.ITEM.getOptional(r.main().item()).orElse(Items.AIR), 1, Integer::sum);
        for (var a : r.aux())
            in.merge(BuiltInRegistries.ITEM.getOptional(a.item()).orElse(Items.AIR), a.count(), Integer::sum);
        return craft(store, in, out, 1);
    }

    /** 1 种原料 → 成品. */
    public static boolean convert(Container store, Item input, int cost, Item output, int count) {
        return craft(store, Map.of(input, cost), output, count);
    }

    /** 多材料配方 → 成品. 容器侧试算(全扣得起+新货放得下) 再原子提交. */
    public static boolean craft(Container store, Map<Item, Integer> inputs, Item output, int count) {
        // An unknown output or ingredient, both resolved to AIR, means the job does nothing.
        // Professions whose mod items are missing simply stay idle.
        if (output == Items.AIR || inputs.containsKey(Items.AIR)) return false;
        // 在深拷贝上试算, 不成功时真仓库不受影响
        SimpleContainer trial = new SimpleContainer(store.getContainerSize());
        // Each stack is copied, so taking items out of the trial container never touches the real
        // depot's stacks.
        for (int i = 0; i < store.getContainerSize(); i++) trial.setItem(i, store.getItem(i).copy());
        for (var e : inputs.entrySet()) {
            // If any one ingredient is short, the method stops before anything is committed, and
            // ingredients already taken out of the trial are thrown away with it.
            if (trial.countItem(e.getKey()) < e.getValue()) return false;
            int left = e.getValue();
            for (int i = 0; i < trial.getContainerSize() && left > 0; i++) {
                if (trial.getItem(i).is(e.getKey())) {
                    int take = Math.min(left, trial.getItem(i).getCount());
                    trial.removeItem(i, take);
                    left -= take;
                }
            }
        }
        // addItem returns whatever would not fit. If anything remains, the depot has no room for
        // the product and nothing is committed.
        if (!trial.addItem(new ItemStack(output, count)).isEmpty()) return false; // 成品塞不下, 不浪费原料
        // Commit happens only at this point. The trial stacks replace the depot's contents slot by
        // slot, so ingredient use and output appear together.
        for (int i = 0; i < store.getContainerSize(); i++) store.setItem(i, trial.getItem(i));
        store.setChanged();
        return true;
    }

    /** 锻造按天轮产的门派长兵器. */
    static String sectWeapon(String sect, long day) {
        // floorMod keeps the index in 0 to 3 even for a negative day. For example, day 6 gives 2,
        // which is the meteor hammer, or the green_forest version for that sect.
        return switch (Math.floorMod(day, 4)) {
            case 0 -> "qiang";
            case 1 -> sect.equals("shaolin") ? "shaolin_gauntlets" : "iron_gauntlets";
            case 2 -> sect.equals("green_forest") ? "green_forest_meteor_hammer" : "meteor_hammer";
            default -> "rope_dart";
        };
    }

    /**
     * Looks up an item in the murimcraft namespace and falls back to AIR when it is not
     * registered.
     */
    public static Item item(String path) {
        return BuiltInRegistries.ITEM.getOptional(
                Identifier.fromNamespaceAndPath("murimcraft", path)).orElse(Items.AIR);
    }

    /** 作物方块 → 收成物; 不认识的方块为空气. */
    public static Item harvestProduce(BlockState state) {
        if (state.is(TeaCrop.CROP.get())) return item("tea_leaves");
        if (state.is(Blocks.WHEAT)) return Items.WHEAT;
        if (state.is(Blocks.CARROTS)) return Items.CARROT;
        if (state.is(Blocks.POTATOES)) return Items.POTATO;
        if (state.is(Blocks.BEETROOTS)) return Items.BEETROOT;
        return Items.AIR;
    }

    public static boolean canHarvest(SectVillager worker, BlockState state) {
        Item produce = harvestProduce(state);
        // The target must be a mature CropBlock of a known type, and the worker's inventory must
        // have room for one produce item.
        return produce != Items.AIR && state.getBlock() instanceof CropBlock crop
                && crop.isMaxAge(state)
                && worker.getInventory().canAddItem(new ItemStack(produce));
    }

    /** 收成: 熟作物 → 收成物进包, 方块归零待重种. 返回是否真收了. */
    public static boolean harvest(SectVillager worker, BlockPos p) {
        ServerLevel level = (ServerLevel) worker.level();
        // With the mobGriefing game rule off, villagers never alter crops.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) return false;
        BlockState state = level.getBlockState(p);
        if (!canHarvest(worker, state)) return false;
        var crop = (CropBlock) state.getBlock();
        Item produce = harvestProduce(state);
        // Each ripe crop yields exactly one produce item, regardless of how many drops the block
        // would normally give.
        ItemStack added = worker.getInventory().addItem(new ItemStack(produce, 1));
        if (!added.isEmpty()) return false;
        // Resetting to age 0 leaves the crop planted so it grows again without seed. Flag 3
        // updates neighbours and sends the change to clients.
        level.setBlock(p, crop.getStateForAge(0), 3);
        worker.swingForAttack(InteractionHand.MAIN_HAND);
        return true;
    }

    /** 露天 iron/coal 矿石: 任一侧见空气算矿道工点. */
    public static boolean exposedOre(ServerLevel level, BlockPos p) {
        if (!level.hasChunkAt(p)) return false;
        BlockState s = level.getBlockState(p);
        if (!s.is(Blocks.IRON_ORE) && !s.is(Blocks.DEEPSLATE_IRON_ORE)
                && !s.is(Blocks.COAL_ORE) && !s.is(Blocks.DEEPSLATE_COAL_ORE)) return false;
        for (Direction d : Direction.values())
            if (level.hasChunkAt(p.relative(d)) && level.getBlockState(p.relative(d)).isAir()) return true;
        return false;
    }

    /** 矿石 → 原矿产物; 其它方块不产. */
    private static Item miningProduce(BlockState state) {
        return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE) ? Items.RAW_IRON
                : state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE) ? Items.COAL
                : Items.AIR;
    }

    /** 采矿资格: 目标是露天铁/煤, 产物入包够放, 生物破坏规则开, 区块已载. */
    public static boolean canMine(SectVillager worker, BlockPos p) {
        if (!(worker.level() instanceof ServerLevel level) || !level.hasChunkAt(p)) return false;
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) return false;
        Item produce = miningProduce(level.getBlockState(p));
        return produce != Items.AIR && worker.getInventory().canAddItem(new ItemStack(produce))
                && exposedOre(level, p);
    }

    /** 采: 露天矿石 → 原矿/煤进包, 方块清空(不掉落, 产物直接进包). */
    public static boolean mine(SectVillager worker, BlockPos p) {
        ServerLevel level = (ServerLevel) worker.level();
        if (!canMine(worker, p)) return false;
        BlockState s = level.getBlockState(p);
        Item out = miningProduce(s);
        // Passing false for drops means the block leaves no item entity. The produce is created by
        // hand below instead. If nothing was destroyed, the worker gains nothing.
        if (!level.destroyBlock(p, false, worker)) return false; // 不掉地上, 直接进包
        ItemStack added = worker.getInventory().addItem(new ItemStack(out));
        // Whatever does not fit into the inventory is dropped at the worker's position instead of
        // being lost.
        if (!added.isEmpty()) worker.spawnAtLocation(level, added); // 包塞不下才掉(刚验过canAdd,极少)
        worker.swingForAttack(InteractionHand.MAIN_HAND);
        return true;
    }

    /** 补货: 从仓里取货架上在卖的货进包, 每种至多 12 个(仓里有啥补啥, 不造不吞). */
    public static void collectShopStock(SectVillager worker, BlockPos station) {
        ServerLevel level = (ServerLevel) worker.level();
        BlockPos depot = depotAt(level, station);
        if (depot == null || !(level.getBlockEntity(depot) instanceof Container store)) return;
        for (MerchantOffer o : worker.getOffers()) {
            ItemStack want = o.getResult();
            // Emerald results and stacks that SectVillager.copied marks are not restocked from the
            // depot.
            if (want.is(Items.EMERALD) || SectVillager.copied(want)) continue;
            // The limit of 12 applies to each offer, so two offers selling the same item can draw
            // up to 24 of it.
            int need = 12;
            for (int i = 0; i < store.getContainerSize() && need > 0; i++) {
                if (!store.getItem(i).is(want.getItem())) continue;
                int take = Math.min(need, store.getItem(i).getCount());
                ItemStack added = worker.getInventory().addItem(store.getItem(i).copyWithCount(take));
                // Only the part the inventory accepted is counted. For example, taking 12 when
                // only 5 fit gives kept = 5, so the depot loses 5 and 7 remain still needed.
                int kept = take - added.getCount();                      // 包实塞下的才真进包
                store.getItem(i).shrink(kept);                           // 仓里只扣真放进包的
                need -= kept;
            }
        }
        store.setChanged();
        // The offers are refreshed after restocking, so the shop reflects the items just moved.
        worker.refreshStock();
    }

    /** 把村民背包里的货放进仓库. */
    public static void deposit(SectVillager worker, BlockPos station) {
        ServerLevel level = (ServerLevel) worker.level();
        BlockPos depot = depotAt(level, station);
        if (depot == null || !(level.getBlockEntity(depot) instanceof Container c)) return;
        for (int i = 0; i < worker.getInventory().getContainerSize(); i++) {
            ItemStack stack = worker.getInventory().getItem(i);
            for (int j = 0; j < c.getContainerSize() && !stack.isEmpty(); j++) {
                ItemStack dest = c.getItem(j);
                // An empty slot takes the whole remaining stack at once, even if a matching
                // partial stack sits in a later slot.
                if (dest.isEmpty()) {
                    c.setItem(j, stack.copy());
                    stack.setCount(0);
                } else if (ItemStack.isSameItemSameComponents(stack, dest)) {
                    // The merge is capped by the space left in the destination stack. Whatever
                    // cannot fit in any slot stays in the villager's inventory.
                    int n = Math.min(stack.getCount(), dest.getMaxStackSize() - dest.getCount());
                    dest.grow(n);
                    stack.shrink(n);
                }
            }
        }
        c.setChanged();
        worker.getInventory().setChanged();
    }
}
