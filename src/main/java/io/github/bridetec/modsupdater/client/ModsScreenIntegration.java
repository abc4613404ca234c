/*
 * Adds a per-mod update button to ModMenu's mod list screen. After any screen initialises, its
 * class is compared with ModsScreen, which is loaded by name. On a match, a hidden button is
 * added, and a before-tick hook recomputes the button's visibility, enabled state and label from
 * the shared checker. The selected mod's id is read through three reflective steps: the screen's
 * selected field, that entry's mod field, then getId. Pressing the button hands that mod's pending
 * update to the checker's downloadOne.
 */
package io.github.bridetec.modsupdater.client;

import io.github.bridetec.modsupdater.ModUpdateInfo;
import io.github.bridetec.modsupdater.ModUpdates;
import io.github.bridetec.modsupdater.UpdateChecker;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * ModMenu integration. Reflects into {@code ModsScreen} so we don't need a
 * compile-time dep on its internals.
 *
 * <p>The button's visibility, label, and active state are computed every
 * tick from {@code UpdateChecker}.</p>
 *
 * <p>Reflection members are cached on first use; if {@code ModsScreen} is
 * missing the integration is disabled quietly, and other reflection
 * failures are logged and treated as "no mod selected".</p>
 */
public final class ModsScreenIntegration {
    private ModsScreenIntegration() {}

    private static final String MODS_SCREEN_FQN = "com.terraformersmc.modmenu.gui.ModsScreen";

    private static Class<?> modsScreenClass;
    private static Field selectedField;
    private static Field modField;
    /**
     * Set once ModsScreen cannot be found; from then on every screen is skipped without another
     * lookup.
     */
    private static boolean reflectionFailed;

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!isModsScreen(screen)) return;
            attach(screen);
        });
    }

    private static boolean isModsScreen(Screen screen) {
        if (reflectionFailed) return false;
        try {
            if (modsScreenClass == null) {
                // Passing false loads the class without running its static initialisers; it is
                // only needed for the isInstance test.
                modsScreenClass = Class.forName(MODS_SCREEN_FQN, false,
                        ModsScreenIntegration.class.getClassLoader());
            }
            return modsScreenClass.isInstance(screen);
        } catch (ClassNotFoundException e) {
            reflectionFailed = true;
            return false;
        }
    }

    private static void attach(Screen modsScreen) {
        // Centred horizontally: x = width / 2 - 100 with width 200. For example, a 640-wide screen
        // places it from x 220 to 420, 8 pixels from the top.
        Button button = Button.builder(
                        Component.translatable("modsupdater.modmenu.updateButton"),
                        b -> onPress(modsScreen))
                .pos(modsScreen.width / 2 - 100, 8)
                .size(200, 20)
                .tooltip(Tooltip.create(Component.translatable("modsupdater.modmenu.updateButton.tooltip")))
                .build();
        // Hide until we know the selected mod has a pending update.
        button.visible = false;

        // Adding to the list from Screens.getWidgets makes the button render and take clicks like
        // the screen's own widgets; a new button is built on each AFTER_INIT of the screen.
        Screens.getWidgets(modsScreen).add(button);

        // The hook is registered on this screen instance only. The selection is re-read every tick
        // because the user can change it at any time.
        ScreenEvents.beforeTick(modsScreen).register(s -> refreshState(s, button));
    }

    private static void refreshState(Screen modsScreen, Button button) {
        String id = selectedModId(modsScreen);
        // No selection and no pending update both leave info null, which hides the button.
        ModUpdateInfo info = id == null ? null : UpdateChecker.get().updateFor(id);
        boolean running = UpdateChecker.get().downloadState() == UpdateChecker.DownloadState.RUNNING;
        button.visible = info != null;
        // Shown but disabled during any download, not only this mod's, because the checker has a
        // single download state.
        button.active = info != null && !running;
        // The label is only set while the button is visible; a hidden button keeps its last text.
        if (info != null) {
            Component label = running
                    ? Component.translatable("modsupdater.modmenu.updateButton.downloading")
                    : Component.translatable("modsupdater.modmenu.updateButton.versioned",
                            info.currentVersion, info.latestVersion);
            button.setMessage(label);
        }
    }

    private static void onPress(Screen modsScreen) {
        String id = selectedModId(modsScreen);
        // Re-reads the selection and update at press time rather than using the last tick's
        // result, so a press always acts on the current mod. Missing data makes the press a no-op.
        if (id == null) return;
        ModUpdateInfo info = UpdateChecker.get().updateFor(id);
        if (info == null) return;
        UpdateChecker.get().downloadOne(info);
    }

    private static String selectedModId(Screen modsScreen) {
        try {
            if (selectedField == null) {
                // modsScreenClass is non-null here because attach only runs after isModsScreen has
                // matched.
                selectedField = modsScreenClass.getDeclaredField("selected");
                selectedField.setAccessible(true);
            }
            Object entry = selectedField.get(modsScreen);
            if (entry == null) return null;

            if (modField == null) {
                // The field is looked up on the first entry's runtime class and reused for every
                // later entry.
                modField = entry.getClass().getDeclaredField("mod");
                modField.setAccessible(true);
            }
            Object mod = modField.get(entry);
            if (mod == null) return null;

            // getMethod only finds public methods. The result is converted with toString, and a
            // null id stays null.
            Object id = mod.getClass().getMethod("getId").invoke(mod);
            return id == null ? null : id.toString();
        } catch (Exception e) {
            // A missing field or method, or any other exception, ends here and hides the button on
            // that tick.
            ModUpdates.LOGGER.debug("ModsScreen reflection failed: {}", e.toString());
            return null;
        }
    }
}
