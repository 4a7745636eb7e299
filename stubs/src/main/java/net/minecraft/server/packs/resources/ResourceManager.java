// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** The files of the loaded packs by id: "ns:path" is the file {root}/ns/path. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);

    default Resource getResourceOrThrow(Identifier id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }

    /**
     * Every manager that keeps this default reports no namespaces, both implementations here
     * included, whereas the game's manager reports those of its loaded packs.
     */
    default Stream<String> getNamespaces() {
        return Stream.empty();
    }

    /** The files under "data" (server) or "assets" (client) on the class path: the mod's own resources. */
    static ResourceManager classpath(String root) {
        return new ResourceManager() {
            private final ClassLoader loader = ResourceManager.class.getClassLoader();

            @Override
            public Optional<Resource> getResource(Identifier id) {
                String name = root + "/" + id.getNamespace() + "/" + id.getPath();
                URL url = loader.getResource(name);
                // Each resource found here and in collect gets the fixed pack id "mod", unlike the
                // game, where the id names the pack the file came from.
                return url == null ? Optional.empty() : Optional.of(new Resource("mod", url::openStream));
            }

            @Override
            public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
                Map<Identifier, Resource> out = new TreeMap<>();
                try {
                    Enumeration<URL> roots = loader.getResources(root);
                    while (roots.hasMoreElements()) collect(roots.nextElement(), directory, filter, out);
                } catch (IOException | URISyntaxException e) {
                    // nothing listed from a root that cannot be read
                }
                return out;
            }

            private void collect(URL rootUrl, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> out)
                    throws IOException, URISyntaxException {
                Path base;
                FileSystem fs = null;
                if ("jar".equals(rootUrl.getProtocol())) {
                    try {
                        fs = FileSystems.newFileSystem(rootUrl.toURI(), Map.of());
                    } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(rootUrl.toURI());
                    }
                    base = fs.getPath(root);
                } else {
                    base = Path.of(rootUrl.toURI());
                }
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(directory);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(Files::isRegularFile).toList()) {
                                String path = ns.relativize(f).toString().replace('\\', '/');
                                Identifier id = Identifier.tryBuild(ns.getFileName().toString().replace("/", ""), path);
                                if (id != null && filter.test(id)) {
                                    out.put(id, new Resource("mod", () -> Files.newInputStream(f)));
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    ResourceManager EMPTY = new ResourceManager() {
        @Override
        public Optional<Resource> getResource(Identifier id) {
            return Optional.empty();
        }

        @Override
        public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
            return Map.of();
        }
    };
}
