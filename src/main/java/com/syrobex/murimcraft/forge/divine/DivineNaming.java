/*
 * Runs the naming of an unnamed custom divine by the player recorded as its maker. open sends that
 * player an Open payload holding the inventory slot and the divine, and the client answers with a
 * Choose payload naming the same slot. The Choose handler is queued onto the server thread and
 * passes to apply. apply re-reads the stack from that slot, checks the maker again, cleans the
 * name and asks refusal for the first failed check. On success it writes the chosen divine onto
 * the stack, bakes the property into item components, records it under the artifact mark if there
 * is one, and announces it.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.forge.WeaponSpirit;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Naming of a custom divine by its maker: the client is sent the choosing screen, the choice
 * (name, skin and property) comes back and is checked again on the server before it is stored
 * and its property is baked into the item.
 */
public final class DivineNaming {
    private DivineNaming() {}

    /**
     * Sent to the client to open the choosing screen. The slot is echoed back in Choose so the
     * server knows which stack is meant, and the divine is sent whole with CustomDivine's own
     * codec.
     */
    public record Open(int slot, CustomDivine divine) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "divine_name_open"));
        public static final StreamCodec<ByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Open::slot, CustomDivine.STREAM_CODEC, Open::divine, Open::new);

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    /**
     * The client's answer. The codec caps the strings while decoding (96 for the name, 32 each for
     * skin and property), which bounds what reaches apply; the name's real limit is the data's
     * nameMax, checked after cleaning.
     */
    public record Choose(int slot, String name, String skin, String property) implements CustomPacketPayload {
        public static final Type<Choose> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "divine_name_choose"));
        public static final StreamCodec<ByteBuf, Choose> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Choose::slot,
                ByteBufCodecs.stringUtf8(96), Choose::name,
                ByteBufCodecs.stringUtf8(32), Choose::skin,
                ByteBufCodecs.stringUtf8(32), Choose::property, Choose::new);

        @Override
        public Type<Choose> type() {
            return TYPE;
        }
    }

    /**
     * Both payloads are registered under protocol version "1". Choose is handled through
     * enqueueWork so that onChoose, and everything apply touches on the player, inventory and
     * level, runs on the server thread rather than the network thread.
     */
    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            var r = e.registrar("1");
            r.playToClient(Open.TYPE, Open.STREAM_CODEC);
            r.playToServer(Choose.TYPE, Choose.STREAM_CODEC,
                    (c, ctx) -> ctx.enqueueWork(() -> onChoose(c, ctx)));
        });
    }

    /** The slot the hand means: the offhand is slot 40, the main hand is the selected slot. */
    static int slot(ServerPlayer p, InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? 40 : p.getInventory().getSelectedSlot();
    }

    /** Open the choosing screen for an unnamed divine's maker; anyone else gets a "not yours" overlay. */
    public static void open(ServerPlayer p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        var found = Divines.of(stack);
        // A stack that is not a divine, or one already named, is ignored silently. The maker check
        // compares the stored maker with the player's plain name string.
        if (found == null || found.named()) {
            return;
        }
        if (!found.maker().equals(p.getName().getString())) {
            p.sendOverlayMessage(Component.translatable("murimcraft.divine.not_yours"));
            return;
        }
        Broadcast.send(p, new Open(slot(p, hand), found));
    }

    /** The reason a name would not take, or null when it will: the first failing fence, so the
     *  sentence says what is actually wrong. */
    public static String refusal(RegistryAccess access, CustomDivine current, String name, String skin, String property) {
        // The checks run in a fixed order and the first failure wins: already named, then a skin
        // not offered for this divine's path, then a property not unlocked on this divine or
        // absent from the forging data, then the wording rules against nameMax. For example, a bad
        // skin with an overlong name reports only the skin.
        if (current.named()) {
            return "murimcraft.divine.name.taken";
        }
        DivineForging forging = DivineForging.get(access);
        if (!forging.skinsOf(current.path()).contains(skin)) {
            return "murimcraft.divine.name.skin";
        }
        if (!current.unlocked().contains(property) || !forging.properties().containsKey(property)) {
            return "murimcraft.divine.name.property";
        }
        DivineRules.Refusal worded = DivineRules.check(name, forging.nameMax());
        return worded == DivineRules.Refusal.OK ? null : worded.key();
    }

    private static void onChoose(Choose choice, IPayloadContext ctx) {
        // The payload is dropped unless it came from a server player standing in a server level.
        if (!(ctx.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) {
            return;
        }
        apply(level, p, choice.slot(), choice.name(), choice.skin(), choice.property());
    }

    /** The act, judged again server-side; on a refusal the screen is reopened while the divine
     *  is still unnamed. */
    public static boolean apply(ServerLevel level, ServerPlayer p, int slot, String rawName, String skin, String property) {
        // The slot number comes from the client, so it is bounds-checked before use. The stack is
        // then re-read from that slot and its maker checked anew, instead of trusting what open
        // saw.
        if (slot < 0 || slot >= p.getInventory().getContainerSize()) {
            return false;
        }
        ItemStack stack = p.getInventory().getItem(slot);
        var current = Divines.of(stack);
        if (current == null || !current.maker().equals(p.getName().getString())) {
            return false;
        }
        // The name is cleaned before it is checked, so the stored name is exactly the text that
        // passed refusal; for example "  Iron   Lotus " is checked and stored as "Iron Lotus".
        String name = DivineRules.clean(rawName);
        String wrong = refusal(level.registryAccess(), current, name, skin, property);
        if (wrong != null) {
            p.sendSystemMessage(Component.translatable(wrong).withStyle(ChatFormatting.RED));
            if (!current.named()) {
                Broadcast.send(p, new Open(slot, current));
            }
            return false;
        }
        // The chosen divine is written onto the stack first, and the same named value is then
        // handed to look and bake.
        CustomDivine named = current.choose(name, skin, property);
        stack.set(Divines.CUSTOM.get(), named);
        Divines.look(stack, named);
        bake(level.registryAccess(), stack, named);

        // Only a stack carrying an artifact mark is recorded in the server-wide CustomDivines
        // store, keyed by the mark id. An unmarked stack is still named, and the log shows "?" as
        // its id.
        ArtifactMark mark = Artifacts.mark(stack);
        if (mark != null) {
            CustomDivines.get(level.getServer()).put(mark.id(), named);
        }
        level.playSound(null, p.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1F, 0.6F);
        Murimcraft.LOGGER.info("MURIM_FORGE_NIGHT named {} '{}' skin={} property={} by {}",
                mark == null ? "?" : mark.id(), name, skin, property, p.getName().getString());
        NightResult.announceNamed(level, p, stack);
        return true;
    }

    /** Turn the chosen property's numbers into the item's own components. */
    static void bake(RegistryAccess access, ItemStack stack, CustomDivine c) {
        // A property missing from the forging data changes nothing. Both handled properties can be
        // baked again without harm: kindred only ever raises the spirit stage, and one hand first
        // checks for its own modifier id.
        var spec = DivineForging.get(access).properties().get(c.property());
        if (spec == null) {
            return;
        }
        if (c.property().equals(DivineProperties.KINDRED)) {
            WeaponSpirit spirit = stack.getOrDefault(MurimItems.WEAPON_SPIRIT.get(), WeaponSpirit.DORMANT);
            // The stage comes from the data (fallback 2) and is capped at 3. For example, data
            // stage 5 on a spirit at stage 1 sets stage 3, while a spirit already at 3 is left
            // alone.
            int stage = Math.min(3, (int) spec.get("stage", 2));
            if (spirit.stage() < stage) {
                stack.set(MurimItems.WEAPON_SPIRIT.get(), spirit.withStage(stage));
            }
        }
        if (c.property().equals(DivineProperties.ONE_HAND)) {
            // Attack speed bonus in the main hand, added only if no modifier with this id is present yet.
            ItemAttributeModifiers attrs = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            var id = Identifier.fromNamespaceAndPath("murimcraft", "divine_one_hand");
            boolean has = attrs.modifiers().stream().anyMatch(e -> e.modifier().id().equals(id));
            if (!has) {
                // With the fallback 0.08 and ADD_MULTIPLIED_BASE, the bonus is 8% of the attack
                // speed attribute's base value, and it applies only while the item is held in the
                // main hand.
                stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attrs.withModifierAdded(Attributes.ATTACK_SPEED,
                        new AttributeModifier(id, spec.get("speed", 0.08F), AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                        EquipmentSlotGroup.MAINHAND));
            }
        }
    }
}
