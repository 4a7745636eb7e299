// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the callers, not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

/** Turns the source of a redirecting node into the sources the rest of the command line runs for. */
@FunctionalInterface
public interface RedirectModifier<S> {
    Collection<S> apply(CommandContext<S> context) throws CommandSyntaxException;
}
