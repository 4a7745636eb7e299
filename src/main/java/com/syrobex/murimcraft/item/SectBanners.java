/*
 * Lists six sect banner pattern ids and builds, for any id, the banner-pattern tag key
 * murimcraft:pattern_item/<id>.
 */
package com.syrobex.murimcraft.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BannerPattern;

/** Sect banner pattern ids and their pattern-item tags. */
public final class SectBanners {

    public static final List<String> IDS = List.of(
            "plum", "thunder", "lotus", "taiji", "demon_eye", "crossed_blades");

    private SectBanners() {
    }

    /**
     * Does not check IDS; any string yields a tag key.
     */
    public static TagKey<BannerPattern> tag(final String id) {
        return TagKey.create(Registries.BANNER_PATTERN,
                Identifier.fromNamespaceAndPath("murimcraft", "pattern_item/" + id));
    }
}
