// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

/** The payload channels each connection has said it can receive. */
public class ChannelAttributes {
    private static final Map<Connection, Set<Identifier>> AD_HOC = Collections.synchronizedMap(new WeakHashMap<>());

    public static Set<Identifier> getOrCreateAdHocChannels(Connection connection) {
        return AD_HOC.computeIfAbsent(connection, c -> Collections.synchronizedSet(new HashSet<>()));
    }
}
