// Stand-in for Minecraft's ResourceLocationArgument (Minecraft 1.20.1 is served by no registry here):
// one word "ns:path"; a bare path is in the namespace "minecraft".
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {

    /** id */
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    /** getId */
    public static ResourceLocation m_107011_(CommandContext<?> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) {
        // No character of the id is checked here, while Minecraft rejects an invalid id with a
        // command syntax error.
        String word = reader.readWord();
        if (word.isEmpty()) {
            throw new IllegalArgumentException("Expected a resource location");
        }
        int colon = word.indexOf(':');
        if (colon < 0) {
            return new ResourceLocation("minecraft", word);
        }
        String namespace = word.substring(0, colon);
        return new ResourceLocation(namespace.isEmpty() ? "minecraft" : namespace, word.substring(colon + 1));
    }
}
