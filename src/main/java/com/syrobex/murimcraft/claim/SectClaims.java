package com.syrobex.murimcraft.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * What every sect holds and where each sect's chest stands — one saved ledger for the
 * whole server, stored with the overworld.
 *
 * <p>Claims are keyed by {@link ClaimRules#key}.
 */
public final class SectClaims extends SavedData {

    /** One holding: who owns it, what it is, where it was claimed, and its rent state. */
    public record Claim(Identifier sect, ClaimRules.Kind kind, GlobalPos at, long paidTo, int owed) {

        static final Codec<Claim> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("sect").forGetter(Claim::sect),
                Codec.STRING.xmap(ClaimRules.Kind::byId, ClaimRules.Kind::id).fieldOf("kind").forGetter(Claim::kind),
                GlobalPos.CODEC.fieldOf("at").forGetter(Claim::at),
                Codec.LONG.fieldOf("paid_to").forGetter(Claim::paidTo),
                Codec.INT.optionalFieldOf("owed", 0).forGetter(Claim::owed)
        ).apply(i, Claim::new));

        Claim with(ClaimRules.Accrual a) {
            return new Claim(sect, kind, at, a.paidTo(), a.owed());
        }
    }

    /**
     * Plain map pair used as the codec shape. Missing maps decode as empty, so an old save with no
     * chests still loads.
     */
    private record Saved(Map<String, Claim> claims, Map<Identifier, GlobalPos> chests) {}

    private static final Codec<Saved> SAVED = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Claim.CODEC).optionalFieldOf("claims", Map.of()).forGetter(Saved::claims),
            Codec.unboundedMap(Identifier.CODEC, GlobalPos.CODEC).optionalFieldOf("chests", Map.of()).forGetter(Saved::chests)
    ).apply(i, Saved::new));

    public static final Codec<SectClaims> CODEC = SAVED.xmap(
            s -> new SectClaims(s.claims(), s.chests()),
            d -> new Saved(Map.copyOf(d.claims), Map.copyOf(d.chests)));

    public static final SavedDataType<SectClaims> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "sect_claims"), SectClaims::new, CODEC);

    private final Map<String, Claim> claims = new HashMap<>();
    private final Map<Identifier, GlobalPos> chests = new HashMap<>();

    public SectClaims() {}

    private SectClaims(Map<String, Claim> claims, Map<Identifier, GlobalPos> chests) {
        // Copied into HashMaps so a decoded ledger stays mutable.
        this.claims.putAll(claims);
        this.chests.putAll(chests);
    }

    public static SectClaims get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<Claim> claim(String key) {
        return Optional.ofNullable(claims.get(key));
    }

    public Map<String, Claim> claims() {
        // A snapshot, so callers such as accrueAll can put while iterating without a concurrent
        // modification.
        return Map.copyOf(claims);
    }

    /** A sect's claims, ordered by key. */
    public List<Map.Entry<String, Claim>> claimsOf(Identifier sect) {
        return claims.entrySet().stream()
                .filter(e -> e.getValue().sect().equals(sect))
                .sorted(Map.Entry.comparingByKey())
                .toList();
    }

    void put(String key, Claim claim) {
        claims.put(key, claim);
        setDirty();
    }

    /**
     * Move a claim's paid-to time back by {@code ticks}, so it accrues as if that much time
     * had passed. Does nothing for an unknown key.
     */
    public void backdate(String key, long ticks) {
        Claim c = claims.get(key);
        // A negative ticks moves paidTo forward instead, delaying accrual.
        if (c != null) put(key, c.with(new ClaimRules.Accrual(c.paidTo() - ticks, c.owed())));
    }

    /** Drop every claim and the chest binding of a sect. */
    public void forget(Identifier sect) {
        // Marks dirty even if the sect held nothing.
        claims.entrySet().removeIf(e -> e.getValue().sect().equals(sect));
        chests.remove(sect);
        setDirty();
    }

    void remove(String key) {
        // Removing an absent key leaves the ledger clean.
        if (claims.remove(key) != null) setDirty();
    }

    public Optional<GlobalPos> chest(Identifier sect) {
        return Optional.ofNullable(chests.get(sect));
    }

    void bindChest(Identifier sect, GlobalPos at) {
        // Dirty only when the position actually changes; a first binding compares against null and
        // counts as a change.
        if (!at.equals(chests.put(sect, at))) setDirty();
    }

    void unbindChest(Identifier sect) {
        if (chests.remove(sect) != null) setDirty();
    }
}
