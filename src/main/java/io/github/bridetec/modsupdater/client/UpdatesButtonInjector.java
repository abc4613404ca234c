/*
 * Places an Updates button in the top-right corner of the title and pause screens. It opens
 * UpdatesScreen with the current screen as the one to return to. The label includes the pending
 * update count when the shared list is non-empty.
 */
package io.github.bridetec.modsupdater.client;

import io.github.bridetec.modsupdater.UpdateChecker;
import io.github.bridetec.modsupdater.client.screen.UpdatesScreen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Adds an "Updates" button to the title and pause screens.
 */
public final class UpdatesButtonInjector {
    private UpdatesButtonInjector() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // instanceof also matches subclasses of these two screens.
            if (screen instanceof TitleScreen || screen instanceof PauseScreen) {
                addButton(screen);
            }
        });
    }

    /**
     * x = width - 104 with width 100 leaves a 4-pixel right margin, e.g. 536 to 636 on a 640-wide
     * screen.
     */
    private static void addButton(Screen screen) {
        Button button = Button.builder(buttonLabel(), b ->
                        Minecraft.getInstance().setScreen(new UpdatesScreen(screen)))
                .pos(screen.width - 104, 4)
                .size(100, 20)
                .tooltip(Tooltip.create(Component.translatable("modsupdater.button.tooltip")))
                .build();
        Screens.getWidgets(screen).add(button);
    }

    /**
     * Called once at AFTER_INIT, the result is baked into the button's
     * initial message.
     */
    private static Component buttonLabel() {
        // A check that finishes after init only shows in the label once the screen is initialised
        // again.
        int n = UpdateChecker.get().updates().size();
        Component base = Component.translatable("modsupdater.button.label");
        if (n > 0) {
            // The translation gets the plain label and the count, e.g. the label plus 3 for three
            // updates; a count of zero falls through to the bare label.
            return Component.translatable("modsupdater.button.labelWithCount", base, n);
        }
        return base;
    }
}
