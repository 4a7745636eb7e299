package com.syrobex.murimcraft.faction;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Players each sect has marked, saved with the overworld. Sect villagers
 * that see a player their sect has marked attack her.
 */
public final class KillList extends SavedData {
    /** How far a sect villager's eyes carry. */
    public static final double SIGHT = 16.0;

    public static final Codec<KillList> CODEC = Codec.unboundedMap(
                    Identifier.CODEC, UUIDUtil.STRING_CODEC.listOf())
            .xmap(KillList::from, KillList::toMap);

    /**
     * sect → players it has marked. A set holds each player once, however many times she is
     * marked.
     */
    private final Map<Identifier, Set<UUID>> lists = new HashMap<>();

    private static KillList from(Map<Identifier, List<UUID>> saved) {
        KillList list = new KillList();
        saved.forEach((sect, ids) ->
                ids.forEach(id -> list.lists.computeIfAbsent(sect, s -> new HashSet<>()).add(id)));
        return list;
    }

    private Map<Identifier, List<UUID>> toMap() {
        Map<Identifier, List<UUID>> out = new HashMap<>();
        // Sets become lists only for saving; the order of the saved list is not fixed.
        lists.forEach((sect, ids) -> out.put(sect, List.copyOf(ids)));
        return out;
    }

    public static final SavedDataType<KillList> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "kill_list"), KillList::new, CODEC);

    /** Every 40 ticks, checks whether any sect villager sees a marked player. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // The check runs once every 40 ticks per player, offset by her own tick count, to keep
            // entity searches cheap.
            if (e.getEntity() instanceof ServerPlayer p
                    && p.tickCount % 40 == 0 && p.isAlive()) {
                glance(p);
            }
        });
    }

    public static KillList get(MinecraftServer server) {
        // Lists are kept in the overworld's storage, so every dimension shares one set of lists.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static boolean listed(MinecraftServer server, Identifier sect, UUID player) {
        return get(server).listed(sect, player);
    }

    public boolean listed(Identifier sect, UUID player) {
        Set<UUID> names = lists.get(sect);
        return names != null && names.contains(player);
    }

    public boolean any(UUID player) {
        for (Set<UUID> names : lists.values()) if (names.contains(player)) return true;
        return false;
    }

    /** Marks a player for a sect; false if she was already marked. */
    public boolean add(Identifier sect, UUID player) {
        // A repeat mark is not written and returns false, so callers send the message only once.
        if (!lists.computeIfAbsent(sect, s -> new HashSet<>()).add(player)) return false;
        setDirty();
        return true;
    }

    /** Removes a player from every list, dropping lists left empty. */
    public void forget(UUID player) {
        boolean dirty = false;
        Iterator<Map.Entry<Identifier, Set<UUID>>> it = lists.entrySet().iterator();
        while (it.hasNext()) {
            Set<UUID> names = it.next().getValue();
            if (names.remove(player)) dirty = true;
            // Empty lists are dropped so the saved data does not collect sects with no names.
            if (names.isEmpty()) it.remove();
        }
        if (dirty) setDirty();
    }

    /** Replaces all lists with a copy of the loaded ones. */
    public void replaceWith(KillList loaded) {
        lists.clear();
        // The sets are copied, so later changes to the loaded list do not reach this one.
        loaded.lists.forEach((sect, ids) -> lists.put(sect, new HashSet<>(ids)));
        setDirty();
    }

    /**
     * A player cast an art of {@code school}. If a witness of that school saw
     * it and the player is not of that sect, she is marked and the witness,
     * if a mob, targets her.
     */
    public static void witness(ServerPlayer player, Identifier school, Map<Identifier, LivingEntity> witnesses) {
        // Casting your own sect's art marks nothing.
        if (MurimAttachments.get(player).sect().filter(school::equals).isPresent()) return;
        LivingEntity own = null;
        // Only a witness of the art's own school marks the caster; witnesses of other sects do
        // nothing here.
        for (Map.Entry<Identifier, LivingEntity> witness : witnesses.entrySet()) {
            if (witness.getKey().equals(school)) {
                own = witness.getValue();
                break;
            }
        }
        if (own == null) return;
        // The mark is recorded even when it already existed, and the mob below still turns on her.
        if (get(player.level().getServer()).add(school, player.getUUID())) {
            player.sendSystemMessage(Component.translatable(
                            "murimcraft.kill_list.marked", Component.translatable("sect.murimcraft." + school.getPath()))
                    .withStyle(ChatFormatting.DARK_RED));
        }
        if (own instanceof Mob mob) mob.setTarget(player);
    }

    /** Sect villagers without a target that see a player their sect marked target her. */
    public static void glance(ServerPlayer player) {
        // An invisible player is never noticed, even by a villager that could see her.
        if (player.isInvisible() || player.hasEffect(MobEffects.INVISIBILITY)) return;
        KillList list = get(player.level().getServer());
        // Players on no list are skipped before any entity search.
        if (!list.any(player.getUUID()) || !(player.level() instanceof ServerLevel level)) return;
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class,
                player.getBoundingBox().inflate(SIGHT),
                v -> v.isAlive() && list.listed(v.sect(), player.getUUID())
                        && v.distanceToSqr(player) <= SIGHT * SIGHT
                        && v.hasLineOfSight(player))) {
            // A villager already fighting keeps its target, so a marked player does not pull it
            // away.
            if (villager.getTarget() == null) villager.setTarget(player);
        }
    }
}
