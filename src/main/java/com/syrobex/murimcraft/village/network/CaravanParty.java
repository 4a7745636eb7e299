package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns a cult caravan as real entities - mounted couriers, escorts on foot, an optional
 * strider and an optional horse-drawn wagon - and removes them again.
 */
public final class CaravanParty {

    /** Entity tag marking every caravan member. */
    public static final String TAG = "murimcraft.caravan_member";

    /** Entity tag marking the caravan's mounts and draft animals. */
    public static final String MOUNT_TAG = "murimcraft.caravan_mount";

    /** Persistent-data key holding each member's haul id. */
    public static final String HAUL = "MurimCaravanHaul";

    /** Cultivation realm given to the escorts of a supply or a premium caravan. */
    public static final int SUPPLY_ESCORT_REALM = 2;
    public static final int PREMIUM_ESCORT_REALM = 6;

    /** The entities of one spawned caravan. */
    public record Spawned(Donkey cargo, List<Donkey> mounts, List<SectVillager> couriers,
                          List<SectVillager> escorts, Strider beast,
                          AbstractHorse puller, CartEntity wagon, List<AbstractHorse> team) {

        /** The animal carrying the cargo: the wagon's puller when there is a wagon, otherwise the
            cargo donkey. */
        public AbstractHorse cargoBeast() {
            return wagon != null ? puller : cargo;
        }

        /** A party without a wagon. */
        public Spawned(Donkey cargo, List<Donkey> mounts, List<SectVillager> couriers,
                       List<SectVillager> escorts, Strider beast) {
            this(cargo, mounts, couriers, escorts, beast, null, null, List.of());
        }
        public List<Entity> all() {
            List<Entity> out = new ArrayList<>();
            if (puller != null) out.add(puller);
            out.addAll(team);
            if (wagon != null) out.add(wagon);
            out.addAll(mounts);
            out.addAll(couriers);
            out.addAll(escorts);
            if (beast != null) out.add(beast);
            return out;
        }
    }

    /** A wagon's cart type and number of horses (clamped to 1..4). */
    public record Wagon(Identifier type, int horses) {
        public Wagon {
            // Clamps rather than rejects, so a request for 0 horses yields 1 and one for 7 yields
            // 4.
            horses = Math.max(1, Math.min(4, horses));
        }
    }

    private CaravanParty() {}

    /** Spawns a caravan without a wagon. */
    public static Spawned spawn(ServerLevel level, BlockPos at, boolean premium,
                                Map<String, Integer> goods, String shipment,
                                int couriers, int escorts, boolean strider) {
        return spawn(level, at, premium, goods, shipment, couriers, escorts, strider,
                null, 0F);
    }

    /**
     * Builds the caravan around {@code at}: {@code couriers} riders each on their own mount,
     * {@code escorts} guards on foot and an optional saddled strider. With a {@code wagon} the
     * first courier drives a horse hitched to a cart that holds the goods; otherwise the first
     * donkey carries them. Returns the party, or {@code null} if the chunk is not loaded or a
     * courier or escort fails to spawn - the couriers and escorts spawned so far are discarded
     * then.
     *
     * <p>{@code shipment} is stamped onto everything spawned. {@code premium} raises the escorts'
     * realm, dresses them in premium gear and gives couriers a soul lantern.
     */
    public static Spawned spawn(ServerLevel level, BlockPos at, boolean premium,
                                Map<String, Integer> goods, String shipment,
                                int couriers, int escorts, boolean strider,
                                Wagon wagon, float yaw) {
        if (level == null || !level.hasChunkAt(at)) return null;
        List<Donkey> mounts = new ArrayList<>();
        List<SectVillager> riders = new ArrayList<>();
        List<SectVillager> guards = new ArrayList<>();
        Donkey cargoMount = null;
        Mob puller = null;
        CartEntity cart = null;
        List<AbstractHorse> team = new ArrayList<>();
        for (int i = 0; i < couriers; i++) {
            BlockPos spot = at.offset(i, 0, 0);
            // With a wagon, the first courier drives it from a horse.
            boolean driver = i == 0 && wagon != null;
            Mob mount = driver ? horse(level, spot, shipment, yaw) : mount(level, spot, shipment);
            SectVillager rider = villager(level, spot, shipment, false, premium);
            if (mount == null || rider == null
                    || !level.addFreshEntity(mount) || !level.addFreshEntity(rider)) {
                if (mount != null) mount.discard();
                if (rider != null) rider.discard();
                // Only couriers and mounts spawned so far are in these lists; the strider does not
                // exist yet, hence null.
                discard(mounts, riders, guards, null);
                // A wagon and its team exist only once the driver has been added, so this also
                // removes a hitched cart from an earlier pass.
                dismissAll(puller, team, cart);
                return null;
            }
            // Riding starts only after both are in the level, so the rider never refers to a mount
            // the world does not hold.
            rider.startRiding(mount, true, true);
            rider.goalSelector.addGoal(2, new RideGoal(rider));
            riders.add(rider);
            if (driver) {
                puller = mount;
                // The cast holds because a driver's mount always comes from horse().
                cart = wagon(level, (AbstractHorse) puller, shipment, wagon, yaw, team);
                if (cart == null) {
                    // The driver has already been added to riders, so this discards the driver
                    // while dismissAll removes the puller and any hitched horses.
                    discard(mounts, riders, guards, null);
                    dismissAll(puller, team, null);
                    return null;
                }
                // Goods go into the cart alone; with a wagon no donkey is ever filled.
                fill(cart.inventory(), goods);
            } else if (mount instanceof Donkey donkey) {
                mounts.add(donkey);
                // Only the first donkey of a wagonless caravan carries cargo; the other donkeys
                // ride empty.
                if (cargoMount == null && wagon == null) {
                    cargoMount = donkey;
                    fill(donkey, goods);
                }
            }
        }
        int realm = premium ? PREMIUM_ESCORT_REALM : SUPPLY_ESCORT_REALM;
        for (int i = 0; i < escorts; i++) {
            BlockPos spot = at.offset(i, 0, 1);
            SectVillager guard = villager(level, spot, shipment, true, premium);
            if (guard == null) {
                // Escort failures leave a wagon, its puller and its team in the world; only
                // couriers, their donkeys and the escorts so far are discarded.
                discard(mounts, riders, guards, null);
                return null;
            }
            // Realm is applied before the escort is added, so it enters the world already at its
            // strength.
            MobCultivation.apply(guard, new MobRealm(realm, false));
            // Index 0 becomes the banner bearer, so only the first premium escort carries a
            // banner.
            if (premium) dressPremium(guard, i == 0);
            if (!level.addFreshEntity(guard)) {
                guard.discard();
                discard(mounts, riders, guards, null);
                return null;
            }
            guard.goalSelector.addGoal(2, new RideGoal(guard));
            guards.add(guard);
        }
        Strider beast = null;
        if (strider) {
            beast = strider(level, at.offset(-1, 0, 0), shipment);
            // A strider that cannot be added is left out; the rest of the caravan stays.
            if (beast != null && !level.addFreshEntity(beast)) { beast.discard(); beast = null; }
            else if (beast != null) beast.goalSelector.addGoal(2, new RideGoal(beast));
        }
        // The lists are copied so the record cannot be changed through them.
        return new Spawned(cargoMount, List.copyOf(mounts), List.copyOf(riders),
                List.copyOf(guards), beast, (AbstractHorse) puller, cart, List.copyOf(team));
    }

    /** A tamed, saddled and calmed horse for the wagon team. */
    private static Horse horse(ServerLevel level, BlockPos at, String shipment, float yaw) {
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.EVENT);
        if (horse == null) return null;
        // The yaw faces the horse in the travel direction, which wagon() uses to place the cart
        // behind it.
        horse.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0F);
        horse.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        // Age 0 makes the animal an adult, so a baby rolled in finalizeSpawn cannot be ridden or
        // hitched.
        horse.setAge(0);
        horse.setTamed(true);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        horse.setPersistenceRequired();
        tag(horse, shipment);
        horse.addTag(MOUNT_TAG);
        calm(horse);
        return horse;
    }

    /**
     * Spawns a cart behind the lead horse and hitches it, then adds and hitches the rest of the
     * team. Returns {@code null} if the cart cannot be spawned or hitched to the lead.
     */
    private static CartEntity wagon(ServerLevel level, AbstractHorse lead, String shipment,
                                    Wagon spec, float yaw, List<AbstractHorse> team) {
        CartEntity cart = MurimEntities.CART.get().create(level, EntitySpawnReason.EVENT);
        if (cart == null) return null;
        double rad = Math.toRadians(yaw);
        // Teams of three or more horses get the cart placed further back.
        double back = 3.0 + (spec.horses() >= 3 ? 2.5 : 0.0);
        cart.snapTo(lead.getX() + Math.sin(rad) * back, lead.getY(),
                lead.getZ() - Math.cos(rad) * back, yaw, 0F);
        // The type is set both before and after adding the cart, so it holds from first sync to
        // the hitch.
        cart.setCartType(spec.type());
        tag(cart, shipment);
        // A cart that is not added is not vanished here, since it never entered the world.
        if (!level.addFreshEntity(cart)) return null;
        cart.setCartType(spec.type());
        if (!cart.hitch(lead)) { cart.vanish(); return null; }
        // Index 0 is the lead already hitched; extra horses beyond it are best effort and a
        // failure only shortens the team.
        for (int i = 1; i < spec.horses(); i++) {
            // Extra horses spawn at the lead's block and are hitched from there.
            Horse horse = horse(level, lead.blockPosition(), shipment, yaw);
            if (horse == null || !level.addFreshEntity(horse)) break;
            if (!cart.hitch(horse)) { horse.discard(); break; }
            team.add(horse);
        }
        // One pull tick right away lines the team and cart up before the first world tick.
        cart.pulledTick();
        return cart;
    }

    private static void dismissAll(Mob puller, List<AbstractHorse> team, CartEntity cart) {
        // The cart goes first so that the horses are no longer hitched when they are discarded.
        if (cart != null) cart.vanish();
        for (AbstractHorse horse : team) horse.discard();
        if (puller != null) puller.discard();
    }

    /** Removes a caravan member that is still alive in the world (a dying one is left to drop its load). */
    public static void dismiss(Entity entity) {
        if (entity == null || !entity.isAlive()) return;
        // A cart vanishes together with whatever it holds.
        if (entity instanceof CartEntity wagon) {
            wagon.vanish();
            return;
        }
        // Cargo held for portal transit is cleared before the member goes, so it is not left
        // behind for a removed entity.
        PortalTransit.clearCargo(entity);
        entity.discard();
    }

    /**
     * The container holding a caravan's cargo: the donkey's inventory, or otherwise the inventory
     * of the cart found among the members.
     */
    public static Container cargoOf(ServerLevel level, Entity beast, List<String> members) {
        // A donkey serves as its own container; any other beast means the cargo is in a cart.
        if (beast instanceof Donkey donkey) return donkey.getInventory();
        CartEntity wagon = wagonOf(level, members);
        return wagon == null ? null : wagon.inventory();
    }

    /** The first cart among the members that can be found and is not removed. */
    public static CartEntity wagonOf(ServerLevel level, List<String> members) {
        for (String id : members) {
            Entity e;
            // Member ids that are not valid UUIDs are skipped rather than ending the search.
            try { e = PortalTransit.find(level.getServer(), UUID.fromString(id)); }
            catch (IllegalArgumentException ignored) { continue; }
            if (e instanceof CartEntity wagon && !wagon.isRemoved()) return wagon;
        }
        return null;
    }

    private static void discard(List<Donkey> mounts, List<SectVillager> riders,
                                List<SectVillager> guards, Strider beast) {
        for (Donkey m : mounts) m.discard();
        for (SectVillager r : riders) r.discard();
        for (SectVillager g : guards) g.discard();
        if (beast != null) beast.discard();
    }

    /** A tamed, chested and saddled donkey. */
    private static Donkey mount(ServerLevel level, BlockPos at, String shipment) {
        Donkey donkey = EntityTypes.DONKEY.create(level, EntitySpawnReason.EVENT);
        if (donkey == null) return null;
        donkey.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        donkey.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        donkey.setAge(0);
        donkey.setTamed(true);
        // Slot 499 is the slot this code uses to give the donkey its chest, opening its inventory
        // for cargo.
        donkey.getSlot(499).set(new ItemStack(Items.CHEST));
        donkey.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        donkey.setPersistenceRequired();
        tag(donkey, shipment);
        donkey.addTag(MOUNT_TAG);
        calm(donkey);
        return donkey;
    }

    /** Strips every goal but floating from a mount. */
    static void calm(Mob mount) {
        // Every goal except floating is removed, so mounts neither wander nor flee and go only
        // where riders or a RideGoal take them.
        mount.goalSelector.removeAllGoals(goal -> !(goal instanceof FloatGoal));
        // A fresh FloatGoal is always added after the removal, which can give the mount two of
        // them.
        mount.goalSelector.addGoal(0, new FloatGoal(mount));
    }

    /**
     * Restores a caravan entity's AI: mounts are calmed again, anything else gets a
     * {@link RideGoal} if it has none.
     */
    static void rejoin(Entity entity) {
        if (!(entity instanceof Mob mob)) return;
        // Mounts get no RideGoal; they are steered through their riders.
        if (mob.entityTags().contains(MOUNT_TAG)) {
            calm(mob);
            return;
        }
        boolean following = false;
        // The check keeps repeated rejoins from stacking several RideGoals on one mob.
        for (WrappedGoal wg : mob.goalSelector.getAvailableGoals())
            if (wg.getGoal() instanceof RideGoal) { following = true; break; }
        if (!following) mob.goalSelector.addGoal(2, new RideGoal(mob));
    }

    private static SectVillager villager(ServerLevel level, BlockPos at, String shipment,
                                         boolean escort, boolean premium) {
        SectVillager v = (escort ? MurimVillages.WARRIOR : MurimVillages.VILLAGER)
                .get().create(level, EntitySpawnReason.EVENT);
        if (v == null) return null;
        v.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        // Sect and profession are set before finalizeSpawn runs.
        v.setSect(DivineCult.SECT);
        v.setProfession(escort ? VillageProfession.SOLDIER : VillageProfession.COURIER);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        v.setHellborn(true);
        v.setPersistenceRequired();
        // Escorts never drop their gear; premium couriers carry a soul lantern they never drop.
        if (escort) {
            v.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            v.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
            v.setDropChance(EquipmentSlot.HEAD, 0.0F);
        } else if (premium) {
            v.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SOUL_LANTERN));
            v.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
        }
        tag(v, shipment);
        return v;
    }

    /** Premium escort gear: a sword, or a black banner for the banner bearer, a soul lantern and
     *  a black banner on the head. */
    private static void dressPremium(SectVillager v, boolean banner) {
        v.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(banner ? (ItemLike) Items.BANNER.black() : Items.NETHERITE_SWORD));
        v.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SOUL_LANTERN));
        v.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) Items.BANNER.black()));
        v.setAggressive(true);
    }

    /** A saddled strider walking with the caravan. */
    private static Strider strider(ServerLevel level, BlockPos at, String shipment) {
        Strider strider = EntityTypes.STRIDER.create(level, EntitySpawnReason.EVENT);
        if (strider == null) return null;
        strider.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        strider.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        strider.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        strider.setPersistenceRequired();
        // Unlike horses and donkeys, the strider keeps its own AI, since calm is never called on
        // it.
        tag(strider, shipment);
        strider.addTag(MOUNT_TAG);
        return strider;
    }

    private static void tag(Entity entity, String shipment) {
        entity.addTag(TAG);
        entity.getPersistentData().putString(HAUL, shipment);
    }

    /** Loads the goods into a donkey's chest. */
    public static void fill(Donkey donkey, Map<String, Integer> goods) {
        if (donkey != null) fill(donkey.getInventory(), goods);
    }

    /** Loads the goods into a container as full stacks from the first slot on; what does not fit
     *  is left out. */
    public static void fill(Container inv, Map<String, Integer> goods) {
        if (inv == null || goods == null || goods.isEmpty()) return;
        int slot = 0;
        for (Map.Entry<String, Integer> e : goods.entrySet()) {
            // Null, zero and negative counts are skipped.
            if (e.getValue() == null || e.getValue() <= 0) continue;
            Identifier id = Identifier.tryParse(e.getKey());
            // Unparseable or unregistered ids are skipped without using up a slot.
            if (id == null) continue;
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty()) continue;
            int left = e.getValue();
            int stack = new ItemStack(item.get()).getMaxStackSize();
            // The slot counter carries over between goods, so later goods start after earlier
            // ones. Example: 100 of an item stacking to 64 fills two slots, 64 and 36.
            while (left > 0 && slot < inv.getContainerSize()) {
                int put = Math.min(left, stack);
                // Existing items in a slot are overwritten, not merged.
                inv.setItem(slot++, new ItemStack(item.get(), put));
                left -= put;
            }
        }
        inv.setChanged();
    }

    /** What a bearer animal is carrying, counted by item id. */
    public static Map<String, Integer> contents(Donkey donkey) {
        return contents(donkey == null ? null : donkey.getInventory());
    }

    public static Map<String, Integer> contents(Container inv) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (inv == null) return out;
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Stacks of the same item in several slots add up under one id.
            out.merge(id, stack.getCount(), Integer::sum);
        }
        return out;
    }

    /**
     * Every 20 ticks puts out fire on a member and its mount and steers the mount (or the member
     * on foot) toward the target {@link CaravanLedger} gives it.
     */
    public static final class RideGoal extends Goal {
        private final Mob mob;
        RideGoal(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }
        /**
         * Updates are needed every tick only so the tick counter can be seen; the work runs once
         * every 20 ticks.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public boolean canUse() {
            // Losing the caravan tag or being removed ends the goal.
            return mob.entityTags().contains(TAG) && !mob.isRemoved();
        }
        @Override public void tick() {
            if (mob.tickCount % 20 != 0) return;
            mob.clearFire();
            if (mob.getVehicle() instanceof Mob fireMount) fireMount.clearFire();
            Optional<Vec3> to = CaravanLedger.steerTarget(mob);
            if (to.isEmpty()) return;
            // A mounted member steers its mount.
            Mob mover = mob.getVehicle() instanceof Mob m ? m : mob;
            // No pathing toward a target in an unloaded chunk.
            BlockPos wp = BlockPos.containing(to.get());
            if (!mover.level().hasChunkAt(wp)) { mover.getNavigation().stop(); return; }
            // The lead stops closer to its target than the followers.
            boolean lead = CaravanLedger.leads(mover);
            // The thresholds are squared distances: the lead stops within 2 blocks, followers
            // within 3.
            if (mover.distanceToSqr(to.get()) < (lead ? 4 : 9)) {
                mover.getNavigation().stop();
                return;
            }
            mover.getNavigation().moveTo(to.get().x, to.get().y, to.get().z,
                    lead ? CaravanLedger.steerSpeed(mover)
                         : CaravanLedger.modifierFor(mover, 3.2));
        }
    }
}
