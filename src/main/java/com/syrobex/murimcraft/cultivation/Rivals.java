package com.syrobex.murimcraft.cultivation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.challenge.ChallengeClock;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.hierarchy.Arena;
import com.syrobex.murimcraft.innerworld.InnerWorld;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Rival wall and the life-and-death duel between players.
 *
 * <p>The Rival is drawn by lot from a sect of the other alignment and fought as a
 * {@link SectVillager} summoned near the player. A blow from him that would kill
 * the player leaves them at one health instead and loses the bout.
 */
public final class Rivals {
    /**
     * Holds only static state and hooks; every map below lives in memory and is cleared when the
     * server stops.
     */
    private Rivals() {}

    /** Tag on the drawn rival body, so kills can be recognised. */
    public static final String TAG = "murimcraft_rival";
    /** A bout that runs this long without a winner walks the rival out. */
    public static final long BOUT_TICKS = 6_000L;
    /** Distance past which the player counts as having fled the bout. */
    public static final double RANGE = 48.0;
    /** How long a life-and-death request stands. */
    public static final long REQUEST_MILLIS = 120_000L;
    /** Share of the realm's qi span a loser gives up. */
    public static final float QI_LOSS = 0.10f;
    /**
     * Injury strength passed to InternalInjury.inflict when a bout or life-and-death duel is lost.
     */
    public static final float INJURY = 0.5f;

    /**
     * Rival name keys run side.0 to side.7; draw picks the index with floorMod over this count.
     */
    static final int NAMES = 8;
    static final List<String> ORTHODOX =
            List.of("mount_hua", "wudang", "namgung", "kunlun");
    /**
     * With a single demonic sect, every rival drawn for an orthodox or unaligned player comes from
     * it, whatever the seed.
     */
    static final List<String> DEMONIC = List.of("heavenly_demon");

    /**
     * One live rival bout. The body reference is compared by identity to recognise the rival in
     * event hooks.
     */
    static final class Bout {
        final UUID player;
        final SectVillager body;
        final long started;

        Bout(UUID player, SectVillager body, long started) {
            this.player = player;
            this.body = body;
            this.started = started;
        }
    }

    /** player -> the body on the floor. */
    private static final Map<UUID, Bout> LIVE = new HashMap<>();
    /**
     * player -> true if the rival landed a blow refused at hp 1, false if a third
     * party struck the rival; judged next tick
     */
    private static final Map<UUID, Boolean> PENDING = new LinkedHashMap<>();

    /** challenged -> the request. */
    private static final Map<UUID, Request> REQUESTS = new HashMap<>();

    /**
     * A pending life-and-death request, keyed by the challenged player. A newer request to the
     * same player replaces the older one.
     */
    record Request(UUID from, String fromName, long expires) {}

    public static void register() {
        // Runs after each server tick, so outcomes queued in PENDING during a tick are settled on
        // the next one.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(Rivals::onDamage);
        NeoForge.EVENT_BUS.addListener(Rivals::onDeath);
        // A rival body that is not part of a live bout (e.g. reloaded with a chunk) never joins.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide()) return;
            if (!e.getEntity().entityTags().contains(TAG)) return;
            // Identity check: only the exact body held in LIVE may join. This is why spawn must
            // put the bout into LIVE before addFreshEntity.
            if (LIVE.values().stream().noneMatch(b -> b.body == e.getEntity())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // Bodies are discarded and all bookkeeping dropped, since none of these maps outlives
            // the server.
            LIVE.values().forEach(b -> b.body.discard());
            LIVE.clear();
            PENDING.clear();
            REQUESTS.clear();
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> commands(e.getDispatcher()));
    }

    // ---- the Rival wall ----------------------------------------------------

    /** The next wall, if it is one a Rival stands on. */
    static Optional<RealmWall> duelWall(ServerPlayer p) {
        return Walls.next(CultivationLoop.progression(p.level()), MurimAttachments.get(p).realm())
                .filter(RealmWall::rivalDuel);
    }

    /** Draws a rival if the wall calls for one and none is alive and unbeaten. */
    static void second(ServerPlayer p) {
        if (duelWall(p).isEmpty()) return;
        WallState w = MurimAttachments.walls(p);
        if (w.rivalBeaten()) return; // beaten means beaten
        // Draws when no rival is recorded or the recorded one is dead; a living, unbeaten rival is
        // kept.
        if (w.rival().filter(r -> !r.dead()).isEmpty()) draw(p);
    }

    /**
     * Draw a rival from a sect of the other alignment, by a lot seeded from the
     * player's id and the number of rivals drawn so far.
     */
    public static WallState.Rival draw(ServerPlayer p) {
        WallState w = MurimAttachments.walls(p);
        // Players without a method count as non-demonic and so face a demonic rival.
        boolean demonic = CultivationMethods.has(p)
                && CultivationMethods.of(p).alignment() == CultivationMethod.Alignment.DEMONIC;
        String side = demonic ? "orthodox" : "demonic";
        List<String> sects = demonic ? ORTHODOX : DEMONIC;
        Optional<Identifier> own = MurimAttachments.get(p).sect();
        // Int overflow wraps here. The floorMod calls below still give an index in range, even for
        // a negative seed.
        int seed = p.getUUID().hashCode() * 31 + w.drawn();
        String sect = sects.get(Math.floorMod(seed, sects.size()));
        // never our own house
        if (own.isPresent() && own.get().getPath().equals(sect) && sects.size() > 1) {
            // Only tried when another sect exists. With one sect the own-house match is left as
            // is.
            sect = sects.get(Math.floorMod(seed + 1, sects.size()));
        }
        // For example, seed 10 gives floorMod(73, 8) = 1, so the key is "demonic.1" for an
        // orthodox player.
        String key = side + "." + Math.floorMod(seed * 7 + 3, NAMES);
        WallState.Rival r = new WallState.Rival(key, sect, false);
        // Recording the rival before messaging means the name shown comes from the same Rival that
        // is stored.
        MurimAttachments.updateWalls(p, s -> s.withRival(r));
        p.sendSystemMessage(Component.translatable("murimcraft.wall.rival.named",
                        Walls.rivalName(r), Component.translatable("sect.murimcraft." + sect))
                .withStyle(ChatFormatting.DARK_RED));
        return r;
    }

    /** Call your rival out: he walks into the open ten blocks ahead, alone. */
    public static @Nullable String callOut(ServerPlayer p) {
        if (duelWall(p).isEmpty()) return "murimcraft.wall.rival.refuse.not_yet";
        WallState w = MurimAttachments.walls(p);
        if (w.rivalBeaten()) return "murimcraft.wall.rival.refuse.done";
        if (LIVE.containsKey(p.getUUID())) return "murimcraft.wall.rival.refuse.running";
        // A bout cannot overlap a player duel, a realm attempt, the arena dimension or the inner
        // world.
        if (ChallengeClock.inDuel(p.getUUID())
                || Session.of(p).attempt() != null
                || p.level().dimension() == Arena.LEVEL
                || InnerWorld.inside(p)) return "murimcraft.wall.rival.refuse.busy";
        if (MurimAttachments.get(p).deviating(p.level().getGameTime()))
            return "murimcraft.meditate.deviating";
        if (InternalInjury.active(p, System.currentTimeMillis()))
            return "murimcraft.wall.rival.refuse.injured";
        // Reuses the living rival if one is recorded; otherwise draws one, which also announces
        // the name.
        WallState.Rival r = w.rival().filter(x -> !x.dead()).orElseGet(() -> draw(p));
        SectVillager body = spawn(p, r);
        if (body == null) return "murimcraft.wall.rival.refuse.no_room";
        // Replaces the placeholder bout spawn stored, keeping the same body but a fresh start
        // time.
        LIVE.put(p.getUUID(), new Bout(p.getUUID(), body, p.level().getGameTime()));
        var name = Walls.rivalName(r);
        p.sendSystemMessage(Component.translatable("murimcraft.wall.rival.arrives", name)
                .withStyle(ChatFormatting.RED));
        // announce the rival with a title
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
        p.connection.send(new ClientboundSetTitleTextPacket(
                name.copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("murimcraft.wall.rival.subtitle")
                        .withStyle(ChatFormatting.GOLD)));
        return null;
    }

    /** Drop the body ten blocks ahead of the challenger, facing them. */
    static @Nullable SectVillager spawn(ServerPlayer p, WallState.Rival r) {
        ServerLevel level = p.level();
        // Flattened to the horizontal plane so the rival lands ahead of the player, not above or
        // below.
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // Looking almost straight up or down leaves no horizontal direction, so fall back to +Z
        // before normalizing.
        if (look.lengthSqr() < 1.0e-4) look = new Vec3(0, 0, 1);
        Vec3 at = p.position().add(look.normalize().scale(10));
        BlockPos column = BlockPos.containing(at);
        // An unloaded column gives no heightmap to stand on, so the call-out is refused as no
        // room.
        if (!level.isLoaded(column)) return null;
        // too far above or below the player: stand him where the player stands
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        // For example, the player is at y 64 on a cliff edge and the ground ahead is at y 40: the
        // 24-block gap exceeds 8, so the rival stands at the player's block.
        if (Math.abs(ground.getY() - p.getY()) > 8) ground = p.blockPosition();

        SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
        if (v == null) return null;
        v.snapTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5,
                p.getYRot() + 180, 0f);
        v.setSect(Identifier.fromNamespaceAndPath("murimcraft", r.sect()));
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(ground), EntitySpawnReason.EVENT, null);
        v.setDropChance(EquipmentSlot.MAINHAND, 0f);
        // the player's realm, but never below realm seven
        MobCultivation.apply(v, new MobRealm(
                Math.max(7, MurimAttachments.get(p).realm()), false));
        v.setCustomName(Walls.rivalName(r)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        v.setCustomNameVisible(true);
        v.addTag(TAG);
        v.setArenaFoe(p.getUUID());
        // bookkeeping before the spawn registers him
        Bout placeholder = new Bout(p.getUUID(), v, level.getGameTime());
        // Must come before addFreshEntity: the join listener cancels any tagged body not found in
        // LIVE.
        LIVE.put(p.getUUID(), placeholder);
        if (!level.addFreshEntity(v)) {
            // A refused spawn must not leave a bout pointing at a body that never entered the
            // world.
            LIVE.remove(p.getUUID());
            return null;
        }
        // Set after joining so the rival starts at full health under whatever max health the
        // cultivation applied.
        v.setHealth(v.getMaxHealth());
        v.setTarget(p);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, v.getX(), v.getY() + 1, v.getZ(),
                30, 0.4, 0.8, 0.4, 0.02);
        level.playSound(null, v.blockPosition(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 1.5f, 0.8f);
        return v;
    }

    // ---- the fight hooks ----------------------------------------------------

    private static @Nullable Bout boutOfBody(Entity e) {
        // The tag check skips the LIVE scan for every untagged entity.
        if (!e.entityTags().contains(TAG)) return null;
        for (Bout b : LIVE.values()) if (b.body == e) return b;
        return null;
    }

    private static void onDamage(LivingDamageEvent.Pre e) {
        if (e.getEntity().level().isClientSide()) return;
        Entity attacker = e.getSource().getEntity();
        Bout onRival = boutOfBody(e.getEntity());
        if (onRival != null) {
            // only the challenger may fight him: another attacker's blow is nulled
            // and the bout is called off
            if (attacker != null && !attacker.getUUID().equals(onRival.player)) {
                e.setNewDamage(0);
                // putIfAbsent keeps a TRUE already queued this tick; blow uses put, so a refused
                // lethal blow overrides interference.
                PENDING.putIfAbsent(onRival.player, Boolean.FALSE);
            }
            // Damage to the rival never goes through blow, even when the challenger strikes.
            return;
        }
        if (e.getEntity() instanceof ServerPlayer p) {
            e.setNewDamage(blow(p, attacker, e.getNewDamage()));
        }
    }

    /**
     * What a blow looks like to the floor: the rival's lethal blow on his
     * challenger is refused at one health and the bout is lost next tick; a third
     * player's hand on someone in a life-and-death duel voids that duel.
     *
     * @return the damage to deal onward
     */
    public static float blow(ServerPlayer p, @Nullable Entity attacker, float amount) {
        Bout mine = LIVE.get(p.getUUID());
        if (mine != null && attacker == mine.body) {
            // For example, at 6 health a 9-damage blow is cut to 5, leaving the player at 1. At
            // under 1 health, the Math.max keeps the damage at 0.
            if (amount >= p.getHealth()) {
                // The loss is only queued; it is settled next tick in tick(), not during the
                // damage event.
                PENDING.put(p.getUUID(), Boolean.TRUE);
                return Math.max(0, p.getHealth() - 1);
            }
            return amount;
        }
        if (attacker instanceof ServerPlayer third
                && ChallengeClock.lifeAndDeath(p.getUUID())
                && ChallengeClock.opponent(p.getUUID())
                    .map(third.getUUID()::equals).orElse(false) == false) {
            UUID other = ChallengeClock.opponent(p.getUUID()).orElse(null);
            ChallengeClock.voidDuel(p.getUUID());
            MinecraftServer server = p.level().getServer();
            // other may be null if no opponent was recorded, so the null check guards the lookup.
            for (UUID id : new UUID[] { p.getUUID(), other }) {
                ServerPlayer x = id == null ? null : server.getPlayerList().getPlayer(id);
                if (x != null) x.sendSystemMessage(Component.translatable(
                        "murimcraft.wall.lifedeath.voided").withStyle(ChatFormatting.GRAY));
            }
        }
        return amount;
    }

    private static void onDeath(LivingDeathEvent e) {
        // A cancelled death is not a death, so the bout carries on.
        if (e.isCanceled() || e.getEntity().level().isClientSide()) return;
        Bout onRival = boutOfBody(e.getEntity());
        if (onRival != null) {
            // the rival fell; only the challenger's own blow counts as beating him
            LIVE.remove(onRival.player);
            PENDING.remove(onRival.player);
            MinecraftServer server = e.getEntity().level().getServer();
            ServerPlayer p = server.getPlayerList().getPlayer(onRival.player);
            // Identity with the online player: kills by mobs, other players or the environment end
            // the bout unbeaten.
            if (p != null && e.getSource().getEntity() == p) beaten(p);
            return;
        }
        if (e.getEntity() instanceof ServerPlayer p && LIVE.containsKey(p.getUUID())) {
            // the player died to something else mid-bout: the rival leaves
            withdraw(p.level().getServer(), p.getUUID(), null);
        }
    }

    static void beaten(ServerPlayer p) {
        WallState.Rival r = MurimAttachments.walls(p).rival().orElse(null);
        // Reads the rival before marking him beaten so the proclamation can name him.
        MurimAttachments.updateWalls(p, WallState::withRivalBeaten);
        Component rival = r == null ? Component.translatable("murimcraft.wall.rival.unnamed")
                : Walls.rivalName(r);
        Walls.met(p, "murimcraft.wall.met.rival", rival);
        Component line = Component.translatable("murimcraft.wall.rival.proclaim",
                p.getDisplayName(), rival).withStyle(ChatFormatting.GOLD);
        for (ServerPlayer other : p.level().getServer().getPlayerList().getPlayers())
            other.sendSystemMessage(line);
    }

    // ---- bookkeeping ---------------------------------------------------------

    /** The body is retired; an optional line tells the player why. */
    static void withdraw(MinecraftServer server, UUID player, @Nullable String why) {
        Bout b = LIVE.remove(player);
        // PENDING is cleared even when no bout exists, so a stale outcome cannot be settled later.
        PENDING.remove(player);
        if (b == null) return;
        if (b.body.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, b.body.getX(), b.body.getY() + 1,
                    b.body.getZ(), 30, 0.4, 0.8, 0.4, 0.02);
        }
        b.body.discard();
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null && why != null) {
            p.sendSystemMessage(Component.translatable(why).withStyle(ChatFormatting.GRAY));
        }
    }

    private static void tick(MinecraftServer server) {
        // the outcomes marked last tick
        if (!PENDING.isEmpty()) {
            // Iterates a copy and removes each key first, because withdraw and draw touch these
            // maps during the loop.
            for (var entry : List.copyOf(PENDING.entrySet())) {
                PENDING.remove(entry.getKey());
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                // FALSE is settled even if the player is offline; withdraw still retires the body.
                if (!entry.getValue()) {
                    // a third party interfered: the bout is called off
                    withdraw(server, entry.getKey(), "murimcraft.wall.rival.witnesses");
                } else if (p != null && LIVE.containsKey(p.getUUID())) {
                    // Read before draw below replaces the rival, so the loss message names the one
                    // who won.
                    WallState.Rival r = MurimAttachments.walls(p).rival().orElse(null);
                    withdraw(server, p.getUUID(), null);
                    lose(p);
                    p.sendSystemMessage(Component.translatable("murimcraft.wall.rival.lost",
                            r == null ? Component.translatable("murimcraft.wall.rival.unnamed")
                                    : Walls.rivalName(r))
                        .withStyle(ChatFormatting.RED));
                    // a fresh rival is drawn
                    draw(p);
                }
            }
        }
        // Expiry sweeps and range checks run once a second, every 20 ticks.
        if (server.getTickCount() % 20 != 0) return;
        long millis = System.currentTimeMillis();
        REQUESTS.values().removeIf(r -> r.expires < millis);
        if (LIVE.isEmpty()) return;
        for (Bout b : List.copyOf(LIVE.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(b.player);
            boolean gone = p == null || !p.isAlive()
                    || p.level() != b.body.level()
                    || p.distanceTo(b.body) > RANGE;
            // A body that died or was removed elsewhere is dropped silently, ahead of the fled and
            // timeout checks.
            if (!b.body.isAlive() || b.body.isRemoved()) {
                LIVE.remove(b.player);
                continue;
            }
            if (gone) {
                // the player left, died or went out of range
                withdraw(server, b.player, "murimcraft.wall.rival.fled");
            } else if (b.body.level().getGameTime() - b.started >= BOUT_TICKS) {
                withdraw(server, b.player, "murimcraft.wall.rival.timeout");
            } else if (b.body.getTarget() != p) {
                b.body.setTarget(p);
            }
        }
    }

    /** Whether the player is fighting their rival right now. */
    public static boolean inBout(UUID player) {
        return LIVE.containsKey(player);
    }

    /** The body a player is fighting, if any. */
    public static java.util.Optional<SectVillager> body(UUID player) {
        Bout b = LIVE.get(player);
        return b == null ? java.util.Optional.empty() : java.util.Optional.of(b.body);
    }

    /** The loser's ledger: qi emptied, inner qi cut back no lower than the realm floor, and an injury. */
    public static void lose(ServerPlayer p) {
        var prog = CultivationLoop.progression(p.level());
        Cultivation c = MurimAttachments.get(p);
        // The realm is clamped to 0..9 before indexing the realm list.
        float floor = prog.realms().get(Math.clamp(c.realm(), 0, 9)).qiYears();
        // For example, floor 100, inner qi 150 and span 200 give 150 - 0.10 * 200 = 130. A cut
        // that would go below 100 stops at 100.
        float inner = Math.max(floor, c.innerQi() - QI_LOSS * QiGain.span(prog, c.realm()));
        MurimAttachments.update(p, x -> x.withInnerQi(inner).withQi(0));
        InternalInjury.inflict(p, INJURY, System.currentTimeMillis(),
                InjuryRules.get(p.level().registryAccess()));
    }

    // ---- life and death ------------------------------------------------------

    public static @Nullable String request(ServerPlayer from, ServerPlayer to, long millis) {
        // Compares by reference; both players come from the same server player list.
        if (from == to) return "murimcraft.wall.lifedeath.refuse.self";
        if (duelWall(from).isEmpty()) return "murimcraft.wall.rival.refuse.not_yet";
        if (MurimAttachments.walls(from).rivalBeaten())
            return "murimcraft.wall.rival.refuse.done";
        // A challenge may only go to a player of equal or higher realm.
        if (MurimAttachments.get(to).realm() < MurimAttachments.get(from).realm())
            return "murimcraft.wall.lifedeath.refuse.weaker";
        // Each opponent can be faced once in a life-and-death duel, as recorded by withFaced on
        // both sides.
        if (MurimAttachments.walls(from).faced().contains(to.getUUID()))
            return "murimcraft.wall.lifedeath.refuse.faced";
        // no life-and-death duel where players cannot harm each other
        if (!from.level().getGameRules().get(GameRules.PVP) || !from.canHarmPlayer(to))
            return "murimcraft.wall.lifedeath.refuse.no_pvp";
        REQUESTS.put(to.getUUID(),
                new Request(from.getUUID(), from.getName().getString(), millis + REQUEST_MILLIS));
        from.sendSystemMessage(Component.translatable("murimcraft.wall.lifedeath.sent",
                to.getDisplayName()));
        to.sendSystemMessage(Component.translatable("murimcraft.wall.lifedeath.asked",
                from.getDisplayName(), from.getName().getString()).withStyle(ChatFormatting.DARK_RED));
        return null;
    }

    public static @Nullable String accept(ServerPlayer to, long millis) {
        Request r = REQUESTS.get(to.getUUID());
        // Expired requests may still sit here between the once-a-second sweeps, so expiry is
        // checked again.
        if (r == null || r.expires < millis) return "murimcraft.wall.lifedeath.refuse.none";
        ServerPlayer from = to.level().getServer().getPlayerList().getPlayer(r.from);
        if (from == null) return "murimcraft.wall.lifedeath.refuse.away";
        ChallengeClock.Result result = ChallengeClock.lifeAndDeath(from, to);
        // The refusal key is derived from the result name, e.g. "refuse.busy" for a BUSY result.
        if (result != ChallengeClock.Result.OK)
            return "murimcraft.wall.lifedeath." + "refuse." + result.name().toLowerCase(Locale.ROOT);
        // Removed only once the duel starts, so a refused accept can be retried until expiry.
        REQUESTS.remove(to.getUUID());
        for (ServerPlayer x : new ServerPlayer[] { from, to }) {
            // both sides hear who they face
            x.sendSystemMessage(Component.translatable("murimcraft.wall.lifedeath.begin",
                            (x == from ? to : from).getDisplayName())
                    .withStyle(ChatFormatting.RED));
        }
        return null;
    }

    /** Settlement of a decided life-and-death duel. */
    public static void playerDuelDecided(MinecraftServer server, UUID winner, UUID loser) {
        ServerPlayer w = server.getPlayerList().getPlayer(winner);
        ServerPlayer l = server.getPlayerList().getPlayer(loser);
        if (w != null) {
            // Recorded on each side separately, so an offline party is simply not updated.
            MurimAttachments.updateWalls(w, s -> s.withFaced(loser));
            // a duel won at the rival wall counts as beating the rival
            if (duelWall(w).isPresent() && !MurimAttachments.walls(w).rivalBeaten()) {
                MurimAttachments.updateWalls(w, WallState::withRivalBeaten);
                Walls.met(w, "murimcraft.wall.met.rival",
                        l == null ? Component.literal("?") : l.getDisplayName());
            } else {
                w.sendSystemMessage(Component.translatable("murimcraft.wall.lifedeath.won",
                                l == null ? Component.literal("?") : l.getDisplayName())
                        .withStyle(ChatFormatting.GREEN));
            }
            Insight.duelWon(w);
        }
        if (l != null) {
            MurimAttachments.updateWalls(l, s -> s.withFaced(winner));
            lose(l);
            l.sendSystemMessage(Component.translatable("murimcraft.wall.lifedeath.lost",
                            w == null ? Component.literal("?") : w.getDisplayName())
                    .withStyle(ChatFormatting.RED));
        }
        // Announced to every player only when both duellists are online.
        if (w != null && l != null) {
            Component line = Component.translatable("murimcraft.wall.rival.proclaim",
                    w.getDisplayName(), l.getDisplayName()).withStyle(ChatFormatting.GOLD);
            for (ServerPlayer other : server.getPlayerList().getPlayers())
                other.sendSystemMessage(line);
        }
    }

    private static int report(CommandContext<CommandSourceStack> c, @Nullable String refusal)
            throws CommandSyntaxException {
        // Returns 1 for success and 0 for a refusal, after sending the refusal as a failure
        // message.
        if (refusal == null) return 1;
        c.getSource().sendFailure(Component.translatable(refusal));
        return 0;
    }

    // ---- commands -----------------------------------------------------------

    static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // "lifedeath accept" is declared before the player argument so the literal is matched
        // first.
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(Commands.literal("rival")
                    .executes(c -> report(c, callOut(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("lifedeath")
                    .then(Commands.literal("accept")
                        .executes(c -> report(c, accept(c.getSource().getPlayerOrException(),
                                System.currentTimeMillis()))))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> report(c, request(
                                c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "player"),
                                System.currentTimeMillis()))))));
    }
}
