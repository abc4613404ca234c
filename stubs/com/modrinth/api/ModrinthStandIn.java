/*
 * Serves a folder of published jars over HTTP on the loopback address and rescans it on every
 * request. It answers the hash-update, project-version and file-download paths. Any exception,
 * including a missing folder, becomes an HTTP 500 carrying the exception text.
 */
package com.modrinth.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Stand-in for the Modrinth API v2, which these machines can't reach. It serves a folder where
 * each {@code <folder>/<slug>/*.jar} is one published version of project {@code <slug>}: its
 * version number and game versions come from the jar's fabric.mod.json, its loader is fabric, and
 * the newest is the file modified last (ties by file name). The folder is read on every request.
 */
public final class ModrinthStandIn {
    private static final Gson GSON = new Gson();

    private record Published(String slug, Path file, String version, List<String> gameVersions,
                             Map<String, String> hashes, FileTime modified) {}

    private ModrinthStandIn() {}

    /** Arguments: the folder and the port. */
    public static void main(String[] args) throws IOException {
        String base = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Modrinth stand-in serving " + args[0] + ": start the game with -Dmodsupdater.modrinthApi=" + base);
    }

    /** Serves the folder on this port of the loopback address (0: any free one); returns the API's base address. */
    public static String start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        InetSocketAddress address = server.getAddress();
        String root = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, root);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return root + "/v2";
    }

    private static void handle(HttpExchange exchange, Path folder, String root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Published> all = scan(folder);
        if (path.equals("/v2/version_files/update") && exchange.getRequestMethod().equals("POST")) {
            JsonObject req = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String algorithm = req.get("algorithm").getAsString();
            List<?> loaders = GSON.fromJson(req.get("loaders"), List.class);
            List<?> gameVersions = GSON.fromJson(req.get("game_versions"), List.class);
            Map<String, Object> out = new HashMap<>();
            for (JsonElement hash : req.getAsJsonArray("hashes")) {
                all.stream().filter(p -> hash.getAsString().equalsIgnoreCase(p.hashes.get(algorithm))).findFirst()
                        .flatMap(known -> matching(all, known.slug, loaders, gameVersions).findFirst())
                        .ifPresent(newest -> out.put(hash.getAsString(), json(newest, root)));
            }
            replyJson(exchange, out);
        } else if (path.matches("/v2/project/[^/]+/version")) {
            String slug = path.split("/")[3];
            if (!Files.isDirectory(folder.resolve(slug))) {
                replyJson(exchange, Map.of("error", "not_found"), 404);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            replyJson(exchange, matching(all, slug, GSON.fromJson(query.get("loaders"), List.class),
                    GSON.fromJson(query.get("game_versions"), List.class)).map(p -> json(p, root)).toList());
        } else if (path.startsWith("/files/")) {
            String[] parts = path.split("/");
            Published file = all.stream().filter(p -> parts.length == 4 && p.slug.equals(parts[2])
                    && p.file.getFileName().toString().equals(parts[3])).findFirst().orElse(null);
            if (file == null) {
                replyJson(exchange, Map.of("error", "not_found"), 404);
            } else {
                reply(exchange, 200, "application/java-archive", Files.readAllBytes(file.file));
            }
        } else {
            replyJson(exchange, Map.of("error", "not_found"), 404);
        }
    }

    /** The project's versions for any of these loaders and game versions (no list: all), newest first. */
    private static Stream<Published> matching(List<Published> all, String slug, List<?> loaders, List<?> gameVersions) {
        // Every version counts as fabric, so a loader list that includes fabric matches all
        // versions and one that lacks it matches none. Modrinth itself filters by each version's
        // own loaders.
        return all.stream()
                .filter(p -> p.slug.equals(slug))
                .filter(p -> loaders == null || loaders.isEmpty() || loaders.contains("fabric"))
                .filter(p -> gameVersions == null || gameVersions.isEmpty()
                        || p.gameVersions.stream().anyMatch(gameVersions::contains))
                .sorted(Comparator.comparing(Published::modified)
                        .thenComparing(p -> p.file.getFileName().toString()).reversed());
    }

    private static List<Published> scan(Path folder) throws IOException {
        List<Published> out = new ArrayList<>();
        try (Stream<Path> projects = Files.list(folder)) {
            for (Path project : projects.filter(Files::isDirectory).toList()) {
                try (Stream<Path> jars = Files.list(project)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) {
                        out.add(read(project.getFileName().toString(), jar));
                    }
                }
            }
        }
        return out;
    }

    private static Published read(String slug, Path jar) throws IOException {
        JsonObject mod;
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("fabric.mod.json");
            if (entry == null) throw new IOException(jar + " has no fabric.mod.json");
            mod = JsonParser.parseReader(new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        List<String> gameVersions = new ArrayList<>();
        JsonElement minecraft = mod.has("depends") ? mod.getAsJsonObject("depends").get("minecraft") : null;
        if (minecraft != null && minecraft.isJsonArray()) minecraft.getAsJsonArray().forEach(v -> gameVersions.add(v.getAsString()));
        else if (minecraft != null) gameVersions.add(minecraft.getAsString());
        byte[] bytes = Files.readAllBytes(jar);
        return new Published(slug, jar, mod.get("version").getAsString(), gameVersions,
                Map.of("sha1", hex("SHA-1", bytes), "sha512", hex("SHA-512", bytes)), Files.getLastModifiedTime(jar));
    }

    private static Map<String, Object> json(Published p, String root) {
        String name = p.file.getFileName().toString();
        Map<String, Object> file = Map.of("url", root + "/files/" + p.slug + "/" + name, "filename", name,
                "primary", true, "hashes", p.hashes, "size", p.file.toFile().length());
        // project_id holds the slug here, while Modrinth returns the project's ID. Only a few
        // fields are sent, and Modrinth versions carry many more, such as id and name.
        return Map.of("project_id", p.slug,
                "version_number", p.version, "game_versions", p.gameVersions, "loaders", Set.of("fabric"),
                "files", List.of(file));
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void replyJson(HttpExchange exchange, Object body) throws IOException {
        replyJson(exchange, body, 200);
    }

    private static void replyJson(HttpExchange exchange, Object body, int status) throws IOException {
        reply(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
