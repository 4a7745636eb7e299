/*
 * Sets up the formation core and flag blocks, their items and the core block entity, and hooks
 * block-break, spawn and level-unload events on the game bus. A per-level map of active cores ties
 * it together: use() adds a core to it when a formation starts, and pulse effects, the
 * qi-gathering queries and the spawn filter read from it. The map for a level is dropped when that
 * level unloads. The query methods skip starved cores, and the gathering queries also skip removed
 * ones.
 */
package com.syrobex.murimcraft.world.formation;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.fx.MurimParticles;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration and server-side logic for formations: the core and flag blocks, their
 *  items, the core block entity, and the per-level index of active cores. */
public final class Formations {
    private Formations() {}

    /**
     * These registers create nothing until register(modBus) attaches them to the mod bus; every
     * entry lives under the murimcraft namespace.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * Hardness 3 with blast resistance 1200, and pistons cannot move it. It drops only when mined
     * with the correct tool.
     */
    public static final DeferredBlock<FormationCoreBlock> CORE = BLOCKS.registerBlock(
            "formation_core",
            FormationCoreBlock::new,
            p -> p.strength(3F, 1200F)
                    .sound(SoundType.LODESTONE)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .requiresCorrectToolForDrops());
    public static final DeferredItem<?> CORE_ITEM = ITEMS.registerSimpleBlockItem(CORE);

    /**
     * A piston push pops the flag, breaking it as an item drop. noOcclusion keeps it from hiding
     * the faces of neighbouring blocks.
     */
    public static final DeferredBlock<FormationFlagBlock> FLAG = BLOCKS.registerBlock(
            "formation_flag",
            FormationFlagBlock::new,
            p -> p.strength(0.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.POPPED));
    public static final DeferredItem<?> FLAG_ITEM = ITEMS.registerSimpleBlockItem(FLAG);

    /**
     * The supplier calls CORE.get() lazily, so the block must already be registered when block
     * entity types are built.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FormationCore>> CORE_ENTITY =
            ENTITIES.register("formation_core", () -> new BlockEntityType<>(FormationCore::new, CORE.get()));

    /** At most this many targets are hit per killing pulse. */
    public static final int MAX_TARGETS = 6;

    /**
     * Call once with the mod bus during mod setup. Only the core item goes into the functional
     * blocks tab; the flag item is registered but is not added to any tab here.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        Formation.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) e.accept(CORE_ITEM.get());
        });
        NeoForge.EVENT_BUS.addListener(Formations::onBreak);
        NeoForge.EVENT_BUS.addListener(Formations::onSpawn);
        // Clearing the level's map on unload means a reloaded level starts with an empty index.
        // Cores are added back only through use().
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel l) ACTIVE.remove(l);
        });
    }

    /* ---------------------------------------------------- instance index */

    /** Active cores, per level, by position. */
    private static final Map<ServerLevel, Map<BlockPos, FormationCore>> ACTIVE = new WeakHashMap<>();

    /**
     * Lazily creates an empty mutable map, so even a read-only query adds an entry for the level.
     * Callers put into the returned map directly.
     */
    static Map<BlockPos, FormationCore> index(ServerLevel level) {
        return ACTIVE.computeIfAbsent(level, l -> new HashMap<>());
    }

    /* ------------------------------------------------------------ effects */

    /** Applies one pulse of the formation's effect; returns whether it did anything. */
    static boolean pulse(ServerLevel level, BlockPos pos, FormationCore core, Formation f) {
        Vec3 c = Vec3.atCenterOf(pos);
        int r = f.radius();
        switch (f.effect()) {
            // Only particles are drawn here. The qi bonus itself is read through gathering() and
            // gatheringCovers().
            case QI_GATHERING -> {
                ring(level, pos, r, ParticleTypes.ENCHANT, 16);
                MurimParticles.decor(level, ParticleTypes.END_ROD, c.x, c.y + 0.8, c.z, 3, 0.1, 0.4, 0.1, 0.01);
                return true;
            }
            // Returns true even when no enemy is in range, because the ring is always drawn.
            case WARD -> {
                // Push enemies outward from the core and slow them.
                ring(level, pos, r, ParticleTypes.WAX_ON, 16);
                for (Mob m : monsters(level, c, r)) {
                    // multiply(1, 0, 1) drops the vertical part, so the push is horizontal and 0.7
                    // long. A mob straight above the centre normalizes to a zero vector and gets
                    // only the 0.25 upward push.
                    Vec3 out = m.position().subtract(c).multiply(1, 0, 1).normalize().scale(0.7);
                    m.push(out.x, 0.25, out.z);
                    // Flags the velocity change so it is sent to clients.
                    m.syncVelocity = true;
                    // 40 ticks is two seconds of Slowness; amplifier 1 is level II.
                    m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                }
                return true;
            }
            case KILLING -> {
                List<Mob> targets = monsters(level, c, r);
                // No target means no damage and no particles, so this is the one effect that can
                // report false.
                if (targets.isEmpty()) return false;
                // Damage scales by 25% per realm stored on the core. For example, power 4 at realm
                // 2 gives 4 × 1.5 = 6.
                float damage = f.power() * (1F + 0.25F * core.state.realm());
                // The list is sorted nearest first, so the cap keeps the six closest enemies.
                for (Mob m : targets.subList(0, Math.min(MAX_TARGETS, targets.size()))) {
                    m.hurtServer(level, level.damageSources().magic(), damage);
                    MurimParticles.cue(level, ParticleTypes.SWEEP_ATTACK, m.getX(), m.getY(0.5), m.getZ(),
                            1, 0.0, 0.0, 0.0, 0.0, m);
                }
                ring(level, pos, r, ParticleTypes.CRIT, 16);
                return true;
            }
            default -> { return false; }
        }
    }

    /** Living enemies within the radius, nearest first. */
    static List<Mob> monsters(ServerLevel level, Vec3 c, int r) {
        // The box reaches r blocks sideways but only 4 up and down, and the filter then applies a
        // sphere of radius r. With r = 8, an enemy 6 blocks straight above is inside the sphere
        // yet outside the box, so it is missed.
        return level
                .getEntitiesOfClass(Mob.class, new AABB(c, c).inflate(r, 4, r),
                        m -> m instanceof Enemy && m.isAlive()
                                && m.position().distanceToSqr(c) <= r * r)
                .stream()
                .sorted(Comparator.comparingDouble(m -> m.position().distanceToSqr(c)))
                .toList();
    }

    /** Draws a ring of particles at radius {@code r}, rotated slightly with the game time. */
    static void ring(ServerLevel level, BlockPos pos, int r, ParticleOptions p, int points) {
        // The offset t / 20 % 4 steps once per second through 0 to 3. Each step shifts every point
        // by a quarter of the spacing, so with 16 points the ring turns 5.625° per second and
        // repeats every four seconds.
        long t = level.getGameTime();
        for (int i = 0; i < points; i++) {
            double a = (i + (t / 20 % 4) / 4.0) * Math.PI * 2 / points;
            MurimParticles.cue(level, p,
                    pos.getX() + 0.5 + Math.cos(a) * r, pos.getY() + 0.1,
                    pos.getZ() + 0.5 + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * A dense puff of large smoke just above the block.
     */
    static void fizzle(ServerLevel level, BlockPos pos) {
        MurimParticles.decor(level, ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                12, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * A lighter wisp of three small smoke particles, smaller than fizzle().
     */
    static void starvedLook(ServerLevel level, BlockPos pos) {
        MurimParticles.decor(level, ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                3, 0.2, 0.1, 0.2, 0.01);
    }

    /* --------------------------------------------------------------- use */

    /** Right-click a core: shift cycles through the formation previews, a plain click
     *  starts the first complete formation the player's realm allows, and clicking an
     *  active core stops it. */
    public static void use(ServerLevel level, BlockPos pos, FormationCore core, ServerPlayer player) {
        // Non-allies get the owner's name on the action bar, and the core is left untouched.
        if (!core.isAlly(player)) {
            player.sendSystemMessage(Component.translatable(
                    "message.murimcraft.formation.not_yours", core.ownerName()), true);
            return;
        }
        core.touch(player);
        List<Holder.Reference<Formation>> all = all(level);
        // With no formations registered, nothing happens and no message is sent.
        if (all.isEmpty()) return;
        if (player.isShiftKeyDown()) {
            // The index wraps to 0 after the last formation, and the modulo keeps it in range even
            // if the registry has shrunk.
            core.preview = (core.preview + 1) % all.size();
            preview(level, pos, all.get(core.preview), player);
        } else if (core.active()) {
            // The stop message is sent only if the stored formation still resolves, but the core
            // is deactivated either way.
            core.formation(level).ifPresent(f -> player.sendSystemMessage(Component.translatable(
                    "message.murimcraft.formation.stopped",
                    name(ResourceKey.create(Formation.REGISTRY, core.state.formation().get()))), true));
            core.deactivate();
        } else {
            int realm = MurimAttachments.get(player).realm();
            for (Holder.Reference<Formation> f : all) {
                // Formations are tried in id order, and incomplete patterns are skipped.
                if (!f.value().missing(level, pos).isEmpty()) continue;
                // The first complete formation decides the outcome. If the realm is too low, the
                // method returns without trying later complete formations that might be allowed.
                if (realm < f.value().minRealm()) {
                    // Name the required realm rather than its index.
                    String realmId = level.registryAccess()
                            .lookupOrThrow(MurimRegistries.PROGRESSION)
                            .getValue(MurimRegistries.DEFAULT_PROGRESSION)
                            .realms().get(f.value().minRealm()).id();
                    player.sendSystemMessage(Component.translatable(
                            "message.murimcraft.formation.realm",
                            name(f.key()), Component.translatable("realm.murimcraft." + realmId)), true);
                    return;
                }
                // The player's realm is handed to the core at activation. The copy made with
                // immutable() keeps the index key from changing if the caller reuses a mutable
                // position.
                core.activate(f.key(), realm);
                index(level).put(pos.immutable(), core);
                ring(level, pos, f.value().radius(), ParticleTypes.END_ROD, 32);
                player.sendSystemMessage(Component.translatable(
                        "message.murimcraft.formation.started", name(f.key())), true);
                return;
            }
            // Reached only when no formation's pattern is complete.
            player.sendSystemMessage(Component.translatable("message.murimcraft.formation.none"), true);
        }
    }

    static void preview(ServerLevel level, BlockPos pos, Holder.Reference<Formation> f, ServerPlayer player) {
        // Each missing position is marked with particles sent only to this player.
        List<Formation.Miss> missing = f.value().missing(level, pos);
        for (Formation.Miss m : missing) {
            var p = m.pos();
            MurimParticles.cue(player, ParticleTypes.HAPPY_VILLAGER, true, true,
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.0);
        }
        // The progress shown is placed over total: with 8 pattern slots and 3 missing, it reads 5
        // of 8. The hint names the first accepted block of the first missing slot.
        int total = f.value().pattern().size();
        Component next = missing.isEmpty()
                ? Component.empty()
                : missing.getFirst().slot().blocks().get(0).value().getName();
        player.sendSystemMessage(Component.translatable(
                missing.isEmpty() ? "message.murimcraft.formation.complete" : "message.murimcraft.formation.preview",
                name(f.key()), total - missing.size(), total, next, f.value().minRealm()), true);
    }

    /* ------------------------------------------------------------ queries */

    /** Strongest qi-gathering power covering this player from an allied, non-starved
     *  core; 0 if none does or {@code who} is not a player. */
    public static float gathering(ServerLevel level, net.minecraft.world.entity.LivingEntity who) {
        // Takes the maximum power among covering cores, so overlapping gathering formations do not
        // add up.
        float best = 0;
        if (who instanceof Player p) for (var e : index(level).entrySet()) {
            FormationCore core = e.getValue();
            if (core.starved || core.isRemoved() || !core.isAlly(p)) continue;
            Formation f = core.formation(level).orElse(null);
            if (f == null || f.effect() != Formation.Effect.QI_GATHERING) continue;
            // Distance is measured in 3D from the centre of the core block to the entity's
            // position.
            if (Vec3.atCenterOf(e.getKey()).distanceToSqr(who.position()) <= (double) f.radius() * f.radius())
                best = Math.max(best, f.power());
        }
        return best;
    }

    /** Whether a non-starved qi-gathering core covers the block.
     *  {@code ally} null accepts any core here, for callers with no owner to name. */
    public static boolean gatheringCovers(ServerLevel level, BlockPos pos, Player ally) {
        // Stops at the first covering core found. BlockPos.distSqr compares block coordinates, so
        // the radius test is not measured from the block centre as in gathering().
        for (var e : index(level).entrySet()) {
            FormationCore core = e.getValue();
            if (core.starved || core.isRemoved()) continue;
            if (ally != null && !core.isAlly(ally)) continue;
            Formation f = core.formation(level).orElse(null);
            if (f == null || f.effect() != Formation.Effect.QI_GATHERING) continue;
            if (e.getKey().distSqr(pos) <= (double) f.radius() * f.radius()) return true;
        }
        return false;
    }

    /**
     * Accepts any owner's core.
     */
    public static boolean gatheringCovers(ServerLevel level, BlockPos pos) {
        return gatheringCovers(level, pos, null);
    }

    /** Only allies may break an active core. */
    private static void onBreak(BreakBlockEvent e) {
        // Only the server applies this rule; blocks without a core entity are ignored.
        if (!(e.getLevel() instanceof ServerLevel)) return;
        if (!(e.getLevel().getBlockEntity(e.getPos()) instanceof FormationCore core)) return;
        // An inactive core can be broken by anyone. The refusal goes to chat rather than the
        // action bar.
        if (core.active() && !core.isAlly(e.getPlayer())) {
            e.setCanceled(true);
            e.getPlayer().sendSystemMessage(Component.translatable(
                    "message.murimcraft.formation.protected", core.ownerName()));
        }
    }

    /** Ward formations cancel natural enemy spawns within their radius. */
    private static void onSpawn(FinalizeSpawnEvent e) {
        // Only natural spawns of enemies are filtered; other spawn reasons pass through.
        if (!(e.getEntity() instanceof Enemy) || e.getSpawnType() != EntitySpawnReason.NATURAL) return;
        ServerLevel level = e.getLevel().getLevel();
        for (var c : index(level).entrySet()) {
            // A starved ward does not block spawns.
            if (c.getValue().starved) continue;
            Formation f = c.getValue().formation(level).orElse(null);
            if (f == null || f.effect() != Formation.Effect.WARD) continue;
            // The spawn point is compared in 3D against the centre of the core block; the first
            // match cancels the spawn.
            if (Vec3.atCenterOf(c.getKey()).distanceToSqr(e.getX(), e.getY(), e.getZ())
                    <= (double) f.radius() * f.radius()) {
                e.setSpawnCancelled(true);
                return;
            }
        }
    }

    /** Every registered formation, sorted by id. */
    static List<Holder.Reference<Formation>> all(ServerLevel level) {
        // Sorting by id gives a stable order, which both the shift-click preview index and the
        // start search in use() rely on.
        return level.registryAccess().lookupOrThrow(Formation.REGISTRY).listElements()
                .sorted(Comparator.comparing(h -> h.key().identifier()))
                .toList();
    }

    static Component name(ResourceKey<Formation> id) {
        // Builds the key formation.<namespace>.<path> from the registry id.
        return Component.translatable("formation." + id.identifier().getNamespace()
                + "." + id.identifier().getPath());
    }
}
