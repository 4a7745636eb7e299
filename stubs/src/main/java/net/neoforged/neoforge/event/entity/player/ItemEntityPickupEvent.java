// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
