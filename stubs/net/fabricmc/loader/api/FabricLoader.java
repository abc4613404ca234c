package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;

/**
 * Stand-in for Fabric Loader. {@link #load(Path)} sets the game directory and finds the mods: the
 * built-in minecraft, java and fabricloader, every fabric.mod.json on the class path (whose
 * entrypoints it instantiates) and every jar in {@code <gameDir>/mods} with a fabric.mod.json
 * (read, its code not loaded).
 */
public final class FabricLoader {
    public static final String MINECRAFT_VERSION = "1.21.11";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void load(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        mods.clear();
        mods.add(new ModContainer(new ModMetadata("minecraft", "Minecraft", new Version(MINECRAFT_VERSION)), null));
        mods.add(new ModContainer(new ModMetadata("java", "Java",
                new Version(System.getProperty("java.specification.version"))), null));
        // The loader's version is a fixed string here; Fabric Loader reports the version of its
        // own build.
        mods.add(new ModContainer(new ModMetadata("fabricloader", "Fabric Loader", new Version("0.17.3")), null));
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(read(in, true));
                }
            }
            Path modsDir = this.gameDir.resolve("mods");
            if (!Files.isDirectory(modsDir)) return;
            try (Stream<Path> jars = Files.list(modsDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try (JarFile file = new JarFile(jar.toFile())) {
                        var entry = file.getJarEntry("fabric.mod.json");
                        if (entry != null) mods.add(read(file.getInputStream(entry), false));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ModContainer read(InputStream in, boolean onClassPath) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        return new ModContainer(new ModMetadata(id, name, new Version(json.get("version").getAsString())),
                onClassPath ? json.getAsJsonObject("entrypoints") : null);
    }

    public Path getGameDir() {
        return gameDir;
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Instantiates the classes that the mods on the class path name under this entrypoint key. */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            if (mod.entrypoints == null || !mod.entrypoints.has(key)) continue;
            // Each element is read as a class name string; Fabric Loader also accepts an object
            // that names an adapter and a value, on which getAsString here fails.
            for (JsonElement name : mod.entrypoints.getAsJsonArray(key)) {
                try {
                    // A new instance is made on every call; Fabric Loader creates each entrypoint
                    // once and hands back that same instance afterwards.
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    out.add(new EntrypointContainer<>(type.cast(entrypoint), mod));
                } catch (ReflectiveOperationException e) {
                    // Fabric Loader reports a failed entrypoint with its EntrypointException, not
                    // IllegalStateException.
                    throw new IllegalStateException("could not create entrypoint " + name, e);
                }
            }
        }
        return out;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }
}
