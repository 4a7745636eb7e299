// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the game.
package net.minecraft;
