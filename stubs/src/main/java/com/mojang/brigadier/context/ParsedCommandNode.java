// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node of the tree matched by a stretch of the input. */
public record ParsedCommandNode<S>(CommandNode<S> getNode, int start, int end) {
}
