// Stand-in for Minecraft's ProfilerFiller (Minecraft 1.20.1 is served by no registry here): the mod
// only hands it on, so it has no members.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
