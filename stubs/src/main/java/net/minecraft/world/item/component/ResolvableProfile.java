// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A player profile, possibly only by name or id. */
public record ResolvableProfile(GameProfile profile) {
    /**
     * Needs both id and name here, while Minecraft also accepts either one alone.
     */
    private static final Codec<GameProfile> PROFILE_CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(GameProfile::id),
        Codec.STRING.fieldOf("name").forGetter(GameProfile::name)
    ).apply(i, GameProfile::new));
    public static final Codec<ResolvableProfile> CODEC = PROFILE_CODEC.xmap(ResolvableProfile::new, ResolvableProfile::profile);
    public static final StreamCodec<ByteBuf, ResolvableProfile> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, r -> r.profile().id(),
        ByteBufCodecs.STRING_UTF8, r -> r.profile().name(),
        (id, name) -> new ResolvableProfile(new GameProfile(id, name)));

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
