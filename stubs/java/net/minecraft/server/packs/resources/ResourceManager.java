// Stand-in for Minecraft's ResourceManager (Minecraft 1.20.1 is served by no registry here): the
// files of one data-pack folder.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final Path packRoot;

    public ResourceManager(Path packRoot) {
        this.packRoot = packRoot;
    }

    /**
     * listResources: each file under data/&lt;ns&gt;/&lt;folder&gt;/, keyed "ns:&lt;folder&gt;/&lt;rest&gt;",
     * that passes the filter.
     */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        // Keys sort by the whole "ns:path" text here, while Minecraft's ResourceLocation orders by
        // path first, then by namespace.
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        Path data = packRoot.resolve("data");
        if (!Files.isDirectory(data)) {
            return found;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path dir = namespace.resolve(folder);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                List<Path> files;
                try (Stream<Path> walk = Files.walk(dir)) {
                    files = walk.filter(Files::isRegularFile).toList();
                }
                for (Path file : files) {
                    String rest = dir.relativize(file).toString().replace('\\', '/');
                    ResourceLocation id = new ResourceLocation(namespace.getFileName().toString(), folder + "/" + rest);
                    if (filter.test(id)) {
                        found.put(id, new Resource(file));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
