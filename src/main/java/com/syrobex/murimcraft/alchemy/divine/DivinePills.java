/*
 * Handles what divine pills do once they exist as data: it registers four marker effects and the
 * pill datapack registry, applies an eaten pill's effect, and settles the death-cheating effects.
 * Eating resolves the item to its DivinePill through its result id, scales durations and amounts
 * by the stack's pattern count, and leaves marker effects that later handlers read. On death, the
 * marker effects are checked in a fixed order: the husk first, then second life, then corpse
 * puppet. When a husk ends, a deferred kill follows. Rootless water drawing is hooked in beside
 * this, with the check itself left to RootlessWater.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.ElixirState;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.cultivation.HeartDemonFeeds;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.convergence.Convergence;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.healer.Sickness;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * The divine pills: registers their marker effects and datapack registry,
 * applies a pill's effect when it is eaten, handles the death-cheating
 * effects, and lets glass bottles draw rootless water from a cauldron.
 */
public final class DivinePills {

    /**
     * Only static members, so no instances.
     */
    private DivinePills() {}

    // ---- Marker effects -----------------------------------------------

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "murimcraft");

    /** Cancels one death, reviving at half health with regeneration. */
    public static final DeferredHolder<MobEffect, MobEffect> SECOND_LIFE =
            EFFECTS.register("second_life", () -> new Mark(MobEffectCategory.BENEFICIAL, 0xF2D27A));

    /** Cancels one death, raising the body as a husk for a while. */
    public static final DeferredHolder<MobEffect, MobEffect> CORPSE_PUPPET =
            EFFECTS.register("corpse_puppet", () -> new Mark(MobEffectCategory.NEUTRAL, 0x5A2A6A));

    /** The husk — borrowed endurance, and death once it ends. */
    public static final DeferredHolder<MobEffect, MobEffect> PUPPET_HUSK =
            EFFECTS.register("puppet_husk", () -> new Mark(MobEffectCategory.HARMFUL, 0x2E1A34));

    /** A ward that is consumed through {@link #ward(ServerPlayer)}. */
    public static final DeferredHolder<MobEffect, MobEffect> HEAVENS_WARD =
            EFFECTS.register("heavens_ward", () -> new Mark(MobEffectCategory.BENEFICIAL, 0xFFE08A));

    /** A marker effect with no behavior of its own; the handlers here give it meaning. */
    static final class Mark extends MobEffect {
        Mark(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    // ---- Wiring --------------------------------------------------------

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
        // The same codec is passed as the network codec as well, so the registry is synced to
        // clients along with the world data.
        modBus.addListener(NewDatapackRegistryEvent.class, e ->
                e.worldRegistry(DivinePill.REGISTRY, DivinePill.CODEC, DivinePill.CODEC));
        // The other divine systems are wired here too; the first two take the mod bus and the last
        // two do not.
        PillNightSky.register(modBus);
        FarmerCanonItem.register(modBus);
        PillConvergence.register();
        RootlessWater.register();

        // HIGH priority puts this ahead of normal-priority death listeners, and onDeath backs off
        // if one before it already canceled the death.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, DivinePills::onDeath);
        NeoForge.EVENT_BUS.addListener(DivinePills::onExpired);
        NeoForge.EVENT_BUS.addListener(DivinePills::onRemoved);
        // A glass bottle on a rootless water cauldron draws rootless water.
        NeoForge.EVENT_BUS.addListener(DivinePills::onCauldron);
    }

    // ---- Eaten ---------------------------------------------------------

    /** Applies the effect of the divine pill just eaten, if the item is one. */
    public static void eaten(ServerLevel level, LivingEntity eater, ItemStack stack) {
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // byResult rebuilds and sorts the full pill list on every call, so an item that is not a
        // divine pill costs one scan and then returns with no effect and no burst.
        DivinePill.Known known = DivinePill.byResult(level.registryAccess(), item);
        if (known == null) return;
        // A stack without the component counts as one pattern; the raw count is used directly
        // below, while scale clamps it to 1..9 (3 patterns gives 1.0 + 2 * 0.25 = 1.5).
        int patterns = stack.getOrDefault(MurimItems.PILL_PATTERNS.get(), 1);
        float scale = DivinePill.scale(patterns);
        DivinePill.Effect e = known.pill().effect();
        // Null for non-players, so cases that touch player-only data or send messages skip those
        // parts for mobs.
        ServerPlayer p = eater instanceof ServerPlayer sp ? sp : null;

        switch (e.type()) {
            case HEART_REBIRTH -> {
                // Leaving the switch this way still reaches the burst at the end.
                if (p == null) break;
                // With the default of 2 per pattern and 3 patterns, back is 6; if the player had
                // surrendered 4, restored is min(4, 6) = 4.
                int back = Math.round(e.get("hearts_per_pattern", 2) * patterns);
                int given = SmithMastery.of(p).hearts();
                int restored = Math.min(given, back);
                if (restored > 0) {
                    SmithMastery.update(p, s -> s.withHearts(Math.max(0, s.hearts() - restored)));
                    // Runs after the mastery update so the health change is computed from the
                    // lowered heart count.
                    Convergence.applyHearts(p);
                }
                // Full health is given whether or not any hearts came back.
                p.setHealth(p.getMaxHealth());
                // Returned, never created: only surrendered hearts come back.
                p.sendSystemMessage(Component.translatable(
                        restored > 0 ? "murimcraft.divine_pill.hearts_back"
                                     : "murimcraft.divine_pill.hearts_whole",
                        restored / 2).withStyle(ChatFormatting.GOLD));
            }
            case HEAVENS_WARD, BLOOD_SEA -> {
                // A day is 24000 ticks: 1 day per pattern at 2 patterns gives 48000 ticks of ward.
                int ticks = Math.round(e.get("days_per_pattern", 1) * patterns * 24000F);
                // Both types grant the same ward effect, not one of their own.
                eater.addEffect(new MobEffectInstance(HEAVENS_WARD, ticks, 0, false, true, true));
                if (e.type() == DivinePill.Type.BLOOD_SEA && p != null) {
                    // The blood sea variant also feeds the heart demon.
                    HeartDemonFeeds.feed(p, "pill", e.get("heart_demon", 20));
                }
                if (p != null) p.sendSystemMessage(Component.translatable(
                        "murimcraft.divine_pill.ward").withStyle(ChatFormatting.GOLD));
            }
            case BONE_CHANGING -> {
                InternalInjury.clear(eater);
                HealerAttachments.setSickness(eater, Sickness.NONE);
                if (eater.hasData(MurimAttachments.CULTIVATION)) {
                    MurimAttachments.updateHeartDemon(eater, s -> s.withMeter(0));
                }
                ElixirState st = eater.getData(ElixirEffects.STATE);
                // Clears the elixir load and raises tolerance; nine patterns add a quarter more.
                float threshold = e.get("threshold", 20) * (patterns >= 9 ? 1.25F : 1F);
                // Keeps the saturation time and tempers, sets the load to zero and adds the
                // threshold onto the existing tolerance.
                eater.setData(ElixirEffects.STATE, new ElixirState(
                        st.saturatedUntil(), 0, st.tolerance() + threshold, st.tempers()));
                // Loops over a copy so that removing effects does not change the collection being
                // iterated.
                for (MobEffectInstance fx : List.copyOf(eater.getActiveEffects())) {
                    if (fx.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                        eater.removeEffect(fx.getEffect());
                    }
                }
                if (p != null) p.sendSystemMessage(Component.translatable(
                        "murimcraft.divine_pill.bones", Math.round(threshold))
                        .withStyle(ChatFormatting.GOLD));
            }
            case SECOND_LIFE -> {
                // 1200 ticks to a minute: 10 minutes per pattern at 2 patterns is 24000 ticks.
                eater.addEffect(new MobEffectInstance(SECOND_LIFE,
                        Math.round(e.get("minutes_per_pattern", 10) * patterns * 1200F),
                        0, false, true, true));
                if (p != null) p.sendSystemMessage(Component.translatable(
                        "murimcraft.divine_pill.second_life",
                        patterns * Math.round(e.get("minutes_per_pattern", 10)))
                        .withStyle(ChatFormatting.GOLD));
            }
            case CORPSE_PUPPET -> {
                // Same duration formula as second life; the husk length comes later from
                // husk_seconds, read at death.
                eater.addEffect(new MobEffectInstance(CORPSE_PUPPET,
                        Math.round(e.get("minutes_per_pattern", 10) * patterns * 1200F),
                        0, false, true, true));
                if (p != null) p.sendSystemMessage(Component.translatable(
                        "murimcraft.divine_pill.corpse_puppet")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            case HEAVEN_EARTH -> {
                // Stretches an active breakthrough aid by the pattern scale.
                MobEffectInstance aid = eater.getEffect(MurimEffects.BREAKTHROUGH_AID);
                // Does nothing without an active aid; otherwise it re-adds the same effect and
                // amplifier with the scaled time, so 600 ticks at scale 1.5 becomes 900.
                if (aid != null) eater.addEffect(new MobEffectInstance(aid.getEffect(),
                        Math.round(aid.getDuration() * scale), aid.getAmplifier(),
                        aid.isAmbient(), aid.isVisible(), aid.showIcon()));
            }
            case DANTIAN_REBIRTH -> {
                if (p != null) Dantian.cure(p);
            }
        }
        // The burst uses the pill's own tint and follows every case, including ones that changed
        // nothing.
        burst(level, eater, known.pill().tint());
    }

    /** A particle and sound burst in the pill's tint. */
    public static void burst(ServerLevel level, LivingEntity e, int tint) {
        // The mask drops the alpha byte, so the default tint 0xFFF2C94C is drawn as 0xF2C94C.
        level.sendParticles(new DustParticleOptions(tint & 0xFFFFFF, 1.4F),
                e.getX(), e.getY() + 1.0, e.getZ(), 40, 0.5, 0.8, 0.5, 0.05);
        level.sendParticles(ParticleTypes.END_ROD,
                e.getX(), e.getY() + 1.0, e.getZ(), 20, 0.4, 0.8, 0.4, 0.06);
        level.playSound(null, e.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.5F);
    }

    // ---- Heaven's ward -------------------------------------------------

    /** Spends the ward if the player has one; true when it was spent. */
    public static boolean ward(ServerPlayer p) {
        // Callers use the return value to learn whether a ward was there to absorb whatever they
        // are resolving.
        if (!p.hasEffect(HEAVENS_WARD)) return false;
        p.removeEffect(HEAVENS_WARD);
        p.sendSystemMessage(Component.translatable("murimcraft.divine_pill.ward_spent")
                .withStyle(ChatFormatting.GOLD));
        burst(p.level(), p, 0xFFE08A);
        return true;
    }

    // ---- The deaths ----------------------------------------------------

    private static void onDeath(LivingDeathEvent e) {
        LivingEntity v = e.getEntity();
        // Only server deaths are handled, and a death another listener already canceled is left
        // alone.
        if (!(v.level() instanceof ServerLevel level) || e.isCanceled()) return;

        // A husk cannot cheat death again.
        if (v.hasEffect(PUPPET_HUSK)) return;

        // Second life is checked before corpse puppet, so with both active only second life is
        // spent and the puppet stays for a later death.
        if (v.hasEffect(SECOND_LIFE)) {
            // Cancel the death and revive at half health.
            e.setCanceled(true);
            v.removeEffect(SECOND_LIFE);
            // The floor of 1 keeps the revived body alive even when half its max health would
            // round down to nothing usable.
            v.setHealth(Math.max(1.0F, v.getMaxHealth() * 0.5F));
            v.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            v.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            v.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    v.getX(), v.getY() + 1.0, v.getZ(), 60, 0.5, 0.9, 0.5, 0.4);
            burst(level, v, 0xF2D27A);
            level.playSound(null, v.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.1F);
            if (v instanceof ServerPlayer p) p.sendSystemMessage(Component.translatable(
                    "murimcraft.divine_pill.second_life_used").withStyle(ChatFormatting.GOLD));
            return;
        }

        if (v.hasEffect(CORPSE_PUPPET)) {
            // Cancel the death and rise as a husk for a limited time.
            e.setCanceled(true);
            // Removing the puppet mark first means the husk cannot consume it again.
            v.removeEffect(CORPSE_PUPPET);
            v.setHealth(v.getMaxHealth());
            int seconds = 30;
            // The husk length is read from the pill whose result is the corpse puppet item; if no
            // such pill is loaded, the 30-second default stays.
            DivinePill.Known k = DivinePill.byResult(level.registryAccess(),
                    BuiltInRegistries.ITEM.getKey(AlchemyItems.CORPSE_PUPPET_PILL.get()));
            if (k != null) seconds = Math.round(k.pill().effect().get("husk_seconds", 30));
            // Seconds become ticks at 20 per second, so 30 seconds gives 600 ticks for the husk
            // and each of its boons.
            v.addEffect(new MobEffectInstance(PUPPET_HUSK, seconds * 20, 0, false, true, true));
            v.addEffect(new MobEffectInstance(MobEffects.STRENGTH, seconds * 20, 1));
            v.addEffect(new MobEffectInstance(MobEffects.SPEED, seconds * 20, 0));
            v.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, seconds * 20, 1));
            level.sendParticles(ParticleTypes.SOUL, v.getX(), v.getY() + 1.0, v.getZ(), 40, 0.5, 0.9, 0.5, 0.05);
            level.sendParticles(new DustParticleOptions(0x5A2A6A, 1.6F),
                    v.getX(), v.getY() + 1.0, v.getZ(), 40, 0.5, 0.9, 0.5, 0.05);
            level.playSound(null, v.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.0F, 0.5F);
            if (v instanceof ServerPlayer p) p.sendSystemMessage(Component.translatable(
                    "murimcraft.divine_pill.husk_rises", seconds)
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    // ---- The bill ------------------------------------------------------

    private static void onExpired(MobEffectEvent.Expired e) {
        // Expiry covers a husk that simply runs out of time.
        if (e.getEffectInstance() != null && e.getEffectInstance().getEffect().is(PUPPET_HUSK)) {
            huskEnds(e.getEntity());
        }
    }

    private static void onRemoved(MobEffectEvent.Remove e) {
        // Removal covers a husk taken away early by other means, which ends the body just the
        // same.
        if (e.getEffect().is(PUPPET_HUSK) && e.getEffectInstance() != null) {
            huskEnds(e.getEntity());
        }
    }

    /**
     * When the husk ends, the body dies. The kill is deferred to a server task
     * so it does not run inside the effect event, and a second life does not
     * save it.
     */
    static void huskEnds(LivingEntity v) {
        // A body already dead or dying is not killed a second time.
        if (!(v.level() instanceof ServerLevel level) || !v.isAlive() || v.isDeadOrDying()) return;
        // Skipped if the body has already died by the time the task runs.
        level.getServer().execute(() -> {
            // Checked again inside the task, because the body may have died between scheduling and
            // running.
            if (!v.isAlive()) return;
            // Clearing second life first keeps onDeath from canceling this kill and reviving the
            // body.
            v.removeEffect(SECOND_LIFE);
            if (v instanceof ServerPlayer p) p.sendSystemMessage(Component.translatable(
                    "murimcraft.divine_pill.husk_falls").withStyle(ChatFormatting.DARK_PURPLE));
            // Generic kill damage at Float.MAX_VALUE makes sure the husk does not survive the hit.
            v.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
        });
    }

    // ---- Rootless water ------------------------------------------------

    /**
     * A glass bottle used on a water cauldron holding rootless water draws a
     * bottle of it and lowers the cauldron's level.
     */
    private static void onCauldron(PlayerInteractEvent.RightClickBlock e) {
        // Runs only on the server side; every other case falls through to vanilla handling.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (!e.getItemStack().is(Items.GLASS_BOTTLE)) return;
        BlockState state = level.getBlockState(e.getPos());
        // Ordinary water cauldrons keep vanilla bottle filling; only one that RootlessWater
        // reports as rootless is taken over here.
        if (!state.is(Blocks.WATER_CAULDRON) || !rootless(level, e.getPos())) return;
        // Take the interaction over from vanilla bottle filling.
        e.setCanceled(true);
        // With the event canceled, this result is what the interaction reports as its outcome.
        e.setCancellationResult(InteractionResult.SUCCESS);
        Player p = e.getEntity();
        // Players with infinite materials keep their bottle.
        if (!p.hasInfiniteMaterials()) e.getItemStack().shrink(1);
        ItemStack water = new ItemStack(AlchemyItems.ROOTLESS_WATER.get());
        // If the inventory has no room, the bottle is dropped at the player instead of being lost.
        if (!p.getInventory().add(water)) p.drop(water, false, Prediction.PREDICTED);
        // Filling a bottle lowers the cauldron, as in vanilla.
        LayeredCauldronBlock.lowerFillLevel(state, level, e.getPos());
        // Called after the level is lowered, so RootlessWater sees the cauldron in its new state.
        RootlessWater.bottled(level, e.getPos());
        level.playSound(null, e.getPos(), SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0F, 1.3F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                e.getPos().getX() + 0.5, e.getPos().getY() + 1, e.getPos().getZ() + 0.5,
                12, 0.2, 0.2, 0.2, 0.2);
        // Emits the same fluid pickup game event that vanilla bottle filling does.
        level.gameEvent(p, GameEvent.FLUID_PICKUP, e.getPos());
    }

    /** Whether this cauldron holds rootless water. */
    public static boolean rootless(ServerLevel level, BlockPos pos) {
        // A public entry point that passes the check straight through to RootlessWater.
        return RootlessWater.rootless(level, pos);
    }

    /**
     * Package-level access to the ward effect holder, separate from the overload that spends a
     * player's ward.
     */
    static Holder<MobEffect> ward() {
        return HEAVENS_WARD;
    }
}
