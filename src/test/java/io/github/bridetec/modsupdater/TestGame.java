package io.github.bridetec.modsupdater;

import com.modrinth.api.ModrinthStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

/**
 * The game the tests share, started once per JVM as the launcher starts it. Published: alpha 1.0.0
 * and 1.1.0, beta 2.0.0, gamma 3.0. In mods/: alpha 1.0.0 (published), a local build of beta
 * 1.0.0, gamma 3.0 (published, newest) and delta 1.0 (no project).
 */
public final class TestGame {
    public static final Path DIR;
    public static final Path PUBLISHED;
    public static final Path MODS;
    public static final String API;

    static {
        try {
            Files.createDirectories(Path.of("target"));
            // A new folder per JVM under target, so runs don't see each other's files.
            DIR = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "game");
            PUBLISHED = DIR.resolve("published");
            MODS = DIR.resolve("mods");
            jar(PUBLISHED.resolve("alpha/alpha-1.0.0.jar"), "alpha", "1.0.0", "");
            Files.setLastModifiedTime(PUBLISHED.resolve("alpha/alpha-1.0.0.jar"), FileTime.fromMillis(0));
            jar(PUBLISHED.resolve("alpha/alpha-1.1.0.jar"), "alpha", "1.1.0", "");
            jar(PUBLISHED.resolve("beta/beta-2.0.0.jar"), "beta", "2.0.0", "");
            jar(PUBLISHED.resolve("gamma/gamma-3.0.jar"), "gamma", "3.0", "");
            Files.createDirectories(MODS);
            Files.createDirectories(DIR.resolve("empty-modrinth"));
            // Byte copies, so their SHA-1 matches a published version and the hash lookup finds
            // them. Beta's local build and delta match no published hash.
            Files.copy(PUBLISHED.resolve("alpha/alpha-1.0.0.jar"), MODS.resolve("alpha-1.0.0.jar"));
            Files.copy(PUBLISHED.resolve("gamma/gamma-3.0.jar"), MODS.resolve("gamma-3.0.jar"));
            jar(MODS.resolve("beta-1.0.0-local.jar"), "beta", "1.0.0", "local build");
            jar(MODS.resolve("delta-1.0.jar"), "delta", "1.0", "");
            // Port 0 lets the system pick a free port. The property is set before Main.start, so
            // the check at start already uses this server.
            API = ModrinthStandIn.start(PUBLISHED, 0);
            System.setProperty("modsupdater.modrinthApi", API);
            Main.start(DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestGame() {}

    /** A mod jar holding only its fabric.mod.json for this Minecraft version, and some content. */
    public static void jar(Path path, String id, String version, String content) throws IOException {
        Files.createDirectories(path.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path))) {
            out.putNextEntry(new JarEntry("fabric.mod.json"));
            out.write(("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\", \"name\": \""
                    + id.toUpperCase() + "\", \"depends\": {\"minecraft\": \"" + FabricLoader.MINECRAFT_VERSION + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("content.txt"));
            // Content lets two jars with the same id and version differ in SHA-1.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Types these commands into the game; returns what the console showed after the last. */
    public static String play(String... commands) {
        String shown = "";
        // Every command is typed, but only the last one's output is kept.
        for (String command : commands) shown = Main.command(command);
        return shown;
    }

    /** Waits out running work, then back on the title screen with the check run again. */
    public static void checkedOnTitleScreen() {
        play("wait");
        // join blocks until the check is over, so callers see its final state.
        UpdateChecker.get().runIfIdle().join();
        play("wait");
        Minecraft.getInstance().setScreen(new TitleScreen());
    }

    /** Runs the action with the mod pointed at another Modrinth stand-in, serving this folder (empty-modrinth: none). */
    public static void withModrinth(Path folder, Runnable action) throws IOException {
        withModrinthApi(ModrinthStandIn.start(folder, 0), action);
    }

    /** Runs the action with the mod pointed at this Modrinth API base address. */
    public static void withModrinthApi(String api, Runnable action) {
        System.setProperty("modsupdater.modrinthApi", api);
        try {
            action.run();
        } finally {
            // Restored even when the action throws, so a failed assertion doesn't leave later
            // tests on another server.
            System.setProperty("modsupdater.modrinthApi", API);
        }
    }

    public static int row(String modId) {
        List<String> ids = FabricLoader.getInstance().getAllMods().stream().map(m -> m.getMetadata().getId()).toList();
        // -1 when no loaded mod has this id.
        return ids.indexOf(modId);
    }

    public static String list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so the result doesn't depend on the file system's listing order.
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining(" "));
        }
    }
}
