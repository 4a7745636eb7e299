/*
 * Plays the mod's sounds at an admin caller, either one picked by identifier or all of them in
 * turn. The full run fills a shared queue, records the caller and zeroes the wait. A server tick
 * listener, added on first use, then plays one sound at a time until the queue is empty or the
 * caller is gone. The state is static, so a new full run replaces any run still in progress.
 */
package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.sound.MurimSounds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /soundtest <sound>} plays one of the mod's sounds at the caller; {@code /soundtest all}
 * plays every one of them in turn, one each {@link #GAP} ticks, logging each as a
 * {@code MURIM_SOUND} line so a recording can be matched to its sound.
 */
public final class SoundTestCommand {
    private SoundTestCommand() { }

    /** Ticks between two sounds of the full run. */
    static final int GAP = 60;

    /**
     * Shared between all and tick: the pending sounds, the caller they play for (null when no run
     * is active), and the ticks left before the next sound.
     */
    private static final Deque<Identifier> QUEUE = new ArrayDeque<>();
    private static @Nullable UUID listener;
    private static int wait;
    /**
     * Guards the listener so it is added once; a second listener would also poll the queue each
     * tick.
     */
    private static boolean listening;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("soundtest").requires(MurimPerms.ADMIN)
                .then(Commands.literal("all").executes(SoundTestCommand::all))
                .then(Commands.argument("sound", IdentifierArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(MurimSounds.ids(), b))
                        .executes(c -> play(c.getSource().getPlayerOrException(),
                                IdentifierArgument.getId(c, "sound")) ? 1 : 0)));
    }

    private static int all(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(SoundTestCommand::tick);
        }
        QUEUE.clear();
        MurimSounds.ids().forEach(QUEUE::add);
        listener = player.getUUID();
        // Zero lets the first sound play on the very next tick.
        wait = 0;
        int n = QUEUE.size();
        c.getSource().sendSuccess(() -> Component.literal("soundtest: " + n + " sounds"), false);
        // The result is the count queued; with no sounds, the first tick finds the queue empty and
        // ends the run.
        return n;
    }

    private static void tick(ServerTickEvent.Post event) {
        if (listener == null) return;
        // The decrement happens even when the test fails, so after wait is set to 60 the next
        // sound comes 61 ticks later: ticks one to sixty count it down to 0, and the sixty-first
        // finds 0, not above 0.
        if (wait-- > 0) return;
        ServerPlayer player = event.getServer().getPlayerList().getPlayer(listener);
        Identifier next = QUEUE.poll();
        // A caller who left or a drained queue ends the run, and clearing drops whatever sounds
        // were left.
        if (player == null || next == null) {
            listener = null;
            QUEUE.clear();
            return;
        }
        play(player, next);
        wait = GAP;
    }

    /** Plays the sound at the player; false when no such sound is registered. */
    private static boolean play(ServerPlayer player, Identifier id) {
        // An unknown id gives an empty result: it is still logged with found=false and reported to
        // the player with "(unknown)".
        var sound = BuiltInRegistries.SOUND_EVENT.get(id);
        Murimcraft.LOGGER.info("MURIM_SOUND id={} found={}", id, sound.isPresent());
        // With null as the excluded player, every player near the caller hears the sound, the
        // caller included.
        sound.ifPresent(ev -> player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ev, SoundSource.MASTER, 1f, 1f));
        player.sendSystemMessage(Component.literal("soundtest: " + id + (sound.isPresent() ? "" : " (unknown)")));
        return sound.isPresent();
    }
}
