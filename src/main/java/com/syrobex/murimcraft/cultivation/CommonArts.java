package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Jianghu common arts, granted to every cultivating player once their realm opens them.
 */
public final class CommonArts {
    private CommonArts() {}

    public static final Identifier SCHOOL = Identifier.fromNamespaceAndPath("murimcraft", "jianghu");

    public static final Identifier LUNGE = Identifier.fromNamespaceAndPath("murimcraft", "lunge");
    public static final Identifier SPIN_LUNGE = Identifier.fromNamespaceAndPath("murimcraft", "spin_lunge");

    /** Every common art. */
    public static final List<Identifier> ALL = List.of(LUNGE, SPIN_LUNGE);

    /**
     * Registers the listeners that grant common arts; {@link #grant} only teaches what is not yet
     * known, so repeated calls are harmless.
     */
    public static void register() {
        // Grants run again on login and on dimension change, so a realm gained earlier is caught
        // on the next event; grant skips known arts.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                grantIfCultivating((ServerPlayer) e.getEntity()));
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerChangedDimensionEvent e) -> {
                    if (e.getEntity() instanceof ServerPlayer sp) {
                        grantIfCultivating(sp);
                    }
                });
    }

    private static void grantIfCultivating(ServerPlayer p) {
        if (CultivationMethods.has(p)) grant(p);
    }

    /** Whether {@code sect} is the jianghu school. */
    public static boolean school(Identifier sect) {
        return SCHOOL.equals(sect);
    }

    /** Teaches every opened common art not yet known and tells the player which slot it went to. */
    public static void grant(ServerPlayer p) {
        Registry<Tiered<Technique>> reg = p.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        for (Identifier id : ALL) {
            Tiered<Technique> t = reg.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, id));
            // A missing registry entry is skipped silently, so datapacks can leave an art out.
            if (t == null || MurimAttachments.get(p).knows(id)) continue;
            if (!opens(t.base(), MurimAttachments.get(p).realm())) continue;
            // Attachment data is read again on each loop pass, so the second art sees the first
            // one already learned and slotted.
            Cultivation next = learn(MurimAttachments.get(p), id);
            MurimAttachments.update(p, c -> next);
            Component name = Component.translatable("technique." + id.getNamespace() + "." + id.getPath());
            // Slot indices start at 0 and are shown to the player starting at 1; 0 here means it
            // was not slotted.
            int slot = next.slots().entrySet().stream().filter(s -> id.equals(s.getValue()))
                    .mapToInt(s -> s.getKey() + 1).findFirst().orElse(0);
            p.sendSystemMessage(slot > 0
                    ? Component.translatable("murimcraft.manual.learned_slot", name, slot)
                    : Component.translatable("murimcraft.manual.learned_unslotted", name,
                        Component.keybind("key.murimcraft.radial")));
        }
    }

    /** Whether the realm meets the technique's requirement. */
    static boolean opens(Technique t, int realm) {
        return realm >= t.requirement().realm();
    }

    /** Learns the technique and puts it in the highest free slot, never replacing a slotted one. */
    static Cultivation learn(Cultivation c, Identifier id) {
        Cultivation next = c.learn(id);
        if (next.slots().containsValue(id)) return next;      // already slotted
        // Searches from slot 5 down to 0, so new arts fill the highest free slot and lower slots
        // stay for the player's own choices.
        for (int i = 5; i >= 0; i--) {                        // highest free slot first
            if (!next.slots().containsKey(i)) return next.withSlot(i, id);
        }
        // When all six slots are taken the art is still learned, and grant points the player to
        // the radial key.
        return next;                                          // no free slot: learned but unslotted
    }
}
