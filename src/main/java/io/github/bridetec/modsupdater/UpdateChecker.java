/*
 * Compares the installed Fabric mods in mods/ with Modrinth and keeps a list of those that have a
 * newer release. It then downloads the chosen ones and hands them to UpdateApplier. A check runs
 * off the calling thread: it scans the mods folder for jars and their SHA-1, matches them to
 * loaded mods by id, and asks Modrinth for the latest versions, in one batch by hash and
 * individually by mod id for the rest. Newer versions go into a shared list, which the download
 * methods read to queue swaps for exit. Checking and downloading each report progress through
 * their own state, error and counter fields, exposed by getters.
 */
package io.github.bridetec.modsupdater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.bridetec.modsupdater.modrinth.ModrinthClient;
import io.github.bridetec.modsupdater.modrinth.ModrinthVersion;
import io.github.bridetec.modsupdater.util.HashUtil;
import io.github.bridetec.modsupdater.util.VersionCompare;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Given the current Fabric mod set, finds updates that are available on
 * Modrinth, with download URLs.
 */
public final class UpdateChecker {

    /**
     * IDLE until the first runIfIdle, RUNNING while doCheck runs, and DONE or FAILED once it ends.
     */
    public enum State { IDLE, RUNNING, DONE, FAILED }
    /** Progress of the download step which runs after a check finishes. */
    public enum DownloadState { IDLE, RUNNING, DONE, FAILED }

    /**
     * Single shared instance, so every caller sees the same update list, states and errors.
     */
    private static final UpdateChecker INSTANCE = new UpdateChecker();

    public static UpdateChecker get() { return INSTANCE; }

    private final ModrinthClient modrinth = new ModrinthClient();
    private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    private final AtomicReference<DownloadState> downloadState = new AtomicReference<>(DownloadState.IDLE);
    /**
     * Synchronized because the slug lookups in doCheck may add entries from several threads at
     * once. Readers take a copy through updates().
     */
    private final List<ModUpdateInfo> updates = Collections.synchronizedList(new ArrayList<>());
    /**
     * The future of the latest check; callers that ask while it is still running get this future
     * back.
     */
    private volatile CompletableFuture<Void> currentRun;
    private volatile String lastError;
    private volatile String lastDownloadError;
    /**
     * Swaps queued by the last download. downloadAll sets it only once all of its entries have
     * succeeded.
     */
    private volatile int downloadedCount;
    /**
     * Wall-clock time at which the latest check ended; 0 until a check has finished.
     */
    private volatile long lastRunMillis;

    private UpdateChecker() {}

    public State state() { return state.get(); }
    public DownloadState downloadState() { return downloadState.get(); }
    public List<ModUpdateInfo> updates() { return List.copyOf(updates); }
    public String lastError() { return lastError; }
    public String lastDownloadError() { return lastDownloadError; }
    public int downloadedCount() { return downloadedCount; }
    public long lastRunMillis() { return lastRunMillis; }

    /** Kick off a check if one isn't already running; otherwise returns the running one. */
    public synchronized CompletableFuture<Void> runIfIdle() {
        // A call made during a run gets the same future instead of starting a second check.
        // Otherwise, the old results and error are cleared before the new run starts.
        if (state.get() == State.RUNNING && currentRun != null) return currentRun;
        state.set(State.RUNNING);
        updates.clear();
        lastError = null;
        // Runs on the default async pool. The returned future completes only after this callback
        // has set the final state and time.
        var f = CompletableFuture.runAsync(this::doCheck).whenComplete((v, e) -> {
            lastRunMillis = System.currentTimeMillis();
            if (e != null) {
                lastError = e.getMessage();
                ModUpdates.LOGGER.warn("Update check failed", e);
                state.set(State.FAILED);
            } else {
                state.set(State.DONE);
            }
        });
        currentRun = f;
        return f;
    }

    /** Returns the discovered update for a given Fabric mod id, or null. */
    public ModUpdateInfo updateFor(String modId) {
        // Searches a copy of the list and returns the first entry with this id.
        for (ModUpdateInfo u : updates()) if (modId.equals(u.modId)) return u;
        return null;
    }

    /**
     * Download one update into the staging dir and queue its swap into
     * mods/ for when the game exits.
     */
    public CompletableFuture<Void> downloadOne(ModUpdateInfo info) {
        // With nothing to download or no place to put it, this returns at once and leaves the
        // download state and error untouched.
        if (info == null || info.downloadUrl == null || info.localFile == null) {
            return CompletableFuture.completedFuture(null);
        }
        downloadState.set(DownloadState.RUNNING);
        lastDownloadError = null;
        return CompletableFuture.runAsync(() -> {
            try {
                Path staged = UpdateDownloader.download(info);
                Path destDir = info.localFile.getParent();
                // The new jar goes into the folder of the installed jar, under the file name
                // Modrinth gave. resolveInside rejects any name that would leave that folder.
                Path dest = resolveInside(destDir, info.filename);
                UpdateApplier.enqueueSwap(staged, dest, info.localFile);
                downloadedCount++;
            } catch (Exception e) {
                ModUpdates.LOGGER.warn("download failed for {}: {}", info.modId, e.toString());
                // Rethrown unchecked so the future fails, and whenComplete then records the
                // message and FAILED.
                throw new RuntimeException("download failed for " + info.modId + ": " + e.getMessage(), e);
            }
        }).whenComplete((v, e) -> {
            if (e != null) {
                lastDownloadError = e.getMessage();
                downloadState.set(DownloadState.FAILED);
            } else {
                downloadState.set(DownloadState.DONE);
            }
        });
    }

    /**
     * Download every checked update, one after another.
     */
    public CompletableFuture<Void> downloadAll() {
        // Moves into RUNNING from IDLE, DONE or FAILED in one atomic step. If the state is already
        // RUNNING, all three attempts fail and a finished future is returned without downloading
        // anything.
        if (!downloadState.compareAndSet(DownloadState.IDLE, DownloadState.RUNNING)
                && !downloadState.compareAndSet(DownloadState.DONE, DownloadState.RUNNING)
                && !downloadState.compareAndSet(DownloadState.FAILED, DownloadState.RUNNING)) {
            return CompletableFuture.completedFuture(null);
        }
        lastDownloadError = null;
        downloadedCount = 0;
        // Works on a copy, so a check started in the meantime does not change what this run
        // downloads.
        List<ModUpdateInfo> snapshot = updates();
        return CompletableFuture.runAsync(() -> {
            int ok = 0;
            for (ModUpdateInfo info : snapshot) {
                // Entries without a URL or an installed jar path are skipped and not counted.
                if (info.downloadUrl == null || info.localFile == null) continue;
                try {
                    Path staged = UpdateDownloader.download(info);
                    Path destDir = info.localFile.getParent();
                    Path dest = resolveInside(destDir, info.filename);
                    UpdateApplier.enqueueSwap(staged, dest, info.localFile);
                    ok++;
                } catch (Exception e) {
                    ModUpdates.LOGGER.warn("download failed for {}: {}", info.modId, e.toString());
                    // The first failure ends the loop: swaps already queued stay queued, the
                    // remaining entries are not tried, and downloadedCount keeps the 0 set above.
                    // For example, with three updates where the second fails, one swap is queued,
                    // the count stays 0 and the state becomes FAILED.
                    throw new RuntimeException("download failed for " + info.modId + ": " + e.getMessage(), e);
                }
            }
            downloadedCount = ok;
        }).whenComplete((v, e) -> {
            if (e != null) {
                lastDownloadError = e.getMessage();
                downloadState.set(DownloadState.FAILED);
            } else {
                downloadState.set(DownloadState.DONE);
            }
        });
    }

    private void doCheck() {
        // The game version comes from the loader's "minecraft" mod. Every query filters on it, so
        // the check fails when that mod is missing.
        var mc = FabricLoader.getInstance().getModContainer("minecraft").orElse(null);
        String mcVersion = mc == null ? null : mc.getMetadata().getVersion().getFriendlyString();
        if (mcVersion == null) {
            throw new IllegalStateException("could not determine Minecraft version");
        }
        List<String> loaders = List.of("fabric");
        List<String> gameVersions = List.of(mcVersion);

        List<LocalMod> locals = collectLocalMods();
        ModUpdates.LOGGER.info("checking {} mods against Modrinth (mc={})", locals.size(), mcVersion);

        // Phase 1: batch hash lookup.
        List<String> hashes = new ArrayList<>();
        List<LocalMod> noHash = new ArrayList<>();
        for (LocalMod m : locals) {
            // Jars whose hash couldn't be computed go straight to the lookup by id.
            if (m.sha1 != null) hashes.add(m.sha1);
            else noHash.add(m);
        }
        Map<String, ModrinthVersion> hashHits;
        try {
            // All hashes go out in one request, and join blocks this worker until it answers. Any
            // failure here ends the whole check.
            hashHits = hashes.isEmpty() ? new HashMap<>()
                    : modrinth.latestByHashes(hashes, loaders, gameVersions).join();
        } catch (Exception e) {
            throw new RuntimeException("hash lookup failed: " + e.getMessage(), e);
        }

        // Phase 2: build list of mods not covered by hash — queue them for slug fallback.
        List<LocalMod> missingFromHash = new ArrayList<>(noHash);
        for (LocalMod m : locals) {
            if (m.sha1 == null) continue;
            ModrinthVersion latest = hashHits.get(m.sha1);
            // A hashed jar that has no entry in the reply joins the unhashed jars for the lookup
            // by id.
            if (latest == null) {
                missingFromHash.add(m);
                continue;
            }
            recordIfNewer(m, latest);
        }

        // Phase 3: slug fallback for everyone else (runs in parallel).
        List<CompletableFuture<Void>> fallbacks = new ArrayList<>();
        for (LocalMod m : missingFromHash) {
            // The Fabric mod id is used as the slug. A null result means nothing was found and is
            // ignored.
            var f = modrinth.latestBySlug(m.modId, loaders, gameVersions)
                    .thenAccept(latestVersion -> {
                        if (latestVersion != null) recordIfNewer(m, latestVersion);
                    });
            fallbacks.add(f);
        }
        // Waits for every lookup. An exception from any of them makes join throw and the check
        // ends as FAILED, while updates already recorded stay in the list.
        CompletableFuture.allOf(fallbacks.toArray(new CompletableFuture[0])).join();
    }

    private void recordIfNewer(LocalMod m, ModrinthVersion latest) {
        if (latest.versionNumber == null) return;
        // Skip if latest file hash already matches what's on disk — already updated.
        if (m.sha1 != null && latest.files != null) {
            // If any file of the latest release has the same SHA-1 as the installed jar, the
            // installed jar is that release, whatever its version string says.
            for (var f : latest.files) {
                if (f.hashes != null && m.sha1.equalsIgnoreCase(f.hashes.get("sha1"))) return;
            }
        }
        int cmp;
        try {
            // If the two versions can't be compared, this mod is dropped quietly instead of
            // failing the check.
            cmp = VersionCompare.compare(m.version, latest.versionNumber);
        } catch (Exception e) {
            ModUpdates.LOGGER.debug("version compare failed for {}: {}", m.modId, e.toString());
            return;
        }
        // Only a negative result, meaning the installed version orders before the latest, leads to
        // a recorded update.
        if (cmp >= 0) return; // local is same or newer

        String url = null;
        String filename = null;
        String expectedSha1 = null;
        if (latest.files != null && !latest.files.isEmpty()) {
            // Prefers the file flagged primary and falls back to the first file. With no files,
            // the entry is still recorded but has no URL, name or hash, so both download methods
            // skip it.
            var primary = latest.files.stream().filter(f -> f.primary).findFirst().orElse(latest.files.get(0));
            url = primary.url;
            filename = primary.filename;
            if (primary.hashes != null) expectedSha1 = primary.hashes.get("sha1");
        }
        updates.add(new ModUpdateInfo(
                m.modId, m.displayName, m.version, latest.versionNumber,
                latest.projectId, url, filename, expectedSha1, m.jarPath));
    }

    // ─── local jar scanning ───

    private List<LocalMod> collectLocalMods() {
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
        Map<String, JarOnDisk> byModId = scanModsDir(modsDir);
        List<LocalMod> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Walks the loader's mod list, which supplies the name and version, and keeps only ids
        // that a jar in mods/ declared.
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = container.getMetadata();
            String id = meta.getId();
            if (shouldSkip(id)) continue;
            if (!seen.add(id)) continue;
            var found = byModId.get(id);
            if (found == null) continue; // no top-level jar in mods/ declares this id
            // The jar path kept here is the file the swap will later delete.
            out.add(new LocalMod(id, meta.getName(), meta.getVersion().getFriendlyString(),
                    found.sha1, found.path));
        }
        return out;
    }

    /**
     * Maps each declared mod id to the first jar found that declares it. The order comes from
     * Files.list and is not sorted.
     */
    private static Map<String, JarOnDisk> scanModsDir(Path modsDir) {
        Map<String, JarOnDisk> out = new HashMap<>();
        if (!Files.isDirectory(modsDir)) return out;
        try (Stream<Path> stream = Files.list(modsDir)) {
            // Lowercased with the default locale, so names ending in .JAR count too.
            stream.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .forEach(p -> {
                        try (JarFile jar = new JarFile(p.toFile())) {
                            JarEntry entry = jar.getJarEntry("fabric.mod.json");
                            // Jars without a fabric.mod.json, or whose file has no id field, are
                            // left out.
                            if (entry == null) return;
                            try (InputStream in = jar.getInputStream(entry);
                                 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                                if (!obj.has("id")) return;
                                String id = obj.get("id").getAsString();
                                // This hash of the whole jar file is what the hash lookup sends to
                                // Modrinth.
                                String sha1 = HashUtil.sha1(p);
                                out.putIfAbsent(id, new JarOnDisk(p, sha1));
                            }
                        } catch (Exception e) {
                            // A jar that can't be opened or parsed is logged at debug level and
                            // skipped, and the scan goes on.
                            ModUpdates.LOGGER.debug("could not scan {}: {}", p, e.toString());
                        }
                    });
        } catch (IOException e) {
            // If the folder can't be listed, the map stays as it was collected so far.
            ModUpdates.LOGGER.warn("could not list mods dir {}: {}", modsDir, e.toString());
        }
        return out;
    }

    /**
     * Checks the name against the normalized absolute folder. For dir mods and name ../x.jar, the
     * result normalizes to a path outside mods and is rejected; "." resolves to the folder itself
     * and is rejected too. The path returned is dir.resolve(name) in its original, unnormalized
     * form.
     */
    private static Path resolveInside(Path dir, String name) throws IOException {
        Path base = dir.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("file name " + name + " points outside " + dir);
        }
        return dir.resolve(name);
    }

    private static boolean shouldSkip(String id) {
        return switch (id) {
            // The game itself, Java and the loader are never looked up.
            case "minecraft", "java", "fabricloader" -> true;
            default -> false;
        };
    }

    private record JarOnDisk(Path path, String sha1) {}

    /**
     * A mod that is both loaded and backed by a jar in mods/, with the data a lookup and a later
     * swap need. sha1 comes from the folder scan.
     */
    private static final class LocalMod {
        final String modId;
        final String displayName;
        final String version;
        final String sha1;
        final Path jarPath;
        LocalMod(String modId, String displayName, String version, String sha1, Path jarPath) {
            this.modId = modId;
            this.displayName = displayName;
            this.version = version;
            this.sha1 = sha1;
            this.jarPath = jarPath;
        }
    }
}
