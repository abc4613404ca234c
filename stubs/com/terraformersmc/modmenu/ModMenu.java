package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.api.UpdateInfo;
import com.terraformersmc.modmenu.gui.ModsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for ModMenu's own part: the "modmenu" entrypoints by mod id, the update checks they
 * provide run all at once in the background, and a "Mods" button on the title screen.
 */
public final class ModMenu {
    public static final Map<String, ModMenuApi> APIS = new ConcurrentHashMap<>();
    public static final Map<String, UpdateInfo> UPDATES = new ConcurrentHashMap<>();
    private static final List<CompletableFuture<Void>> CHECKS = new ArrayList<>();
    private static final Executor CHECK_THREADS = task -> {
        Thread thread = new Thread(task, "modmenu-update-checker");
        thread.setDaemon(true);
        thread.start();
    };

    private ModMenu() {}

    public static synchronized void start() {
        for (EntrypointContainer<ModMenuApi> c : FabricLoader.getInstance()
                .getEntrypointContainers("modmenu", ModMenuApi.class)) {
            APIS.put(c.getProvider().getMetadata().getId(), c.getEntrypoint());
            c.getEntrypoint().getProvidedUpdateCheckers().forEach((modId, checker) ->
                    CHECKS.add(CompletableFuture.runAsync(() -> {
                        UpdateInfo info = checker.checkForUpdates();
                        if (info != null && info.isUpdateAvailable()) UPDATES.put(modId, info);
                    }, CHECK_THREADS)));
        }
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof TitleScreen) {
                Screens.getWidgets(screen).add(Button.builder(Component.literal("Mods"),
                        b -> client.setScreen(new ModsScreen(screen))).pos(w / 2 - 100, 108).size(200, 20).build());
            }
        });
    }

    public static synchronized boolean checking() {
        return CHECKS.stream().anyMatch(f -> !f.isDone());
    }
}
