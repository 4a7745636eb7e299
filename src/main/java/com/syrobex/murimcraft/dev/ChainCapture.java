package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Attack-chain capture. Stages a swinger holding a class weapon — a mannequin
 * facing a fixed direction, or the player for the first-person view — and makes
 * it air-swing through {@link AttackChains#airSwing} once every {@link #EVERY}
 * ticks, so the camera can film the chain from a chosen angle.
 * <p>
 * Ids read {@code chain_<class>[-<sect>][+<view>][+qi]}: the class picks the held
 * weapon, the sect equips that school, the view picks the camera and {@code +qi}
 * starts circulation.
 */
final class ChainCapture {

    static final String PREFIX = "chain_";
    /** Ticks between swings. */
    static final int EVERY = 16;
    /** Mannequin stage position. */
    static final double X = -0.5, Z = 0.5;

    /** The entity swinging on the stage. */
    private static @Nullable LivingEntity swinger;
    /** Game time the stage was built; swings are timed from it. */
    private static long stageTick;
    private static boolean listening;

    private ChainCapture() {}

    static boolean is(String id) { return id.startsWith(PREFIX); }

    /** The {@code class[-sect]} head of the id, modifiers stripped. */
    private static String head(String id) {
        String rest = id.substring(PREFIX.length());
        int plus = rest.indexOf('+');
        return plus < 0 ? rest : rest.substring(0, plus);
    }

    /** Weapon class: the head up to the first {@code -}. */
    private static String name(String id) {
        String h = head(id);
        int at = h.indexOf('-');
        return at < 0 ? h : h.substring(0, at);
    }

    /** Camera view: the first {@code +} modifier unless it is {@code qi};
     *  {@code side} otherwise. */
    private static String view(String id) {
        String[] parts = id.split("\\+");
        // Only the first modifier counts as the view; in chain_jian+qi+front the view stays side
        // because +qi comes first.
        return parts.length >= 2 && !parts[1].equals("qi") ? parts[1] : "side";
    }

    /** Sect path after the {@code -} in the head, or null when there is none. */
    private static @Nullable String sect(String id) {
        String h = head(id);
        int at = h.indexOf('-');
        return at < 0 ? null : h.substring(at + 1);
    }

    /** {@code +qi}: raise the realm to at least 4 and start circulation. */
    private static boolean qi(String id) { return id.endsWith("+qi"); }

    /** Held item for a stage class; unknown classes get the jian. */
    static ItemStack weapon(String cls) {
        return switch (cls) {
            case "dao" -> new ItemStack(MurimItems.DAO.get());
            case "qiang" -> new ItemStack(MurimItems.QIANG.get());
            case "staff" -> new ItemStack(MurimItems.MONK_STAFF.get());
            case "fist" -> ItemStack.EMPTY;
            case "gauntlets" -> new ItemStack(MurimItems.IRON_GAUNTLETS.get());
            case "fan" -> new ItemStack(MurimItems.IRON_FAN.get());
            case "mace" -> new ItemStack(Items.MACE);
            case "trident" -> new ItemStack(Items.TRIDENT);
            default -> new ItemStack(MurimItems.JIAN.get());
        };
    }

    /**
     * Set up the swinger for an id and register the tick listener once.
     */
    static void stage(ServerLevel level, ServerPlayer player, int floor, String id) {
        // Swings are timed from this game tick, so each new stage restarts the cycle.
        stageTick = level.getGameTime();
        ItemStack w = weapon(name(id));
        if (view(id).equals("fp")) {
            // First person: the player holds the weapon and swings.
            player.setItemInHand(InteractionHand.MAIN_HAND, w);
            swinger = player;
        } else {
            // A silent mannequin at the stage position facing yaw -90.
            Mannequin m = Mannequin.create(EntityTypes.MANNEQUIN, level);
            // The stage is at x -0.5, z 0.5, facing yaw -90, which faces +x.
            m.snapTo(X, floor, Z, -90f, 0f);
            m.setYHeadRot(-90f);
            m.setYBodyRot(-90f);
            m.setSilent(true);
            level.addFreshEntity(m);
            m.setItemInHand(InteractionHand.MAIN_HAND, w);
            swinger = m;
        }
        // Equip the sect and, for +qi, raise the realm and begin circulation.
        String sect = sect(id);
        if (sect != null || qi(id)) {
            LivingEntity e = swinger;
            Optional<Identifier> school = sect == null ? Optional.empty()
                    : Optional.of(Identifier.fromNamespaceAndPath("murimcraft", sect));
            MurimAttachments.update(e, c -> {
                Cultivation out = school.isPresent() ? c.withSect(school) : c;
                // The realm is raised to 4 but never lowered, so a higher realm stays as it was.
                return qi(id) ? out.withRealm(Math.max(4, c.realm())) : out;
            });
            if (qi(id)) Circulation.begin(e, Circulation.Cause.MANUAL, false);
        }

        // The listener is added only on the first stage; later stages just swap the swinger it
        // reads.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(ChainCapture::tick);
        }
    }

    /** Keep the mannequin pinned and facing, and swing at tick 2 of every
     *  {@link #EVERY}-tick cycle. */
    private static void tick(ServerTickEvent.Post event) {
        LivingEntity e = swinger;
        // A removed mannequin or a cleared swinger stops the swings until the next stage.
        if (e == null || e.isRemoved()) return;
        if (!(e.level() instanceof ServerLevel level)) return;
        // floorMod keeps the phase in 0..15 even if game time goes back past stageTick.
        long t = Math.floorMod(level.getGameTime() - stageTick, EVERY);
        // Only a mannequin is moved back and face-locked; the player is left alone.
        if (!(e instanceof ServerPlayer)) {
            // The mannequin is put back on its mark at phase 0, two ticks before each swing, so
            // knockback or drift from the last swing is undone.
            if (t == 0L) {
                e.snapTo(X, e.getY(), Z, -90f, 0f);
                e.setDeltaMovement(Vec3.ZERO);
            }
            e.setYHeadRot(-90f);
            e.setYBodyRot(-90f);
        }
        if (t == 2L) {
            boolean ok = AttackChains.airSwing(e);
            Murimcraft.LOGGER.info("MURIM_CHAIN swing {} ok {} tick {}",
                    e.getMainHandItem(), ok, level.getGameTime());
        }
    }

    /**
     * World-frame camera for a view, as {@code {x, y, z, pitch, yaw}}.
     */
    static double[] camera(String id) {
        return switch (view(id)) {
            // The arrays are x, y, z, pitch, yaw; X and Z fill the first two slots as values here,
            // not as axes.
            case "front" -> new double[] { 2.3, Z, 1.6, 6, 90 };
            case "three" -> new double[] { 1.6, 2.6, 2.3, 18, 140 };
            case "top" -> new double[] { X, Z, 5.0, 89, 180 };
            case "back" -> new double[] { -3.3, Z, 1.9, 10, -90 };
            case "left" -> new double[] { X, -2.3, 1.4, 4, 0 };
            case "fp" -> new double[] { 0.5, 6.0, 1.62, 0, 180 };
            default -> new double[] { X, 3.3, 1.4, 4, 180 };
        };
    }
}
