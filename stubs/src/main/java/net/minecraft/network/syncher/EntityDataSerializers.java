// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.syncher;

import org.joml.Vector3fc;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = new EntityDataSerializer<>() {
    };
}
