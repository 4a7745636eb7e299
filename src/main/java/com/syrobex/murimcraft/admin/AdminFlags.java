package com.syrobex.murimcraft.admin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.PathLedger;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 엔티티에 부착된 admin 상태. 값이 {@link #NONE} 과 같아지면 부착 자체를 지운다.
 *
 * <p>{@code beforeDeity} 비어 있음 = 신격화되지 않음, 값 = 신격화 전의 수련 상태 스냅샷.
 *
 * <p>{@code bodyBefore} + {@code pathsBefore} — 신격화 전 외공/내공 점수와 경로 원장 스냅샷.
 * {@code beforeDeity} 와 함께 복원에 쓰인다. 부착은 사망 시에도 복사된다.
 */
public record AdminFlags(
    boolean godmode,
    Optional<Cultivation> beforeDeity,
    List<Float> bodyBefore,               // 2 길이 {external, internal}; 비어 있음 = 캡처 안 됨
    Optional<PathLedger> pathsBefore) {   // 비어 있음 = 캡처 안 됨

    /** 기본 — 일반 생명체. */
    public static final AdminFlags NONE =
            new AdminFlags(false, Optional.empty(), List.of(), Optional.empty());

    /**
     * Absent keys fall back to NONE's values, so a saved default decodes back to NONE; body_before
     * accepts at most two floats.
     */
    static final MapCodec<AdminFlags> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.BOOL.optionalFieldOf("godmode", false).forGetter(AdminFlags::godmode),
                    Cultivation.CODEC.optionalFieldOf("before_deity").forGetter(AdminFlags::beforeDeity),
                    Codec.FLOAT.listOf(0, 2).optionalFieldOf("body_before", List.of()).forGetter(AdminFlags::bodyBefore),
                    PathLedger.CODEC.optionalFieldOf("paths_before").forGetter(AdminFlags::pathsBefore))
            .apply(i, AdminFlags::new));

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * The default supplier returns NONE, and copyOnDeath carries the snapshot across respawn so
     * restore still works after dying.
     */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<AdminFlags>> TYPE =
            TYPES.register("admin", () -> AttachmentType.builder(() -> NONE)
                    .serialize(MAP_CODEC).copyOnDeath().build());

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static boolean godmode(LivingEntity entity) {
        // Reads without creating the attachment, so checking godmode never attaches data to an
        // entity.
        return entity.getExistingData(TYPE).map(AdminFlags::godmode).orElse(false);
    }

    public static void setGodmode(LivingEntity entity, boolean on) {
        // Other fields are carried over unchanged; turning godmode off with no snapshot removes
        // the attachment entirely.
        AdminFlags f = get(entity);
        set(entity, new AdminFlags(on, f.beforeDeity, f.bodyBefore, f.pathsBefore));
    }

    public static Optional<Cultivation> beforeDeity(LivingEntity entity) {
        return get(entity).beforeDeity;
    }

    /** 값이 있으면 기존 외공/내공·경로 스냅샷을 유지하고, empty 면 그것들까지 전부 지운다. */
    public static void setBeforeDeity(LivingEntity entity, Optional<Cultivation> snapshot) {
        AdminFlags f = get(entity);
        set(entity, snapshot.isEmpty()
                ? new AdminFlags(f.godmode, snapshot, List.of(), Optional.empty())
                : new AdminFlags(f.godmode, snapshot, f.bodyBefore, f.pathsBefore));
    }

    /** 신격화 전 외공/내공 점수와 경로 원장을 beforeDeity 옆에 저장. */
    static void setDeityExtras(LivingEntity entity, List<Float> body, Optional<PathLedger> paths) {
        // Does not check that beforeDeity is present; callers set it first so the extras sit
        // beside a snapshot.
        AdminFlags f = get(entity);
        set(entity, new AdminFlags(f.godmode, f.beforeDeity, body, paths));
    }

    static AdminFlags of(LivingEntity entity) {
        return get(entity);
    }

    private static AdminFlags get(LivingEntity entity) {
        // Missing attachment reads as NONE, so every getter is defined for entities never touched.
        return entity.getExistingData(TYPE).orElse(NONE);
    }

    private static void set(LivingEntity entity, AdminFlags flags) {
        // Storing NONE removes the attachment instead, keeping untouched entities free of saved
        // admin data.
        if (flags.equals(NONE)) {
            entity.removeData(TYPE);
        } else {
            entity.setData(TYPE, flags);
        }
    }

}
