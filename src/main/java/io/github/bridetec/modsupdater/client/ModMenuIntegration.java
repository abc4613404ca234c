/*
 * Connects this mod to ModMenu. The mod's config entry opens UpdatesScreen, and every mod Fabric
 * has loaded gets an update checker keyed by its metadata id. Each checker waits on the future
 * returned by the shared checker's runIfIdle. It then looks up its own id in the shared updates
 * list and wraps the first match as ModMenu update info. A failed wait or no match yields null.
 * The wrapped info always reports an available update on the release channel, with the project URL
 * as the download link.
 */
package io.github.bridetec.modsupdater.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.api.UpdateChannel;
import com.terraformersmc.modmenu.api.UpdateChecker;
import com.terraformersmc.modmenu.api.UpdateInfo;

import io.github.bridetec.modsupdater.ModUpdateInfo;
import io.github.bridetec.modsupdater.ModUpdates;
import io.github.bridetec.modsupdater.client.screen.UpdatesScreen;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;

/**
 * ModMenu entrypoint. Uses the updates screen as the config screen and
 * provides one update checker per loaded mod, all backed by the shared
 * {@code io.github.bridetec.modsupdater.UpdateChecker} scan.
 *
 * <p>{@link ModrinthBackedChecker#checkForUpdates()} blocks until the shared
 * scan is done, then reports whatever it found for its mod.</p>
 */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference works as a factory because UpdatesScreen takes the parent
        // screen as its only argument, and closing it returns to the screen ModMenu passed in.
        return UpdatesScreen::new;
    }

    @Override
    public Map<String, UpdateChecker> getProvidedUpdateCheckers() {
        // getAllMods is not filtered, so every loaded mod gets a checker, this mod included.
        Map<String, UpdateChecker> out = new HashMap<>();
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            String id = container.getMetadata().getId();
            out.put(id, new ModrinthBackedChecker(id));
        }
        ModUpdates.LOGGER.info("registered {} provided update checkers with ModMenu", out.size());
        return out;
    }

    private static final class ModrinthBackedChecker implements UpdateChecker {
        private final String modId;

        ModrinthBackedChecker(String modId) {
            this.modId = modId;
        }

        @Override
        public UpdateInfo checkForUpdates() {
            // Blocks until the shared scan has finished.
            io.github.bridetec.modsupdater.UpdateChecker checker = io.github.bridetec.modsupdater.UpdateChecker.get();
            try {
                // join throws CompletionException if the scan failed, or CancellationException if
                // it was cancelled; both land in the catch and are reported to ModMenu as no
                // update for this mod.
                checker.runIfIdle().join();
            } catch (Exception e) {
                ModUpdates.LOGGER.debug("modmenu check for {} failed: {}", modId, e.toString());
                return null;
            }
            // Linear scan over the shared list. Only the first entry whose modId equals this
            // checker's id is reported, and later duplicates are ignored. modId is the receiver of
            // equals, so a null info.modId simply does not match.
            for (ModUpdateInfo info : checker.updates()) {
                if (!modId.equals(info.modId)) continue;
                ModUpdates.LOGGER.info("modmenu reporting update for {}: {} -> {}",
                        modId, info.currentVersion, info.latestVersion);
                return new ModrinthUpdateInfo(info);
            }
            // No entry for this mod, so it returns null, the same result as the failure path.
            return null;
        }
    }

    private static final class ModrinthUpdateInfo implements UpdateInfo {
        private final ModUpdateInfo info;

        ModrinthUpdateInfo(ModUpdateInfo info) {
            this.info = info;
        }

        @Override
        public boolean isUpdateAvailable() {
            // Always true, because an instance is only built for a matching entry found in the
            // updates list.
            return true;
        }

        @Override
        public Component getUpdateMessage() {
            // The translation gets two arguments in order: the installed version, then the newest
            // one, e.g. 1.0.0 and 1.1.0.
            return Component.translatable(
                    "modsupdater.modmenu.updateMessage",
                    info.currentVersion, info.latestVersion);
        }

        @Override
        public String getDownloadLink() {
            // Passed through as is; UpdatesList treats projectUrl as possibly null, so the link
            // may be absent.
            return info.projectUrl();
        }

        @Override
        public UpdateChannel getUpdateChannel() {
            // Every reported update is labelled a release, whatever the version string says.
            return UpdateChannel.RELEASE;
        }
    }
}
