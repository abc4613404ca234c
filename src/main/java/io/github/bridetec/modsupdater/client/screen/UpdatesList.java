/*
 * Scrolling list for UpdatesScreen with one two-line row per pending update. setItems clears all
 * rows and rebuilds them in the order of the given list. Each row draws the display name, then the
 * installed and newest versions just below it. Clicks go to the row itself, which selects it and,
 * on a double click, asks UpdatesScreen to confirm opening the project page.
 */
package io.github.bridetec.modsupdater.client.screen;

import io.github.bridetec.modsupdater.ModUpdateInfo;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Per-row layout:
 * <pre>
 *   Entry (full row, selectable + interactive)
 *   +-----------------------------+
 *   | Display Name         (white)|
 *   | 1.0.0 → 1.1.0        (green)|
 *   +-----------------------------+
 * </pre>
 *
 * <p>The whole row is one entry so a single {@code mouseClicked} handles
 * both selection and double-click. Clicking a row marks it as selected;
 * double-clicking asks to open the mod's project page.</p>
 */
final class UpdatesList extends AbstractSelectionList<UpdatesList.Entry> {
    UpdatesList(Minecraft client, int width, int height, int top, int itemHeight) {
        super(client, width, height, top, itemHeight);
    }

    void setItems(List<ModUpdateInfo> updates) {
        clearEntries();
        for (ModUpdateInfo info : updates) {
            addEntry(new Entry(info));
        }
    }

    /**
     * Left empty, so the list adds nothing to narration.
     */
    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {}

    final class Entry extends AbstractSelectionList.Entry<Entry> {
        private final ModUpdateInfo info;

        Entry(ModUpdateInfo info) {
            this.info = info;
        }

        ModUpdateInfo info() {
            return info;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            // Entry is a non-static inner class, so it can read the enclosing list's Minecraft
            // instance.
            Minecraft mc = UpdatesList.this.minecraft;
            int x = getContentX();
            int y = getContentY();

            Component title = Component.literal(info.displayName).withStyle(ChatFormatting.WHITE);
            graphics.text(mc.font, title.getVisualOrderText(), x, y, 0xFFFFFFFF);

            Component versions = Component.literal(info.currentVersion + " → " + info.latestVersion)
                    .withStyle(ChatFormatting.GREEN);
            // The second line sits lineHeight + 2 below the first. With a line height of 9 that is
            // 11 pixels, which fits the rows UpdatesScreen sizes to two lines plus 8.
            graphics.text(mc.font, versions.getVisualOrderText(), x, y + mc.font.lineHeight + 2, 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent click, boolean isDoubleClick) {
            // Selection happens on every click, before the double-click check.
            UpdatesList.this.setSelected(this);
            // A null projectUrl turns a double click into plain selection.
            if (isDoubleClick && info.projectUrl() != null) {
                UpdatesScreen.openLink(info.projectUrl());
            }
            // Returns true for any mouse button, since the button is not checked, so the click
            // counts as handled.
            return true;
        }
    }
}
