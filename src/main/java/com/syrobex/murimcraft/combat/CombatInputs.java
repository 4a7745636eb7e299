/*
 * Handles combat packets on the server. register wires three client-to-server payloads, and each
 * handler ignores any sender that is not a ServerPlayer. A cast request passes the liveness,
 * cinematic and paralysis gates in handle, then goes to slot, which throttles per player through
 * CombatState.lastSlot. slot then looks up the technique in that slot, casts it through
 * TechniqueCaster and reports a failure via feedback and refusal. assign checks a slot change
 * against range, knowledge and the art manuals before writing it into the cultivation attachment.
 */
package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.CommonArts;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.LearningRisk;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.CombatInput;
import com.syrobex.murimcraft.net.MechanismCycle;
import com.syrobex.murimcraft.tang.MechanismKit;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * 戰鬥輸入之伺服端處理。客戶端只送所按之槽；能否施展由伺服端經 {@link TechniqueCaster#cast} 裁定，
 * 不成則告知原因。
 */
public final class CombatInputs {

    /** 網路協定版本。 */
    static final String PROTOCOL = "2";

    /** 兩次發槽之最小間隔（tick）。 */
    public static final int MIN_GAP = 2;

    private CombatInputs() {}

    /**
     * 註冊三種客戶端封包：
     *
     * <ul>
     *   <li>{@link CombatInput}：發某一槽之招式。</li>
     *   <li>{@link MechanismCycle}：切換機關（交 {@link MechanismKit#handleCycle}）。</li>
     *   <li>{@link AssignSlot}：裝入或清空一槽。</li>
     * </ul>
     */
    public static void register(IEventBus modBus) {
        // All three payloads are registered under PROTOCOL, so client and server must agree on it.
        modBus.addListener((net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent e) ->
                e.registrar(PROTOCOL)
                .playToServer(CombatInput.TYPE, CombatInput.STREAM_CODEC, (payload, ctx) -> {
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) handle(sp, payload);
                })
                .playToServer(MechanismCycle.TYPE, MechanismCycle.STREAM_CODEC, (payload, ctx) -> {
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        MechanismKit.handleCycle(sp, payload.back());
                    }
                })
                .playToServer(AssignSlot.TYPE, AssignSlot.STREAM_CODEC, (payload, ctx) -> {
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) assign(sp, payload);
                }));
    }

    /** 接一次施招輸入，交給 {@link #slot}。 */
    public static void handle(ServerPlayer player, CombatInput in) {
        // Dead or spectating players are dropped silently, with no refusal message.
        if (!player.isAlive() || player.isSpectator()) return;
        // 演出鎖定或麻痺中不可施招。
        if (com.syrobex.murimcraft.cine.Cinematics.locked(player)) return;
        if (com.syrobex.murimcraft.cultivation.Pressure.paralysed(player)) return;
        slot(player, in.slot());
    }

    /** 發一槽之招式。 */
    public static TechniqueCaster.Result slot(ServerPlayer player, int slot) {
        // The throttle timestamp lives in the transient CombatState attachment, so it starts over
        // whenever a new attachment is created.
        var cs = CombatState.of(player);
        long now = player.level().getGameTime();
        var id = MurimAttachments.get(player).slots().get(slot);
        // 節流：距上次發槽不足 MIN_GAP 則略過。
        if (now - cs.lastSlot < MIN_GAP) return TechniqueCaster.Result.UNKNOWN;
        // The time is recorded before casting, so empty-slot and failed presses also count toward
        // the gap.
        cs.lastSlot = now;
        if (id == null) {
            // The true flag shows the hint in the action bar, and it names the radial menu key.
            player.sendSystemMessage(Component.translatable("murimcraft.cast.empty_slot",
                    Component.keybind("key.murimcraft.radial")), true);
            return TechniqueCaster.Result.UNKNOWN;
        }
        return feedback(player, id, TechniqueCaster.cast(player.level(), player, id));
    }

    /** 裝一槽（{@code Optional.empty()} 則清空）。槽 6 為步法槽，0–5 為招式槽。 */
    public static boolean assign(ServerPlayer player, AssignSlot in) {
        // Slot 6 goes to the footwork handler before the range check; slots below 0 or above 6 are
        // rejected.
        if (in.slot() == 6) return FootworkSlot.assign(player, in.technique());
        if (in.slot() < 0 || in.slot() >= 6) return false;
        // An empty technique clears the slot with no further checks.
        if (in.technique().isPresent()) {
            var id = in.technique().get();
            // 須已習得或已研讀此招。
            var t = technique(player.level(), id);
            // The technique must exist in the registry and be either learned or studied; either
            // failure rejects the assignment without changing anything.
            boolean known = MurimAttachments.get(player).knows(id)
                    || LearningRisk.studied(player, id);
            if (t == null || !known) return false;
            // 由功法手冊判此招可否裝入此槽。
            if (!com.syrobex.murimcraft.cultivation.ArtManuals
                    .slottable(player, id, in.slot())) return false;
        }
        // A null value passed to withSlot clears the slot.
        com.syrobex.murimcraft.cultivation.MurimAttachments.update(player,
                c -> c.withSlot(in.slot(), in.technique().orElse(null)));
        return true;
    }

    /** 取此招之各層資料；無此招則 null。 */
    static Tiered<Technique> technique(ServerLevel level, Identifier id) {
        return Moves.technique(level.registryAccess(), id);
    }

    /** 施展失敗時告知原因；{@link MeridianTouch} 因靜止而不成時不報。 */
    private static TechniqueCaster.Result feedback(ServerPlayer player, Identifier id,
            TechniqueCaster.Result r) {
        // Every failure sends an action-bar refusal except STILL from MeridianTouch; the result is
        // returned unchanged either way.
        if (!r.ok()
                && !(r == TechniqueCaster.Result.STILL
                        && id.equals(MeridianTouch.ID))) {
            player.sendSystemMessage(refusal(player, id, r), true);
        }
        return r;
    }

    /** 拒絕施展之理由文字；無更細之理由則依結果名取譯文。 */
    public static net.minecraft.network.chat.Component refusal(
            ServerPlayer player, Identifier id, TechniqueCaster.Result r) {
        // The checks run in order and the first specific text wins; anything left over falls back
        // to the generic key at the end.
        if (r == TechniqueCaster.Result.STILL)
            return com.syrobex.murimcraft.cultivation.Circulation.stillLine(player);
        // 兵器不符或兵道不足：由 WeaponGate 給詳細理由。
        if (r == TechniqueCaster.Result.WRONG_WEAPON
         || r == TechniqueCaster.Result.SHALLOW_PATH) {
            // If WeaponGate gives no detail, control falls through to the later checks and then to
            // the generic text.
            var w = WeaponGate.forCast(player, id);
            if (w != null) return WeaponGate.text(player, w);
        }
        // 迴旋突刺須境界 4 以上。
        if (r == TechniqueCaster.Result.REQUIREMENT
                && CommonArts.SPIN_LUNGE.equals(id)
                && MurimAttachments.get(player).realm() < 4) {
            return net.minecraft.network.chat.Component.translatable("murimcraft.cast.spin_peak");
        }
        // 其餘條件皆符、唯所修功法不對：指明所需功法。
        if (r == TechniqueCaster.Result.REQUIREMENT) {
            // The requirement is read at the tier the player would cast at, which comes from realm
            // and mastery. The wrong-method text appears only when meets passes yet the required
            // method differs from the current one.
            var naming = technique(player.level(), id);
            if (naming != null) {
                var c = MurimAttachments.get(player);
                float g = c.mastery(id);
                var tier = WeaponPaths.castTier(player, TechniqueCaster.progression(player.level()),
                        c.realm(), g);
                var req = naming.at(tier).requirement();
                var pathNeed = req.method();
                if (pathNeed.isPresent()
                        && TechniqueCaster.meets(c, req, g)
                        && !pathNeed.get().equals(CultivationMethods.id(player)))
                    return net.minecraft.network.chat.Component.translatable(
                            "murimcraft.cast.wrong_method",
                            com.syrobex.murimcraft.compose.Moves.name(id),
                            net.minecraft.network.chat.Component.translatable(
                                    "cultivation_method." + pathNeed.get().getNamespace() + "."
                                            + pathNeed.get().getPath()));
            }
        }
        // 招式屬未啟用之功法：指明功法名與內省鍵。
        if (r == TechniqueCaster.Result.INACTIVE_ART) {
            // If no manual lists the technique, the generic inactive-art text is used instead.
            var knows = com.syrobex.murimcraft.cultivation.ArtManuals.index(player).of(id);
            if (knows.isPresent())
                return net.minecraft.network.chat.Component.translatable(
                        "murimcraft.cast.inactive_art.named",
                        com.syrobex.murimcraft.cultivation.Manuals.artName(knows.get().art()),
                        net.minecraft.network.chat.Component.keybind(
                                "key.murimcraft.introspection"));
        }
        // The generic key joins the prefix with the codec name of the result.
        return net.minecraft.network.chat.Component.translatable(
                "murimcraft.cast." + DataCodecs.name(r));
    }
}
