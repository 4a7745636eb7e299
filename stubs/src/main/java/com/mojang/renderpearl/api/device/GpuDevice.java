// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.device;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;

/** The graphics device: makes buffers and command encoders. Nothing reaches a real GPU. */
public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("stand-in", "none");

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        try (var view = buffer.map(false, true)) {
            view.data().put(data.duplicate());
        }
        return buffer;
    }

    public DeviceInfo getDeviceInfo() {
        return this.info;
    }

    /** The device's name and vendor. */
    public record DeviceInfo(String name, String vendor) {
    }
}
