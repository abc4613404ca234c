package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API's screen helpers. */
public final class Screens {
    private Screens() {}

    /** The screen's drawn widgets; what is added here is drawn and can be pressed. */
    public static List<Object> getWidgets(Screen screen) {
        return screen.renderables;
    }
}
