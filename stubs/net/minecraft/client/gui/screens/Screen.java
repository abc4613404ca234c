package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's screen: its widgets, and the renderable ones that it draws and whose
 * buttons the launcher presses.
 */
public abstract class Screen {
    private final Component title;
    public final List<Object> widgets = new ArrayList<>();
    public final List<Object> renderables = new ArrayList<>();
    public Minecraft minecraft;
    public Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out anew for this game and size. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        renderables.clear();
        init();
    }

    protected void init() {}

    protected <T> T addWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected <T> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Only Button widgets are drawn here; Minecraft's screen draws every renderable it holds.
        for (Object widget : renderables) {
            if (widget instanceof Button button) button.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
