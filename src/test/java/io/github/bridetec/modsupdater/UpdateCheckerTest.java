/*
 * Drives UpdateChecker against the one game TestGame starts per JVM, so checker state, staged
 * files and queued swaps carry over from test to test. For that reason each test first waits out
 * running work and reruns the check. Expected hashes come from the published jars through
 * HashUtil, the same SHA-1 the server reports for them.
 */
package io.github.bridetec.modsupdater;

import static io.github.bridetec.modsupdater.TestGame.API;
import static io.github.bridetec.modsupdater.TestGame.DIR;
import static io.github.bridetec.modsupdater.TestGame.MODS;
import static io.github.bridetec.modsupdater.TestGame.PUBLISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bridetec.modsupdater.util.HashUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

/** The check at start and the download, against the Modrinth stand-in. */
class UpdateCheckerTest {
    /**
     * The shared instance, the same one that checkedOnTitleScreen reruns.
     */
    private final UpdateChecker checker = UpdateChecker.get();

    @Test
    void checkFindsUpdatesByHashAndBySlugAndSkipsTheRest() throws Exception {
        TestGame.checkedOnTitleScreen();
        assertEquals(UpdateChecker.State.DONE, checker.state());
        List<ModUpdateInfo> updates = checker.updates();
        // Gamma is left out because its installed jar is already the newest published file. Delta
        // is left out because it has no project folder, so the server knows neither its hash nor
        // its slug. Beta's local jar has other content, so its SHA-1 matches no published file and
        // it can only be found by slug.
        assertEquals(List.of("alpha", "beta"), updates.stream().map(u -> u.modId).toList());

        ModUpdateInfo alpha = updates.get(0);
        // 1.1.0 wins because TestGame sets the modification time of alpha 1.0.0 to the epoch, and
        // the server ranks versions by modification time.
        assertEquals("1.0.0 1.1.0", alpha.currentVersion + " " + alpha.latestVersion);
        assertEquals(API.replace("/v2", "/files/alpha/alpha-1.1.0.jar"), alpha.downloadUrl);
        assertEquals("alpha-1.1.0.jar", alpha.filename);
        assertEquals(HashUtil.sha1(PUBLISHED.resolve("alpha/alpha-1.1.0.jar")), alpha.expectedSha1);
        assertEquals("https://modrinth.com/project/alpha", alpha.projectUrl());
        assertEquals(MODS.resolve("alpha-1.0.0.jar"), alpha.localFile);

        ModUpdateInfo beta = updates.get(1);
        assertEquals("1.0.0 2.0.0 beta-2.0.0.jar", beta.currentVersion + " " + beta.latestVersion + " " + beta.filename);
        assertEquals(HashUtil.sha1(PUBLISHED.resolve("beta/beta-2.0.0.jar")), beta.expectedSha1);
    }

    @Test
    void checkFailsWithTheMessageWhenModrinthAnswers500() throws Exception {
        TestGame.checkedOnTitleScreen();
        // Listing the missing folder throws, and the server answers that with HTTP 500.
        // ModrinthClient turns the 500 into an exceptional future, so join throws
        // CompletionException. withModrinth then restores the shared address.
        TestGame.withModrinth(DIR.resolve("no-such-folder"),
                () -> assertThrows(CompletionException.class, () -> checker.runIfIdle().join()));
        assertEquals(UpdateChecker.State.FAILED, checker.state());
        assertTrue(checker.lastError().contains("hash lookup failed") && checker.lastError().contains("HTTP 500"),
                checker.lastError());
    }

    @Test
    void downloadAllStagesVerifiedFilesAndQueuesTheirSwaps() throws Exception {
        TestGame.checkedOnTitleScreen();
        checker.downloadAll().join();
        assertEquals(UpdateChecker.DownloadState.DONE, checker.downloadState());
        // Both updates, alpha and beta, are fetched.
        assertEquals(2, checker.downloadedCount());
        Path staged = DIR.resolve(".modsupdater-staging/alpha-1.1.0.jar");
        assertEquals(HashUtil.sha1(PUBLISHED.resolve("alpha/alpha-1.1.0.jar")), HashUtil.sha1(staged));
        assertTrue(UpdateApplier.pending().contains(new UpdateApplier.StagedSwap(
                staged, MODS.resolve("alpha-1.1.0.jar"), MODS.resolve("alpha-1.0.0.jar"))));
    }

    @Test
    void downloadRefusesAWrongHashAndAFileNameOutsideTheFolder() throws Exception {
        TestGame.checkedOnTitleScreen();
        ModUpdateInfo alpha = checker.updateFor("alpha");
        ModUpdateInfo corrupt = new ModUpdateInfo("alpha", "ALPHA", "1.0.0", "1.1.0", "alpha", alpha.downloadUrl,
                "corrupt.jar", "0000000000000000000000000000000000000000", alpha.localFile);
        // The served alpha 1.1.0 bytes don't hash to the given value, so the download fails and
        // the state becomes FAILED.
        assertThrows(CompletionException.class, () -> checker.downloadOne(corrupt).join());
        assertEquals(UpdateChecker.DownloadState.FAILED, checker.downloadState());
        assertTrue(checker.lastDownloadError().contains("sha1 mismatch for corrupt.jar"), checker.lastDownloadError());
        assertFalse(TestGame.list(DIR.resolve(".modsupdater-staging")).contains("corrupt.jar"));

        ModUpdateInfo escaping = new ModUpdateInfo("alpha", "ALPHA", "1.0.0", "1.1.0", "alpha", alpha.downloadUrl,
                "../escaped.jar", alpha.expectedSha1, alpha.localFile);
        assertThrows(CompletionException.class, () -> checker.downloadOne(escaping).join());
        assertTrue(checker.lastDownloadError().contains("points outside"), checker.lastDownloadError());
        assertFalse(Files.exists(DIR.resolve("escaped.jar")));
    }
}
