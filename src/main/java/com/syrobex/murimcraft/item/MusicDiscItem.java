package com.syrobex.murimcraft.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Music disc playing one of the mod's jukebox songs; its tooltip names the song's faction in
 * that faction's color.
 */
public class MusicDiscItem extends Item {

    /** The faction a song belongs to, with its tooltip color. */
    public enum Side {
        /**
         * Colors are packed 0xRRGGBB values passed to TextColor.fromRgb.
         */
        DIVINE_CULT(0xFF5A4E),
        MURIM_ALLIANCE(0x9CC8F0),
        HEAVENLY_DRAGON(0xFFD76A);

        public final int color;

        Side(int color) {
            this.color = color;
        }
    }

    /** One disc: song id, faction and display rarity. */
    public record Song(String id, Side side, Rarity rarity) {
        public ResourceKey<JukeboxSong> key() {
            // Song ids live in the mod namespace, for example "arise" gives murimcraft:arise in
            // the jukebox song registry.
            return ResourceKey.create(Registries.JUKEBOX_SONG,
                    Identifier.fromNamespaceAndPath("murimcraft", id));
        }

        public String itemId() {
            // The item id prefixes the song id, so "arise" registers as music_disc_arise.
            return "music_disc_" + id;
        }
    }

    // Every disc the mod registers.
    public static final List<Song> SONGS = List.of(
            new Song("crouching_dragon", Side.HEAVENLY_DRAGON, Rarity.RARE),
            new Song("arise", Side.HEAVENLY_DRAGON, Rarity.RARE));

    private final Song song;

    public MusicDiscItem(Properties properties, Song song) {
        super(properties);
        this.song = song;
    }

    public Song song() { return song; }

    // Single-stack disc with the song's rarity, playable in a jukebox.
    static DeferredItem<MusicDiscItem> register(Song song) {
        // The item and its jukebox song are both keyed by the same song id, so renaming one breaks
        // the link to the other.
        return MurimItems.ITEMS.registerItem(song.itemId(),
                p -> new MusicDiscItem(p, song),
                p -> p.stacksTo(1).rarity(song.rarity()).jukeboxPlayable(song.key()));
    }

    @Override
    public void appendHoverText(ItemStack pStack, TooltipContext pContext, TooltipDisplay pTooltipDisplay, Consumer<Component> pTooltipConsumer, TooltipFlag pIsAdvanced) {
        // Faction line, tinted with the side's color.
        pTooltipConsumer.accept(Component.translatable(getDescriptionId() + ".faction")
                .withStyle(s -> s.withColor(TextColor.fromRgb(song.side().color))));
    }
}
