package com.syrobex.murimcraft.domain;

import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Grants domain techniques: the domain of the cultivator's active art (or
 * their sect's entry art, or else the first domain technique of their sect)
 * is learned once their realm meets the technique's requirement. Godmode
 * grants every domain technique.
 *
 * <p>Re-running is cheap and idempotent: already known techniques are
 * skipped, so the periodic check only grants what is new.
 */
public final class DomainUnlocks {
    private DomainUnlocks() {}

    /** Re-check cadence in ticks, staggered per player by entity id. */
    static final int PERIOD = 40;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Adding the entity id spreads players over different ticks, so each is checked once
            // every 40 ticks without all landing on the same tick.
            if ((player.tickCount + player.getId()) % PERIOD != 0) return;
            check(player);
        });
    }

    /**
     * Grants the domain techniques this cultivator has reached and notifies
     * them. Idempotent. Returns the ids newly granted.
     */
    public static List<Identifier> check(ServerPlayer player) {
        Cultivation c = MurimAttachments.get(player);
        boolean god = AdminFlags.godmode(player);
        List<Identifier> out = new ArrayList<>();
        ArtManuals.Index index = ArtManuals.index(player);
        Optional<Identifier> chiefArt = MurimAttachments.arts(player).activeArt()
                .or(() -> c.sect().flatMap(index::entryArt));
        Optional<Identifier> chiefDomain = chiefArt.map(index.arts()::get)
                .flatMap(art -> art.domain());
        var registry = player.level().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE);
        if (chiefDomain.isEmpty() && c.sect().isPresent()) {
            Identifier sect = c.sect().get();
            // Sorting the keys makes the fallback deterministic: the lexicographically first
            // domain technique of the sect is chosen.
            chiefDomain = registry.keySet().stream().sorted().filter(id -> {
                var tec = registry.getValue(id);
                return tec != null
                        && tec.base().archetype() == Technique.Archetype.DOMAIN
                        && tec.base().sect().equals(sect);
            }).findFirst();
        }
        // No domain owed and not a god — nothing to unlock.
        if (chiefDomain.isEmpty() && !god) return out;

        // acc collects every grant in turn so later iterations see earlier learns, both for knows
        // and for the slotted check.
        Cultivation acc = c;
        for (Identifier id : registry.keySet().stream().sorted().toList()) {
            var tiered = registry.getValue(id);
            Technique tec = tiered.base();
            // Not yet known, the owed domain (or god), realm reached.
            if (tec.archetype() != Technique.Archetype.DOMAIN || acc.knows(id)) continue;
            // Godmode skips both the owed domain match and the realm requirement; the realm is
            // read from the original state.
            if (!god && (chiefDomain.filter(id::equals).isEmpty() || c.realm() < tec.requirement().realm())) continue;

            // With a domain already slotted, just learn it; otherwise learn and slot it.
            boolean slotted = acc.slots().values().stream().anyMatch(slot ->
                    registry.getValue(slot) != null
                            && registry.getValue(slot).base().archetype() == Technique.Archetype.DOMAIN);
            acc = slotted ? acc.learn(id) : Manuals.learn(acc, id, tiered);
            out.add(id);
        }
        // Returning here leaves the attachment untouched and plays no sound when nothing is new.
        if (out.isEmpty()) return out;

        Cultivation learned = acc;
        // The whole accumulated state replaces the stored one in a single update.
        MurimAttachments.update(player, old -> learned);
        for (Identifier id : out) {
            Component name = Component.translatable("technique." + id.getNamespace() + "." + id.getPath());
            // Slot keys are shown one-based; 0 means the technique was learned but is in no slot,
            // which picks the message without a slot key.
            int slot = learned.slots().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(id))
                    .mapToInt(entry -> entry.getKey() + 1)
                    .findFirst()
                    .orElse(0);
            player.sendSystemMessage(slot > 0
                    ? Component.translatable("murimcraft.domain.unlocked_slot",
                            name,
                            slot,
                            Component.keybind("key.murimcraft.slot_" + slot),
                            Component.keybind("key.murimcraft.radial"))
                    : Component.translatable("murimcraft.domain.unlocked",
                            name,
                            Component.keybind("key.murimcraft.radial")));
        }
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 0.7F);
        return out;
    }
}
