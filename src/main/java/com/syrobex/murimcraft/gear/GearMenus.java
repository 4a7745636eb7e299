/*
 * Registers the gear menu type and a serverbound request that opens it, and performs the
 * server-side open. The client sends an empty Open payload; the handler passes server players to
 * open. open re-checks the backend and spectator mode before calling openMenu. The client factory
 * and open's extra-data writer agree that no extra data is sent.
 */
package com.syrobex.murimcraft.gear;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GearMenus {
    static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "murimcraft");

    /**
     * IMenuTypeExtension.create hands the factory the extra-data buffer; it is ignored, matching
     * the empty writer in open.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GearMenu>> GEAR =
            MENUS.register("gear", () -> IMenuTypeExtension.create(
                    (id, inv, data) -> GearMenu.client(id, inv)));

    private GearMenus() {
    }

    /**
     * Needs the mod event bus, so the deferred menu registration and the payload listener attach
     * before their registration events fire.
     */
    static void register(IEventBus modBus) {
        MENUS.register(modBus);
        // Serverbound open request. Empty payload; the server decides.
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar("1")
                .playToServer(Open.TYPE, Open.STREAM_CODEC, (open, ctx) -> {
                    // Only a ServerPlayer gets the menu opened; any other player is ignored.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer serverPlayer) open(serverPlayer);
                }));
    }

    /**
     * Server-side open. Silently no-ops when Curios owns the backend or the player
     * is a spectator, so callers don't need to gate on either.
     */
    public static void open(ServerPlayer player) {
        if (GearSlots.backend().curios() || player.isSpectator()) return;
        // The provider builds the server-side menu over the player's attachment; the trailing
        // writer adds nothing to the buffer.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> GearMenu.server(id, inv),
                Component.translatable("container.murimcraft.gear")),
                buf -> {});
    }

    /**
     * "Open the treasure gear screen" — serverbound, empty payload. The server
     * re-checks backend and spectator.
     */
    public record Open() implements CustomPacketPayload {
        public static final Type<Open> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "open_gear"));

        /**
         * A unit codec writes no bytes and decodes to the same Open instance every time.
         */
        public static final StreamCodec<ByteBuf, Open> STREAM_CODEC = StreamCodec.unit(new Open());

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }
}
