/*
 * Runs a roaming smith NPC and the commissions he takes, with all persistent state held in
 * OuYeziWander: the current table (where his body sits), the players he has met, per-moon favour
 * and the single open commission. A server tick every 40 ticks may seat him in a tavern near a
 * roofed-in player, removes him once nobody has watched him since the day turned, sends compass
 * hints and drives the commission. The intended order is: talk to him, win favour for the moon
 * with aged demonic ale, commission a piece with metals and taels, then be near the Longquan anvil
 * during the next day's start window so begin can open a forging night. Damage and chunk-load
 * events keep exactly one tagged body tied to the table.
 */
package com.syrobex.murimcraft.forge.ouyezi;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.forge.ArtifactRules;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactLegends;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.ArtifactSitePiece;
import com.syrobex.murimcraft.forge.artifact.ArtifactSites;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;
import com.syrobex.murimcraft.forge.convergence.Convergence;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.divine.DivineForging;
import com.syrobex.murimcraft.forge.divine.Divines;
import com.syrobex.murimcraft.forge.divine.ForgeNights;
import com.syrobex.murimcraft.forge.divine.ForgingNight;
import com.syrobex.murimcraft.forge.divine.NightResult;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

public final class OuYezi {

    private OuYezi() {}

    /**
     * Persistent-data flag set on every body spawned here; is() checks it to tell his bodies apart
     * from ordinary sect villagers.
     */
    public static final String TAG = "murimcraft.ou_yezi";

    public static final Identifier SECT = Identifier.fromNamespaceAndPath("murimcraft", "ou_yezi");

    /**
     * Custom-data key holding how many days a drink was aged; aged() reads it and markAged()
     * writes it.
     */
    public static final String AGED = "murim_aged";

    /**
     * onTick works only when the server tick count modulo this is 13, so once every 40 ticks at a
     * fixed offset within the cycle.
     */
    private static final int PERIOD = 40;

    /**
     * In Minecraft yaw -90 faces east (+X). Because atAnvil stands him one block west of the
     * anvil, he faces it, with a pitch of 25 tilting his head down toward the work.
     */
    public static final float ANVIL_YAW = -90.0F;

    public static final float ANVIL_PITCH = 25.0F;

    /**
     * Must be called once at mod setup. None of the handlers below fire until they are on the
     * NeoForge bus.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(OuYezi::onTick);
        NeoForge.EVENT_BUS.addListener(OuYezi::onInteract);
        NeoForge.EVENT_BUS.addListener(OuYezi::onHurt);
        NeoForge.EVENT_BUS.addListener(OuYezi::onJoin);
        NeoForge.EVENT_BUS.addListener(OuYezi::onTooltip);
    }

    /**
     * Reads his tuning (reach, watch range, rumour price, line count, vintage, demonic multiplier)
     * from the data-driven rules bound to the server's registries.
     */
    static OuYeziRules rules(MinecraftServer server) {
        return Binding.rules(server.registryAccess()).ouYezi();
    }

    /**
     * Ledger day number taken from the overworld clock, so every dimension and caller shares one
     * calendar.
     */
    public static long day(ServerLevel level) {
        return LedgerRules.day(level.getOverworldClockTime());
    }


    /**
     * Periodic driver. It either tries to seat him or checks whether his current table is still
     * watched, then runs compass hints and the commission state machine on every pass, even when
     * no table exists.
     */
    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        if (server.getTickCount() % PERIOD != 13) {
            return;
        }
        ServerLevel level = server.overworld();
        // An empty overworld skips all work, including nightTick, so commissions cannot lapse
        // while nobody is online there.
        if (level.players().isEmpty()) {
            return;
        }

        OuYeziWander w = OuYeziWander.get(server);
        OuYeziRules r = rules(server);
        long day = day(level);
        long now = level.getGameTime();

        OuYeziWander.Table t = w.table();
        if (t == null) {
            for (ServerPlayer p : level.players()) {
                // Only living, non-spectator players with no sky above their heads can bring him
                // in, which limits appearances to roofed places.
                if (!p.isAlive() || p.isSpectator() || level.canSeeSky(p.blockPosition().above())) {
                    continue;
                }
                SectVillager keeper = keeper(level, p, r.reach());
                if (keeper == null) {
                    continue;
                }
                // The tavern is the keeper's home when he has one, so a keeper wandering off still
                // rolls for the same tavern.
                BlockPos tavern = keeper.hasHome() ? keeper.getHomePosition() : keeper.blockPosition();
                // one roll per tavern, bucketed to 8-block cells
                long key = BlockPos.asLong(tavern.getX() >> 3, 0, tavern.getZ() >> 3);
                // The conditions are evaluated left to right and stop at the first false one, so
                // appear runs only when both rolls pass. Breaking after a success seats at most
                // one body per pass.
                if (w.firstRoll(key, day) && r.appears(level.getSeed(), key, day) && appear(level, w, keeper, now)) {
                    break;
                }
            }
        } else {
            // He counts as watched if any one overworld player is within the watch range of his
            // table.
            boolean near = false;
            for (ServerPlayer p : level.players()) {
                if (p.blockPosition().closerThan(t.pos(), r.watch())) {
                    near = true;
                }
            }
            // When the table is unwatched, the current clock minus the game ticks elapsed since
            // the last watch estimates the clock at that watch. For example, if he was last
            // watched 3000 ticks ago and the day turned 1000 ticks ago, the earlier ledger day is
            // smaller, so he leaves.
            if (near) {
                w.table(t.watched(now));
            } else if (LedgerRules.day(level.getOverworldClockTime()) > LedgerRules.day(
                level.getOverworldClockTime() - (now - t.watched()))) {
                // unwatched since before the day turned
                leave(level, w, false);
            }
        }

        // These run whether or not a table was just created or removed in this pass. Each one
        // rereads the wander state itself.
        compassTicks(level, w);
        nightTick(level, w, r);
    }

    /**
     * Returns the first living tavern-keeper sect villager the entity search yields in a box of
     * reach blocks around the player's block, or null. It does not pick the nearest one.
     */
    static @Nullable SectVillager keeper(ServerLevel level, ServerPlayer p, int reach) {
        for (SectVillager v : level.getEntitiesOfClass(
            SectVillager.class,
            new AABB(p.blockPosition()).inflate(reach),
            v -> v.isAlive() && v.profession() == VillageProfession.TAVERN_KEEPER
        )) {
            return v;
        }
        return null;
    }

    /**
     * Seats him near the keeper and records the table. It returns false, with no state change,
     * when no seat is found or the body cannot be added.
     */
    public static boolean appear(ServerLevel level, OuYeziWander w, SectVillager keeper, long now) {
        BlockPos at = seat(level, keeper.blockPosition());
        if (at == null) {
            return false;
        }
        SectVillager body = spawn(level, at);
        if (body == null) {
            return false;
        }
        // Stores the dimension, the immutable seat, the body's UUID and the current game time
        // twice. watched(now) later refreshes the watch time so onTick can judge whether he has
        // been seen.
        w.sit(new OuYeziWander.Table(level.dimension().identifier().toString(), at.immutable(), Optional.of(body.getUUID()), now, now)
        );
        Murimcraft.LOGGER.info("MURIM_OU_YEZI sits down in the tavern at {}", at.toShortString());
        return true;
    }


    /**
     * Faces a random direction from 0 to 360 degrees with level pitch, as used for tavern seating.
     */
    public static @Nullable SectVillager spawn(ServerLevel level, BlockPos at) {
        return spawn(level, at, level.getRandom().nextFloat() * 360.0F, 0.0F);
    }

    /**
     * Builds one body: a silent, AI-less, persistent blacksmith of his sect with a visible
     * translated name and the TAG flag. It returns null if the entity type yields nothing or the
     * level rejects it.
     */
    public static @Nullable SectVillager spawn(ServerLevel level, BlockPos at, float yaw, float pitch) {
        SectVillager body = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (body == null) {
            return null;
        }
        // Centres the body on the block, since seat and atAnvil give block corners.
        body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, pitch);
        body.setYHeadRot(yaw);
        body.setYBodyRot(yaw);
        body.setSect(SECT);
        // The sect is set before finalizeSpawn and the profession, rank and name after it, so
        // those values are the ones left in place once spawn setup has run.
        body.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        body.setProfession(VillageProfession.BLACKSMITH);
        body.setRank("");
        body.setCustomName(Component.translatable("npc.murimcraft.ou_yezi"));
        body.setCustomNameVisible(true);
        // With no AI he never walks away from the recorded table position that onTick and the
        // compass use.
        body.setNoAi(true);
        body.setSilent(true);
        body.setPersistenceRequired();
        body.getPersistentData().putBoolean(TAG, true);
        // Position and facing are applied again after finalizeSpawn and the setters, so the body
        // ends at the block centre with the requested yaw and pitch whatever those calls changed.
        body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, pitch);
        body.setYHeadRot(yaw);
        body.setYBodyRot(yaw);
        // If the add fails, the body was created but is not in the world, so nothing is recorded
        // and callers see null.
        if (!level.addFreshEntity(body)) {
            return null;
        }
        level.sendParticles(
            ParticleTypes.CAMPFIRE_COSY_SMOKE, at.getX() + 0.5, at.getY() + 1.6, at.getZ() + 0.5, 3, 0.1, 0.1, 0.1, 0.01
        );
        return body;
    }

    // nearest indoor two-block-high spot on a solid floor, but not right on top of the keeper
    static @Nullable BlockPos seat(ServerLevel level, BlockPos near) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 13 by 5 by 13 box (±6 horizontally, ±2 vertically) around the keeper.
        for (BlockPos q : BlockPos.betweenClosed(near.offset(-6, -2, -6), near.offset(6, 2, 6))) {
            // A candidate needs two passable blocks for the body, a floor whose top face is
            // sturdy, and no sky visible above the head block.
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                || !level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
                || !level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)
                || level.canSeeSky(q.above())) {
                continue;
            }
            double d = q.distSqr(near);
            // A squared distance under 4 (closer than 2 blocks) is skipped, so offset (1,0,1) at 2
            // is refused and (2,0,0) at 4 is kept. Only a strictly nearer spot replaces the best,
            // so ties keep the first found.
            if (d < 4 || d >= bestD) {
                continue;
            }
            bestD = d;
            best = q.immutable();
        }
        return best;
    }

    /**
     * Removes the current table: it discards the body if the level still resolves its UUID to an
     * entity, then clears the table in the wander state. struck only changes the log line.
     */
    public static void leave(ServerLevel level, OuYeziWander w, boolean struck) {
        OuYeziWander.Table t = w.table();
        if (t == null) {
            return;
        }
        // A body in an unloaded chunk is not discarded here. onJoin refuses it later, once the
        // table no longer names it.
        t.body().map(level::getEntity).ifPresent(b -> {
            level.sendParticles(ParticleTypes.CLOUD, b.getX(), b.getY() + 1.0, b.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            b.discard();
        });
        w.leave();
        Murimcraft.LOGGER.info("MURIM_OU_YEZI leaves the tavern at {}{}", t.pos().toShortString(), struck ? " (struck)" : "");
    }

    /**
     * True only for entities spawned by spawn(), by way of the persistent TAG flag. Absent flags
     * read as false.
     */
    static boolean is(Entity e) {
        return e.getPersistentData().getBooleanOr(TAG, false);
    }

    /**
     * He never takes damage. A hit on the body of the current table ends that table, and a hit on
     * any other tagged body deletes it outright.
     */
    private static void onHurt(LivingIncomingDamageEvent e) {
        if (is(e.getEntity()) && e.getEntity().level() instanceof ServerLevel level) {
            e.setCanceled(true);
            // Only a player attacker gets the struck message. Other damage sources still trigger
            // the removal below.
            if (e.getSource().getEntity() instanceof ServerPlayer p) {
                p.sendSystemMessage(
                    Component.translatable("murimcraft.ou_yezi.struck").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                );
            }
            OuYeziWander w = OuYeziWander.get(level.getServer());
            if (w.table() != null && w.table().body().filter(e.getEntity().getUUID()::equals).isPresent()) {
                leave(level, w, true);
            } else {
                e.getEntity().discard();
            }
        }
    }

    /**
     * Refuses to add any tagged body loaded from disk unless its UUID is the current table's body,
     * including when there is no table at all. Freshly spawned bodies are not loaded from disk and
     * so pass.
     */
    private static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel level && e.loadedFromDisk() && is(e.getEntity())) {
            // a saved body that is not the current table's is stale
            OuYeziWander.Table t = OuYeziWander.get(level.getServer()).table();
            if (t == null || t.body().filter(e.getEntity().getUUID()::equals).isEmpty()) {
                e.setCanceled(true);
            }
        }
    }

    /**
     * Sends players he has met a direction hint toward the current table. w.tick decides, per
     * player and moon, on which passes a hint is due.
     */
    private static void compassTicks(ServerLevel level, OuYeziWander w) {
        OuYeziWander.Table t = w.table();
        if (t == null) {
            return;
        }
        long moon = OuYeziRules.moon(day(level));
        for (ServerPlayer p : level.players()) {
            // The vector passed to compass runs from the player to the table on X and Z only, so
            // height is ignored.
            if (w.met(p.getUUID()) && w.tick(p.getUUID(), moon)) {
                p.sendSystemMessage(
                    Component.translatable(
                        "murimcraft.ou_yezi.compass",
                        ArtifactLegends.compass(t.pos().getX() - p.getX(), t.pos().getZ() - p.getZ())
                    ).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                );
            }
        }
    }

    /**
     * Only main-hand use counts, which keeps the off-hand pass from running talk a second time for
     * one click.
     */
    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && p.level() instanceof ServerLevel level
            && e.getHand() == InteractionHand.MAIN_HAND) {
            Entity target = e.getTarget();
            ItemStack held = p.getMainHandItem();
            // The event is consumed only for a tagged target while holding ale, or while sneaking
            // with a heart metal. Other clicks on him fall through to normal villager handling.
            // The cast relies on tagged bodies being SectVillagers, as spawn creates them.
            if (is(target) && (wine(held) || p.isShiftKeyDown() && Convergence.heartMetal(held))
                && talk(level, p, (SectVillager) target)) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS_SERVER);
            }
        }
    }

    public static boolean isHim(Entity e) {
        return is(e);
    }

    /**
     * Picks one of lines() translated lines at random, numbered 1 through lines().
     */
    public static Component line(ServerLevel level) {
        return Component.translatable("murimcraft.ou_yezi.line." + (1 + level.getRandom().nextInt(rules(level.getServer()).lines())));
    }

    /**
     * Hands the conversation to the shared Talk helper with the ale test as its item filter and
     * talk as the action.
     */
    public static void pour(ServerPlayer p, SectVillager him) {
        Talk.withItem(p, s -> wine(s), h -> talk(p.level(), p, him));
    }

    /**
     * Meets the player first so that compass hints start, then runs the same commission checks as
     * the sneak-with-heart-metal path.
     */
    public static void askCommission(ServerPlayer p, SectVillager him) {
        ServerLevel level = p.level();
        OuYeziWander w = OuYeziWander.get(level.getServer());
        w.meet(p.getUUID());
        commission(level, p, him, w, rules(level.getServer()), OuYeziRules.moon(day(level)));
    }

    /**
     * Reached from the tavern keeper rather than from him. The price charged is rumourPrice.
     */
    public static void tavernRumour(ServerPlayer p, SectVillager keeper) {
        rumour(p.level(), p, keeper);
    }

    public static int rumourPrice(ServerLevel level) {
        return rules(level.getServer()).rumour();
    }

    public static void vintageWord(ServerPlayer p, SectVillager master) {
        vintage(p.level(), p, master);
    }

    /**
     * True only when v is the entity occupying the Longquan master's NPC seat. It is false when
     * the seat registry or the seat does not exist.
     */
    public static boolean master(ServerLevel level, SectVillager v) {
        NpcSeats seats = NpcSeats.existing(level);
        NpcSeats.Seat seat = seats == null ? null : seats.seat(EssentialCatalog.LONGQUAN_MASTER.id());
        return seat != null && seat.entity().filter(v.getUUID()::equals).isPresent();
    }

    /**
     * Entry point for a direct interaction. Every branch returns true, so the interaction is
     * always treated as handled.
     */
    public static boolean talk(ServerLevel level, ServerPlayer p, SectVillager him) {
        OuYeziWander w = OuYeziWander.get(level.getServer());
        OuYeziRules r = rules(level.getServer());
        long moon = OuYeziRules.moon(day(level));

        // Meeting happens before any branch, so even a plain greeting enables compass hints for
        // this player.
        w.meet(p.getUUID());

        ItemStack held = p.getMainHandItem();
        // Ale takes precedence over heart metal. The sneak check only matters when the main hand
        // holds no ale.
        if (wine(held)) {
            return drink(level, p, him, w, r, moon, held);
        }
        if (p.isShiftKeyDown() && Convergence.heartMetal(held)) {
            return commission(level, p, him, w, r, moon);
        }
        // Falls back to a random line when the player offers neither ale nor, while sneaking, a
        // heart metal.
        int n = 1 + level.getRandom().nextInt(r.lines());
        say(p, Component.translatable("murimcraft.ou_yezi.line." + n));
        level.playSound(null, him.blockPosition(), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, 0.8F, 0.6F);
        return true;
    }

    static void say(ServerPlayer p, Component line) {
        p.sendSystemMessage(Component.translatable("murimcraft.ou_yezi.says", line).withStyle(ChatFormatting.GOLD));
    }

    public static boolean wine(ItemStack s) {
        return s.is(AlchemyItems.DEMONIC_ALE.get());
    }

    /**
     * Returns 0 when the stack has no custom data or no age key, which drink treats as plain ale.
     */
    public static int aged(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d == null ? 0 : d.copyTag().getIntOr(AGED, 0);
    }

    /**
     * Zero or negative days leave the stack untouched. Otherwise the stack's whole custom data
     * component is replaced by a tag holding only the age.
     */
    public static void markAged(ItemStack drink, int days) {
        if (days <= 0) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt(AGED, days);
        drink.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Drinking is how favour is earned. The ale's age is compared against this moon's wanted
     * vintage for the world seed, and an off-hand item, if there is one, is appraised along the
     * way.
     */
    private static boolean drink(ServerLevel level, ServerPlayer p, SectVillager him, OuYeziWander w, OuYeziRules r, long moon,
                                 ItemStack cup) {
        int want = r.vintage(level.getSeed(), moon);
        // The age is read before the cup is shrunk, so the value comes from the drink itself even
        // when this was its last one.
        int age = aged(cup);
        // Creative players keep their ale.
        if (!p.getAbilities().instabuild) {
            cup.shrink(1);
        }
        level.playSound(null, him.blockPosition(), SoundEvents.GENERIC_DRINK.value(), SoundSource.NEUTRAL, 1.0F, 0.8F);

        ItemStack off = p.getOffhandItem();
        if (!off.isEmpty()) {
            appraise(level, p, off);
        }

        // An age at or above the wanted vintage grants favour for this moon. If 3 days are wanted,
        // ale aged 3 or 5 succeeds, ale aged 2 gets the young reply and unaged ale gets the plain
        // reply.
        if (age >= want) {
            w.favour(p.getUUID(), moon);
            say(p, Component.translatable("murimcraft.ou_yezi.wine.good", age));
        } else {
            say(p, Component.translatable(age > 0 ? "murimcraft.ou_yezi.wine.young" : "murimcraft.ou_yezi.wine.plain"));
        }
        return true;
    }

    /**
     * Artifact-marked items are flagged as appraised, which happens once, and are answered with
     * the divine wording. Every item has its forge grade named in lower case.
     */
    static void appraise(ServerLevel level, ServerPlayer p, ItemStack stack) {
        ArtifactMark m = Artifacts.mark(stack);
        if (m != null && !m.appraised()) {
            stack.set(Artifacts.ARTIFACT.get(), m.withAppraised(true));
        }
        ForgeGrade g = ForgeGrades.of(stack);
        Component grade = Component.translatable("murimcraft.forge.grade." + g.grade().name().toLowerCase(Locale.ROOT));
        say(
            p,
            Component.translatable(
                m != null ? "murimcraft.ou_yezi.appraise.divine" : "murimcraft.ou_yezi.appraise", stack.getHoverName(), grade
            )
        );
    }

    /**
     * Sells news of where he sits or last sat, relative to the player, along with the region name.
     * It always returns true.
     */
    static boolean rumour(ServerLevel level, ServerPlayer p, SectVillager keeper) {
        OuYeziRules r = rules(level.getServer());
        // Creative players skip payment. Others are charged before it is known whether there is
        // any news, and a failed payment shows the price on the action bar.
        if (!p.getAbilities().instabuild && !pay(p, r.rumour())) {
            p.sendSystemMessage(
                Component.translatable("murimcraft.ou_yezi.rumour.price", r.rumour()).withStyle(ChatFormatting.GRAY), true
            );
            return true;
        }
        // last() can be non-null after he has left, which gives the "was" wording. A live table
        // gives the "now" wording.
        OuYeziWander.Table t = OuYeziWander.get(level.getServer()).last();
        if (t == null) {
            p.sendSystemMessage(
                Component.translatable("murimcraft.ou_yezi.rumour.none", keeper.getName()).withStyle(ChatFormatting.GOLD)
            );
            return true;
        }
        boolean
            now = OuYeziWander.get(level.getServer()).table() != null;
        p.sendSystemMessage(
            Component.translatable(
                    now ? "murimcraft.ou_yezi.rumour.now" : "murimcraft.ou_yezi.rumour.was",
                    keeper.getName(),
                    ArtifactLegends.compass(t.pos().getX() - p.getX(), t.pos().getZ() - p.getZ()),
                    NightResult.region(level, t.pos())
            )
                .withStyle(ChatFormatting.GOLD)
        );
        return true;
    }

    /**
     * Reveals the vintage wanted this moon, computed from the same seed and moon inputs that drink
     * uses.
     */
    static boolean vintage(ServerLevel level, ServerPlayer p, SectVillager master) {
        int want = rules(level.getServer()).vintage(level.getSeed(), OuYeziRules.moon(day(level)));
        p.sendSystemMessage(
            Component.translatable("murimcraft.ou_yezi.vintage", master.getName(), want).withStyle(ChatFormatting.GOLD)
        );
        return true;
    }

    /**
     * Commission gate in order: favour this moon, no open commission (with a different reply for
     * the player's own), and no earlier commission by this player in this moon. Each refusal
     * speaks and returns true without touching the inventory.
     */
    static boolean commission(ServerLevel level, ServerPlayer p, SectVillager him, OuYeziWander w, OuYeziRules r, long moon) {
        if (!w.favoured(p.getUUID(), moon)) {
            say(p, Component.translatable("murimcraft.ou_yezi.commission.thirsty"));
            return true;
        }
        OuYeziWander.Commission busy = w.commission();
        if (busy != null) {
            say(
                p,
                Component.translatable(
                    busy.patron().equals(p.getUUID()) ? "murimcraft.ou_yezi.commission.yours" : "murimcraft.ou_yezi.commission.busy"
                )
            );
            return true;
        }
        if (w.commissionedIn(p.getUUID()) == moon) {
            say(p, Component.translatable("murimcraft.ou_yezi.commission.moon"));
            return true;
        }

        // An off-hand artifact mark makes this a copy of that artifact. Otherwise target is empty
        // and a new piece is commissioned.
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        ArtifactRules.Ledger ledgerRules = Binding.rules(level.registryAccess()).ledger();
        ItemStack off = p.getOffhandItem();
        ArtifactMark m = Artifacts.mark(off);
        Optional<Identifier> target = Optional.ofNullable(m == null ? null : m.id());
        DivineArtifact def = target.map(id -> Artifacts.def(level.registryAccess(), off)).orElse(null);

        // The copy number is the ledger's existing copies plus one (1 for a new piece), and the
        // divine count is also taken one ahead. This gives the terms for the piece about to exist.
        int copy = target.map(id -> ledger.copies(id) + 1).orElse(1);
        LedgerRules.Terms terms = LedgerRules.terms(
            copy,
            ledger.divines() + 1,
            ledgerRules.basePrice(),
            ledgerRules.jealousyBase(),
            ledgerRules.jealousyPerDivine()
        );
        // Demonic-aligned targets multiply the price by the demonicCopy rule. If terms give 100
        // and demonicCopy is 3, the price is 300.
        long price = terms.price() * (def != null && def.alignment() == DivineArtifact.Alignment.DEMONIC
            ? r.demonicCopy()
            : 1);

        // The weapon path comes from the artifact definition, or else from the off-hand weapon
        // through pathOf.
        String path = def != null ? def.path() : pathOf(level, off);
        int hearts = terms.heartMetals();
        // The rare-metal need is fixed at 2, while the heart-metal need comes from the ledger
        // terms.
        int rare = 2;
        // The counts include the main-hand stack, so a held heart metal counts toward hearts.
        if (count(p, Convergence::heartMetal) < hearts || count(p, Convergence::rareMetal) < rare) {
            say(
                p, Component.translatable(
                    "murimcraft.ou_yezi.commission.metal", hearts
                )
            );
            return true;
        }
        if (taels(p) < price && !p.getAbilities().instabuild) {
            say(p, Component.translatable("murimcraft.ou_yezi.commission.price", price));
            return true;
        }

        // The material is read from a one-item copy taken before take() runs, since take may
        // shrink the held stack to empty.
        ItemStack heart = p.getMainHandItem().copyWithCount(1);
        Identifier material = heartMaterial(level, heart);
        ForgeMaterial fm = Smithing.material(level.registryAccess(), material);

        if (!p.getAbilities().instabuild) {
            // price is a long, but pay takes an int, so it is clamped to Integer.MAX_VALUE. Metals
            // are taken only after taels succeed, and creative players pay nothing.
            pay(p, (int) Math.min(Integer.MAX_VALUE, price));
            take(p, Convergence::heartMetal, hearts);
            take(p, Convergence::rareMetal, rare);
        }

        // The forging is set for the next ledger day. nightTick lapses it once that day's start
        // window is over.
        long night = day(level) + 1;

        // The tint gets a full alpha byte OR'd in, or is -1 when the material has no forge
        // definition. The trailing false marks the commission as not yet begun.
        w.commission(
            new OuYeziWander.Commission(
                p.getUUID(),
                p.getName().getString(),
                path,
                material,
                fm == null ? -1 : 0xFF000000 | fm.tint(),
                target,
                price,
                night,
                false
            ),
            moon
        );

        say(p, Component.translatable("murimcraft.ou_yezi.commission.taken", NightResult.region(level, ArtifactSites.longquanAnvil(level))));
        Murimcraft.LOGGER.info(
            "MURIM_OU_YEZI commission from {}: {} {} for {} taels, the night of day {}",
            p.getName().getString(),
            target.map(Identifier::toString).orElse("new"),
            path,
            price,
            night
        );

        // Taking a commission ends the current table. He reappears at the anvil when begin
        // succeeds.
        leave(level, w, false);
        return true;
    }

    /**
     * Uses the weapon's path only when a divine exists for it, so unknown or missing paths become
     * "sword".
     */
    static String pathOf(ServerLevel level, ItemStack off) {
        Identifier path = WeaponPaths.pathOf(level.registryAccess(), off);
        return path != null && Divines.BY_PATH.containsKey(path.getPath()) ? path.getPath() : "sword";
    }

    /**
     * Resolves the forge material matching the heart item alone, with no second input. When none
     * matches it uses myriad_cold_iron.
     */
    static Identifier heartMaterial(ServerLevel level, ItemStack heart) {
        Map.Entry<Identifier, ForgeMaterial> e = Smithing.materialFor(level.registryAccess(), heart, ItemStack.EMPTY);
        return e != null ? e.getKey() : Identifier.fromNamespaceAndPath("murimcraft", "myriad_cold_iron");
    }


    /**
     * Commission state machine. A begun commission waits for its forging night to end, and an
     * unbegun one either lapses or tries to begin while the patron is at the anvil.
     */
    static void nightTick(ServerLevel level, OuYeziWander w, OuYeziRules r) {
        OuYeziWander.Commission c = w.commission();
        if (c == null) {
            return;
        }

        DivineForging f = DivineForging.get(level.registryAccess());
        long day = day(level);
        // floorMod keeps the time of day in 0 to 23999 even if the clock is negative.
        long dayTime = Math.floorMod(level.getOverworldClockTime(), 24000L);
        ServerPlayer patron = level.getServer().getPlayerList().getPlayer(c.patron());

        // A begun commission is cleared only once ForgeNights holds no night for the patron.
        if (c.begun()) {
            // the forging night has ended; free the commission
            if (ForgeNights.get(level.getServer()).of(c.patron()) == null) {
                w.commission(null, OuYeziRules.moon(day));
            }
            return;
        }
        boolean window = ForgingNight.within(dayTime, f.hours().startFrom(), f.hours().startUntil());

        // Lapse once the night's day has passed, or on that day once the time is past startUntil
        // and outside the window. The !window check keeps a time that is past startUntil but still
        // inside the window from lapsing.
        if (day > c.night() || (day == c.night() && dayTime > f.hours().startUntil() && !window)) {
            lapse(level, w, c, patron);
            return;
        }

        // An offline patron stalls the commission until the window closes. Beginning needs the
        // patron in the overworld, within 40 blocks of the anvil, with its chunk loaded.
        if (day == c.night() && window && patron != null) {
            BlockPos anvil = ArtifactSites.longquanAnvil(level);
            if (patron.level() != level || !patron.blockPosition().closerThan(anvil, 40) || !level.isLoaded(anvil)) {
                return;
            }
            // Only an OK result marks the commission begun. Any refusal leaves it unbegun, so the
            // next pass, 40 ticks later, tries again.
            if (begin(level, w, c, patron, anvil, dayTime) == ForgingNight.Refusal.OK) {
                w.commission(c.begun(true), OuYeziRules.moon(day));
            }
        }
    }

    /**
     * His standing spot is one block west of the anvil, which pairs with ANVIL_YAW.
     */
    public static BlockPos atAnvil(BlockPos anvil) {
        return anvil.west();
    }

    /**
     * Places his billet and starts the forging night. On success it also drops any earlier work,
     * brings thunder and moves his body to the anvil. It returns the night's verdict, and
     * NO_BILLET when the block is not a Murim anvil.
     */
    public static ForgingNight.Refusal begin(
        ServerLevel level, OuYeziWander w, OuYeziWander.Commission c, ServerPlayer patron, BlockPos anvil, long dayTime
        ) {
        if (!(level.getBlockEntity(anvil) instanceof MurimAnvilBlockEntity anvilEntity)) {
            return ForgingNight.Refusal.NO_BILLET;
        }
        long now = level.getGameTime();

        // Any work already on the anvil is taken off before the new billet is placed. It is put
        // back if the night is refused, and dropped above the anvil once the night begins.
        ItemStack prior = ItemStack.EMPTY;
        if (!anvilEntity.work().isEmpty()) {
            prior = anvilEntity.take(level);
        }

        // The billet is always of TREASURE grade, made out to the patron, whatever the grade of
        // the heart metal.
        ItemStack billet = Smithing.billet(c.material(), ForgeGrade.Grade.TREASURE, patron.getUUID(), "Ou Yezi", now);

        ForgeWork work = Smithing.work(billet);
        ForgeMaterial metal = Smithing.material(level.registryAccess(), c.material());
        // The billet starts at the midpoint of the material's heat band, so a band of 60 to 90
        // gives 75, or 77 when the material is unknown.
        float heat = metal == null ? 77.0F : (metal.band().lo() + metal.band().hi()) / 2f;
        if (work != null) {
            billet.set(MurimItems.FORGE_WORK.get(), work.withHeat(heat, now));
        }
        anvilEntity.place(level, billet);
        // The hearth is found from the anvil by the fixed offset between the hearth and anvil
        // pieces of the site layout.
        BlockPos hearth = anvil.offset(ArtifactSitePiece.OU_YEZI_HEARTH.subtract(ArtifactSitePiece.OU_YEZI_ANVIL));

        ArtifactRules.Ledger ledger = Binding.rules(level.registryAccess()).ledger();
        // Jealousy is recomputed from the ledger as it stands now, so divines forged since the
        // commission was taken raise it.
        int copy = c.target().map(id -> ArtifactLedger.get(level.getServer()).copies(id) + 1).orElse(1);
        float jealousy = LedgerRules.terms(
            copy,
            ArtifactLedger.get(level.getServer()).divines() + 1,
            ledger.basePrice(),
            ledger.jealousyBase(),
            ledger.jealousyPerDivine()
        ).jealousy();

        // every convergence condition counts as lit for his night
        ForgeNights.Plan plan = new ForgeNights.Plan(
            c.path(),
            Arrays.stream(ConvergenceCondition.values())
                .map(ConvergenceCondition::id)
                .collect(Collectors.toList()),
            true,
            c.target(),
            jealousy,
            hearth,
            c.tint(),
            c.material(),
            true
        );
        // If the forging is refused, his billet is taken off again and the earlier work put back,
        // no weather is changed, no body is spawned, and the commission stays unbegun, so the next
        // pass retries.
        ForgingNight.Refusal out = ForgingNight.begin(level, patron, anvil, plan, now, dayTime);
        // The first take removes his billet. The earlier work goes back only if there was some.
        if (out != ForgingNight.Refusal.OK) {
            anvilEntity.take(level);
            if (!prior.isEmpty()) {
                anvilEntity.place(level, prior);
            }
            return out;
        }
        // Earlier work is dropped as an item above the anvil, because the anvil now holds his
        // billet.
        Block.popResource(level, anvil.above(), prior);

        // Thunder for 12000 ticks, issued as a server command with its feedback suppressed.
        level.getServer()
            .getCommands()
            .performPrefixedCommand(
                level.getServer().createCommandSourceStack().withSuppressedOutput(), "weather thunder 12000"
            );

        BlockPos stand = atAnvil(anvil);
        // A tavern table still open is ended first, so only one body and one table exist at a
        // time.
        if (w.table() != null) {
            leave(level, w, false);
        }
        // If the body cannot be spawned, the night still runs with no table recorded.
        SectVillager body = spawn(level, stand, ANVIL_YAW, ANVIL_PITCH);
        if (body != null) {
            body.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SmithyBlocks.SMITH_HAMMER.get()));
            w.sit(new OuYeziWander.Table(level.dimension().identifier().toString(), stand, Optional.of(body.getUUID()), now, now));
        }

        say(patron, Component.translatable("murimcraft.ou_yezi.night.begin"));
        return out;
    }

    /**
     * Clears the commission. An online patron gets back one myriad cold iron and two cold iron
     * ingots, whatever metals were taken, and no taels. An offline patron gets nothing back.
     */
    static void lapse(ServerLevel level, OuYeziWander w, OuYeziWander.Commission c, @Nullable ServerPlayer patron) {
        w.commission(null, OuYeziRules.moon(day(level)));
        if (patron != null) {
            for (ItemStack back : new ItemStack[] {
                new ItemStack(RareMetals.MYRIAD_COLD_IRON.get()),
                new ItemStack(RareMetals.COLD_IRON_INGOT.get(), 2)}) {
                // Items that do not fit into the inventory are dropped at the patron.
                if (!patron.getInventory().add(back)) {
                    patron.drop(back, false, Prediction.PREDICTED);
                }
            }
            patron.sendSystemMessage(Component.translatable("murimcraft.ou_yezi.night.lapsed").withStyle(ChatFormatting.GRAY));
        }
        Murimcraft.LOGGER.info("MURIM_OU_YEZI the night passed without {}", c.name());
    }


    /**
     * Sums the item counts, not the slots, of every inventory slot whose stack matches.
     */
    static int count(ServerPlayer p, Predicate<ItemStack> what) {
        Inventory inv = p.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (what.test(inv.getItem(i))) {
                n += inv.getItem(i).getCount();
            }
        }
        return n;
    }

    /**
     * Removes up to n matching items in slot order. If fewer exist, all of them are taken.
     */
    static void take(ServerPlayer p, Predicate<ItemStack> what, int n) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (what.test(s)) {
                int k = Math.min(n, s.getCount());
                s.shrink(k);
                n -= k;
            }
        }
    }

    /**
     * Adds loose tael counts and the amounts held in tael bags, as a long so large bag totals
     * cannot overflow.
     */
    public static long taels(ServerPlayer p) {
        Inventory inv = p.getInventory();
        long n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL.get())) {
                n += s.getCount();
            } else if (s.is(MurimItems.TAEL_BAG.get())) {
                n += TaelBagItem.count(s);
            }
        }
        return n;
    }

    // loose taels are spent before bags
    public static boolean pay(ServerPlayer p, int taels) {
        // Checks the total first, so a payment that is too large changes nothing and returns
        // false.
        if (taels(p) < taels) {
            return false;
        }
        Inventory inv = p.getInventory();
        int left = taels;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL.get())) {
                int k = Math.min(left, s.getCount());
                s.shrink(k);
                left -= k;
            }
        }
        // Bags are drawn down only for what loose taels did not cover. With 5 loose and a bag of
        // 20, paying 12 leaves 0 loose and a bag of 13.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(MurimItems.TAEL_BAG.get())) {
                int k = Math.min(left, TaelBagItem.count(s));
                TaelBagItem.set(s, TaelBagItem.count(s) - k);
                left -= k;
            }
        }
        return true;
    }


    /**
     * Only aged ale gets the extra line. It is inserted at index 1, directly under the item name.
     */
    private static void onTooltip(ItemTooltipEvent e) {
        int days = aged(e.getItemStack());
        if (days > 0 && wine(e.getItemStack())) {
            e.getToolTip().add(1, Component.translatable("murimcraft.ou_yezi.aged", days).withStyle(ChatFormatting.GOLD));
        }
    }

}
