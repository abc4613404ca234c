package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API's screen events: after a screen's init, and before each tick of one screen. */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, Event<BeforeTick>> BEFORE_TICK = new WeakHashMap<>();

    private ScreenEvents() {}

    public static synchronized Event<BeforeTick> beforeTick(Screen screen) {
        return BEFORE_TICK.computeIfAbsent(screen, s -> new Event<>());
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface BeforeTick {
        void beforeTick(Screen screen);
    }
}
