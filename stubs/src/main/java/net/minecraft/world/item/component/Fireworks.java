// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
