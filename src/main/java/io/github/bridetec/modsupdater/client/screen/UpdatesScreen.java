/*
 * Full-screen view of the shared update check. It shows a header with the check state, an optional
 * second line with the download state, the list of pending updates, and Refresh, Download and Done
 * buttons. All state lives in the UpdateChecker singleton, and the screen polls it every frame. It
 * updates button states each frame and reloads the list whenever the checker's lastRunMillis
 * differs from the value saved at the last reload. Done returns to the screen this one was opened
 * from.
 */
package io.github.bridetec.modsupdater.client.screen;

import io.github.bridetec.modsupdater.ModUpdateInfo;
import io.github.bridetec.modsupdater.UpdateChecker;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class UpdatesScreen extends Screen {
    private final Screen previous;
    private UpdatesList list;
    private Button refreshButton;
    private Button downloadButton;
    private Button closeButton;
    /** lastRunMillis of the check whose updates the list shows. */
    private long listedRunMillis;

    public UpdatesScreen(Screen previous) {
        super(Component.translatable("modsupdater.screen.title"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        // Two text lines plus 8 pixels of padding; with a line height of 9, rows are 26 pixels
        // tall.
        int rowHeight = font.lineHeight * 2 + 8;
        // The list starts at y 32 and is height - 64 tall, leaving 32 pixels above for the header
        // and 32 below for the button row at height - 28.
        list = new UpdatesList(minecraft, width, height - 64, 32, rowHeight);
        // Added with addWidget rather than addRenderableWidget: it takes input here and is drawn
        // explicitly in extractRenderState.
        addWidget(list);
        // Filling the list needs only list, so it can run before the buttons exist.
        refreshList();

        int buttonWidth = 100;
        int gap = 5;
        int totalWidth = buttonWidth * 3 + gap * 2;
        // Centres the three buttons: 3 * 100 + 2 * 5 = 310 wide, so on a 640-wide screen they
        // start at x 165, 270 and 375.
        int firstX = width / 2 - totalWidth / 2;

        refreshButton = addRenderableWidget(Button.builder(Component.translatable("modsupdater.screen.refresh"),
                        b -> triggerCheck())
                .pos(firstX, height - 28)
                .size(buttonWidth, 20)
                .build());

        downloadButton = addRenderableWidget(Button.builder(Component.translatable("modsupdater.screen.download"),
                        b -> triggerDownload())
                .pos(firstX + buttonWidth + gap, height - 28)
                .size(buttonWidth, 20)
                .build());

        closeButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        b -> onClose())
                .pos(firstX + (buttonWidth + gap) * 2, height - 28)
                .size(buttonWidth, 20)
                .build());

        // Without this, the buttons would keep the builder's enabled state until the first frame
        // is drawn.
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Drawn first, then the list, then the header text on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        list.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font,
                headerLine(), width / 2, 12, 0xFFFFFFFF);

        // Download state goes on a second line below the check status.
        Component sub = subHeaderLine();
        if (sub != null) {
            graphics.centeredText(this.font, sub, width / 2, 12 + this.font.lineHeight + 2, 0xFFAAAAAA);
        }
        // Button states are recomputed every frame, and the list is refilled once a check has
        // finished, because the check and download run in the background and change state without
        // telling the screen.
        if (UpdateChecker.get().lastRunMillis() != listedRunMillis) refreshList();
        updateButtonStates();
    }

    private Component headerLine() {
        UpdateChecker checker = UpdateChecker.get();
        return switch (checker.state()) {
            case IDLE -> Component.translatable("modsupdater.screen.idle");
            case RUNNING -> Component.translatable("modsupdater.screen.checking");
            // A null error is shown as a question mark, so the translation always gets its
            // argument.
            case FAILED -> Component.translatable(
                    "modsupdater.screen.failed", checker.lastError() == null ? "?" : checker.lastError());
            case DONE -> {
                int n = checker.updates().size();
                // Zero updates reads as up to date; otherwise the count, e.g. 2, fills the found
                // message.
                yield n == 0
                        ? Component.translatable("modsupdater.screen.upToDate")
                        : Component.translatable("modsupdater.screen.found", n);
            }
        };
    }

    private Component subHeaderLine() {
        UpdateChecker checker = UpdateChecker.get();
        return switch (checker.downloadState()) {
            case RUNNING -> Component.translatable("modsupdater.screen.downloading");
            case FAILED -> Component.translatable(
                    "modsupdater.screen.downloadFailed",
                    checker.lastDownloadError() == null ? "?" : checker.lastDownloadError());
            // Null means no second line; the caller checks for it.
            case IDLE -> null;
            case DONE -> {
                // Remind the user that downloaded updates apply after a restart.
                int files = checker.downloadedCount();
                // A finished download with zero files also yields null, so the line disappears.
                yield files > 0
                        ? Component.translatable("modsupdater.screen.applyOnRestart", files)
                        : null;
            }
        };
    }

    /**
     * The reload is posted to the client thread through minecraft.execute, because the future may
     * complete elsewhere.
     */
    private void triggerCheck() {
        // Run the check if idle and refresh the displayed list once it finishes.
        UpdateChecker.get().runIfIdle().thenRun(() -> minecraft.execute(this::refreshList));
    }

    private void triggerDownload() {
        UpdateChecker.get().downloadAll();
    }

    private void refreshList() {
        // The timestamp is saved before the list is read. If a check finishes in between, the next
        // frame sees a mismatch and reloads once more.
        listedRunMillis = UpdateChecker.get().lastRunMillis();
        List<ModUpdateInfo> updates = UpdateChecker.get().updates();
        // Skipped while init has not yet created the list.
        if (this.list != null) list.setItems(updates);
    }

    private void updateButtonStates() {
        UpdateChecker checker = UpdateChecker.get();
        if (refreshButton != null) {
            // Refresh is off while either a check or a download is running.
            refreshButton.active = checker.state() != UpdateChecker.State.RUNNING
                    && checker.downloadState() != UpdateChecker.DownloadState.RUNNING;
        }
        if (downloadButton != null) {
            // Download needs a finished check with at least one update, and no download already
            // running.
            downloadButton.active = checker.state() == UpdateChecker.State.DONE
                    && !checker.updates().isEmpty()
                    && checker.downloadState() != UpdateChecker.DownloadState.RUNNING;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(previous);
    }

    static void openLink(String url) {
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        // The callback restores the screen that was showing when the link was requested, whether
        // or not the user confirmed.
        mc.setScreen(new ConfirmLinkScreen(
                yes -> {
                    // The URI is only opened after confirmation.
                    if (yes) Util.getPlatform().openUri(url);
                    mc.setScreen(current);
                },
                url,
                true));
    }
}
