/*
 * Registers the mod's data attachments: qi data and feng shui data. Each is created empty on first
 * access and saved through its codec under the key "data".
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.fengshui.FengShuiData;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class HPAttachments {

    /**
     * The suppliers below resolve only after this register has been hooked to the mod event bus.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * copyOnDeath carries qi data over to the respawned player; feng shui data has no such flag.
     */
    public static final Supplier<AttachmentType<QiData>> QI_DATA =
            ATTACHMENTS.register("qi_data",
                    () -> AttachmentType.builder(() -> new QiData())
                            .serialize(QiData.CODEC.fieldOf("data"))
                            .copyOnDeath()
                            .build());

    public static final Supplier<AttachmentType<FengShuiData>> FENG_SHUI_DATA =
            ATTACHMENTS.register("feng_shui_data",
                    () -> AttachmentType.builder(() -> new FengShuiData())
                            .serialize(FengShuiData.CODEC.fieldOf("data"))
                            .build());
}
