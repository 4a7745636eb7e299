package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.cultivation.Baihui;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.alchemy.PoisonRungs;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The open registry of qi types ({@code murimcraft:qi_type}, one {@link QiType} per id) and the
 * lookups around it: which type a body, a method or a victim carries, and how a type is named.
 */
public final class QiTypes {
    private QiTypes() {}

    public static final ResourceKey<Registry<QiType>> REGISTRY = ResourceKey.createRegistryKey(id("qi_type"));

    /** The base type of each family that the code names. */
    public static final Identifier NEUTRAL = id(QiFamily.NEUTRAL.id());
    /**
     * These ids take the QiFamily ids as paths, so they match the names get() falls back on.
     */
    public static final Identifier DEMONIC = id(QiFamily.DEMONIC.id());
    public static final Identifier POISON = id(QiFamily.POISON.id());
    /** What stale qi and the dead leave behind. */
    public static final Identifier RESENTFUL = id("resentful");
    /** The qi of a beast core. */
    public static final Identifier BEAST = id("beast");

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    private static Registry<QiType> registry(RegistryAccess access) {
        return access.lookupOrThrow(REGISTRY);
    }

    /** Every registered type id. */
    public static Set<Identifier> all(RegistryAccess access) {
        return registry(access).keySet();
    }

    public static boolean known(RegistryAccess access, Identifier type) {
        return registry(access).containsKey(type);
    }

    /**
     * The registered type; an unknown id reads as the base type of the family its path names, else as
     * neutral qi.
     */
    public static QiType get(RegistryAccess access, Identifier type) {
        QiType t = registry(access).getValue(type);
        // A registered entry always wins over the family fallback.
        if (t != null) return t;
        for (QiFamily f : QiFamily.values())
            if (f.id().equals(type.getPath())) return QiType.base(f);
        return QiType.base(QiFamily.NEUTRAL);
    }

    /** {@link #get} bound to one registry access. */
    public static Function<Identifier, QiType> resolver(RegistryAccess access) {
        // The registry is looked up once for the returned function; only misses go through get()
        // for the family fallback.
        Registry<QiType> r = registry(access);
        return type -> {
            QiType t = r.getValue(type);
            return t != null ? t : get(access, type);
        };
    }

    /** The five-element table. */
    public static ElementTable table(RegistryAccess access) {
        // lookupOrThrow throws when the element table registry is absent from this access.
        return access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
    }

    /**
     * The type a method cultivates: its own {@code qi_type}, else demonic qi for a demonic method,
     * else the family of its element, else neutral qi.
     */
    public static Identifier derive(CultivationMethod method) {
        // An explicit qi_type beats a demonic alignment, and alignment beats element.
        if (method.qiType().isPresent()) return method.qiType().get();
        if (method.alignment() == CultivationMethod.Alignment.DEMONIC) return DEMONIC;
        if (method.element().isPresent()) {
            // "phase" or "phase/variant": the phase names the family.
            String phase = method.element().get().split("/", 2)[0];
            for (QiFamily f : QiFamily.values())
                if (f.elemental() && f.id().equals(phase)) return id(f.id());
        }
        return NEUTRAL;
    }

    /** The type of the method the entity follows now. */
    public static Identifier methodType(LivingEntity e) {
        return derive(CultivationMethods.of(e));
    }

    /** The type the body's inner qi is tuned to: the recorded one, else the method's. */
    public static Identifier internalType(LivingEntity e) {
        // A body with no stored qi record, or one not yet tuned, takes the type of the method it
        // follows.
        if (e.hasData(MurimAttachments.STORED_QI)) {
            var internal = StoredQiLoop.get(e).internal();
            if (internal.isPresent()) return internal.get();
        }
        return derive(CultivationMethods.followed(e));
    }

    /** The type a victim yields: a player's inner qi, else its entity type's qi nature, else neutral. */
    public static Identifier victimType(LivingEntity victim) {
        // Players carry their inner qi; other entities carry their entity type's qi nature.
        if (victim instanceof Player) return internalType(victim);
        return QiNature.of(victim.getType()).map(QiNature::type).orElse(NEUTRAL);
    }

    /** How the player refines: its inner type, sect, method, poison body and baihui. */
    public static QiMath.Refiner refiner(Player p) {
        Identifier type = internalType(p);
        return new QiMath.Refiner(type, get(p.registryAccess(), type), MurimAttachments.get(p).sect(),
                CultivationMethods.id(p), CultivationMethods.of(p).alignment(),
                PoisonRungs.rung(Poisons.bodyPoints(p)).ordinal(), Baihui.effective(p));
    }

    /** The type's name. */
    public static Component name(Identifier type) {
        // The translation key is built from the id, e.g. murimcraft:beast becomes
        // "qi_type.murimcraft.beast".
        return Component.translatable("qi_type." + type.getNamespace() + "." + type.getPath());
    }

    /** The type's name in its colour. */
    public static Component describe(RegistryAccess access, Identifier type) {
        // The mask drops the alpha byte, so only RGB reaches withColor.
        return name(type).copy().withColor(get(access, type).color() & 0xFFFFFF);
    }
}
