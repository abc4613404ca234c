package net.minecraft.client.main;

import com.terraformersmc.modmenu.ModMenu;

import io.github.bridetec.modsupdater.UpdateChecker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stand-in for the game's launcher: loads the mods of a game directory, calls their client
 * entrypoints and ModMenu's part, opens the title screen, then takes one command a line from
 * standard input and prints the screen after each. Commands: {@code click <label>},
 * {@code row <n>}, {@code double <n>}, {@code pause}, {@code join}, {@code wait}, {@code quit}.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) command(line);
        Minecraft.getInstance().stop();
    }

    /** Sets up the game on this directory, as main does before reading commands; once per JVM. */
    public static String start(Path gameDir) {
        FabricLoader.getInstance().load(gameDir);
        // Only "client" entrypoints run here; Fabric runs the "main" entrypoints before them in a
        // real game.
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        ModMenu.start();
        Minecraft.getInstance().setScreen(new TitleScreen());
        return command("");
    }

    /** Runs one command, then the game's queued tasks and a tick; prints and returns what the console shows. */
    public static String command(String line) {
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
        try {
            run(line.trim());
            Minecraft mc = Minecraft.getInstance();
            mc.runTasks();
            Screen screen = mc.screen;
            if (screen == null) {
                System.out.println("=== (in game: type pause) ===");
            } else {
                // Only before-tick listeners run here; unlike the game, neither the screen's own
                // tick nor the after-tick listeners are called.
                for (ScreenEvents.BeforeTick l : ScreenEvents.beforeTick(screen).listeners()) l.beforeTick(screen);
                // The game draws every frame; this first one lets the screen update what it sets while drawing.
                screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                screen.extractRenderState(graphics, 0, 0, 0);
                System.out.println("=== " + screen.getTitle().getString() + " ===\n" + graphics);
            }
        } finally {
            System.setOut(console);
        }
        String text = shown.toString(StandardCharsets.UTF_8);
        console.print(text);
        return text;
    }

    private static void run(String line) {
        Minecraft mc = Minecraft.getInstance();
        String verb = line.split(" ", 2)[0];
        String arg = line.substring(verb.length()).trim();
        try {
            switch (verb) {
                case "" -> { }
                case "click" -> mc.screen.renderables.stream()
                        .filter(w -> w instanceof Button b && b.visible && b.active && b.getMessage().getString().startsWith(arg))
                        .map(w -> (Button) w).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no active button \"" + arg + "\""))
                        .onPress();
                case "row", "double" -> {
                    AbstractSelectionList<?> list = (AbstractSelectionList<?>) mc.screen.widgets.stream()
                            .filter(w -> w instanceof AbstractSelectionList).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("this screen has no list"));
                    var entry = list.children().get(Integer.parseInt(arg));
                    entry.mouseClicked(new MouseButtonEvent(entry.getContentX(), entry.getContentY(), 0), verb.equals("double"));
                }
                case "pause" -> mc.setScreen(new PauseScreen());
                // Listeners get null for the handler and sender, which Fabric passes on a real
                // join.
                case "join" -> ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(null, null, mc));
                case "wait" -> awaitChecksAndDownloads();
                default -> throw new IllegalArgumentException("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("! " + e.getMessage());
        }
    }

    /** Blocks until the mod's check and downloads and ModMenu's update checks have finished. */
    private static void awaitChecksAndDownloads() {
        UpdateChecker checker = UpdateChecker.get();
        // Callbacks run just after a state changes, so it must read finished on two polls in a row.
        for (int finished = 0; finished < 2; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean busy = checker.state() == UpdateChecker.State.RUNNING
                    || checker.downloadState() == UpdateChecker.DownloadState.RUNNING || ModMenu.checking();
            finished = busy ? 0 : finished + 1;
        }
    }
}
