// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.attachment;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The attachment store that entities, levels, chunks and block entities extend: data kept by type, created from
 * the type's default on first read, saved through the type's codec.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> store() {
        if (attachments == null) {
            attachments = new IdentityHashMap<>(4);
        }
        return attachments;
    }

    /** The holder that the types' default factories are given. */
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    @Override
    public boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) store().get(type);
        if (value == null) {
            value = type.defaultValue(getExposedHolder());
            store().put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) {
            throw new NullPointerException("attachment data may not be null");
        }
        T old = (T) store().put(type, data);
        // A synced type goes to the players who may see it.
        if (type.syncHandler() != null) {
            syncData(type);
        }
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    @Override
    public void syncData(AttachmentType<?> type) {
        AttachmentSync.syncUpdate(getExposedHolder(), type);
    }

    /** The synced types this holder has data for. */
    public List<AttachmentType<?>> syncedTypes() {
        List<AttachmentType<?>> out = new ArrayList<>();
        if (attachments != null) {
            for (AttachmentType<?> type : attachments.keySet()) {
                if (type.syncHandler() != null) {
                    out.add(type);
                }
            }
        }
        return out;
    }

    /** Writes the saved attachments, keyed by their registry id; null when there is nothing to save. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments() {
        if (attachments == null) {
            return null;
        }
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (!type.shouldSerialize(e.getValue())) {
                continue;
            }
            Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) {
                continue;
            }
            Tag encoded = type.codec().codec().encodeStart(NbtOps.INSTANCE, e.getValue()).result().orElse(null);
            if (encoded != null) {
                if (tag == null) {
                    tag = new CompoundTag();
                }
                tag.put(id.toString(), encoded);
            }
        }
        return tag;
    }

    /** Reads attachments written by {@link #serializeAttachments()}. */
    @SuppressWarnings("unchecked")
    public void deserializeAttachments(CompoundTag tag) {
        if (tag == null) {
            return;
        }
        for (String key : tag.keySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse(key));
            if (type == null || type.codec() == null) {
                continue;
            }
            type.codec().codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(v -> store().put(type, v));
        }
    }

    /** Copies the attachments a new body of the same player keeps: all on a return from the End, else those kept on death. */
    @SuppressWarnings("unchecked")
    public void copyAttachmentsFrom(AttachmentHolder from, boolean isDeath) {
        if (from.attachments == null) {
            return;
        }
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (isDeath && !type.copyOnDeath()) {
                continue;
            }
            if (type.codec() != null) {
                Tag encoded = type.codec().codec().encodeStart(NbtOps.INSTANCE, e.getValue()).result().orElse(null);
                Object copy = encoded == null ? null
                        : type.codec().codec().parse(NbtOps.INSTANCE, encoded).result().orElse(null);
                store().put(type, copy != null ? copy : e.getValue());
            } else {
                store().put(type, e.getValue());
            }
        }
    }
}
