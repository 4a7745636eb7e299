// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Base64;

public class ExtraCodecs {
    /** Bytes written as a base64 string. */
    public static final Codec<byte[]> BASE64_STRING = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(Base64.getDecoder().decode(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Malformed base64 string");
        }
    }, b -> Base64.getEncoder().encodeToString(b));
    public static final Codec<Integer> NON_NEGATIVE_INT = Codec.intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = Codec.intRange(1, Integer.MAX_VALUE);
    public static final Codec<Float> POSITIVE_FLOAT = Codec.floatRange(Float.MIN_VALUE, Float.MAX_VALUE);
}
