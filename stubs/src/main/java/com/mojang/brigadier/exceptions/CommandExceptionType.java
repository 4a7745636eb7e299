// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.exceptions;

/** The kind of a command syntax error. */
public interface CommandExceptionType {
}
