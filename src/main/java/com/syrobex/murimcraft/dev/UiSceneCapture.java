package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyMath;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.guard.Guard;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.map.Waypoints;
import com.syrobex.murimcraft.tang.MechanismKit;
import com.syrobex.murimcraft.tang.MechanismState;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Stages player state, items, waypoints and a dummy Husk for curated UI captures, so each capture shows populated
 * panels without playing up to them first.
 */
final class UiSceneCapture {
    /**
     * Capture ids starting with this prefix select the combat keyframe (exact match) or the
     * mechanism keyframes (any suffix after "mechanism").
     */
    static final String PREFIX = "ui_a81_";
    static final String BODY = "ui_intro_body";
    static final String MAP_WP = "ui_province_map+wp";
    /**
     * The one dummy spawned by the combat capture; the tick listener reads it and does nothing
     * while it is null, dead or in another level.
     */
    private static @Nullable Husk husk;
    /**
     * Hit counter for the tick listener: 0 before the first strike, 1 after it, 2 after the
     * second, so each strike fires once per staging.
     */
    private static int guards;
    /**
     * Keeps the tick listener from being registered more than once when the combat capture is
     * staged again.
     */
    private static boolean listening;

    private UiSceneCapture() {}

    /** Any curated capture this decorator handles: the combat and mechanism keyframes, the body capture, and the map capture. */
    static boolean is(String id) {
        // The body id is matched by prefix, so suffixed variants of the body capture are handled
        // too, while the map and techniques ids must match exactly.
        return id.startsWith(PREFIX) || id.startsWith(BODY)
                || id.equals(MAP_WP) || id.equals("ui_intro_techniques");
    }

    /**
     * All capture content is looked up in the murimcraft namespace.
     */
    private static Identifier mod(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /**
     * Each id only adds to the current player state; steps for other ids are skipped, and an id
     * matching none of them changes nothing.
     */
    static void stage(ServerLevel level, ServerPlayer player, int floor, String id) {
        // The body and techniques captures both show a slotted footwork.
        if (id.startsWith(BODY) || id.equals("ui_intro_techniques")) {
            com.syrobex.murimcraft.combat.footwork.FootworkSlot.assign(
                    player, java.util.Optional.of(mod("hua_flowing_river")));
        }
        if (id.startsWith(BODY)) {
            // Realm 3 with a starter pair learned and active, points partway to the realm's caps, part of the pending
            // bank filled and strain just past sore.
            MurimAttachments.update(player, c -> c.withRealm(3));
            BodyRules rules = Bodies.rules(player);
            // Example: if the realm-3 external cap index gives threshold 1000, external points
            // become 850; the index is one less because perRealm's result is used as a count, not
            // an index.
            float ext = rules.thresholds().get(BodyMath.perRealm(rules.externalCaps(), 3) - 1) * 0.85F;
            // Internal points are set to 75% of their threshold; with a threshold of 1000 they
            // become 750.
            float in = rules.thresholds().get(BodyMath.perRealm(rules.internalCaps(), 3) - 1) * 0.75F;
            // Pending is a small share of the points; with 850 and 750 that gives 42.5 external
            // and 60 internal. Strain is one above sore.
            Bodies.update(player, b -> b
                    .withLearned(mod("plum_sword_frame_manual")).withLearned(mod("iron_shirt_manual"))
                    .withActive(List.of(mod("plum_sword_frame_manual"), mod("iron_shirt_manual")))
                    .withPoints(ext, in)
                    .withPending(ext * 0.05F, in * 0.08F)
                    .withStrain(rules.strain().sore() + 1));
        }

        // Only the exact id ui_a81_combat stages the dummy; the mechanism ids are handled
        // separately below.
        if (id.equals(PREFIX + "combat")) {
            MurimAttachments.update(player, c -> c.withRealm(3));
            // The jian replaces whatever the player held in the main hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MurimItems.JIAN.get()));
            FootworkSlot.assign(player, java.util.Optional.of(mod("hua_flowing_river")));
            // Reset before spawning so that a restaged combat capture plays both hits again.
            guards = 0;
            // create may return null, in which case no dummy exists and the tick listener stays
            // idle.
            husk = EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
            if (husk != null) {
                // Placed at the fixture floor rather than the player's current height.
                husk.snapTo(0.5, floor, 12.3, 0.0F, 0.0F);
                // Without AI, the husk attacks only when the tick listener calls doHurtTarget; it
                // stays silent, and persistence keeps it from despawning.
                husk.setNoAi(true);
                husk.setSilent(true);
                husk.setPersistenceRequired();
                // The high health keeps the dummy alive through repeated captures.
                husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
                husk.setHealth(1000.0F);
                // The second hit raises attack damage to 14, so a restaged combat capture sets it
                // back to 4 for the first hit.
                husk.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(4.0);
                level.addFreshEntity(husk);
            }
            // The tick listener is added only once; later stagings reuse it and only reset the
            // dummy and counter.
            if (!listening) {
                listening = true;
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(UiSceneCapture::tick);
            }
        }
        // Any id starting with ui_a81_mechanism stages the case in repeater mode.
        if (id.startsWith(PREFIX + "mechanism")) {
            ItemStack stack = new ItemStack(MurimItems.MECHANISM_CASE.get());
            MechanismKit.setState(stack, MechanismState.FRESH.withMode(MechanismState.Mode.REPEATER));
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // A full stack of bolts for the repeater.
            player.getInventory().add(new ItemStack(MurimItems.MECHANISM_BOLT.get(), 64));
        }
        if (id.equals(MAP_WP)) {
            // Palette entries 1 to 3 are used, so Waypoints.PALETTE needs at least four entries.
            Waypoints.apply(player,
                    new Waypoints.Edit(Waypoints.Op.ADD, 0, "Old ferry", 900, 70, -1400, Waypoints.PALETTE[1]));
            Waypoints.apply(player,
                    new Waypoints.Edit(Waypoints.Op.ADD, 0, "Herb cliff", -2600, 110, 3100, Waypoints.PALETTE[2]));
            Waypoints.apply(player,
                    new Waypoints.Edit(Waypoints.Op.ADD, 0, "Bandit camp", 4200, 80, 2200, Waypoints.PALETTE[3]));
        }
    }

    // Pins the dummy to its fixture spot. While the player holds use, the husk strikes once at tick 2, then at tick 14
    // strikes harder with its guard break armed, after which the player is healed back to full.
    private static void tick(PlayerTickEvent.Post event) {
        // Runs for every player on every tick once registered, so each guard here keeps it a no-op
        // outside the combat capture.
        if (!(event.getEntity() instanceof ServerPlayer p) || husk == null || !husk.isAlive()
                || husk.level() != p.level()) return;
        // A squared distance of 0.01 is 0.1 blocks; only the horizontal position is pinned, and
        // the height is kept.
        if (husk.distanceToSqr(0.5, husk.getY(), 12.3) > 0.01) {
            husk.teleportTo(0.5, husk.getY(), 12.3);
        }
        // Pinning runs every tick, but strikes happen only while the player is using an item on
        // the server.
        if (!p.isUsingItem() || !(p.level() instanceof ServerLevel level)) return;
        int used = p.getTicksUsingItem();
        // Because the ticks are matched exactly and the counter is checked, holding use past tick
        // 14 or starting again does not strike a third time until the next staging.
        if (used == 2 && guards == 0) {
            // Hit one: a plain strike.
            guards = 1;
            // This hit uses the attack damage of 4 set at staging.
            husk.doHurtTarget(level, p);
        } else if (used == 14 && guards == 1) {
            // Hit two: heavier damage with the guard break armed.
            guards = 2;
            husk.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(14.0);
            Guard.armBreak(husk, 10.0F);
            husk.doHurtTarget(level, p);
            // Healing after the second hit means a capture never ends with the player dead or left
            // injured.
            p.setHealth(p.getMaxHealth());
        }
    }
}
