// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.context;

/** An argument's value and where in the input it was read. */
public record ParsedArgument<S, T>(int start, int end, T getResult) {
}
