package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.artifact.ArtifactLegends;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Artifact binding. Crouch-right-clicking a forgeable weapon whose grade allows binding binds
 * it to the player; a bound weapon answers only its master. Another holder may take it once
 * the master has fallen, after it has gone unheld long enough, or by standing the contest gap
 * above the master's realm. Soul-bound weapons never change hands.
 *
 * A weapon counts as an artifact when it is bound, or when it is forgeable and of DIVINE grade.
 */
public final class Binding {
    /** The artifact rules entry read by {@link #rules}. */
    public static final ResourceKey<ArtifactRules> DEFAULT =
            ResourceKey.create(MurimRegistries.ARTIFACT_RULES, Identifier.fromNamespaceAndPath("murimcraft", "default"));
    /** A Minecraft day, in ticks. */
    public static final long DAY = 24000L;
    /** How often a held weapon's timestamps refresh. */
    static final int STAMP_TICKS = 600;
    /** Dust colour of the binding particles. */
    private static final int BLOOD = 0xB0102A;

    private Binding() {}

    public static void register(IEventBus bus) {
        Kept.TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener(Binding::onUse);
        NeoForge.EVENT_BUS.addListener(Binding::onEquip);
        NeoForge.EVENT_BUS.addListener(Binding::onTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Binding::onDrops);
        NeoForge.EVENT_BUS.addListener(Binding::onClone);
    }

    /** The active rules — the default resource, or built-ins where no datapack ships one. */
    public static ArtifactRules rules(RegistryAccess access) {
        // A missing entry falls back to the built-in rules, so binding works without any datapack
        // entry.
        var r = access.lookupOrThrow(MurimRegistries.ARTIFACT_RULES).getValue(DEFAULT);
        return r == null ? ArtifactRules.DEFAULT : r;
    }

    // ---------- the rebind law ----------

    /** What a claim resolves to. {@link #takes()} is whether it rebinds. */
    public enum Rebind {
        /** No master — anyone binds. */
        FREE,
        /** Already yours. */
        OWN,
        /** The master has fallen — anyone may take it. */
        FALLEN,
        /** Unheld past the rebind threshold — anyone may take it. */
        AWAY,
        /** The holder's realm stands the contest gap above the master's. */
        CONTEST,
        /** The master's claim still holds. */
        REFUSED,
        /** Soul-bound: never rebinds. */
        SOUL;

        public boolean takes() {
            return this == FREE || this == FALLEN || this == AWAY || this == CONTEST;
        }
    }

    /** Resolve a claim on {@code bound} by {@code holder}. */
    public static Rebind rebind(@Nullable BoundTo bound, UUID holder, long now, int holderRealm,
                                int masterRealm, ArtifactRules.Binding rules) {
        // Order matters: ownership is checked before soul, so a master still sees OWN on their own
        // soul-bound blade, and soul is checked before fallen or away, so no lapse of time frees a
        // soul-bound blade.
        if (bound == null) return Rebind.FREE;
        if (bound.uuid().equals(holder)) return Rebind.OWN;
        if (bound.soul()) return Rebind.SOUL;
        if (bound.fallen()) return Rebind.FALLEN;
        // rebindDays is scaled to ticks; with rebindDays 3 a blade last held at tick 0 is free
        // from tick 72000 onward.
        if (now - bound.lastHeld() >= rules.rebindDays() * DAY) return Rebind.AWAY;
        // A holder at least the contest gap above the master's realm takes the blade.
        return holderRealm >= masterRealm + rules.contestGap() ? Rebind.CONTEST : Rebind.REFUSED;
    }

    public static @Nullable BoundTo of(ItemStack stack) {
        return stack.get(MurimItems.BOUND_TO.get());
    }

    /** Whether {@code stack} answers {@code holder}: unbound, or bound to them. */
    public static boolean answers(LivingEntity holder, ItemStack stack) {
        var b = of(stack);
        return b == null || b.uuid().equals(holder.getUUID());
    }

    /** Forgeable, and its grade's row allows binding. */
    public static boolean bindable(RegistryAccess access, ItemStack stack) {
        if (!stack.is(ForgeGrades.FORGEABLE)) return false;
        var rules = ForgeGrades.rules(access);
        return rules != null && rules.row(ForgeGrades.of(stack).grade()).binding();
    }

    /** A bound weapon, or any forgeable weapon of DIVINE grade. */
    public static boolean artifact(ItemStack stack) {
        // Binding counts regardless of grade, so any bound blade is an artifact even when its
        // grade would not allow binding.
        return stack.has(MurimItems.BOUND_TO.get())
                || stack.is(ForgeGrades.FORGEABLE) && ForgeGrades.of(stack).grade() == ForgeGrade.Grade.DIVINE;
    }

    // ---------- use: the claim rite ----------

    private static void onUse(PlayerInteractEvent.RightClickItem e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Shift-right-click with a forgeable item attempts a bind.
        if (!p.isShiftKeyDown()) return;
        ItemStack stack = e.getItemStack();
        if (!stack.is(ForgeGrades.FORGEABLE)) return;
        attempt(p, e.getHand());
        // Cancelling keeps the item's own use action from running on the same click, whether or
        // not the bind went through.
        e.setCancellationResult(InteractionResult.SUCCESS);
        e.setCanceled(true);
    }

    /** Server side: the whole binding attempt. Null when declined for bindability or cost. */
    public static @Nullable Rebind attempt(ServerPlayer p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        ServerLevel level = p.level();
        Component name = stack.getHoverName();

        // This check comes first, so an unbindable item costs nothing and never reaches the rebind
        // law.
        if (!bindable(level.registryAccess(), stack)) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge.bind.plain", name), true);
            return null;
        }
        var bound = of(stack);
        var rules = rules(level.registryAccess()).binding();
        long now = level.getGameTime();

        // The master's live realm when online, else the realm recorded on the binding.
        var server = level.getServer();
        // An offline or absent master falls back to the realm recorded at their last stamp, which
        // may lag their true realm.
        var master = bound == null ? null : server.getPlayerList().getPlayer(bound.uuid());
        int masterRealm = master != null ? Cultivators.realm(master) : bound == null ? 0 : bound.realm();

        Rebind r = rebind(bound, p.getUUID(), now, Cultivators.realm(p), masterRealm, rules);
        // OWN and SOUL return before the circulation gate and the payment, so neither costs
        // anything.
        if (r == Rebind.OWN) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge.bind.own", name), true);
            return r;
        }
        if (r == Rebind.SOUL) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge.bind.soul", name, bound.name()), true);
            return r;
        }

        // Creative skips the circulation gate.
        if (!p.getAbilities().instabuild && !Circulation.require(p, Circulation.Use.BIND)) return null;

        if (!pay(p, rules)) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge.bind.weak"), true);
            return null;
        }
        if (!r.takes()) {
            p.sendSystemMessage(Component.translatable("murimcraft.forge.bind.refused", name, bound.name()));
            level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.3f, 1.8f);
            return r;
        }
        stack.set(MurimItems.BOUND_TO.get(),
                BoundTo.of(p.getUUID(), p.getGameProfile().name(), now, Cultivators.realm(p)));
        // The last argument tells the spirit whether the blade had a master before this bind.
        WeaponSpirits.newMaster(level.registryAccess(), stack, p, bound != null);
        // The message depends on how the blade was taken.
        String key = switch (r) {
            case FALLEN -> "murimcraft.forge.bind.fallen";
            case AWAY -> "murimcraft.forge.bind.away";
            case CONTEST -> "murimcraft.forge.bind.contest";
            default -> "murimcraft.forge.bind.bound";
        };
        // Only a taken blade has a previous master to name, so the argument list differs.
        p.sendSystemMessage(bound == null
                ? Component.translatable(key, name)
                : Component.translatable(key, name, bound.name()));
        blood(level, p);
        PathBonus.refresh(p); // apply the blade's path bonus at once
        return r;
    }

    private static boolean pay(ServerPlayer p, ArtifactRules.Binding rules) {
        if (p.getAbilities().instabuild) return true;
        var c = MurimAttachments.get(p);
        // Health must stay strictly above the cost, so paying can never bring the player to zero;
        // qi may be spent down to exactly zero.
        if (p.getHealth() <= rules.hp() || c.qi() < rules.qi()) return false;
        MurimAttachments.update(p, x -> x.withQi(x.qi() - rules.qi()));
        p.setHealth(p.getHealth() - rules.hp());
        return true;
    }

    private static void blood(ServerLevel level, ServerPlayer p) {
        // A trail of blood from the player's hand along their gaze.
        Vec3 look = p.getLookAngle();
        Vec3 hand = p.getEyePosition().add(look.scale(0.6)).add(0, -0.35, 0);
        var dust = new DustParticleOptions(BLOOD, 0.7f);
        for (int i = 0; i < 12; i++) {
            var at = hand.add(look.scale(i * 0.08)).add(0, i * 0.03, 0);
            level.sendParticles(dust, at.x, at.y, at.z, 1, 0.01, 0.01, 0.01, 0);
        }
        level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.6f, 0.7f);
        level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    // ---------- timestamps ----------

    private static void onEquip(LivingEquipmentChangeEvent e) {
        if (e.getSlot() != EquipmentSlot.MAINHAND) return;
        if (e.getEntity() instanceof ServerPlayer p) stamp(p, e.getTo(), false);
    }

    private static void onTick(PlayerTickEvent.Post e) {
        // Forced refreshes every STAMP_TICKS ticks keep lastHeld current while the master holds
        // the blade, so it never counts as unheld then.
        if (e.getEntity() instanceof ServerPlayer p && p.tickCount % STAMP_TICKS == 0) {
            stamp(p, p.getMainHandItem(), true);
        }
    }

    /**
     * Refresh a bound blade's last-held time and realm while its master holds it: always when
     * forced, otherwise only if it is fallen, the realm changed, or the last stamp is stale.
     */
    static void stamp(ServerPlayer p, ItemStack stack, boolean force) {
        var b = of(stack);
        // Only the master's own hand refreshes the stamp; holding someone else's blade leaves its
        // record untouched.
        if (b == null || !b.uuid().equals(p.getUUID())) return;
        long now = p.level().getGameTime();
        int realm = Cultivators.realm(p);
        // Equipping clears fallen at once, since fallen blocks the early return.
        if (!force && !b.fallen() && b.realm() == realm && now - b.lastHeld() < STAMP_TICKS) return;
        stack.set(MurimItems.BOUND_TO.get(), b.seen(now, realm));
    }

    // ---------- drops ----------

    private static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        var entity = e.getEntity();

        if (entity instanceof ServerPlayer p) {
            playerDrops(level, p, e);
            return;
        }

        // A mob's unbound bindable drops come bound to it and marked fallen, so anyone may take them.
        if (entity instanceof Mob mob) {
            for (ItemEntity drop : e.getDrops()) {
                var stack = drop.getItem();
                // Blades already bound keep their binding; only fresh bindable drops are stamped.
                if (stack.has(MurimItems.BOUND_TO.get()) || !bindable(level.registryAccess(), stack)) continue;
                long now = level.getGameTime();
                stack.set(MurimItems.BOUND_TO.get(), BoundTo.of(
                        mob.getUUID(), mob.getName().getString(), now, Cultivators.realm(mob)).withFallen(true));
                // The item is set again so the drop entity picks up the changed stack.
                drop.setItem(stack);
            }
        }
    }

    private static void playerDrops(ServerLevel level, ServerPlayer p, LivingDropsEvent e) {
        boolean keepRule = level.getGameRules().get(MurimGameRules.KEEP_ARTIFACTS.get());
        // Copied into a mutable list and appended to, so items kept from an earlier death that
        // were never restored are not lost.
        List<ItemStack> kept = new ArrayList<>(p.getData(Kept.KEPT));
        for (var it = e.getDrops().iterator(); it.hasNext(); ) {
            ItemEntity drop = it.next();
            var stack = drop.getItem();
            var b = of(stack);
            // Soul-bound blades, artifacts under the keep rule, and blades of soul-bound legends
            // leave the drops and go to the ledger instead.
            if (b != null && b.soul() || keepRule && artifact(stack) || ArtifactLegends.soulBound(level.registryAccess(), stack)) {
                kept.add(stack.copy());
                it.remove();
                drop.discard();
            } else if (b != null && b.uuid().equals(p.getUUID())) {
                // The master's own blade drops marked fallen, so anyone may claim it until the
                // master holds it again.
                stack.set(MurimItems.BOUND_TO.get(), b.withFallen(true));
                drop.setItem(stack);
            }
            // bound to someone else: drops unchanged
        }
        // Stored as an immutable copy; an empty ledger is not written.
        if (!kept.isEmpty()) p.setData(Kept.KEPT, List.copyOf(kept));
    }

    // ---------- kept artifacts: across the death screen ----------

    /** The kept ledger: artifacts that survived a death, returned on respawn. */
    public static final class Kept {
        private static final DeferredRegister<AttachmentType<?>> TYPES =
                DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

        public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<ItemStack>>> KEPT =
                TYPES.register("kept_artifacts", () -> AttachmentType.<List<ItemStack>>builder(() -> List.of())
                        .serialize(ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items"), l -> !l.isEmpty())
                        .build());

        private Kept() {}
    }

    private static void onClone(PlayerEvent.Clone e) {
        // Only deaths carry the ledger; returning from the End keeps the inventory anyway.
        if (e.isWasDeath()) restore(e.getOriginal(), e.getEntity());
    }

    static void restore(Player from, Player to) {
        var kept = from.getExistingDataOrNull(Kept.KEPT);
        if (kept == null || kept.isEmpty()) return;
        for (var stack : kept) {
            // Items that do not fit the inventory are dropped at the new body rather than lost.
            if (!to.getInventory().add(stack.copy())) to.drop(stack.copy(), false, Prediction.PREDICTED);
        }
        from.removeData(Kept.KEPT);
        // Both bodies are cleared so the same items cannot be restored twice.
        to.removeData(Kept.KEPT); // clear the new body's copy too
        if (to instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.translatable("murimcraft.forge.bind.kept").withStyle(ChatFormatting.GRAY));
        }
    }
}
