package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Faction standing. A sect answers to the faction that lists it (the
 * {@link MurimAlliance} to the righteous). Deeds move a player's standing;
 * those feared by villages are refused by villagers and hunted by iron golems.
 */
public final class Factions {
    public static final Identifier RIGHTEOUS = id("righteous");
    public static final Identifier UNORTHODOX = id("unorthodox");
    public static final Identifier DEMONIC = id("demonic");

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    // Standing is synced only to the player it belongs to.
    /** Standing toward every faction. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Standing>> STANDING =
            TYPES.register("standing",
                    () -> OwnerOnlySync.owned(AttachmentType.<Standing>builder(() -> Standing.EMPTY)
                            .serialize(Standing.MAP_CODEC)
                            .copyOnDeath(), ByteBufCodecs.fromCodec(Standing.CODEC)));

    /** The record of deeds a player is known by. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Renown>> RENOWN =
            TYPES.register("renown",
                    () -> AttachmentType.<Renown>builder(() -> Renown.EMPTY)
                            .serialize(Renown.MAP_CODEC)
                            .copyOnDeath().build());

    private Factions() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // LOWEST priority lets every other listener cancel the death first; onDeath skips
        // cancelled events, so a death undone elsewhere earns no deed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Factions::onDeath);
        NeoForge.EVENT_BUS.addListener(Factions::onJoin);
        NeoForge.EVENT_BUS.addListener(Factions::onInteract);
        ManyStyles.register();
        KillList.register();
        SelfDefence.register();
    }

    public static Map<Identifier, Faction> all(RegistryAccess access) {
        // A TreeMap keeps factions in identifier order, so ofSect picks a fixed winner when two
        // factions list one sect, and announce reports tier changes in a fixed order.
        Map<Identifier, Faction> m = new TreeMap<>();
        access.lookupOrThrow(MurimRegistries.FACTION)
                .entrySet().forEach(e -> m.put(e.getKey().identifier(), e.getValue()));
        return m;
    }

    /** The faction a sect answers to, if any lists it. */
    public static Optional<Identifier> ofSect(RegistryAccess access, Identifier sect) {
        // The alliance is tied to the righteous directly, before any faction listing is checked.
        if (MurimAlliance.ID.equals(sect)) return Optional.of(RIGHTEOUS);
        for (Map.Entry<Identifier, Faction> e : all(access).entrySet()) {
            if (e.getValue().sects().contains(sect)) return Optional.of(e.getKey());
        }
        return Optional.empty();
    }

    /** Whether two factions are allied. */
    public static boolean allied(@Nullable Identifier a, @Nullable Identifier b) {
        return MurimAlliance.allied(a, b);
    }

    public static Standing get(LivingEntity entity) {
        return entity.getData(STANDING);
    }

    /** The faction an entity answers to, taking its sect's faction into account. */
    public static Optional<Identifier> affiliation(LivingEntity entity) {
        RegistryAccess access = entity.level().registryAccess();
        Optional<Identifier> sect =
                MurimAttachments.get(entity).sect().flatMap(s -> ofSect(access, s));
        // The sect's faction is passed in and Standing decides how it weighs against the player's
        // own values.
        return get(entity).affiliation(sect);
    }

    /** The attitude a faction holds toward the entity; non-players are always neutral. */
    public static Standing.Attitude attitude(LivingEntity entity, Identifier faction) {
        // Only players carry standing that matters here; any other entity reads as neutral even if
        // it has data.
        if (!(entity instanceof Player)) return Standing.Attitude.NEUTRAL;
        return get(entity).attitude(faction, all(entity.level().registryAccess()),
                affiliation(entity));
    }

    /**
     * Applies a deed and tells the player when her standing crosses a
     * tier. Also records the deed in her renown.
     */
    public static Standing deed(ServerPlayer player, String deed, @Nullable Identifier target) {
        Map<Identifier, Faction> factions = all(player.level().registryAccess());
        Standing before = get(player);
        Standing after = before.apply(factions, deed, target);
        // Writing and announcing only on a change avoids marking the attachment dirty and syncing
        // it for no reason; renown is still recorded either way.
        if (!after.equals(before)) {
            player.setData(STANDING, after);
            announce(player, factions, before, after);
        }
        Renown.onDeed(player, deed, target);
        return after;
    }

    /** Forces a faction's value. */
    public static void set(ServerPlayer player, Identifier faction, int value) {
        Map<Identifier, Faction> factions = all(player.level().registryAccess());
        Standing before = get(player);
        Standing after = before.with(faction, value);
        // Unlike deed, this writes even when the value is unchanged, and announce then sends
        // nothing because no tier moved.
        player.setData(STANDING, after);
        announce(player, factions, before, after);
    }

    private static void announce(
            ServerPlayer player,
            Map<Identifier, Faction> factions,
            Standing before,
            Standing after) {
        for (Identifier f : factions.keySet()) {
            Standing.Tier a = before.tier(f);
            Standing.Tier b = after.tier(f);
            // Only factions whose tier changed are reported, so a shift inside one tier stays
            // silent.
            if (a == b) continue;
            player.sendSystemMessage(Component.translatable("faction.murimcraft.tier_changed",
                            name(f), tierName(b))
                    .withStyle(b.compareTo(a) > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_RED));
        }
    }

    public static Component name(Identifier faction) {
        // The key is built from the identifier's namespace and path, so "murimcraft:righteous"
        // gives "faction.murimcraft.righteous".
        return Component.translatable("faction." + faction.getNamespace() + "." + faction.getPath());
    }

    public static Component tierName(Standing.Tier tier) {
        return Component.translatable("faction_tier.murimcraft." + tier.id());
    }

    /**
     * Deeds a kill of the victim counts as. A player counts as a member of
     * their affiliation; other entities as members of every faction whose
     * {@code faction/<name>} entity tag holds their type, or of their sect
     * villager faction. Otherwise the kind of victim decides the deed.
     */
    public static Map<String, Identifier> killDeeds(LivingEntity victim) {
        Map<String, Identifier> deeds = new LinkedHashMap<>();
        RegistryAccess access = victim.level().registryAccess();
        if (victim instanceof Player) {
            // A player with no affiliation gives no deed at all; players never fall through to the
            // kind-of-victim deeds below.
            affiliation(victim).ifPresent(f -> deeds.put("kill_member", f));
            return deeds;
        }
        Registry<Faction> registry = access.lookupOrThrow(MurimRegistries.FACTION);
        for (Map.Entry<ResourceKey<Faction>, Faction> e : registry.entrySet()) {
            Identifier f = e.getKey().identifier();
            // The tag shares the faction's namespace, so faction "murimcraft:demonic" reads the
            // entity tag "murimcraft:faction/demonic".
            TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(f.getNamespace(), "faction/" + f.getPath()));
            // The map is keyed by deed name, so only one "kill_member" entry survives; when
            // several tags match, the last faction in registry order wins.
            if (victim.getType().builtInRegistryHolder().is(tag)) deeds.put("kill_member", f);
        }
        if (victim instanceof SectVillager v) {
            // A sect villager's own faction comes last and overrides any tag match.
            v.faction().ifPresent(f -> deeds.put("kill_member", f));
        }
        // Any membership deed replaces the kind-of-victim deeds, so killing a tagged villager
        // never also counts as "kill_villager".
        if (!deeds.isEmpty()) return deeds;

        // Order matters: a wandering trader is also an AbstractVillager, so it is tested first,
        // and a raider in a raid counts as defence before its target is checked.
        if (victim instanceof WanderingTrader) {
            deeds.put("kill_trader", null);
        } else if (victim instanceof AbstractVillager) {
            deeds.put("kill_villager", null);
        } else if (victim instanceof IronGolem) {
            deeds.put("kill_golem", null);
        } else if (victim instanceof Raider r && r.getCurrentRaid() != null) {
            deeds.put("defend_village", null);
        } else if (victim instanceof Mob m && m.getTarget() instanceof AbstractVillager) {
            deeds.put("protect_villager", null);
        } else if (victim instanceof Enemy) {
            deeds.put("slay_monster", null);
        }
        return deeds;
    }

    private static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        LivingEntity victim = event.getEntity();
        // Self-kills never count, and deeds need a server level for registry access and player
        // data.
        if (victim == killer || !(killer.level() instanceof ServerLevel)) return;
        // A victim who provoked the killer does not count for the self-defence-free deeds.
        boolean defence = SelfDefence.provoked(victim, killer);
        for (Map.Entry<String, Identifier> d : killDeeds(victim).entrySet()) {
            // Only the listed deeds are excused; deeds such as "slay_monster" still count against
            // a provoking victim.
            if (defence && SELF_DEFENCE_FREE.contains(d.getKey())) continue;
            deed(killer, d.getKey(), d.getValue());
        }
    }

    /** Deeds not counted when the victim provoked the killer. */
    static final Set<String> SELF_DEFENCE_FREE =
            Set.of("kill_member", "kill_villager", "kill_trader", "kill_golem");

    /** Gives iron golems a goal to attack players feared by villages. */
    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof IronGolem golem)) return;
        // This runs for every golem that joins on the server, including ones loaded from disk. The
        // predicate is checked each time a target is sought, so a player who regains standing
        // stops being hunted.
        golem.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(golem, Player.class, 10, true, false,
                (target, level) -> fearedByVillages(target)));
    }

    /** Whether a player's righteous standing is HATED or worse. */
    public static boolean fearedByVillages(LivingEntity entity) {
        return entity instanceof Player
                && get(entity).tier(RIGHTEOUS).compareTo(Standing.Tier.HATED) <= 0;
    }

    /** Villagers refuse players feared by villages; sect villagers are exempt. */
    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof AbstractVillager)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Sect villagers answer to their sect, not to village fear, so they keep trading.
        if (event.getTarget() instanceof SectVillager) return;
        if (!fearedByVillages(player)) return;
        // Cancelling the interaction stops the trade screen from opening.
        event.setCanceled(true);
        player.sendOverlayMessage(
                Component.translatable("faction.murimcraft.villager_refuses").withStyle(ChatFormatting.RED));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
