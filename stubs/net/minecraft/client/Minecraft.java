package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Minecraft's client: holds the open screen and the tasks queued for the game's
 * thread, which the launcher (main.Main) runs after each command.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ToastManager toastManager = new ToastManager();
    public final Font font = new Font();
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens the screen at the game's scaled size; null returns to the game world. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) return;
        // The size is fixed at 427 by 240; Minecraft uses the window's scaled size.
        screen.init(this, 427, 240);
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(this, screen, screen.width, screen.height);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling thread, which the launcher makes the game's. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    /** Closes the game; the JVM exits normally, running its shutdown hooks. */
    public void stop() {
        System.exit(0);
    }
}
