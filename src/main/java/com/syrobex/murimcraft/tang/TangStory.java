package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A Tang disciple's story: the clan watches its member's hand with the throwing dagger, and once
 * enough daggers have found their mark the inner hall opens to the disciple. Progress is kept on
 * the player.
 */
public final class TangStory {
    /** Dagger hits a member lands before the inner hall opens. */
    public static final int DAGGERS = 30;

    /**
     * These entries take effect only after register(modBus).
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** Copied on death, so a disciple keeps the story across respawn. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STORY =
            TYPES.register("tang_story", () -> AttachmentType
                    .builder(() -> State.NONE)
                    .serialize(State.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    private TangStory() {
    }

    /** Dagger hits counted as a member, and whether the inner hall has opened. */
    public record State(int daggers, boolean innerHall) {
        public static final State NONE = new State(0, false);

        public State {
            // The compact constructor also runs on decoded data, so saved counts outside
            // 0..DAGGERS are clamped.
            daggers = Math.clamp(daggers, 0, DAGGERS);
        }

        /**
         * Missing fields decode as 0 and false, so an empty tag reads as NONE.
         */
        public static final MapCodec<State> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("daggers", 0).forGetter(State::daggers),
                Codec.BOOL.optionalFieldOf("inner_hall", false).forGetter(State::innerHall)
        ).apply(i, State::new));
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static State story(Player player) {
        // Reading progress never attaches a default to players who never started.
        return player.hasData(STORY) ? player.getData(STORY) : State.NONE;
    }

    /** A thrown dagger struck home: a Tang member's count goes up, and at the mark the inner hall opens. */
    public static void noteDagger(ServerPlayer thrower) {
        // Hits by non-members are not counted at all. They do not carry over if the player joins
        // later.
        if (!TangClan.member(thrower)) return;
        State s = story(thrower);
        // Once the hall is open the count stops, so the message below is sent only once.
        if (s.innerHall()) return;
        int daggers = s.daggers() + 1;
        // This becomes true exactly on the 30th counted hit; the count can never pass DAGGERS.
        boolean opened = daggers >= DAGGERS;
        thrower.setData(STORY, new State(daggers, opened));
        if (opened) thrower.sendSystemMessage(Component.translatable("murimcraft.tang.story.inner_hall"));
    }

    /** Whether this player's story has reached the inner hall. */
    public static boolean innerHall(Player player) {
        return story(player).innerHall();
    }
}
