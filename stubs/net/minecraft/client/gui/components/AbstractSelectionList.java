package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's list widget: draws its rows numbered, as the launcher's row commands count them. */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> {
    protected final Minecraft minecraft;
    private final List<E> entries = new ArrayList<>();
    private final int width;
    private final int top;
    private final int itemHeight;
    private E selected;

    /**
     * The height argument is ignored here; Minecraft's list uses it for its visible area and
     * scrolling.
     */
    public AbstractSelectionList(Minecraft minecraft, int width, int height, int top, int itemHeight) {
        this.minecraft = minecraft;
        this.width = width;
        this.top = top;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        entry.x = width / 2 - 110;
        entry.y = top + 2 + entries.size() * itemHeight;
        entries.add(entry);
        return entries.size() - 1;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public abstract void updateWidgetNarration(NarrationElementOutput output);

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            String label = "row " + i + (entry == selected ? " (selected)" : "");
            graphics.text(minecraft.font, new FormattedCharSequence(label), 0, entry.y, 0xFFFFFFFF);
            // Hovered is always false here, whereas Minecraft's list passes whether the mouse is
            // over the row.
            entry.extractContent(graphics, mouseX, mouseY, false, delta);
        }
    }

    public abstract static class Entry<E extends Entry<E>> {
        int x;
        int y;

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                                            float delta);

        public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
            return false;
        }
    }
}
