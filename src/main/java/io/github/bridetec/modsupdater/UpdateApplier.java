/*
 * Queues jar replacements and carries them out after the game exits. Callers add swaps through
 * enqueueSwap, which on first use registers one JVM shutdown hook. When the JVM shuts down, the
 * hook copies the queue under the class lock and, if anything is queued, writes a batch or shell
 * script into the staging folder and starts it as a separate process. The script polls until the
 * game's process id is gone, then for each swap deletes the old jar, clears the destination and
 * moves the staged jar into place. The queue is never emptied, so it only grows for the life of
 * the JVM.
 */
package io.github.bridetec.modsupdater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

public final class UpdateApplier {

    /**
     * One queued replacement: the downloaded file in staging, the path it should end up at, and
     * the scanned jar that must be removed. destJar and oldJar may be the same path.
     */
    public record StagedSwap(Path stagedJar, Path destJar, Path oldJar) {}

    // Holds pending swaps for the shutdown hook; a copy is exposed via pending().
    private static final List<StagedSwap> SWAPS = new ArrayList<>();
    /**
     * Set once under the class lock, so repeated enqueues register a single hook. Swaps added
     * later still get applied, because the hook reads SWAPS only at shutdown.
     */
    private static volatile boolean hookInstalled = false;

    private UpdateApplier() {}

    public static synchronized void enqueueSwap(Path stagedJar, Path destJar, Path oldJar) {
        SWAPS.add(new StagedSwap(stagedJar, destJar, oldJar));
        ensureHookInstalled();
    }

    /**
     * Returns an unmodifiable snapshot, so callers can't change the queue that the hook will read.
     */
    public static synchronized List<StagedSwap> pending() {
        return List.copyOf(SWAPS);
    }

    private static synchronized void ensureHookInstalled() {
        if (hookInstalled) return;
        hookInstalled = true;
        Runtime.getRuntime().addShutdownHook(new Thread(UpdateApplier::onShutdown, "modsupdater-applier-hook"));
    }

    private static void onShutdown() {
        // We're now in JVM shutdown. Snapshot the swap list and spawn the
        // applier script. Only IOExceptions from spawning are swallowed.
        List<StagedSwap> swaps;
        // Copied under the same lock that enqueueSwap uses, so a swap added at the same moment is
        // either wholly in this run or wholly out of it.
        synchronized (UpdateApplier.class) {
            swaps = new ArrayList<>(SWAPS);
        }
        // With nothing queued, no script is written and no process is started.
        if (swaps.isEmpty()) return;
        try {
            spawnApplier(swaps);
        } catch (IOException e) {
            // Dump the error to a file next to the staged jars.
            try {
                // The error text goes to apply-error.txt in the staging folder, replacing any
                // earlier one. If this write fails as well, the failure is dropped.
                Path errFile = FabricLoader.getInstance().getGameDir()
                        .resolve(".modsupdater-staging").resolve("apply-error.txt");
                Files.writeString(errFile, e.toString(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException ignored) {}
        }
    }

    private static void spawnApplier(List<StagedSwap> swaps) throws IOException {
        Path stagingDir = UpdateDownloader.stagingDir();
        // The script waits on this process id, so the jars are not touched until the game process
        // has ended.
        long pid = ProcessHandle.current().pid();

        // Any os.name that contains "win" selects the batch script; every other platform gets a
        // POSIX sh script.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        ProcessBuilder pb;
        if (windows) {
            Path scriptPath = stagingDir.resolve("apply.bat");
            Files.writeString(scriptPath, buildBatScript(pid, swaps),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // `start "" /B` detaches from the JVM's console and survives its exit.
            pb = new ProcessBuilder("cmd.exe", "/c", "start", "\"\"", "/B",
                    scriptPath.toAbsolutePath().toString());
        } else {
            Path scriptPath = stagingDir.resolve("apply.sh");
            Files.writeString(scriptPath, buildShScript(pid, swaps),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The result of setExecutable is ignored; the script is launched through /bin/sh with
            // its path as the argument.
            scriptPath.toFile().setExecutable(true);
            pb = new ProcessBuilder("/bin/sh", scriptPath.toAbsolutePath().toString());
        }
        // Detach from our streams so the script outlives the JVM.
        Path log = stagingDir.resolve("apply.log");
        // Output and errors of the script both go to apply.log in the staging folder, which is
        // overwritten on each run.
        pb.redirectOutput(log.toFile());
        pb.redirectErrorStream(true);
        // The Process handle is neither kept nor waited on; the hook returns right after the
        // start.
        pb.start();
    }

    private static String buildBatScript(long pid, List<StagedSwap> swaps) {
        StringBuilder sb = new StringBuilder();
        sb.append("@echo off\r\n");
        // Switches the console to the UTF-8 code page, matching the encoding the script file was
        // written in, so non-ASCII paths stay intact.
        sb.append("chcp 65001 >NUL\r\n");
        sb.append("setlocal\r\n");
        sb.append("set PID=").append(pid).append("\r\n");
        sb.append("echo Waiting for PID %PID% to exit...\r\n");
        sb.append(":wait\r\n");
        // find succeeds (errorlevel 0) only while tasklist still lists the PID. In that case the
        // block below sleeps one second and checks again, until the game process is gone.
        sb.append("tasklist /FI \"PID eq %PID%\" 2>NUL | find \"%PID%\" >NUL\r\n");
        sb.append("if not errorlevel 1 (\r\n");
        sb.append("  timeout /t 1 /nobreak >NUL\r\n");
        sb.append("  goto wait\r\n");
        sb.append(")\r\n");
        sb.append("echo Game closed, applying updates...\r\n");
        for (StagedSwap s : swaps) {
            String src = quoteWin(s.stagedJar.toAbsolutePath().toString());
            String dst = quoteWin(s.destJar.toAbsolutePath().toString());
            String oldJar = quoteWin(s.oldJar.toAbsolutePath().toString());
            // Delete the original file path we scanned, so old and new
            // versions don't both end up in mods/.
            sb.append("if exist ").append(oldJar).append(" del /f /q ").append(oldJar).append("\r\n");
            // Also remove a pre-existing dst if it differs from oldJar.
            if (!s.destJar.equals(s.oldJar)) {
                // Example: with oldJar mods/sodium-0.5.jar and dest mods/sodium-0.6.jar, the
                // script deletes 0.5, then deletes any existing 0.6, and then moves the staged 0.6
                // in.
                sb.append("if exist ").append(dst).append(" del /f /q ").append(dst).append("\r\n");
            }
            // The move comes last, after both deletes, so the target name is free when it runs.
            sb.append("move /y ").append(src).append(" ").append(dst).append("\r\n");
        }
        sb.append("echo Done.\r\n");
        sb.append("endlocal\r\n");
        return sb.toString();
    }

    private static String buildShScript(long pid, List<StagedSwap> swaps) {
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/sh\n");
        sb.append("PID=").append(pid).append("\n");
        sb.append("echo \"Waiting for PID $PID to exit...\"\n");
        // kill -0 sends no signal and only tests whether the process exists, so this loop polls
        // once a second until the game has exited.
        sb.append("while kill -0 \"$PID\" 2>/dev/null; do sleep 1; done\n");
        sb.append("echo 'Game closed, applying updates...'\n");
        for (StagedSwap s : swaps) {
            String src = quoteSh(s.stagedJar.toAbsolutePath().toString());
            String dst = quoteSh(s.destJar.toAbsolutePath().toString());
            String oldJar = quoteSh(s.oldJar.toAbsolutePath().toString());
            // See buildBatScript: always remove the original scanned file.
            sb.append("rm -f ").append(oldJar).append("\n");
            // The second rm runs only when the destination name differs from the scanned jar;
            // otherwise the rm above has already cleared it.
            if (!s.destJar.equals(s.oldJar)) {
                sb.append("rm -f ").append(dst).append("\n");
            }
            // mv -f overwrites without asking, so the script never stops to prompt.
            sb.append("mv -f ").append(src).append(" ").append(dst).append("\n");
        }
        sb.append("echo Done.\n");
        return sb.toString();
    }

    private static String quoteWin(String s) {
        // Wraps the path in double quotes and puts a backslash before each embedded double quote.
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }

    private static String quoteSh(String s) {
        // Single-quotes the path and turns each embedded ' into '\'' (close the quote, add an
        // escaped quote, reopen), so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
