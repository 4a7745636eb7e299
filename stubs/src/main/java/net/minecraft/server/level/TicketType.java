// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

/** Why a chunk is kept loaded (the stand-in keeps every chunk). */
public record TicketType(String name, long timeout) {
    public static final TicketType PLAYER_LOADING = new TicketType("player_loading", 0L);
    public static final TicketType FORCED = new TicketType("forced", 0L);
    public static final TicketType PORTAL = new TicketType("portal", 300L);
}
