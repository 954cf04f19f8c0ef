// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * The loader as the mod sees it. The config folder is the system property
 * {@code fabric.configDir} (default {@code run/config}); mods are found by reading every
 * {@code fabric.mod.json} on the classpath.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The config folder, created if missing. */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("fabric.configDir", "run/config"));
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** The mod whose fabric.mod.json on the classpath has this id. */
    public Optional<ModContainer> getModContainer(String id) {
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject json;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                if (json.has("id") && id.equals(json.get("id").getAsString())) {
                    // A missing version gives "0" here, while Fabric Loader rejects a
                    // fabric.mod.json without an id and a version.
                    String version = json.has("version") ? json.get("version").getAsString() : "0";
                    return Optional.of(container(url, id, version));
                }
            }
        } catch (Exception e) {
            // An unreadable or malformed file is printed and ends the search with an empty result;
            // Fabric Loader instead looks up the mods it already loaded at launch and reads no
            // file at this call.
            System.err.println("[FabricLoader stand-in] cannot read fabric.mod.json: " + e);
        }
        return Optional.empty();
    }

    private static ModContainer container(URL url, String id, String version) throws Exception {
        URI uri = url.toURI();
        Path root;
        Path origin;
        if ("jar".equals(uri.getScheme())) {
            String spec = uri.getRawSchemeSpecificPart();
            origin = Path.of(URI.create(spec.substring(0, spec.indexOf("!/"))));
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(URI.create("jar:" + origin.toUri()), Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(URI.create("jar:" + origin.toUri()));
            }
            root = fs.getPath("/");
        } else {
            root = Path.of(uri).getParent();
            origin = root;
        }
        return new SimpleModContainer(new SimpleMetadata(id, () -> version), List.of(root),
                new PathOrigin(List.of(origin)));
    }

    private record SimpleMetadata(String getId, Version getVersion) implements ModMetadata {}

    private record PathOrigin(List<Path> getPaths) implements ModOrigin {
        @Override
        public Kind getKind() {
            return Kind.PATH;
        }
    }

    private record SimpleModContainer(ModMetadata getMetadata, List<Path> getRootPaths, ModOrigin getOrigin)
            implements ModContainer {}
}
