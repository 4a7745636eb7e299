// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the mod's render pipelines so they are compiled up front. */
public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public RegisterRenderPipelinesEvent() {
    }

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> getPipelines() {
        return pipelines;
    }
}
