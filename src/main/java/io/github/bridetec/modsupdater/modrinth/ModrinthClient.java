package io.github.bridetec.modsupdater.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous client for the two Modrinth API v2 calls UpdateChecker makes. The base address is
 * {@code https://api.modrinth.com/v2} unless the system property {@code modsupdater.modrinthApi}
 * names another.
 */
public final class ModrinthClient {
    /**
     * One shared client for every call. NORMAL follows redirects except from HTTPS to HTTP, and
     * GameTest's gate relies on that when it answers 307.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final Gson GSON = new Gson();

    /**
     * Maps each hash Modrinth knows to its project's newest version for these loaders and game
     * versions; unknown hashes are absent.
     */
    public CompletableFuture<Map<String, ModrinthVersion>> latestByHashes(List<String> sha1s, List<String> loaders,
                                                                          List<String> gameVersions) {
        JsonObject body = new JsonObject();
        body.add("hashes", GSON.toJsonTree(sha1s));
        // The algorithm must match the hashes sent; HashUtil.sha1 gives lowercase hex SHA-1.
        body.addProperty("algorithm", "sha1");
        body.add("loaders", GSON.toJsonTree(loaders));
        body.add("game_versions", GSON.toJsonTree(gameVersions));
        var req = request("/version_files/update")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        return send(req, false).thenApply(json ->
                GSON.fromJson(json, new TypeToken<Map<String, ModrinthVersion>>() {}.getType()));
    }

    /**
     * The newest version of the project with this slug for these loaders and game versions; null
     * when it has none or there is no such project.
     */
    public CompletableFuture<ModrinthVersion> latestBySlug(String slug, List<String> loaders, List<String> gameVersions) {
        // Modrinth takes loaders and game versions as JSON arrays in the query, so ["fabric"] is
        // sent as %5B%22fabric%22%5D. The slug is encoded too, so a '/' or '?' in it can't change
        // the path.
        var req = request("/project/" + encode(slug) + "/version?loaders=" + encode(GSON.toJson(loaders))
                + "&game_versions=" + encode(GSON.toJson(gameVersions))).GET();
        // true: an unknown slug's 404 completes with null instead of failing.
        return send(req, true).thenApply(json -> {
            // json is null only after that 404.
            ModrinthVersion[] versions = json == null ? null : GSON.fromJson(json, ModrinthVersion[].class);
            // Modrinth lists versions newest first.
            return versions == null || versions.length == 0 ? null : versions[0];
        });
    }

    private static HttpRequest.Builder request(String path) {
        // Read on every request, so setting the property points the next call at another server
        // without a restart.
        String base = System.getProperty("modsupdater.modrinthApi", "https://api.modrinth.com/v2");
        return HttpRequest.newBuilder(URI.create(base + path))
                .header("User-Agent", "sample-author/modsupdater (code.example/sample-author/modsupdater)")
                .timeout(Duration.ofSeconds(30));
    }

    /** Completes with the body, or null on a 404 when notFoundIsNull; exceptionally on any other non-2xx. */
    private static CompletableFuture<String> send(HttpRequest.Builder builder, boolean notFoundIsNull) {
        HttpRequest req = builder.build();
        // Transport errors and the IllegalStateException below both complete the future
        // exceptionally; join() wraps them in CompletionException.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            int code = resp.statusCode();
            // The hash lookup passes false, so a 404 there fails like any other status.
            if (code == 404 && notFoundIsNull) return null;
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("Modrinth HTTP " + code + " for " + req.uri());
            }
            return resp.body();
        });
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
