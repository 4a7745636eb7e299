/*
 * Runs the mechanism case weapon on the server: `register` wires a per-player device attachment
 * that survives death, a client-bound `TrapSight` payload and a server tick listener. The case's
 * charge, selected mode, loaded boxes and sleeve bolts live in a `MechanismState` component on the
 * item stack; each action reads it with `state`, checks charge and inventory ammo, and writes a
 * new state back with `setState`. `fire` sends struck modes to their helpers, which spawn
 * `MechanismShot` projectiles, place traps through `TangTraps` or deploy a turret. Heavy and
 * needle-box modes instead start a 40-tick channel in `beginChannel`, stored per player in a
 * static map, which the tick loop resolves through `channel` on release or at the end tick.
 * `register` must be given the mod event bus during startup so the attachment and payload are
 * registered before use.
 */
package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.dev.MancheonCapture;
import com.syrobex.murimcraft.dev.MechanismCapture;
import com.syrobex.murimcraft.dev.TangCapture;
import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.ForgeRules;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The weapon's whole system in one place: the attachment type, regeneration, channelling, firing, and placement. */
public final class MechanismKit {

    /**
     * Deferred register for attachment types in the "murimcraft" namespace; it only takes effect
     * once `register` hooks it to the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** Each player's placed devices, kept across death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TangDevices>> DEVICES =
            TYPES.register("tang_devices", () -> AttachmentType.builder(() -> TangDevices.EMPTY)
                    .serialize(TangDevices.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Never instantiated; every member is static.
     */
    private MechanismKit() {}

    /**
     * Hooks attachments, trap blocks and the payload (protocol version "1", sent server to client)
     * onto the mod bus, and a per-tick listener onto the game bus that runs after each server
     * tick.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        TangTrapBlock.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("1").playToClient(TrapSight.TYPE, TrapSight.STREAM_CODEC));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // The tick counter gates work per player: with (tick & 1) == 0 regeneration runs on
            // even ticks, trap polling every 4th and sync every 20th. At tick 20 all three run; at
            // tick 6 only regeneration does. The channel clock runs every tick so a 40-tick
            // channel ends on its exact tick.
            int tick = event.getServer().getTickCount();
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                if ((tick & 1) == 0) regen(player);
                if (tick % 4 == 0) TangTraps.poll(player);
                if (tick % 20 == 0) TangTraps.sync(player);
                channel(player);
            }
            // The capture ticks run once per server tick, after every player has been handled.
            MechanismCapture.tick(event.getServer());
            MancheonCapture.tick(event.getServer());
            TangCapture.tick(event.getServer());
        });
    }

    /** A player's devices. */
    public static TangDevices devices(ServerPlayer player) {
        // Checking `hasData` first returns EMPTY without attaching a default value to a player who
        // has never placed a device.
        return player.hasData(DEVICES) ? player.getData(DEVICES) : TangDevices.EMPTY;
    }

    public static void setDevices(ServerPlayer player, TangDevices devices) {
        // Replaces the whole record; because the attachment is copied on death, what is stored
        // here follows the player through respawn.
        player.setData(DEVICES, devices);
    }

    // ── State ──────────────────────────────────────────────────────────────────

    /** The case's state, or FRESH when none is stored. */
    public static MechanismState state(ItemStack stack) {
        // A case that never had its component written reads as FRESH, so callers never see null.
        MechanismState s = stack.get(MurimItems.MECHANISM.get());
        return s == null ? MechanismState.FRESH : s;
    }

    public static void setState(ItemStack stack, MechanismState state) {
        // States are not edited in place: callers build a new one with the with- methods and write
        // it back here.
        stack.set(MurimItems.MECHANISM.get(), state);
    }

    public static void cycle(ServerPlayer player, ItemStack stack) {
        // Steps forward; the keyed handler below can also step back.
        cycle(player, stack, false);
    }

    /** Step the active device forward or back and show which one is selected. */
    public static void cycle(ServerPlayer player, ItemStack stack, boolean back) {
        MechanismState.Mode now = state(stack).selected();
        MechanismState next = state(stack).withMode(back ? now.previous() : now.next());
        setState(stack, next);
        // The selected mode's key is used as a translation key for the action-bar message.
        player.sendOverlayMessage(Component.translatable(next.selected().key()));
    }

    /**
     * Cycle the case when the client's key binding asks. Only for a living, non-spectating player
     * holding a case who is not currently using an item.
     */
    public static void handleCycle(ServerPlayer player, boolean back) {
        // Dead or spectating players cannot cycle.
        if (!player.isAlive() || player.isSpectator()) return;
        ItemStack held = player.getMainHandItem();
        // Main hand wins; the offhand is checked only when the main hand does not hold a case, the
        // same order as `held`.
        if (!held.is(MurimItems.MECHANISM_CASE.get())) held = player.getOffhandItem();
        // Not cycling while an item is in use keeps the mode from changing under a draw or channel
        // that is under way.
        if (held.is(MurimItems.MECHANISM_CASE.get()) && !player.isUsingItem()) cycle(player, held, back);
    }

    /** Begin a heavy or needle-box channel, timed by a server-side clock. */
    public static InteractionResult beginChannel(ServerPlayer player, ItemStack stack,
                                                  MechanismState.Mode mode) {
        MechanismState s = state(stack);
        boolean needle = mode == MechanismState.Mode.NEEDLE_BOX;
        // A needle channel needs a loaded box or at least one box in the inventory, but nothing is
        // taken here; `needleCone` opens a box only when the channel completes.
        if (needle && s.boxes() <= 0 && !has(player, MurimItems.NEEDLE_BOX.get(), 1)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return InteractionResult.FAIL;
        }
        // Charge is only checked now and spent on release: 15 for a needle channel, 8 for a heavy
        // draw. With charge 10 a heavy draw may start but a needle channel fails.
        if (s.charge() < (needle ? 15 : 8)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return InteractionResult.FAIL;
        }
        // Starting the use makes `isUsingItem` true, which `channel` watches each tick to tell a
        // held channel from a release.
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // The channel ends 40 game ticks from now, e.g. started at 1000 it ends at 1040. Keyed by
        // UUID, so a new channel replaces any pending one of the same player.
        CHANNEL.put(player.getUUID(),
                new Channel(player.level().getGameTime() + 40L, needle));
        return InteractionResult.CONSUME;
    }

    /** Fire the selected device; heavy and needle box are channelled instead. */
    public static boolean fire(ServerLevel level, ServerPlayer player, ItemStack stack,
                               MechanismState.Mode mode) {
        // The switch covers every mode; the result tells the caller whether anything was done.
        return switch (mode) {
            // Repeater: 2 charge and one bolt per shot, base damage 3, speed 2.4, spread 0.4.
            case REPEATER -> bolt(level, player, stack, 2, 3f, 2.4f, false);
            case LAUNCHER -> launch(level, player, stack);
            case NEEDLE_BOX -> false; // channelled, never struck
            case HEAVY -> false;      // channelled, never struck
            // A needle trap costs 10 charge and carries poison index -1, meaning no poison index.
            case TRAP -> placeTrap(player, TangTrapBlockEntity.Kind.NEEDLE, -1, 10);
            case CALTROP -> caltrops(level, player, stack);
            case THUNDER -> thunder(level, player, stack);
            case SLEEVE -> sleeve(level, player, stack);
            case TURRET -> turret(level, player, stack);
        };
    }

    /** Loose one bolt along the sight. */
    public static boolean bolt(ServerLevel level, ServerPlayer player, ItemStack stack,
                               int cost, float damage, float speed, boolean infinite) {
        MechanismState s = state(stack);
        // With `infinite` both checks and the spending are skipped. Otherwise charge is tested
        // first, so a bolt is only taken from the inventory when the charge suffices.
        if (!infinite && (s.charge() < cost || !take(player, MurimItems.MECHANISM_BOLT.get(), 1))) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        if (!infinite) setState(stack, s.withCharge(s.charge() - cost));
        // Base damage is scaled by the forge-grade multiplier, e.g. 3 × 1.5 = 4.5.
        shoot(level, player, new ItemStack(MurimItems.MECHANISM_BOLT.get()),
                damage * power(level.registryAccess(), stack), speed, 0.4f, false, 0);
        level.playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        return true;
    }

    /**
     * Release of a heavy draw: needs at least 4 ticks of drawing, costs charge and one bolt, and
     * the damage grows with the draw up to 40 ticks.
     */
    public static void heavy(ServerPlayer player, ItemStack stack, int drawTicks) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // A release under 4 ticks fires nothing and spends nothing.
        if (drawTicks < 4) return;
        MechanismState s = state(stack);
        // Charge is checked before the bolt is taken, so a failed check never costs a bolt.
        if (s.charge() < 8
                || !take(player, MurimItems.MECHANISM_BOLT.get(), 1)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return;
        }
        setState(stack, s.withCharge(s.charge() - 8));
        // The draw fraction is capped at 1: 20 ticks gives 0.5 and damage (6 + 3) = 9 × power,
        // while 40 or more ticks gives 12 × power.
        float frac = Math.clamp(drawTicks / 40f, 0f, 1f);
        shoot(level, player, new ItemStack(MurimItems.MECHANISM_BOLT.get()),
                (6f + 6f * frac) * power(level.registryAccess(), stack),
                3.2f, 0.1f, false, 0);
        level.playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.9f, 0.8f);
    }

    /**
     * Fire 27 needles in a cone of three rows of nine, using a loaded box or opening one from the
     * inventory.
     */
    public static void needleCone(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Called with only the player, so it works on whichever case is held now, main hand first.
        ItemStack stack = held(player);
        if (stack.isEmpty()) return;
        MechanismState s = state(stack);
        // Below 15 charge it returns silently without spending charge or a box.
        if (s.charge() < 15) return;
        int carried = s.boxes();
        // A loaded box is used first; an inventory box is opened only when none is loaded, and it
        // counts as one carried so the stored count becomes 0.
        if (carried <= 0) { // no loaded box: open one from the inventory
            if (!take(player, MurimItems.NEEDLE_BOX.get(), 1)) return;
            carried = 1;
        }
        // Spends 15 charge and one box, e.g. 3 loaded boxes become 2.
        setState(stack, s.withCharge(s.charge() - 15)
                .withBoxes(carried - 1));
        float damage = 2f * power(level.registryAccess(), stack);
        for (int i = 0; i < 27; i++) {
            // Index i splits into tier 0–2 and spoke 0–8. Pitch shifts by (tier − 1) × 3.5 degrees
            // and yaw by (spoke − 4) × 4.5, so i = 13 (tier 1, spoke 4) flies straight along the
            // view and the cone spans ±18 degrees sideways. Speed rises by tier: 1.6, 1.75, 1.9.
            int tier = i / 9, spoke = i % 9;
            MechanismShot needle = new MechanismShot(level, player,
                    new ItemStack(MurimItems.THROWING_NEEDLE.get()))
                    .damage(damage).needle();
            needle.shootFromRotation(player, player.getXRot() + (tier - 1) * 3.5f,
                    player.getYRot() + (spoke - 4) * 4.5f, 0f, 1.6f + tier * 0.15f, 0.2f);
            level.addFreshEntity(needle);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.7f, 1.8f);
    }

    /** The launcher: a thunder sphere if carried, else caltrops, else a needle cone. */
    private static boolean launch(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // The launcher picks its payload in fixed priority: thunder sphere, then caltrops, then
        // needles.
        if (has(player, MurimItems.THUNDER_SPHERE.get(), 1)) return thunder(level, player, stack);
        if (has(player, MurimItems.CALTROP.get(), 1)) return caltrops(level, player, stack);
        // The needle fallback is checked here because `needleCone` returns nothing and cannot
        // report a missing box.
        if (!(has(player, MurimItems.NEEDLE_BOX.get(), 1) || state(stack).boxes() > 0)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        needleCone(player);
        return true;
    }

    private static boolean placeTrap(ServerPlayer player, TangTrapBlockEntity.Kind kind,
                                     int poison, int cost) {
        // Charge is read from the held case rather than from a passed stack.
        MechanismState s = state(held(player));
        if (s.charge() < cost) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        // Aims up to 5 blocks ahead; with no block in reach nothing is placed or spent.
        BlockHitResult hit = pick(player, 5);
        if (hit.getType() == HitResult.Type.MISS) return false;
        // The trap goes into the block next to the face that was hit.
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        // Charge is only spent after `TangTraps.place` accepts the spot.
        if (!TangTraps.place(player, at, kind, poison)) return false;

        setState(held(player), s.withCharge(s.charge() - cost));
        player.level().playSound(null, at, SoundEvents.TRIPWIRE_CLICK_ON,
                SoundSource.PLAYERS, 0.5f, 1.2f);
        return true;
    }

    /** Up to thirteen caltrops scattered in a ring ahead; a full thirteen gives each its own poison index. */
    private static boolean caltrops(ServerLevel level, ServerPlayer player, ItemStack stack) {
        int carried = count(player, MurimItems.CALTROP.get());
        // At most 13 are thrown, e.g. carrying 20 throws 13 and carrying 5 throws 5.
        int n = Math.min(13, carried);
        if (n <= 0 || state(stack).charge() < 4) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        // All n are taken up front; each spot that cannot be placed later refunds one caltrop.
        if (!take(player, MurimItems.CALTROP.get(), n)) return false;
        setState(stack, state(stack).withCharge(state(stack).charge() - 4));
        Vec3 ahead = player.getLookAngle();
        // The ring is centred two blocks ahead along the horizontal look; looking up or down does
        // not change its height.
        Vec3 at = player.position().add(ahead.x * 2, 0, ahead.z * 2);
        boolean full = n == 13;
        for (int i = 0; i < n; i++) {
            // Caltrops are spaced evenly on a circle of radius 1.4: n = 4 puts them 90 degrees
            // apart, n = 13 about 27.7 degrees apart.
            double angle = i * (Math.PI * 2 / n);
            BlockPos spot = BlockPos.containing(at.x + Math.cos(angle) * 1.4, player.getY(),
                    at.z + Math.sin(angle) * 1.4);
            // Only a full throw of 13 gives each caltrop its own poison index 0 to 12; a partial
            // throw gives -1 to all.
            int poison = full ? i : -1;
            if (!TangTraps.place(player, spot, TangTrapBlockEntity.Kind.CALTROP, poison)) {
                player.getInventory().add(new ItemStack(MurimItems.CALTROP.get())); // refund one that could not be placed
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.TRIPWIRE_CLICK_ON,
                SoundSource.PLAYERS, 0.6f, 0.7f);
        return true;
    }

    /** The sphere flies along the sight and bursts where the view is blocked, up to 32 blocks away. */
    private static boolean thunder(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // Charge is checked before the sphere is taken, so a failed check keeps the sphere.
        if (state(stack).charge() < 12
                || !take(player, MurimItems.THUNDER_SPHERE.get(), 1)) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        setState(stack, state(stack).withCharge(state(stack).charge() - 12));
        Vec3 eye = player.getEyePosition();
        // Traces up to 32 blocks ahead against block colliders, ignoring fluids, to find where the
        // sphere should burst.
        Vec3 end = eye.add(player.getLookAngle().scale(32.0));
        BlockHitResult wall = level.clip(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // When nothing is hit the trace location is its end point, so the sphere travels the full
        // 32 blocks.
        double stopAt = wall.getLocation().distanceTo(eye);
        shoot(level, player, new ItemStack(MurimItems.THUNDER_SPHERE.get()),
                8f * power(level.registryAccess(), stack), 1.4f, 0, true, stopAt);
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6f, 1.2f);
        return true;
    }

    /** Loads three bolts at once, then fires one per use. */
    private static boolean sleeve(ServerLevel level, ServerPlayer player, ItemStack stack) {
        MechanismState s = state(stack);
        // An empty sleeve is loaded for 6 charge and 3 bolts; the next three uses each fire one
        // bolt without spending charge, and the use after that loads again.
        if (s.sleeve() <= 0) {
            if (s.charge() < 6
                    || !take(player, MurimItems.MECHANISM_BOLT.get(), 3)) {
                player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
                return false;
            }
            s = s.withCharge(s.charge() - 6)
                    .withSleeve(3);
            setState(stack, s);
            // Loading only: the first bolt goes on the next use.
            return true;
        }
        // The sleeve count drops before the bolt flies; each bolt deals 4 × power at speed 2.8
        // with no spread.
        setState(stack, s.withSleeve(s.sleeve() - 1));
        shoot(level, player, new ItemStack(MurimItems.MECHANISM_BOLT.get()),
                4f * power(level.registryAccess(), stack), 2.8f, 0, false, 0);
        level.playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.4f, 1.7f);
        return true;
    }

    /** Lowest forge grade that can deploy a turret. */
    public static final ForgeGrade.Grade TURRET_GRADE = ForgeGrade.Grade.FINE;

    private static boolean turret(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // Compares enum ordinals, so grades must be declared from lowest to highest.
        if (ForgeGrades.of(stack).grade().ordinal() < TURRET_GRADE.ordinal()) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.make"));
            return false;
        }
        // Only one live turret per player at a time.
        TangDevices devices = devices(player);
        // A stored turret blocks a new one only while its 600-tick window lasts and the entity is
        // found, loaded and alive; an unloaded or dead turret lets a new one deploy.
        if (devices.turret().isPresent() && level.getGameTime() < devices.turretUntil()) {
            Entity live = level.getEntity(devices.turret().get());
            if (live instanceof MechanismTurret && live.isAlive()) {
                player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.turret"));
                return false;
            }
        }
        // A turret costs 25 charge, checked only after the grade and live-turret checks.
        if (state(stack).charge() < 25) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.need"));
            return false;
        }
        BlockHitResult hit = pick(player, 6);
        // No block within 6 blocks means no turret and no charge spent.
        if (hit.getType() == HitResult.Type.MISS) return false;
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        MechanismTurret turret =
                new MechanismTurret(MurimEntities.MECHANISM_TURRET.get(), level);
        // The turret gets the owner's UUID and the case's multiplier.
        turret.init(player.getUUID(), power(level.registryAccess(), stack));
        // Centred on the block horizontally, standing on its floor.
        turret.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(turret);
        // Records the new turret and an expiry 600 ticks away (30 seconds at 20 ticks per second),
        // replacing any earlier record.
        setDevices(player, devices.withTurret(turret.getUUID(),
                level.getGameTime() + 600L));
        setState(stack, state(stack).withCharge(state(stack).charge() - 25));
        level.playSound(null, at, SoundEvents.CROSSBOW_LOADING_END.value(),
                SoundSource.PLAYERS, 0.7f, 0.9f);
        return true;
    }

    private static void shoot(ServerLevel level, ServerPlayer player, ItemStack ammo, float damage,
                              float speed, float spread, boolean thunder, double travel) {
        // Common launch path: sets damage, arms a thunder sphere before launch if asked, then
        // shoots along the player's current pitch and yaw.
        MechanismShot shot = new MechanismShot(level, player, ammo).damage(damage);
        if (thunder) shot.thunder(travel);
        shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, speed, spread);
        level.addFreshEntity(shot);
    }

    // ── Regeneration and the channel clock ─────────────────────────────────────

    private static void regen(ServerPlayer player) {
        // Only a case held in a hand regenerates.
        ItemStack stack = held(player);
        if (stack.isEmpty()) return;
        MechanismState s = state(stack);
        MechanismState moved = s.regenerated();
        // The stack is written only when `regenerated` returns a different instance, so an
        // unchanged state leaves the component untouched.
        if (moved != s) setState(stack, moved);
    }

    /** Pending channels by player. */
    private static final Map<UUID, Channel> CHANNEL = new HashMap<>();

    private static void channel(ServerPlayer player) {
        Channel c = CHANNEL.get(player.getUUID());
        // Players with no pending channel are skipped.
        if (c == null) return;
        ItemStack stack = held(player);
        // The channel counts as held only while the player is still using a mechanism case.
        boolean held = player.isUsingItem() && player.getUseItem().is(MurimItems.MECHANISM_CASE.get());
        long now = player.level().getGameTime();
        // An early release of a heavy draw fires with the ticks drawn so far, found as now minus
        // the start time (end - 40). A released needle channel just ends and spends nothing. The
        // 40-tick use completes and stops on the player's tick before this runs, so at the end
        // tick a stopped use is a full channel, not a release.
        if (!held && now < c.end) { // released early: a heavy draw fires with the ticks drawn so far
            CHANNEL.remove(player.getUUID());
            if (!c.needle) heavy(player, stack, (int) (now - (c.end - 40L)));
            return;
        }
        // Still drawing before the end tick; wait.
        if (now < c.end) return;
        CHANNEL.remove(player.getUUID());
        // The entry is removed and the use stopped before firing, so the channel resolves exactly
        // once.
        player.stopUsingItem();
        if (c.needle) needleCone(player);
        else heavy(player, stack, 40); // full draw
    }

    /**
     * The end tick of a pending channel and whether it is a needle channel rather than a heavy
     * draw.
     */
    private record Channel(long end, boolean needle) {}

    // ── Helpers ────────────────────────────────────────────────────────────────

    static ItemStack held(ServerPlayer player) {
        // Main hand first, then offhand; EMPTY when neither holds a case, which callers treat as
        // nothing to do.
        ItemStack main = player.getMainHandItem();
        if (main.is(MurimItems.MECHANISM_CASE.get())) return main;
        ItemStack off = player.getOffhandItem();
        return off.is(MurimItems.MECHANISM_CASE.get()) ? off : ItemStack.EMPTY;
    }

    private static boolean has(ServerPlayer player, Item item, int n) {
        return count(player, item) >= n;
    }

    /**
     * Sums the item across every slot of the inventory container.
     */
    private static int count(ServerPlayer player, Item item) {
        int n = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Remove {@code n} of an item from the inventory, only if that many are there. */
    public static boolean take(ServerPlayer player, Item item, int n) {
        // Counting first makes removal all-or-nothing: with 2 bolts a request for 3 removes none.
        if (count(player, item) < n) return false;
        int left = n;
        Inventory inv = player.getInventory();
        // Shrinks stacks from the lowest slot index up and stops once enough are removed.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int used = Math.min(left, s.getCount());
                s.shrink(used);
                left -= used;
            }
        }
        return true;
    }

    /** Damage multiplier from the stack's forge grade; 1 when it has none or no rules are loaded. */
    public static float power(RegistryAccess access, ItemStack stack) {
        // Empty or ungraded stacks, and a missing rule set, give a multiplier of 1.
        if (stack.isEmpty() || !stack.has(MurimItems.FORGE_GRADE.get())) return 1f;
        ForgeRules rules = ForgeGrades.rules(access);
        return rules == null ? 1f : rules.device(ForgeGrades.of(stack));
    }

    /** The multiplier of the case the player holds. */
    public static float power(ServerPlayer player) {
        // Uses the case `held` returns; with none held this gives 1.
        return power(player.level().registryAccess(), held(player));
    }

    private static BlockHitResult pick(ServerPlayer player, double reach) {
        // Shared ray trace from the eyes along the look direction for `reach` blocks, against
        // block colliders only.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        return player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
    }
}
