package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's button: draws as {@code [label]}, with {@code (inactive)} when it is. */
public class Button {
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;
    private final int x;
    private final int y;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    private Button(Component message, OnPress onPress, int x, int y) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        // Minecraft's button draws its label with the font and greys it out when inactive; here it
        // goes out with no font, and inactivity is marked in words.
        graphics.centeredText(null, Component.literal("[" + message.getString() + "]" + (active ? "" : " (inactive)")),
                x, y, 0xFFFFFFFF);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** The console draws no sizes. */
        public Builder size(int width, int height) {
            return this;
        }

        /** The console shows no hover tooltips. */
        public Builder tooltip(Tooltip tooltip) {
            return this;
        }

        public Button build() {
            return new Button(message, onPress, x, y);
        }
    }
}
