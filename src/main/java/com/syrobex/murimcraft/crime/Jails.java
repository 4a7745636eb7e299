package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.combat.MeridianSeals;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.village.city.CityPiece;
import com.syrobex.murimcraft.village.city.CityReach;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Punishment. The jail module and the justice hall each have a cell at a fixed spot, and jail time is served held in it —
 * or bound where the prisoner stands if no cell is near. The rod is resolved at once; the cangue and the jail are served over time.
 */
public final class Jails {
    /**
     * A fixed, name-based UUID, so the seals the jailer grants can be found and released by this
     * same id across restarts.
     */
    public static final UUID JAILER = UUID.nameUUIDFromBytes(
            "murimcraft:jailer".getBytes(StandardCharsets.UTF_8)
    );

    /// Beyond this distance from the cell you are escaping, not merely at the bars.
    public static final double ESCAPE = 6.0;

    /// The jail module's cell block.
    public static final BlockPos CELL = new BlockPos(5, 1, 3);
    /**
     * The square outside the jail cell door, in the template's local coordinates.
     */
    public static final BlockPos OUT = new BlockPos(5, 1, 7);

    public static final String JUSTICE_HALL = "murimcraft:city/alliance/justice_hall_31x41";
    public static final BlockPos JUSTICE_CELL = new BlockPos(5, 1, 4);
    public static final BlockPos JUSTICE_OUT = new BlockPos(6, 1, 7);

    /// Ticks between jeers in the street.
    static final int JEER_EVERY = 300;
    static final int JEERS = 6;

    /**
     * Ticks per minute, at 20 ticks per second.
     */
    private static final int MINUTE = 20 * 60;

    /// Test-only cell override, consulted before any structure. Null outside tests.
    public static volatile @Nullable BiFunction<ServerLevel, BlockPos, Cell> testCell;

    /// A jail in the world: the block the prisoner is held against, and the square outside the door.
    public record Cell(BlockPos cell, BlockPos out) {}

    private Jails() {}

    /// The jail cell nearest {@code at}, found in the structure pieces around it rather than by scanning blocks.
    /// Only a jail or justice hall cell qualifies.
    public static @Nullable Cell find(ServerLevel level, BlockPos at) {
        BiFunction<ServerLevel, BlockPos, Cell> t = testCell;
        // If the override returns null, the normal structure search runs.
        if (t != null) {
            Cell c = t.apply(level, at);
            if (c != null) return c;
        }

        Cell best = null;
        double bestD = Double.MAX_VALUE;

        // Structure starts first; the pieces of procedural cities only if they hold no cell.
        for (Structure s : level.structureManager().getAllStructuresAt(at).keySet()) {
            StructureStart start = level.structureManager().getStructureAt(at, s);
            if (!start.isValid()) continue;

            for (StructurePiece piece : start.getPieces()) {
                Cell c = cell(piece);
                if (c == null) continue;
                // The nearest cell is chosen by squared distance, which avoids a square root and
                // still keeps the order.
                double d = c.cell.distSqr(at);
                if (d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        }

        // City pieces are searched only when no structure start held a cell, so a cell in a
        // structure start always wins, even when a city cell is closer.
        if (best == null) {
            for (StructurePiece piece
                    : CityReach.piecesAt(level, at.getX(), at.getZ())) {
                Cell c = cell(piece);
                if (c == null) continue;
                double d = c.cell.distSqr(at);
                if (d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        }

        return best;
    }

    private static @Nullable Cell cell(StructurePiece piece) {
        if (!(piece instanceof CityPiece city)) return null;
        if ("jail".equals(city.module())) return new Cell(world(city, CELL), world(city, OUT));
        if (JUSTICE_HALL.equals(city.module())) return new Cell(world(city, JUSTICE_CELL), world(city, JUSTICE_OUT));
        return null;
    }

    /// A marked block's world position from a piece's placement, using the template's own mirror and rotation.
    static BlockPos world(CityPiece piece, BlockPos local) {
        // The local offset is rotated and mirrored before the template origin is added, so the
        // marked block stays correct in every orientation.
        return StructureTemplate.calculateRelativePosition(piece.placeSettings(), local)
                .offset(piece.templatePosition());
    }

    public static Sentence sentence(ServerPlayer player) {
        return player.getData(Crime.SENTENCE);
    }

    static void set(ServerPlayer player, Sentence s) {
        player.setData(Crime.SENTENCE, s);
    }

    /// Jail a man for what he owes in this jurisdiction: in the nearest cell, or bound where he stands if there is none.
    ///
    /// A sect's wall discipline is tried first.
    public static Sentence imprison(ServerPlayer player, String jurisdiction) {
        SectDiscipline.Way way = SectDiscipline.way(player, jurisdiction);
        if (way == SectDiscipline.Way.WALL) {
            Sentence wall = SectDiscipline.faceTheWall(player, jurisdiction, null, false);
            // If wall discipline cannot be applied, the ordinary jail follows.
            if (wall != null) return wall;
        }

        ServerLevel level = player.level();
        CrimeRules.Law.Jail rule = CrimeRules.get(level.registryAccess()).law().jail();
        int taels = Crime.owed(player, jurisdiction);

        long now = level.getGameTime();
        // The cast to long keeps a large number of minutes from overflowing int.
        long until = now + rule.minutes(taels) * (long) MINUTE;

        Cell cell = find(level, player.blockPosition());
        // With no cell found, the prisoner is held where he stands, and his cell and out are the
        // same block.
        boolean held = cell == null;
        BlockPos at = held ? player.blockPosition() : cell.cell;
        Sentence s = new Sentence("jail", jurisdiction, until, taels, at, held ? at : cell.out, held);

        Confiscation.take(player, jurisdiction);
        MurimAttachments.updateComprehension(player, c -> c.withoutUnspent(Insight.rules(level)));
        if (!held) {
            player.stopRiding();
            player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        }
        set(player, s);
        // The sentence is set before sealing, because seal reads s.held and s.until.
        seal(player, s, now, rule.sealAfterMinutes());

        player.sendSystemMessage(Component.translatable(
                held ? "murimcraft.crime.jail.bound" : "murimcraft.crime.jail.in",
                Jurisdictions.name(jurisdiction), clock(until - now)
        ).withStyle(ChatFormatting.RED));
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                Component.translatable("entity.murimcraft.jailer"),
                Component.translatable("murimcraft.crime.jailer.seal")));

        if (way == SectDiscipline.Way.CULT) SectDiscipline.beat(player);
        return s;
    }

    /// Seal qi and speech until some minutes after the sentence ends; a held prisoner is also immobilized until it ends.
    private static void seal(ServerPlayer player, Sentence s, long now, int afterMinutes) {
        // Qi and speech stay sealed for afterMinutes past the sentence end. Immobilize ends with
        // the sentence itself.
        long sealed = s.until() + afterMinutes * (long) MINUTE;
        MeridianTouch.grant(player, MeridianMath.Effect.SEAL_QI, sealed, JAILER);
        MeridianTouch.grant(player, MeridianMath.Effect.MUTE, sealed, JAILER);
        if (s.held()) {
            MeridianTouch.grant(player, MeridianMath.Effect.IMMOBILIZE, s.until(), JAILER);
        }
    }

    /// Put a man in the cangue where he stands. The cangue does not imprison; it shames.
    public static Sentence cangue(ServerPlayer player, String jurisdiction) {
        ServerLevel level = player.level();
        CrimeRules.Law law = CrimeRules.get(level.registryAccess()).law();

        long now = level.getGameTime();
        int taels = Crime.owed(player, jurisdiction);
        Sentence s = new Sentence("cangue", jurisdiction, now + law.cangueMinutes() * (long) MINUTE, taels,
                player.blockPosition(), player.blockPosition(), true);

        Confiscation.take(player, jurisdiction);
        // The cangue settles the debt when it is put on. A jail sentence settles it only on
        // release.
        Crime.settle(player, jurisdiction);
        set(player, s);

        for (MeridianMath.Effect e : new MeridianMath.Effect[]{
                MeridianMath.Effect.IMMOBILIZE, MeridianMath.Effect.WEAKEN,
                MeridianMath.Effect.MUTE, MeridianMath.Effect.SEAL_QI}
        ) {
            MeridianTouch.grant(player, e, s.until(), JAILER);
        }
        wearCangue(player);

        // The jurisdiction's sect, if it is one, records the cangue as a deed.
        Factions.ofSect(level.registryAccess(),
                        Identifier.fromNamespaceAndPath("murimcraft", jurisdiction))
                .ifPresent(f -> Factions.deed(player, "cangue", f));

        player.sendSystemMessage(Component.translatable("murimcraft.crime.cangue.on",
                clock(s.until() - now)).withStyle(ChatFormatting.RED));
        return s;
    }

    /// The prison rod. Resolved now, because there is nothing to wait out.
    public static void rod(ServerPlayer player, String jurisdiction) {
        ServerLevel level = player.level();
        CrimeRules.Law.Rod rod = CrimeRules.get(level.registryAccess()).law().rod();

        Confiscation.take(player, jurisdiction);
        Crime.settle(player, jurisdiction);

        // Leaves the player at no more than 1 health and never raises it.
        player.setHealth(Math.min(player.getHealth(), 1));
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1, 0.7f);

        boolean hurt = player.getRandom().nextFloat() < rod.injuryChance();
        if (hurt) {
            InternalInjury.inflict(player, rod.severity(), System.currentTimeMillis(),
                    InjuryRules.get(level.registryAccess()));
        }

        player.sendSystemMessage(Component.translatable(
                hurt ? "murimcraft.crime.rod.injured" : "murimcraft.crime.rod.done"
        ).withStyle(ChatFormatting.RED));
    }

    /// Tick a player's sentence: release him when it is served, keep the cangue on and the street jeering,
    /// keep the seals up, and catch an escape.
    public static void tick(ServerPlayer player) {
        Sentence s = sentence(player);
        if (s.none()) {
            stripCangue(player);
            return;
        }

        ServerLevel level = player.level();
        long now = level.getGameTime();

        // Release is checked before the per-type handling, so every kind of sentence ends at
        // until.
        if (now >= s.until()) {
            release(player, s);
            return;
        }

        if (s.wall()) {
            SectDiscipline.tick(player, s, now);
            return;
        }

        if (s.cangue()) {
            wearCangue(player);
            long into = s.until() - now;
            // Once every jeer interval the street jeers.
            if (into % JEER_EVERY < 20) {
                jeer(level, player, (int) (now / JEER_EVERY));
            }
            return;
        }

        // Put the seals back if anything has lifted them.
        int after = CrimeRules.get(level.registryAccess()).law().jail().sealAfterMinutes();
        // Re-sealing the held prisoner also restores immobilize if something lifted only that.
        if (!MeridianTouch.sealsQi(player) || ((s.held() && !MeridianTouch.immobilized(player)))) {
            seal(player, s, now, after);
        }

        // The escape check is skipped for held prisoners, since they are immobilized where they
        // stand.
        if (!s.held() && player.distanceToSqr(
                s.cell().getX() + 0.5, s.cell().getY(), s.cell().getZ() + 0.5) > ESCAPE * ESCAPE) {
            escape(player, s);
            return;
        }

        // A prisoner in a cell may be offered a way out by the underworld.
        JailBreaks.tick(player, s, now);
    }

    /// Let a prisoner out.
    static void release(ServerPlayer player, Sentence s) {
        // Any picklock is removed first, whatever kind of sentence is ending.
        JailBreaks.end(player);

        if (s.wall()) {
            SectDiscipline.release(player, s);
            return;
        }

        set(player, Sentence.NONE);

        if (s.cangue()) {
            // The cangue's four effects were granted for exactly the sentence, so everything from
            // JAILER is released. Jail seals are left to run out afterMinutes later.
            MeridianSeals.set(player,
                    MeridianSeals.get(player).releasedBy(JAILER, player.level().getGameTime()));
            stripCangue(player);
            player.sendSystemMessage(Component.translatable("murimcraft.crime.cangue.off")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The jail time settles what he owed.
        Crime.settle(player, s.jurisdiction());
        FaceTattoo.onRelease(player, s);
        if (!s.held()) {
            player.teleportTo(s.out().getX() + 0.5, s.out().getY(), s.out().getZ() + 0.5);
        } else {
            // Held where he stood: lift the jailer's immobilize now that the sentence is spent.
            MeridianSeals.set(player,
                    MeridianSeals.get(player).without(MeridianMath.Effect.IMMOBILIZE, player.level().getGameTime()));
        }

        int after = CrimeRules.get(player.level().registryAccess()).law().jail().sealAfterMinutes();
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                Component.translatable("entity.murimcraft.jailer"),
                Component.translatable("murimcraft.crime.jailer.release", after)));
    }

    /// A prisoner who left his cell is out, but wanted for jailbreak.
    static void escape(ServerPlayer player, Sentence s) {
        set(player, Sentence.NONE);
        // The sentence is cleared before the bounty is landed, so the new crime does not meet a
        // sentence that is still running.
        JailBreaks.end(player);
        CrimeRules rules = CrimeRules.get(player.level().registryAccess());
        int taels = rules.bounty("jailbreak", Jurisdictions.cultLaw(s.jurisdiction()), 0);
        Crimes.land(player, s.jurisdiction(), "jailbreak", taels, player.level().getGameTime());
    }

    /// Put a jailed or wall-facing prisoner back at his cell.
    static void returnToCell(ServerPlayer player) {
        Sentence s = sentence(player);
        // Returns nothing for other kinds of sentence. A held prisoner whose cell is BlockPos.ZERO
        // is also left where he is.
        if (!s.jail() && !s.wall() || s.held() && s.cell().equals(BlockPos.ZERO)) return;
        // Only in the overworld.
        if (player.level().dimension() != Level.OVERWORLD) return;
        // Wall-facing prisoners are raised by 5/16 of a block.
        player.teleportTo(s.cell().getX() + 0.5, s.cell().getY() + (s.wall() ? 5 * 0.0625 : 0), s.cell().getZ() + 0.5);
    }

    /// Put the cangue on a man's head, with curse of binding so it cannot be taken off.
    static void wearCangue(ServerPlayer player) {
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        if (head.is(Crime.CANGUE.get())) return;
        // Whatever was on the head goes into the inventory, or is dropped if the inventory is
        // full.
        if (!head.isEmpty() && !player.getInventory().add(head.copy())) {
            player.drop(head.copy(), false, Prediction.PREDICTED);
        }
        ItemStack collar = new ItemStack(Crime.CANGUE.get());
        player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.BINDING_CURSE).ifPresent(b -> collar.enchant(b, 1));
        // Glint is turned off so the binding curse does not make the cangue shine.
        collar.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        player.setItemSlot(EquipmentSlot.HEAD, collar);
    }

    /// Take the cangue off a man's head and out of his inventory.
    static void stripCangue(ServerPlayer player) {
        if (player.getItemBySlot(EquipmentSlot.HEAD).is(Crime.CANGUE.get())) {
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        Inventory inv = player.getInventory();
        // Also removes cangues that ended up in the inventory, such as one moved out of the head
        // slot.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(Crime.CANGUE.get())) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /// A jeer at the man in the cangue, heard by every player within 32 blocks.
    private static void jeer(ServerLevel level, ServerPlayer player, int turn) {
        Component line = Component.translatable("murimcraft.master.say",
                Component.translatable("murimcraft.crime.jeer.by"),
                Component.translatable("murimcraft.crime.jeer." + Math.floorMod(turn + player.getId(), JEERS)));
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(player) < 32 * 32) p.sendSystemMessage(line);
        }
    }

    /// {@code m:ss} for a time still to be served.
    public static String clock(long ticks) {
        // Negative time is clamped to 0. For example, 1500 ticks gives 75 s, shown as "1:15".
        long s = Math.max(0, ticks) / 20;
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }
}
