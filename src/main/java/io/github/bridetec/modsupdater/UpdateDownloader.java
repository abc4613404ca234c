/*
 * Fetches one update jar over HTTP into the staging folder under the game directory, and checks
 * its SHA-1 before keeping it. The body is written to a .part file first and moved onto the final
 * name only after the hash check, so a partial download never sits under the real name. The
 * returned path is what UpdateChecker passes to UpdateApplier as the staged jar.
 */
package io.github.bridetec.modsupdater;

import io.github.bridetec.modsupdater.util.HashUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Downloads a Modrinth update jar to a staging directory.
 * The actual swap into {@code mods/} is performed by {@link UpdateApplier}
 * at JVM shutdown, so the old jar is never half-overwritten.
 */
public final class UpdateDownloader {

    /**
     * Shared client with a 10-second connect timeout. It follows redirects except from HTTPS to
     * HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private UpdateDownloader() {}

    public static Path stagingDir() {
        // The folder is created on each call if it is missing. A failure to create it is rethrown
        // unchecked.
        Path dir = FabricLoader.getInstance().getGameDir().resolve(".modsupdater-staging");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new RuntimeException("could not create staging dir " + dir, e);
        }
        return dir;
    }

    /**
     * Downloads {@code info.downloadUrl} into the staging dir. Returns the
     * staged path; if an expected sha1 is known, it must match.
     *
     * @throws IOException on network error or hash mismatch
     */
    public static Path download(ModUpdateInfo info) throws IOException, InterruptedException {
        if (info.downloadUrl == null) throw new IOException("no download url for " + info.modId);
        Path dir = stagingDir();
        // The name comes from Modrinth, so it is checked to stay inside the staging folder. A
        // plain name such as mod.jar gives staging/mod.jar and staging/mod.jar.part.
        Path dest = resolveInside(dir, info.filename);
        Path tmp = resolveInside(dest.getParent(), info.filename + ".part");

        var req = HttpRequest.newBuilder(URI.create(info.downloadUrl))
                .header("User-Agent", "sample-author/modsupdater (code.example/sample-author/modsupdater)")
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build();
        var resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
        int code = resp.statusCode();
        // Any non-2xx code closes the unread body and fails; redirects have already been followed
        // by the client.
        if (code < 200 || code >= 300) {
            resp.body().close();
            throw new IOException("download HTTP " + code + " for " + info.downloadUrl);
        }

        try (InputStream in = resp.body();
             OutputStream out = Files.newOutputStream(tmp)) {
            // Copies the whole body into the .part file, overwriting any earlier one.
            in.transferTo(out);
        }

        // Without an expected hash, the file is kept unchecked.
        if (info.expectedSha1 != null) {
            String got = HashUtil.sha1(tmp).toLowerCase(Locale.ROOT);
            if (!got.equalsIgnoreCase(info.expectedSha1)) {
                // A file that doesn't match is deleted, so it can't be moved into place.
                Files.deleteIfExists(tmp);
                throw new IOException("sha1 mismatch for " + info.filename
                        + ": expected " + info.expectedSha1 + ", got " + got);
            }
        }

        // Replaces any earlier staged copy with the same name.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    private static Path resolveInside(Path dir, String name) throws IOException {
        Path base = dir.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("file name " + name + " points outside " + dir);
        }
        return dir.resolve(name);
    }
}
