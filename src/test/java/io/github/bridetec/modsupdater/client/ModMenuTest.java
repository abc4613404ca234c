/*
 * Plays the Mods screen of the shared game and selects mods by their index in FabricLoader's mod
 * list through row. UpdateApplier's queue is shared with other tests, so the last test counts from
 * the queue's size at its start.
 */
package io.github.bridetec.modsupdater.client;

import static io.github.bridetec.modsupdater.TestGame.MODS;
import static io.github.bridetec.modsupdater.TestGame.play;
import static io.github.bridetec.modsupdater.TestGame.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.bridetec.modsupdater.TestGame;
import io.github.bridetec.modsupdater.UpdateApplier;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The config screen, update checkers and Mods-screen button, inside ModMenu's stand-in. */
class ModMenuTest {
    @Test
    void configureOpensTheUpdatesScreenAndDoneReturnsToTheModsScreen() {
        TestGame.checkedOnTitleScreen();
        play("click Mods", "row " + row("modsupdater"));
        assertTrue(play("click Configure").startsWith("=== Mod Updates ==="));
        assertTrue(play("click Done").startsWith("=== Mods ==="));
    }

    @Test
    void checkersReportTheUpdateOfAModThatHasOneAndNothingElse() {
        TestGame.checkedOnTitleScreen();
        String alpha = play("click Mods", "row " + row("alpha"));
        assertTrue(alpha.contains("Update available: 1.0.0 → 1.1.0\nDownload: https://modrinth.com/project/alpha\n"
                + "Channel: RELEASE"), alpha);
        // Gamma's installed jar is the newest published one, so its checker reports nothing.
        assertFalse(play("row " + row("gamma")).contains("Update available"));
    }

    @Test
    void modsScreenButtonDownloadsAndQueuesTheSelectedModsUpdate() {
        TestGame.checkedOnTitleScreen();
        // Delta has no project, so it gets no Update button.
        assertFalse(play("click Mods", "row " + row("delta")).contains("[Update"));
        assertTrue(play("row " + row("alpha")).contains("[Update 1.0.0 → 1.1.0]"));
        // Other tests may already have queued swaps, so the new one is expected at index queued,
        // after them.
        int queued = UpdateApplier.pending().size();
        play("click Update 1.0.0", "wait");
        List<UpdateApplier.StagedSwap> pending = UpdateApplier.pending();
        assertEquals(queued + 1, pending.size());
        assertEquals(MODS.resolve("alpha-1.0.0.jar"), pending.get(queued).oldJar());
        assertEquals(MODS.resolve("alpha-1.1.0.jar"), pending.get(queued).destJar());
    }
}
