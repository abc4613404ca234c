/*
 * Plays the shared game through text commands, each of which returns the console view.
 * withModrinth and withModrinthApi swap the Modrinth address for a while and restore the shared
 * one afterwards. One test starts a second game in a child JVM so that it can exit.
 */
package io.github.bridetec.modsupdater.client;

import static io.github.bridetec.modsupdater.TestGame.DIR;
import static io.github.bridetec.modsupdater.TestGame.PUBLISHED;
import static io.github.bridetec.modsupdater.TestGame.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bridetec.modsupdater.TestGame;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The Updates button and screen, applying on exit and the toast on join, played through the game's
 * stand-in as a player does.
 */
class GameTest {
    @Test
    void titleAndPauseScreensCarryTheUpdatesButtonWithItsCount() {
        TestGame.checkedOnTitleScreen();
        // The count of 2 is alpha and beta.
        assertTrue(play("").contains("[Updates (2)]"));
        assertTrue(play("pause").contains("[Updates (2)]"));
        assertTrue(play("click Updates").startsWith("=== Mod Updates ==="));
    }

    @Test
    void updatesScreenShowsTheCheckAndItsRowsAndOpensTheProjectPage() throws Exception {
        // empty-modrinth exists but holds no projects, so the server finds no hash and answers
        // each slug with 404, which leaves nothing to update.
        TestGame.withModrinth(DIR.resolve("empty-modrinth"), () -> {
            TestGame.checkedOnTitleScreen();
            String upToDate = play("click Updates");
            assertTrue(upToDate.contains("All mods are up to date") && upToDate.contains("[Download] (inactive)"), upToDate);
        });
        // By now withModrinth has restored the shared address, so Refresh finds both updates
        // again.
        String found = play("click Refresh", "wait");
        assertTrue(found.contains("2 updates found\n")
                && found.contains("row 0  ALPHA\n1.0.0 → 1.1.0\nrow 1  BETA\n1.0.0 → 2.0.0"), found);
        assertTrue(found.contains("[Refresh]  [Download]  [Done]"), found);

        assertTrue(play("double 0").contains("https://modrinth.com/project/alpha\n[Yes]  [No]"));
        String opened = play("click Yes");
        assertTrue(opened.startsWith("Opening in browser: https://modrinth.com/project/alpha\n=== Mod Updates ==="), opened);
        assertTrue(play("double 1", "click No").startsWith("=== Mod Updates ==="));
        assertTrue(play("click Done").startsWith("=== Minecraft ==="));
    }

    @Test
    void updatesScreenOpenedDuringACheckListsItsRowsWhenTheCheckEnds() throws Exception {
        TestGame.checkedOnTitleScreen();
        // Modrinth's answers are held back until the screen is open.
        CountDownLatch held = new CountDownLatch(1);
        // The gate holds every request until the latch is released, then answers 307 to the same
        // path on the shared server. ModrinthClient's HttpClient follows redirects, and a 307
        // keeps the POST body, so the check completes once the latch is released.
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Location", TestGame.API.replace("/v2", "") + exchange.getRequestURI());
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        gate.start();
        try {
            TestGame.withModrinthApi("http://127.0.0.1:" + gate.getAddress().getPort() + "/v2", () -> {
                // The screen is opened while the check is still held at the gate.
                assertTrue(play("join", "pause", "click Updates").contains("Checking Modrinth..."));
                held.countDown();
                String found = play("wait");
                // The screen stays open through the wait, so it must fill in its rows without
                // being reopened.
                assertTrue(found.contains("2 updates found\n") && found.contains("row 1  BETA"), found);
            });
        } finally {
            // Stopping the gate in finally frees the port even when an assertion fails.
            gate.stop(0);
        }
        play("click Done", "click Back to Game");
    }

    @Test
    void downloadedUpdatesReplaceTheOldJarsOnceTheGameHasExited() throws Exception {
        Path game = DIR.resolve("exiting-game");
        Files.createDirectories(game.resolve("mods"));
        Files.copy(PUBLISHED.resolve("alpha/alpha-1.0.0.jar"), game.resolve("mods/alpha-1.0.0.jar"));
        // The child runs the same java and classpath with only alpha 1.0.0 in its mods folder, so
        // it finds exactly one update.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dmodsupdater.modrinthApi=" + TestGame.API,
                "net.minecraft.client.main.Main", game.toString()).redirectErrorStream(true).start();
        process.getOutputStream().write("wait\nclick Updates\nclick Download\nwait\nquit\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // The output is read to its end before waitFor, so the child never stalls on a full pipe.
        String shown = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(shown.contains("1 updates will apply when the game restarts"), shown);
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the folder holds only
        // alpha-1.1.0.jar. That listing means the old jar is gone and the new one is in place.
        for (int i = 0; i < 100 && !TestGame.list(game.resolve("mods")).equals("alpha-1.1.0.jar"); i++) Thread.sleep(100);
        assertEquals("alpha-1.1.0.jar", TestGame.list(game.resolve("mods")));
    }

    @Test
    void joiningShowsAToastOnlyWhenUpdatesExist() throws Exception {
        TestGame.checkedOnTitleScreen();
        assertTrue(play("join", "wait").contains("Toast: Mod updates - 2 updates available"));
        // This second join runs with the empty folder served, where there are no updates.
        TestGame.withModrinth(DIR.resolve("empty-modrinth"), () -> assertFalse(play("join", "wait").contains("Toast")));
    }
}
