package com.syrobex.murimcraft.client.village;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Picks the skin texture for an NPC look from {@code textures/entity/npc/<sect>_<role>.png}.
 * Missing art falls back to the common (or, for illagers, the Heavenly Demon)
 * skin of the same role, then to that fallback's villager skin. Resolved skins
 * are cached by look and the cache clears on resource reload.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class NpcSkins {
    private static final Logger LOGGER = LogUtils.getLogger();

    private NpcSkins() {
    }

    /** The fallback sect for ordinary NPCs. */
    static final String COMMON = "common";
    /** The fallback sect for illagers. */
    static final String ILLAGER_SECT = "heavenly_demon";

    private static final Map<NpcRenderer.Look, Identifier> CACHE = new ConcurrentHashMap<>();

    static Identifier path(String sect, String role) {
        return Identifier.fromNamespaceAndPath("murimcraft",
                "textures/entity/npc/" + sect + "_" + role + ".png");
    }

    static final String SMITH = "smith";

    /** The textures a look tries, in order: the sect's own role skin, then the
     * fallback sect's role skin, then the fallback sect's villager skin. Pure
     * string logic; the resource check is done by the caller. */
    static List<Identifier> candidates(String sect, String role, boolean illager) {
        String fallback = illager ? ILLAGER_SECT : COMMON;
        // A smith without its own art wears its sect's villager skin before any fallback.
        if (SMITH.equals(role)) {
            // For a smith, sect "tang" tries tang_smith, tang_villager, common_smith, then
            // common_villager.
            return List.of(path(sect, role), path(sect, "villager"),
                    path(fallback, role), path(fallback, "villager"));
        }
        return List.of(path(sect, role), path(fallback, role),
                path(fallback, "villager"));
    }

    static Identifier resolve(String sect, String role, boolean illager,
                              Predicate<Identifier> exists) {
        List<Identifier> c = candidates(sect, role, illager);
        // The first candidate whose resource exists wins, so list order is the priority order.
        for (Identifier id : c) if (exists.test(id)) return id;
        // Returned even when it does not exist, so a look always yields an identifier and never
        // null.
        return c.get(c.size() - 1); // last resort: the fallback villager skin
    }

    /**
     * The skin for a look, resolved once and cached. A fallback past the sect's
     * own role or villager skin is logged when first resolved.
     */
    static Identifier overlay(NpcRenderer.Look look) {
        Identifier hit = CACHE.get(look);
        // A cached look skips computeIfAbsent, which may lock its bin; the resource lookups run
        // only on a miss.
        if (hit != null) return hit; // lock-free fast path
        return CACHE.computeIfAbsent(look, l -> {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            String sect = l.sect().getPath();
            Identifier id = resolve(sect, l.role(), l.illager(),
                    i -> resources.getResource(i).isPresent());
            Identifier wanted = path(sect, l.role());
            // A sect's own villager skin counts as acceptable, so only fallbacks into the common
            // or illager sect are warned about, once per look until the cache clears.
            if (!id.equals(wanted) && !id.equals(path(sect, "villager")))
                LOGGER.warn("No NPC skin {} for sect {} role {}; drawing {} instead",
                        wanted, l.sect(), l.role(), id);
            return id;
        });
    }

    @SubscribeEvent
    static void reloads(AddClientReloadListenersEvent event) {
        // Clearing on reload makes newly added or removed skin files take effect; without it a
        // look keeps the identifier resolved before the reload.
        event.addListener(Identifier.fromNamespaceAndPath("murimcraft", "npc_skins"),
                (ResourceManagerReloadListener) resources -> CACHE.clear());
    }
}
