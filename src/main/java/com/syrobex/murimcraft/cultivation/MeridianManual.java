/*
 * Handles read events for the Meridian Touch manual, teaching its technique without going through
 * the art study path. It leaves events alone if they are already handled or come from another
 * manual, and otherwise marks them handled. Then it loads the technique from the registry, and
 * stops with a message if the player already knows it or their realm is below its requirement. On
 * success it collects the art that the index says carries the technique, teaches the technique,
 * and plays a sound.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ReadManualEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Reading the Meridian Touch manual teaches the Meridian Touch technique directly, once the
 * player's realm meets its requirement.
 */
public final class MeridianManual {

    private MeridianManual() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MeridianManual::onRead);
    }

    static void onRead(ReadManualEvent event) {
        // A read another listener has already handled is left alone, and only this one manual id
        // is claimed.
        if (event.handled() || !MurimItems.MERIDIAN_TOUCH_MANUAL_ID.equals(event.manual())) return;
        event.handle(false);

        ServerPlayer player = event.player();
        Tiered<Technique> tiered = player.level().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, MeridianTouch.ID));
        // A technique missing from the registry ends the read silently, even though the event is
        // already handled.
        if (tiered == null) return;

        Cultivation cultivation = MurimAttachments.get(player);
        if (cultivation.knows(MeridianTouch.ID)) {
            player.sendSystemMessage(Component.translatable("murimcraft.meridian.known"));
            return;
        }
        // Realm-locked by the technique's own requirement.
        int realm = tiered.base().requirement().realm();
        // The requirement comes from the technique's base tier; a requirement of 2 with the player
        // at realm 1 gives the beyond message.
        if (cultivation.realm() < realm) {
            player.sendSystemMessage(Component.translatable("murimcraft.meridian.beyond"));
            return;
        }

        // Collect the art that carries Meridian Touch, then teach the technique.
        ArtManuals.Index index = ArtManuals.index(player);
        ArtLoadouts arts = MurimAttachments.arts(player);
        // The art is collected only when the index records one for the technique; teaching goes
        // ahead either way.
        index.of(MeridianTouch.ID).ifPresent(t -> MurimAttachments.updateArts(player, a -> a.collect(t.art(), false)));
        MurimAttachments.update(player, c -> ArtManuals.teach(index, arts, c, MeridianTouch.ID, tiered));
        player.sendSystemMessage(Component.translatable("murimcraft.meridian.learned"));
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 1.0F, 1.1F);
    }
}
