/*
 * Registers this mod's custom packet types with NeoForge when the payload-registration event
 * fires. Each type is paired with its stream codec and a lambda that forwards the decoded payload
 * and its context to that payload's static handle method. playToClient entries are sent by the
 * server and handled on the client. playToServer entries are sent by the client and handled on the
 * server. A payload type not registered here has no codec or handler on this channel, so adding a
 * new packet means adding a line in the matching direction.
 */
package com.syrobex.murimcraft.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers client-bound and server-bound custom payloads. */
@EventBusSubscriber(modid = "murimcraft")
public class HPPayloads {
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this single registrar, obtained with the string
        // "murimcraft".
        PayloadRegistrar reg = event.registrar("murimcraft");
        // The lambdas do no work of their own; by the time handle is called, STREAM_CODEC has
        // already turned the bytes into the payload record.
        reg.playToClient(QiSyncPayload.TYPE, QiSyncPayload.STREAM_CODEC,
                (payload, context) -> QiSyncPayload.handle(payload, context));
        reg.playToClient(ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC,
                (payload, context) -> ScreenShakePayload.handle(payload, context));
        reg.playToClient(VisualEffectPayload.TYPE, VisualEffectPayload.STREAM_CODEC,
                (payload, context) -> VisualEffectPayload.handle(payload, context));
        // --- Play C2S ---
        reg.playToServer(BattleStancePayload.TYPE, BattleStancePayload.STREAM_CODEC,
                (payload, context) -> BattleStancePayload.handle(payload, context));
        // For these server-bound types the context's player is the sending client's player, which
        // the handle methods in this package check is a ServerPlayer before acting.
        reg.playToServer(MeditationPayload.TYPE, MeditationPayload.STREAM_CODEC,
                (payload, context) -> MeditationPayload.handle(payload, context));
        reg.playToServer(BreakthroughPayload.TYPE, BreakthroughPayload.STREAM_CODEC,
                (payload, context) -> BreakthroughPayload.handle(payload, context));
        reg.playToServer(CastTechniquePayload.TYPE, CastTechniquePayload.STREAM_CODEC,
                (payload, context) -> CastTechniquePayload.handle(payload, context));
        reg.playToServer(MobilityModePayload.TYPE, MobilityModePayload.STREAM_CODEC,
                (payload, context) -> MobilityModePayload.handle(payload, context));
        reg.playToServer(SpeedControlPayload.TYPE, SpeedControlPayload.STREAM_CODEC,
                (payload, context) -> SpeedControlPayload.handle(payload, context));
        reg.playToServer(JumpControlPayload.TYPE, JumpControlPayload.STREAM_CODEC,
                (payload, context) -> JumpControlPayload.handle(payload, context));
        reg.playToServer(ThrowHiddenWeaponPayload.TYPE, ThrowHiddenWeaponPayload.STREAM_CODEC,
                (payload, context) -> ThrowHiddenWeaponPayload.handle(payload, context));
        // Registration order has no bearing on dispatch; each payload is matched by its TYPE
        // identifier.
        reg.playToServer(AssignTechniqueSlotPayload.TYPE, AssignTechniqueSlotPayload.STREAM_CODEC,
                (payload, context) -> AssignTechniqueSlotPayload.handle(payload, context));

        // --- Feng Shui Payloads ---
        reg.playToClient(FengShuiSyncPayload.TYPE, FengShuiSyncPayload.STREAM_CODEC,
                (payload, context) -> FengShuiSyncPayload.handle(payload, context));

        // --- Cauldron Payloads ---
        reg.playToClient(CauldronSyncPayload.TYPE, CauldronSyncPayload.STREAM_CODEC,
                (payload, context) -> CauldronSyncPayload.handle(payload, context));
    }
}
