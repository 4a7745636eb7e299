/*
 * Finishes a forging night and works out where it took place. born clears the night and then
 * issues a ledger row: under a fresh random custom id when the plan has no target, or under the
 * target's id otherwise. It then builds the stack through custom or Artifacts.create, moves the
 * row to the caster and hands the blade over. After playing the effects and sending the BORN sky
 * state, it either opens the naming book or broadcasts through announce. announce and
 * announceNamed build the server-wide line, and region supplies its place by trying Nether or End
 * first, then the nearest named holding, then the road-network region.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.WeaponSpirit;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.network.RoadNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class NightResult {

    /**
     * Maker name written to the ledger row instead of the forger's whenever the plan's ouYezi flag
     * is set.
     */
    public static final String OU_YEZI = "Ou Yezi";
    /** Radius within which a named holding lends its name to the forging place. */
    static final int NEAR_HOLDING = 640;

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private NightResult() {}

    /**
     * Demonic status is checked first, so a demonic player counts as DEMONIC even in the righteous
     * faction; otherwise it is RIGHTEOUS only when CultMerit reports that faction, and NEUTRAL for
     * any other faction or none.
     */
    static DivineArtifact.Alignment side(ServerPlayer p) {
        if (Demonic.is(p)) return DivineArtifact.Alignment.DEMONIC;
        return CultMerit.factionOf(p).filter(Factions.RIGHTEOUS::equals).isPresent()
                ? DivineArtifact.Alignment.RIGHTEOUS : DivineArtifact.Alignment.NEUTRAL;
    }

    /**
     * Has this player held this Divine, by the ledger: either a row of it is held by them
     * now, or their name is in a row's history.
     */
    public static boolean heldOriginal(MinecraftServer server, Identifier target, ServerPlayer p) {
        // History entries are compared against the player's current name string, while current
        // holding is checked by UUID.
        String name = p.getName().getString();
        for (ArtifactLedger.Row r : ArtifactLedger.get(server).rows()) {
            // Several rows can share one id, since born issues another row under a target's id;
            // any one matching row is enough.
            if (!r.id().equals(target)) continue;
            if (r.heldBy(p.getUUID()) || r.history().contains(name)) return true;
        }
        return false;
    }

    /** The famous exemplar of an everyday blade — the path's iron, no property. */
    static ItemStack famous(ServerLevel level, ForgeNights.Night n) {
        String path = n.plan.path();
        // The plan's own path is the fallback: with a target, a registered Divine's path wins over
        // a custom one, and if neither defines the target the plan's path stays.
        if (n.plan.target().isPresent()) {
            DivineArtifact d = Artifacts.def(level.registryAccess(), n.plan.target().get());
            CustomDivine c = CustomDivines.get(level.getServer()).def(n.plan.target().get());
            if (d != null) path = d.path();
            else if (c != null) path = c.path();
        }
        // Any path not listed here falls back to the jian.
        Item base = switch (path) {
            case "saber" -> MurimItems.DAO.get();
            case "spear" -> Items.IRON_SPEAR;
            case "mace" -> Items.MACE;
            case "hidden" -> MurimItems.THROWING_DAGGER.get();
            default -> MurimItems.JIAN.get();
        };
        ItemStack out = new ItemStack(base);
        // Graded FAMOUS at HIGH quality with the forger, the plan's material and the current game
        // time; no ledger row or custom Divine is attached.
        return ForgeGrades.apply(level.registryAccess(), out,
                new ForgeGrade(ForgeGrade.Grade.FAMOUS, ForgeGrade.Quality.HIGH,
                        n.forgerName, n.plan.material().toString(), level.getGameTime()));
    }

    /**
     * The handover ceremony. A night without a target mints a new custom Divine and opens
     * the naming book; a night with a target issues another row of that Divine and
     * announces it.
     */
    public static ItemStack born(ServerLevel level, ServerPlayer p, ForgeNights.Night n, InteractionHand hand, long now) {
        // The night is removed from ForgeNights and the planner before anything is issued, freeing
        // the anvil for a new night.
        ForgeNights nights = ForgeNights.get(level.getServer());
        nights.remove(n);
        NightPlanner.forget(n.dim, n.anvil);
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        String dim = ForgingNight.dim(level);

        // An empty target marks a new work; the same flag later picks the closing step, naming
        // book or broadcast.
        boolean fresh = n.plan.target().isEmpty();
        ItemStack blade;
        if (fresh) {
            // A new work: a fresh id, recorded in the ledger and in the custom Divine registry.
            Identifier id = Identifier.fromNamespaceAndPath("murimcraft", "custom/" + UUID.randomUUID());
            ArtifactLedger.Row row = ledger.issue(id, n.plan.ouYezi() ? OU_YEZI : n.forgerName, now,
                    ArtifactLedger.State.HELD_PLAYER, dim, n.anvil);
            DivineForging f = DivineForging.get(level.registryAccess());
            // The lit list is copied into a HashSet, so duplicate entries collapse before
            // unlocking is decided.
            List<String> unlocked = DivineRules.unlocked(f.properties(), new HashSet<>(n.plan.lit()), n.plan.sacrificed());
            // Built with empty strings for two of its text fields, the first skin listed for the
            // path, and the caster's alignment from side.
            CustomDivine c = new CustomDivine("", n.plan.path(), side(p),
                    f.skinsOf(n.plan.path()).getFirst(), "", unlocked, n.forgerName, n.plan.tint());
            CustomDivines.get(level.getServer()).put(id, c);
            blade = custom(level.registryAccess(), row, c, n.plan.material().toString());
            // The birthplace is stored under the row's serial, so announceNamed can later announce
            // the named blade at this anvil rather than where the player stands.
            nights.born(new ForgeNights.Birth(row.serial(), dim, n.anvil));
        } else {
            // A targeted night: issue another row under the target's id.
            Identifier target = n.plan.target().get();
            ArtifactLedger.Row row = ledger.issue(target, n.plan.ouYezi() ? OU_YEZI : n.forgerName, now,
                    ArtifactLedger.State.HELD_PLAYER, dim, n.anvil);
            CustomDivine c = CustomDivines.get(level.getServer()).def(target);
            // A target known to CustomDivines is rebuilt as a custom stack; otherwise
            // Artifacts.create builds the registered artifact from the row.
            blade = c != null ? custom(level.registryAccess(), row, c, n.plan.material().toString())
                    : Artifacts.create(level.registryAccess(), row);
        }

        ArtifactMark m = Artifacts.mark(blade);
        // The row was issued at the anvil; once the stack carries a mark, the row moves to the
        // caster's UUID, name and position, and without a mark it stays as issued.
        if (m != null) { // the caster holds it now
            ledger.move(m.serial(), ArtifactLedger.State.HELD_PLAYER, dim, p.blockPosition(),
                    p.getUUID(), p.getName().getString(), now);
        }

        // Hand it over — into the billet's slot if the caster still holds it.
        if (ForgingNight.nightBillet(p.getItemInHand(hand))) {
            p.setItemInHand(hand, blade);
        } else if (!p.getInventory().add(blade)) {
            p.drop(blade, false, Prediction.PREDICTED);
        }

        // Effects centre one block above the anvil's middle, and the gold dust rises one block
        // higher still.
        Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 1.0, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 80, .5, 2.5, .5, .15);
        level.sendParticles(new DustParticleOptions(0xFFD24A, 2.0f), c.x, c.y + 1, c.z, 60, .8, 2.0, .8, .05);
        level.playSound(null, n.anvil, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 2f, .8f);
        level.playSound(null, n.anvil, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 3f, .5f);
        ForgingNight.sendSky(level, n, NightSky.BORN, now);

        // With no mark the log shows "?" and copy 0.
        Murimcraft.LOGGER.info("MURIM_FORGE_NIGHT born {} copy {} by {} at {} {}",
                m == null ? "?" : m.id(), m == null ? 0 : m.copy(), n.forgerName, dim, n.anvil.toShortString());
        // A fresh work has no name yet, so it gets the naming book now instead of a broadcast.
        if (fresh) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge_night.born_unnamed").withStyle(ChatFormatting.GOLD));
            DivineNaming.open(p, hand);
        } else {
            announce(level, p, blade, n.anvil);
        }
        return blade;
    }

    /** A custom Divine stack, marked with the ledger row and graded Divine. */
    public static ItemStack custom(RegistryAccess access, ArtifactLedger.Row row, CustomDivine c, String material) {
        // Paths missing from BY_PATH use the sword item.
        CustomDivineItem item = Divines.BY_PATH.getOrDefault(c.path(), Divines.SWORD).get();
        ItemStack stack = new ItemStack(item);
        // The mark copies the row's id, copy number and serial, so Artifacts.mark on this stack
        // leads back to the ledger row.
        stack.set(Artifacts.ARTIFACT.get(), new ArtifactMark(row.id(), row.copy(), row.serial(), true));
        ForgeGrades.apply(access, stack, new ForgeGrade(ForgeGrade.Grade.DIVINE,
                ForgeGrade.Quality.HIGH, row.maker(), material, row.madeAt()));
        stack.set(Divines.CUSTOM.get(), c);
        Divines.look(stack, c);
        // Every custom weapon carries a dormant spirit; kindred_spirit starts it at a higher stage.
        int spirit = "kindred_spirit".equals(c.property())
                ? (int) DivineForging.get(access).properties().get("kindred_spirit").get("stage", 2f) : 1;
        stack.set(MurimItems.WEAPON_SPIRIT.get(),
                WeaponSpirit.DORMANT.withStage(Math.min(3, spirit)));
        // Only a named custom Divine has its name baked into the stack.
        if (c.named()) DivineNaming.bake(access, stack, c);
        return stack;
    }

    static void announce(ServerLevel level, ServerPlayer forger, ItemStack blade, BlockPos at) {
        ArtifactMark m = Artifacts.mark(blade);
        Component name = blade.getHoverName().copy().withStyle(ChatFormatting.GOLD);
        Component where = region(level, at);
        // The copy wording is used only when the copy number is above 1; copy 1 and a missing mark
        // both use the plain line. For example, copy 3 fills LedgerRules.copyKey(3) with the
        // number 3.
        Component line = m != null && m.copy() > 1
                ? Component.translatable("murimcraft.forge_night.announce_copy", name,
                        Component.translatable(LedgerRules.copyKey(m.copy()), m.copy()), where, forger.getDisplayName())
                : Component.translatable("murimcraft.forge_night.announce", name, where, forger.getDisplayName());
        // Sent to every player in yellow with the blade name in gold; false sends it as a chat
        // line, not an action-bar overlay.
        level.getServer().getPlayerList().broadcastSystemMessage(line.copy().withStyle(ChatFormatting.YELLOW), false);
    }

    /**
     * Where the anvil stands: the Nether or the End, else the nearest named holding within
     * {@link #NEAR_HOLDING}, else the road network's region.
     */
    public static Component region(ServerLevel level, BlockPos at) {
        if (level.dimension() == Level.NETHER) return Component.translatable("murimcraft.forge_night.region.nether");
        if (level.dimension() == Level.END) return Component.translatable("murimcraft.forge_night.region.end");
        @Nullable Holding best = null;
        // Squared distances avoid a square root: the limit starts at 640 × 640 = 409600 and
        // shrinks to each accepted holding's distance, so the loop ends on the nearest one.
        long bestSq = (long) NEAR_HOLDING * NEAR_HOLDING;
        for (Holding h : RealmLedger.get(level.getServer()).holdings()) {
            // Only x and z count, so height is ignored; the differences are held as long so that
            // squaring them stays in long range.
            long dx = h.x - at.getX(), dz = h.z - at.getZ();
            long sq = dx * dx + dz * dz;
            // Holdings with a null or blank name are skipped; because of the <= test, a tie goes
            // to the later holding.
            if (sq <= bestSq && h.name != null && !h.name.isBlank()) { bestSq = sq; best = h; }
        }
        if (best != null) return Component.translatable("murimcraft.forge_night.region.near", best.name);
        // Without a near holding, the road network's region code, taken from the world seed and
        // x/z, picks the label: 0 cult, 1 alliance, anything else wilds.
        return switch (RoadNetwork.region(level.getSeed(), at.getX(), at.getZ())) {
            case 0 -> Component.translatable("murimcraft.forge_night.region.cult");
            case 1 -> Component.translatable("murimcraft.forge_night.region.alliance");
            default -> Component.translatable("murimcraft.forge_night.region.wilds");
        };
    }

    /** Announces a blade named after its birth, at its recorded birthplace if there is one. */
    static void announceNamed(ServerLevel level, ServerPlayer p, ItemStack blade) {
        ArtifactMark m = Artifacts.mark(blade);
        // The birth is looked up by the mark's serial; with no mark or no record, the announcement
        // uses the player's current level and position.
        ForgeNights.Birth b = m == null ? null : ForgeNights.get(level.getServer()).takeBirth(m.serial());
        ServerLevel where = level;
        BlockPos at = p.blockPosition();
        if (b != null) {
            // Levels are matched by the same dim string stored at birth, and if none matches, the
            // fallback level and position remain.
            for (ServerLevel l : level.getServer().getAllLevels())
                if (ForgingNight.dim(l).equals(b.dim())) { where = l; at = b.pos(); }
        }
        announce(where, p, blade, at);
    }
}
