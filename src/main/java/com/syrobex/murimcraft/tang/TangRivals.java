package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The Tang's rival houses, the Thunderbolt Hall and the Five Poisons: who feuds
 * with whom, what the Thunderbolt techniques do on a hit, the favour a Tang member
 * earns for killing a rival, and the Thunderbolt men who stand in their hall.
 */
public final class TangRivals {
    private TangRivals() {}

    public static final Identifier THUNDER = Identifier.fromNamespaceAndPath("murimcraft", "thunderbolt_hall");
    public static final Identifier POISONS = Identifier.fromNamespaceAndPath("murimcraft", "five_poisons");

    // The Thunderbolt Hall's techniques; their effects are applied in onHit.
    public static final Identifier PALM = Identifier.fromNamespaceAndPath("murimcraft", "thunderbolt_lei_palm");
    public static final Identifier CHAIN = Identifier.fromNamespaceAndPath("murimcraft", "thunderbolt_lei_chain");
    public static final Identifier JAR = Identifier.fromNamespaceAndPath("murimcraft", "thunderbolt_powder_jar");

    public static final String LEI_ZHEN = "lei_zhen";
    public static final String LEI_QIU = "lei_qiu";
    public static final String CHEON_WOO = "cheon_woo";

    public static final int FAVOUR = 8;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(TangRivals::onKill);

        TalkOptions.register(TalkOption.of("cheon_woo", 51,
                (n, p) -> role(n, CHEON_WOO),
                (n, p) -> TalkOption.Reply.say(Component.translatable("murimcraft.thunder.cheon"))));
    }

    /**
     * True when the two sects differ and one is the Tang while the other is a rival of the Tang.
     */
    public static boolean feud(Identifier npcSect, Identifier playerSect) {
        // Two rival houses feud with neither here; only Tang against a rival counts.
        if (npcSect == null || playerSect == null || npcSect.equals(playerSect)) return false;
        return (TangClan.SECT.equals(npcSect) && rival(playerSect))
                || (TangClan.SECT.equals(playerSect) && rival(npcSect));
    }

    /** Whether an NPC of {@code npcSect} feuds with the player's sect. */
    public static boolean hostile(Identifier npcSect, Player player) {
        // A player with no sect maps to null and so never feuds.
        return feud(npcSect, MurimAttachments.get(player).sect().orElse(null));
    }

    public static boolean rival(Identifier sect) {
        return THUNDER.equals(sect) || POISONS.equals(sect);
    }

    /**
     * What the Thunderbolt techniques do when they land on a living target.
     */
    public static void onHit(LivingEntity target, Identifier technique) {
        // A target that is already dead gets no effect.
        if (technique == null || !target.isAlive()) return;
        if (PALM.equals(technique)) {
            // 15 ticks of blindness, amplifier 0, no particles, icon shown.
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 15, 0, false, false, true));
        } else if (CHAIN.equals(technique)) {
            // 20 ticks, one second, of slowness at level I.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0, false, false, true));
        } else if (JAR.equals(technique)) {
            // the exploding jar throws the target upward
            target.setDeltaMovement(target.getDeltaMovement().add(0, 0.45, 0));
        }
    }

    /**
     * A Tang member who kills a member of a rival house gains favour with the clan.
     */
    public static void favour(ServerPlayer killer, LivingEntity victim) {
        // Victims that are neither villagers nor players have no sect and give no favour.
        if (!TangClan.member(killer) || !rival(sectOf(victim))) return;
        TangClan.note(killer, FAVOUR);
    }

    /**
     * Stands Lei Zhen, Lei Qiu and Cheon Woo side by side on the given floor.
     */
    public static void arm(ServerLevel level, int floor) {
        // Fixed absolute x/z: the three stand two blocks apart on z 9, wherever the floor is.
        stand(level, new BlockPos(-2, floor, 9), LEI_ZHEN, "murimcraft.rival.lei_zhen");
        stand(level, new BlockPos(0, floor, 9), LEI_QIU, "murimcraft.rival.lei_qiu");
        stand(level, new BlockPos(2, floor, 9), CHEON_WOO, "murimcraft.rival.cheon_woo");
    }

    private static void onKill(LivingDeathEvent event) {
        // A cancelled death is not a kill, so no favour is given.
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        favour(killer, event.getEntity());
    }

    /** Spawns a named, persistent Thunderbolt warrior without AI, facing south. */
    private static void stand(ServerLevel level, BlockPos pos, String role, String name) {
        SectVillager npc = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
        if (npc == null) return;
        npc.setSect(THUNDER);
        npc.setCityRole(role);
        npc.setCustomName(Component.translatable(name));
        npc.setCustomNameVisible(true);
        npc.setNoAi(true);
        npc.setPersistenceRequired();
        // Centred on the block; yaw 0 faces south, and with no AI they stay so.
        npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        npc.setYRot(0f);
        npc.setYHeadRot(0f);
        level.addFreshEntity(npc);
    }

    private static boolean role(Mob npc, String name) {
        return npc instanceof SectVillager v
                && THUNDER.equals(v.sect())
                && name.equals(v.cityRole());
    }

    private static Identifier sectOf(LivingEntity entity) {
        if (entity instanceof SectVillager v) return v.sect();
        if (entity instanceof Player p) return MurimAttachments.get(p).sect().orElse(null);
        return null;
    }
}
