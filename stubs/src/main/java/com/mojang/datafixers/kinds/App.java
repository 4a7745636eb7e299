// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.datafixers.kinds;

/** A value of kind F applied to A; lets record products tie their fields to one record type. */
public interface App<F, A> {
}
