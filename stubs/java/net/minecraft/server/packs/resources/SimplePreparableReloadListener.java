// Stand-in for Minecraft's SimplePreparableReloadListener (Minecraft 1.20.1 is served by no registry
// here): a reload runs prepare, then apply with what prepare returned.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> {

    /** prepare */
    protected abstract T m_5944_(ResourceManager resourceManager, ProfilerFiller profiler);

    /** apply */
    protected abstract void m_5787_(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    /** What the host runs at each data-pack load; when prepare throws, apply is not reached. */
    public final void reload(ResourceManager resourceManager, ProfilerFiller profiler) {
        m_5787_(m_5944_(resourceManager, profiler), resourceManager, profiler);
    }
}
