/*
 * Client start-up: starts the shared update check, registers the title and pause screen button and
 * the ModMenu list hooks. On each server join it shows a toast once the check future completes
 * with at least one update. The toast work is handed to the client thread through client.execute,
 * because the future may complete on a background thread.
 */
package io.github.bridetec.modsupdater.client;

import io.github.bridetec.modsupdater.ModUpdates;
import io.github.bridetec.modsupdater.UpdateChecker;
import io.github.bridetec.modsupdater.client.screen.UpdatesScreen;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModUpdatesClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Fire-and-forget: start the check early; the toast popup handles
        // in-game notification.
        UpdateChecker.get().runIfIdle();
        UpdatesButtonInjector.register();
        ModsScreenIntegration.register();

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> showToastIfUpdates(client));
    }

    private static void showToastIfUpdates(Minecraft client) {
        UpdateChecker checker = UpdateChecker.get();
        // Called on every join. If the returned future is already complete, thenRun runs the
        // callback at once, so a toast appears on each join while the update list is non-empty.
        CompletableFuture<Void> pending = checker.runIfIdle();
        pending.thenRun(() -> client.execute(() -> {
            int count = checker.updates().size();
            // A count of zero means nothing to announce: no toast and no log line.
            if (count <= 0) return;

            Component title = Component.translatable("modsupdater.toast.title");
            Component body = Component.translatable("modsupdater.toast.body", count);
            SystemToast.add(client.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, body);
            ModUpdates.LOGGER.info("found {} mod update(s)", count);
        }));
    }

    public static void openUpdatesScreen(Screen previous) {
        // Replaces the current screen; previous is kept so UpdatesScreen can return to it on
        // close.
        Minecraft.getInstance().setScreen(new UpdatesScreen(previous));
    }
}
